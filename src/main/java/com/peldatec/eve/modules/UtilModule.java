/*
 * Serves two client-called requests: a default email lookup for a customer and an address fetched
 * by id. Each handler reads its inputs from the incoming event, calls the logic layer once, and
 * copies the results into a response built from that event.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.misc.LogicUtil;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.AddressInformationFpo;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Controller
@Service
public class UtilModule extends BaseModule {

    @Autowired
    private LogicUtil logicUtil;


    public UtilModule() {
    	super();

    	setModuleDetails( Module.UTIL );
    }

    public static final String KEY_ADDRESS_ID = "addressID";
    public static final String KEY_ADDRESS_TYPE = "addressType";
    public static final String KEY_NAME = "name";

    @ClientCalled(methodName = MethodConst.GET_DEFAULT_EMAIL)
    public EVEvent getEmailDefault(EVEvent event) {
        // Both values are read as boxed Integers and passed to the logic layer without checks.
        Integer customerId = event.getIntValue("customerID");
        Integer emailType = event.getIntValue("emailType");

        // The map is keyed by these string literals, and each value is cast to the type shown, so
        // a different stored type throws ClassCastException. The response reuses the same key
        // names for the client.
        Map<String,Object> data = logicUtil.getEmailDefault(customerId,emailType);
        String emailAddress = (String)data.get("emailAddress");
        String emailName = (String)data.get("emailName");
        List<AddressInformationFpo> emailAddressList = (List<AddressInformationFpo>)data.get("emailAddressList");
        List<AddressInformationFpo> companyEmailAddressList = (List<AddressInformationFpo>)data.get("companyEmailAddressList");

        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.add("emailAddress", emailAddress);
        response.addList("emailAddressList", emailAddressList);
        response.addList("companyEmailAddressList", companyEmailAddressList);
        response.add("emailName", emailName);
        return response;
    }

    @ClientCalled(methodName = MethodConst.GET_ADDRESS)
    public EVEvent getAddress(EVEvent event) {
        // The id is not checked for presence before the lookup, and whatever the logic layer
        // returns is sent back under the shared address key.
        int id = event.getInt(KEY_ADDRESS_ID);
        AddressFpo address = logicUtil.getAddress(id);
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.addObject(KeyConst.ADDRESS, address);
        return response;
    }
}
