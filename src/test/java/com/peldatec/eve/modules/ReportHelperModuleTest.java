/*
 * Calls the report helper service for the company address, tracking info, the high value report,
 * the auto PO list and pick status, and checks the rounding helper directly; each call stands
 * alone and needs no earlier setup.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The data that reports ask the report helper module for (job 13.2).
 */
class ReportHelperModuleTest {

    @Test
    void companyAddressTrackingAndHighValueReportAreAnswered() throws Exception {
        EVEvent address = TestClient.call(MethodConst.GET_COMPANY_REPORT_ADDRESS, r -> {
            r.add(KeyConst.LOCATION_GROUP_ID, 1);
            r.add(KeyConst.SHOW_COUNTRY, true);
        });
        assertFalse(address.isMessageException(), address.getErrorMessage());

        // An unknown table name is answered with an error text in TRACKING_DATA, not with a
        // message exception.
        EVEvent unknownTable = TestClient.call(MethodConst.GET_ALL_TRACKING_INFO, r -> {
            r.add(KeyConst.TableName, "nosuchtable");
            r.add(KeyConst.ID, "1,2");
        });
        assertEquals("ERROR - Cannot Find Specified Table for Tracking Information", unknownTable.getString(KeyConst.TRACKING_DATA));

        // The test counts on no high value report existing for ship id 987654.
        EVEvent highValue = TestClient.call(MethodConst.GET_HIGH_VALUE_REPORT, r -> {
            r.add(KeyConst.TableName, "ship");
            r.add(KeyConst.ID, 987654);
        });
        assertTrue(highValue.getString(KeyConst.REPORT).contains("There is no high value report"), highValue.getString(KeyConst.REPORT));
    }

    @Test
    void moneyValueOnAHalfCentRoundsUp() {
        // 1.005 has no exact double form and is stored just below it, so plain rounding gives
        // 1.00; the helper must return 1.01.
        assertEquals(1.01, ReportHelperModule.getRoundedMoneyValue(1.005, true));
    }

    @Test
    void autoPoListIsReturnedAndAnUnknownPickIsRefused() throws Exception {
        EVEvent autoPo = TestClient.call(MethodConst.GET_AUTO_PO, r -> r.add(KeyConst.LOCATION_GROUP_ID, 1));
        assertFalse(autoPo.isMessageException(), autoPo.getErrorMessage());
        assertTrue(autoPo.contains(KeyConst.AUTO_PO_DATA));

        // A pick id with no row must come back as a message exception.
        assertTrue(TestClient.call(MethodConst.RUN_PICK_STATUS_HELPER, r -> r.add(KeyConst.ID, 987654)).isMessageException());
    }
}
