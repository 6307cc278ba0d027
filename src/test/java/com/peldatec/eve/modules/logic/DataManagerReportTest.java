/*
 * Exercises the DataManager instance of the running engine's Reports module directly. The first
 * test uploads a report and makes it the Carrier module's default through client calls, then
 * checks that the printed file starts with the PDF signature. The second test starts a GreenMail
 * SMTP server on a free port and points the mail settings at it. It then e-mails a report found by
 * name and folder and checks the delivered message. Both tests also expect failures for a module
 * without a default report and for an unknown report name.
 */
package com.peldatec.eve.modules.logic;

import com.peldatec.common.MethodConst;
import com.peldatec.eve.EngineFixture;
import com.peldatec.eve.modules.BaseModule;
import com.peldatec.eve.modules.TestClient;
import com.peldatec.eve.modules.TestReports;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.misc.ModuleFpo;
import com.dortevia.fbdata.reports.ReportFpo;
import com.dortevia.fbdata.reports.ReportTreeFpo;
import com.dortevia.sdk.constants.SystemPropertyConst;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A module's default report printed to a file and a report e-mailed, as the API service asks for
 * them (job 13.3).
 */
class DataManagerReportTest {

    @Test
    void defaultReportOfAModuleIsWrittenAsPdf() throws Exception {
        ReportFpo report = TestReports.upload("i11 default units " + System.nanoTime(), TestReports.UNITS);
        // The Carrier entry is picked by name, and orElseThrow fails the test if the module list
        // lacks it.
        ModuleFpo module = TestClient.call(MethodConst.GET_MODULE_LIST, r -> r.add(KeyConst.MODULE_ONLY, false))
                .getList(KeyConst.MODULE_LIST, ModuleFpo.class).stream().filter(m -> m.getName().equals("Carrier")).findFirst().orElseThrow();
        module.setDefaultReportId(report.getId());
        TestClient.call(MethodConst.SAVE_MODULE_DEFAULT_REPORTS, r -> r.addList(KeyConst.MODULE_LIST, new ArrayList<>(List.of(module))));

        // codeLike is passed as a report parameter whose value is a LIKE-style pattern. The third
        // argument is true in both calls here.
        File pdf = dataManager().printDefaultReport("Carrier", new HashMap<>(Map.of("codeLike", "f%")), true);
        byte[] content = Files.readAllBytes(pdf.toPath());
        // Only the first four bytes are compared, since every PDF file begins with them.
        assertEquals("%PDF", new String(content, 0, 4));

        // Currency was given no default report in this test, so printing it must throw.
        assertThrows(Exception.class, () -> dataManager().printDefaultReport("Currency", new HashMap<>(), true));
    }

    @Test
    void reportIsMailedAsPdfWhenMailIsSetUp() throws Exception {
        String name = "i11 mailed units " + System.nanoTime();
        ReportFpo report = TestReports.upload(name, TestReports.UNITS);
        // emailReport takes a report name and a folder name. The folder is therefore looked up as
        // the report tree entry whose id matches the uploaded report's tree id.
        String folder = TestClient.call(MethodConst.GET_REPORT_SEARCH_LIST, r -> r.add(KeyConst.NAME, name))
                .getList(KeyConst.REPORT_TREE_LIST, ReportTreeFpo.class).stream()
                .filter(tree -> tree.getId() == report.getReportTreeId()).findFirst().orElseThrow().getName();
        // Port 0 lets the server pick a free port, which is read back below through
        // getSmtp().getPort().
        GreenMail mailServer = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mailServer.start();
        try {
            // Points the outgoing mail settings at the local server, with a sender address, before
            // any report is mailed.
            TestClient.setProperties(Map.of(SystemPropertyConst.EMAIL_SMTP_SERVER.getName(), "127.0.0.1",
                    SystemPropertyConst.EMAIL_SMTP_PORT.getName(), String.valueOf(mailServer.getSmtp().getPort()),
                    SystemPropertyConst.EMAIL_FROM_EMAIL.getName(), "server@shop.test"));
            dataManager().emailReport(name, folder, "buyer@shop.test", new HashMap<>(Map.of("codeLike", "l%")));

            // Delivery may come after emailReport returns, so the test waits up to 30000 ms for
            // one message.
            assertTrue(mailServer.waitForIncomingEmail(30000, 1));
            MimeMessage mail = mailServer.getReceivedMessages()[0];
            // The subject is a fixed prefix followed by the report name.
            assertEquals("Scheduled Fishbowl Report - " + name, mail.getSubject());
            assertTrue(GreenMailUtil.getWholeMessage(mail).contains(".pdf"));
            // Run while mail is still set up, so the failure comes from the unknown report name
            // and not from missing mail settings.
            assertThrows(Exception.class, () -> dataManager().emailReport("i11 no such report", folder, "buyer@shop.test", new HashMap<>()));
        } finally {
            // Runs even when an assertion fails, so the SMTP setting never outlives the server
            // started in this test.
            TestClient.setProperties(Map.of(SystemPropertyConst.EMAIL_SMTP_SERVER.getName(), ""));
            mailServer.stop();
        }
    }

    private static DataManager dataManager() {
        // The module is looked up by its display name in the engine's module pool.
        BaseModule module = EngineFixture.get().getEngine().getModulePool().get("Reports");
        return module.getInstance(DataManager.class);
    }
}
