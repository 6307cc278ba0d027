/*
 * Checks two utility calls through the engine fixture: the email addresses offered for mailing,
 * and an address read by its id. Users are created with UserModuleTest.saveUser and then given an
 * email through the missing-data call. The address check relies on seeded address 1.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.eve.EngineFixture;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.AddressInformationFpo;
import com.dortevia.fbdata.setup.SysUserFpo;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The utility module: an address by its id and the email addresses offered when mailing.
 */
class UtilModuleTest {

    /**
     * A base-36 suffix keeps the user names of this run unique.
     */
    private static final String TAG = Long.toString(System.nanoTime(), 36);

    @Test
    void companyEmailsOfferActiveUsersWithAnAddress() throws Exception {
        SysUserFpo active = UserModuleTest.saveUser("mail" + TAG, "Meg", "pw", true, List.of(), List.of());
        SysUserFpo inactive = UserModuleTest.saveUser("left" + TAG, "Lou", "pw", false, List.of(), List.of());
        // Both users get an email address, so only the active flag decides which one is offered.
        for (SysUserFpo user : List.of(active, inactive)) {
            EngineFixture.get().call(MethodConst.USER_SET_MISSING_DATA, request -> {
                request.add(KeyConst.EMAIL, user.getUserName() + "@example.com");
                request.add(KeyConst.ID, user.getId());
            });
        }

        // No customer or vendor is named, so only the company's addresses are offered.
        EVEvent reply = EngineFixture.get().call(MethodConst.GET_DEFAULT_EMAIL, request -> request.add("emailType", 20));
        assertTrue(reply.getList("emailAddressList", AddressInformationFpo.class).isEmpty());
        // getData holds the email text, which is compared with what was set above.
        List<String> offered = reply.getList("companyEmailAddressList", AddressInformationFpo.class).stream()
                .map(AddressInformationFpo::getData).toList();
        assertTrue(offered.contains(active.getUserName() + "@example.com"), offered.toString());
        assertFalse(offered.contains(inactive.getUserName() + "@example.com"), offered.toString());
    }

    @Test
    void addressIsReadById() throws Exception {
        // Address id 1 is seeded with the name Main Office.
        AddressFpo address = EngineFixture.get().call(MethodConst.GET_ADDRESS, request -> request.add(UtilModule.KEY_ADDRESS_ID, 1))
                .getObject(KeyConst.ADDRESS, AddressFpo.class);
        assertEquals("Main Office", address.getName());
    }
}
