/*
 * Makes sure every vendor named in a set of vendor changes or purchase orders exists in QBO as a
 * Vendor matched by display name. validate collects one cache reference per local vendor id, adds
 * them to the progress total and hands them to ensureExists. Missing vendors are built by
 * buildObject with a normalized display name, an optional currency, and the default billing
 * address and its contacts. validate stores the QBO cache in a field that buildObject reads for
 * currency, so vendors can only be built during or after validate.
 */
package com.peldatec.eve.modules.logic.integration.qbo;

import com.peldatec.common.CacheListType;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.modules.logic.accounting.ImportExportCounter;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;
import com.peldatec.eve.modules.logic.accounts.UtilAddress;
import com.peldatec.util.StringUtil;
import com.dortevia.fbdata.accounting.PostFpo;
import com.dortevia.fbdata.accounting.PostPoFpo;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.AddressInformationFpo;
import com.dortevia.fbdata.purchases.VendorSearch;
import com.dortevia.fbdata.purchasing.PurchaseOrderFpo;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.integration.qbo.QboApiException;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.intuit.ipp.core.IEntity;
import com.intuit.ipp.data.IntuitEntity;
import com.intuit.ipp.data.PhysicalAddress;
import com.intuit.ipp.data.Vendor;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class QboVendorBuilder extends QboValidationBuilder {

  @Autowired
  private LogicAddress logicAddress;

  private QboObjectCache qboObjectCache;

  public QboVendorBuilder() {
    setEntityName("Vendor");
    setSearchField("displayName");
  }

  public Map<Integer, QboObjectCache.CacheObject> validate(List<PostPoFpo> postPoList, List<PostFpo> vendorChangeList,
      QboObjectCache qboObjectCache) throws QboApiException {
    this.qboObjectCache = qboObjectCache;
    Map<Integer, QboObjectCache.CacheObject> vendorMap = new HashMap<>();

    // Vendor-change posts come first; a vendor also used by a purchase order is then skipped
    // below, so each id appears once.
    for (PostFpo postFpo : vendorChangeList) {
      QboObjectCache.CacheObject vendor = buildReference(postFpo.getRefId());
      vendorMap.put(postFpo.getRefId(), vendor);
    }

    for (PostPoFpo postPo : postPoList) {
      PurchaseOrderFpo poFpo = getPoRepository().findById(postPo.getPoId());

      if (!vendorMap.containsKey(poFpo.getVendorId())) {
        QboObjectCache.CacheObject vendor = buildReference(poFpo.getVendorId());
        vendorMap.put(poFpo.getVendorId(), vendor);
      }
    }

    ImportExportCounter.addNumberPossible(ImportExportCounter.ExportType.DATA_VALIDATION, vendorMap.size());

    ensureExists(vendorMap);

    return vendorMap;
  }

  @Override
  protected String getObjectName(IEntity entity) {
    Vendor vendor = (Vendor) entity;
    // Upper-cased with Locale.US to match the key checkEntity builds from the cache name.
    return vendor.getDisplayName().toUpperCase(Locale.US);
  }

  @Override
  protected QboObjectCache.CacheObject buildReference(int fishbowlId) {
    VendorSearch vendorSearch = CacheListType.VENDOR.getFbData(fishbowlId);
    // The name is normalized exactly as buildObject normalizes the display name, so a vendor
    // created here matches this reference when it is looked up again.
    return new QboObjectCache.CacheObject(StringUtil.normalizeText(vendorSearch.getName()));
  }

  @Override
  protected IntuitEntity buildObject(int fishbowlId) {
    VendorFpo vendorFpo = getVendorRepository().findById(fishbowlId);

    Vendor qboVendor = new Vendor();

    qboVendor.setDisplayName(StringUtil.normalizeText(vendorFpo.getName()));

    if (UtilCurrency.isMultiCurrency()) {
      qboVendor.setCurrencyRef(qboObjectCache.getCurrency(vendorFpo.getCurrencyId()));
    }

    List<AddressFpo> addressList = getAddressRepository().findAllByAccountId(vendorFpo.getAccountId());
    // Picks the default address from the account's list using the billing and main-office types;
    // the same address supplies the contacts copied below.
    AddressFpo defaultBilling = UtilAddress.getDefaultAddressesByType(addressList, AddressTypeConst.BILLING,
        AddressTypeConst.MAIN_OFFICE);
    PhysicalAddress billToAddress = QboUtil.buildPhysicalAddress(logicAddress, defaultBilling);
    qboVendor.setBillAddr(billToAddress);

    List<AddressInformationFpo> contactList = getContactRepository()
        .findAllByAddressIdAndDefault(defaultBilling.getId());
    QboCustomerBuilder.setAddressInformation(qboVendor, contactList);

    return qboVendor;
  }

}
