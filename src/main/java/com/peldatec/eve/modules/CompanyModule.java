/*
 * Handles company setup and company record requests. It reads the company, addresses, memos and
 * image bytes from the event, passes them to LogicCompany and LogicImage, and sends back a
 * response. The read and update paths share createCompanyDetailsResponse, which unpacks a map from
 * LogicCompany holding the memo list, company and addresses, then adds the company image.
 * addDefaultCompany writes into an event the caller supplies instead of building a response.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.accounts.LogicCompany;
import com.peldatec.eve.modules.logic.extra.LogicImage;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.CompanyFpo;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.sdk.constants.TableConst;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Service
@Controller
public class CompanyModule extends BaseModule {
  @Autowired
  private LogicCompany logicCompany;
  @Autowired
  private LogicImage logicImage;

  public CompanyModule() {
    setModuleDetails(Module.COMPANY);
  }

  @ClientCalled(methodName = MethodConst.GET_COMPANY_LG_ADDRESSES)
  public EVEvent getLGAddresses(EVEvent event) {
    EVEvent result = EVEventUtil.createResponse(event, MSG_RESPONSE);
    // The location-group address map is sent as a single object under ADDRESS, not as a list.
    result.addObject(KeyConst.ADDRESS, (HashMap) logicCompany.getLocationGroupAddressMap());
    return result;
  }

  @ClientCalled(methodName = MethodConst.GET_COMPANY_ADDRESSES_OBJECTS)
  public EVEvent getCompanyAddressesObjects(EVEvent event) {
    EVEvent result = EVEventUtil.createResponse(event, MSG_RESPONSE);
    result.addList(KeyConst.ADDRESS_LIST, logicCompany.getCompanyAddressesObjects());
    return result;
  }

  @ClientCalled(methodName = MethodConst.GET_COMPANY_LG_ADDRESS)
  public EVEvent getCompanyLGAddress(EVEvent event) {
    // The address type and location group id come from the literal keys "addressType" and "id".
    int addressTypeId = event.getInt("addressType");
    int lgId = event.getInt("id");
    AddressFpo address = logicCompany.getCompanyLocationGroupAddress(addressTypeId, lgId);
    EVEvent result = EVEventUtil.createResponse(event, MSG_RESPONSE);
    // When LogicCompany finds no address, the response has no ADDRESS entry at all, not a null
    // one.
    if (address != null)
      result.addObject(KeyConst.ADDRESS, address);
    return result;
  }

  @ClientCalled(methodName = MethodConst.GET_COMPANY_ADDRESSES)
  public EVEvent getCompanyAddresses(EVEvent event) {
    EVEvent result = EVEventUtil.createResponse(event, MSG_RESPONSE);
    result.addList(KeyConst.ADDRESS, logicCompany.getCompanyAddresses());
    return result;
  }

  /**
   * <pre>
   * Called by: Client Input Value Saves company setup data when requested and sends it on when address information is present
   * </pre>
   * 
   */
  @ClientCalled(methodName = MethodConst.SET_COMPANY_SETUP_DATA)
  public EVEvent setSetupData(EVEvent event) {
    AddressFpo address = event.getObject(KeyConst.ADDRESS, AddressFpo.class);
    CompanyFpo company = event.getObject(KeyConst.COMPANY, CompanyFpo.class);

    // Saving happens only when SAVE_DATA is true. sendHome below does not depend on that flag. For
    // example, SAVE_DATA false with non-empty address information still calls sendHome, but saves
    // nothing.
    if (event.getBoolean(KeyConst.SAVE_DATA))
      logicCompany.setSetupData(address, company);

    if (!address.getAddressInformationList().isEmpty())
      logicCompany.sendHome(company.getName(), address);
    return (EVEventUtil.createResponse(event, MSG_RESPONSE));
  }

  /**
   * <pre>
   * Called by: Client Saves company information, memos and addresses, then saves or deletes the company image
   * </pre>
   * 
   */
  @ClientCalled(methodName = MethodConst.UPDATE_COMPANY)
  public EVEvent updateCompany(EVEvent event) {
    CompanyFpo company = event.getObject(KeyConst.COMPANY, CompanyFpo.class);
    MemoFpo[] memos = (MemoFpo[]) event.getObject(KeyConst.MEMOS);
    MemoFpo[] deletes = (MemoFpo[]) event.getObject(KeyConst.MEMOS_DELETE);
    // The image bytes are read before the update, but they are used only after it, once the saved
    // company's id is known.
    byte[] imageBytes = event.getEncodedBytes(KeyConst.IMAGE);
    ArrayList<AddressFpo> addressList = (ArrayList<AddressFpo>) event.getObject(KeyConst.ADDRESS);
    Map<Object, Object> results = logicCompany.updateCompany(company, memos, deletes, addressList);

    // The image changes only when the IMAGE key is present. The id comes from the company in the
    // results map, not from the request. Null or zero-length bytes delete the stored image, and
    // any other bytes replace it.
    if (event.contains(KeyConst.IMAGE)) {
      company = (CompanyFpo) results.get(KeyConst.COMPANY);
      if (imageBytes != null && imageBytes.length != 0)
        logicImage.saveImage(TableConst.COMPANY.getName(), company.getId(), imageBytes);
      else
        logicImage.deleteImage(TableConst.COMPANY, company.getId());
    }
    return createCompanyDetailsResponse(event, results);
  }

  /**
   * <pre>
   * Called by: Client Retrieves company setup data (company and address)
   * </pre>
   * 
   */
  @ClientCalled(methodName = MethodConst.GET_COMPANY_SETUP_DATA)
  public EVEvent getSetupData(EVEvent event) {
    EVEvent result = EVEventUtil.createResponse(event, MSG_RESPONSE);
    // Only non-null company and address entries are copied into the response.
    Map<KeyConst, Object> records = logicCompany.getSetupData();
    if (records.get(KeyConst.COMPANY) != null)
      result.addObject(KeyConst.COMPANY, (CompanyFpo) records.get(KeyConst.COMPANY));
    if (records.get(KeyConst.ADDRESS) != null)
      result.addObject(KeyConst.ADDRESS, (AddressFpo) records.get(KeyConst.ADDRESS));
    return result;
  }

  @ClientCalled(methodName = MethodConst.GET_COMPANY_LIST)
  public EVEvent getCompanyList(EVEvent event) {
    // With a COMPANY_ID this behaves like getCompanyDetails. Without one, the map from
    // getCompanyList goes through the same response builder.
    if (event.contains(KeyConst.COMPANY_ID)) {
      int companyId = event.getInt(KeyConst.COMPANY_ID);
      return createCompanyDetailsResponse(event, logicCompany.getCompanyById(companyId));
    }

    return createCompanyDetailsResponse(event, logicCompany.getCompanyList());
  }

  @ClientCalled(methodName = MethodConst.GET_COMPANY_DETAILS)
  public EVEvent getCompanyDetails(EVEvent event) {
    int companyId = event.getInt(KeyConst.COMPANY_ID);
    return createCompanyDetailsResponse(event, logicCompany.getCompanyById(companyId));
  }

  /**
   * <pre>
   * Adds the default company and puts its image, memos, company and addresses into the given event
   * </pre>
   * 
   */
  public void addDefaultCompany(EVEvent event) {
    // Expects LogicCompany's map to hold IMAGE, MEMO_LIST, COMPANY and ADDRESS entries, and copies
    // each one into the caller's event.
    Map<Object, Object> returnVal = logicCompany.addDefaultCompany();
    event.addEncodedBytes(KeyConst.IMAGE, (byte[]) returnVal.get(KeyConst.IMAGE));
    event.addList(KeyConst.MEMO_LIST, (ArrayList<MemoFpo>) returnVal.get(KeyConst.MEMO_LIST));
    event.addObject(KeyConst.COMPANY, (CompanyFpo) returnVal.get(KeyConst.COMPANY));
    event.addObject(KeyConst.ADDRESS, (ArrayList<AddressFpo>) returnVal.get(KeyConst.ADDRESS));
  }

  /**
   * <pre>
   * Creates company details response that contains memos, company, addresses and image
   * </pre>
   * 
   */
  private EVEvent createCompanyDetailsResponse(EVEvent event, Map<Object, Object> returnVal) {
    EVEvent result = EVEventUtil.createResponse(event, MSG_RESPONSE);
    // Memo list, company and address list are copied from the map under the same keys the client
    // reads.
    result.addList(KeyConst.MEMO_LIST, (ArrayList<MemoFpo>) returnVal.get(KeyConst.MEMO_LIST));
    result.addObject(KeyConst.COMPANY, (CompanyFpo) returnVal.get(KeyConst.COMPANY));
    result.addObject(KeyConst.ADDRESS, (ArrayList<AddressFpo>) returnVal.get(KeyConst.ADDRESS));
    // The image is loaded for the company the map holds, or for company id 1 when it holds none.
    CompanyFpo imageCompany = (CompanyFpo) returnVal.get(KeyConst.COMPANY);
    int imageCompanyId = imageCompany != null ? imageCompany.getId() : 1;
    result.addEncodedBytes(KeyConst.IMAGE, logicImage.getImageData(TableConst.COMPANY.getName(), imageCompanyId));
    return result;
  }

}
