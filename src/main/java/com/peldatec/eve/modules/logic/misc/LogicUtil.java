package com.peldatec.eve.modules.logic.misc;

import com.peldatec.eve.modules.ImplController;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.AddressInformationFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class LogicUtil extends ImplController {
    /**
     * Given an entity type and entity ID, return the default email address and name. Also, it will return all contacts for the entity.
     *
     * @param customerId entity ID
     * @param emailType  entity type
     * @return data for email default and contacts
     */
    @FbReadOnlyTransactional
    public Map<String, Object> getEmailDefault(Integer customerId, Integer emailType) {
        // An account id of 0 means none was found. In that case no contact lookup is made and
        // emailAddressList comes back empty.
        int accountIdToLookFor = 0;

        //need to find the accountId associated with the entity ID, and given the entity type
        if (customerId != null) {
            // Unboxing emailType throws if it is null while customerId is not null. Types other
            // than 20 and 30 leave the account id at 0.
            switch (emailType) {
                case 20: // customers
                    // The cast and getAccountId assume the id exists. If the lookup returns null,
                    // this throws.
                    accountIdToLookFor = getCustomerRepository().findById(customerId).getAccountId();
                    break;
                case 30: // vendors
                    accountIdToLookFor = getVendorRepository().findById(customerId).getAccountId();
                    break;
                default:
                    break;
            }
        }

        //Will now pull all email addresses
        Map<String, Object> data = new HashMap<>();

        List<AddressInformationFpo> emailList = new ArrayList<>();
        if (accountIdToLookFor > 0) {
            List<AddressInformationFpo> addressInformationList = getContactRepository().findAllByAccountAndType(accountIdToLookFor, AddressInformationTypeConst.EMAIL);
            for (AddressInformationFpo addressInformation : addressInformationList) {
                //Found the default one
                if (addressInformation.isDefaultFlag()) {
                    // If several contacts are marked as default, the last one in the list wins. If
                    // none is marked, the emailAddress and emailName keys are absent.
                    data.put("emailAddress", addressInformation.getData());
                    data.put("emailName", addressInformation.getName());
                }

                //Add up everything
                emailList.add(addressInformation);
            }
        }

        data.put("emailAddressList", emailList);
        // Company addresses are always included, even when no entity account was resolved.
        data.put("companyEmailAddressList", getCompanyEmailList());

        return data;
    }

    private List<AddressInformationFpo> getCompanyEmailList()
    {
        // The default company's account id is used as the contact owner, the same way entity
        // account ids are used above.
        int companyId = getCompanyRepository().getDefaultCompany().getAccountId();

        List<AddressInformationFpo> addressInformationList = getContactRepository().findAllByAccountAndType(companyId, AddressInformationTypeConst.EMAIL);

        // The results are copied into a new list so that appending user entries does not change
        // the repository's list.
        List<AddressInformationFpo> emailList = new ArrayList<>(addressInformationList);

        List<SysUserFpo> sysUsers = getSysUserRepository().findAll();
        for (SysUserFpo sysUser : sysUsers) {
            // Only active users with a non-empty email are added. These entries are built here and
            // have no id or default flag of their own.
            if (!Util.isEmpty(sysUser.getEmail()) && sysUser.isActiveFlag()) {
                AddressInformationFpo email = new AddressInformationFpo();
                email.setName(sysUser.getDisplayName());
                email.setData(sysUser.getEmail());
                emailList.add(email);
            }
        }

        return emailList;
    }
    /**
     * Given an addressId, it will return an AddressFpo
     *
     * @param addressId The ID to Search For
     * @return A specific AddressFpo based on the ID passed in
     */
    @FbReadOnlyTransactional
    public AddressFpo getAddress(int addressId) {
        return getAddressRepository().findById(addressId);
    }
}
