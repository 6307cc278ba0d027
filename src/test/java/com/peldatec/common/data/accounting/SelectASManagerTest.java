/*
 * Opens a client session and makes it the process-wide connection while SelectASManager is built
 * through ClientSession.asClient. What the manager read from the server is then compared with the
 * server's system properties. The finally block disconnects and clears the process connection so
 * that later tests do not see it.
 */
package com.peldatec.common.data.accounting;

import com.peldatec.client.common.ClientSession;
import com.peldatec.client.common.EVEManagerImpl;
import com.peldatec.client.common.EVEManagerUtil;
import com.dortevia.sdk.constants.SystemPropertyConst;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The accounting setup screen's client side: the accounting system's settings and the chosen
 * default accounts read from the server.
 */
class SelectASManagerTest {

    @Test
    void theAccountingSettingsAndDefaultAccountsAreReadFromTheServer() throws Exception {
        EVEManagerImpl manager = ClientSession.open();
        EVEManagerUtil.setEveManager(manager);
        try {
            SelectASManager accounts = ClientSession.asClient(SelectASManager::new);
            // An empty error message means every read succeeded.
            assertEquals("", accounts.getErrorMessage());
            // Each expected value is read straight from the server's system property, so the test
            // does not depend on the values themselves.
            assertEquals(SystemPropertyConst.ACCOUNT_PAYABLE_ID.getInt(), accounts.getAccountsPayableAccountID());
            assertEquals(SystemPropertyConst.ACCOUNT_INVENTORY_ASSET_ID.getInt(), accounts.getInventoryAssetAccountID());
            assertEquals(SystemPropertyConst.ACCOUNTING_TYPE.getString(), accounts.getAccountingType());
        } finally {
            manager.disconnect();
            EVEManagerUtil.setEveManager(null);
        }
    }
}
