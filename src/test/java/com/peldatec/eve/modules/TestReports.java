/*
 * Turns JasperReports XML designs into compiled report files and adds them to the report library
 * the same way the client does. UNITS is a design listing the code and name of each unit of
 * measure, ordered by id; its codeLike parameter defaults to "%", which matches every code. upload
 * first saves a new report folder, then saves the report into that folder's id with a file name
 * and the compiled bytes. Each step asserts success and shows the engine's message if it fails.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.logic.extra.LogicReport;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.reports.ReportFpo;
import com.dortevia.fbdata.reports.ReportTreeFpo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.util.JRSaver;

import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * A report a user adds to the report library: a compiled report file, uploaded as the client
 * uploads it.
 */
public final class TestReports {

    /** The units of measure whose code is like the parameter "codeLike" (all when it is not set). */
    public static final String UNITS = """
            <?xml version="1.0" encoding="UTF-8"?>
            <jasperReport xmlns="http://jasperreports.sourceforge.net/jasperreports"
                    xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
                    xsi:schemaLocation="http://jasperreports.sourceforge.net/jasperreports http://jasperreports.sourceforge.net/xsd/jasperreport.xsd"
                    name="Units" pageWidth="595" pageHeight="842" columnWidth="555"
                    leftMargin="20" rightMargin="20" topMargin="20" bottomMargin="20">
                <parameter name="codeLike" class="java.lang.String">
                    <defaultValueExpression><![CDATA["%"]]></defaultValueExpression>
                </parameter>
                <queryString><![CDATA[SELECT code, name FROM uom WHERE code LIKE $P{codeLike} ORDER BY id]]></queryString>
                <field name="code" class="java.lang.String"/>
                <field name="name" class="java.lang.String"/>
                <detail>
                    <band height="20">
                        <textField>
                            <reportElement x="0" y="0" width="100" height="20"/>
                            <textFieldExpression><![CDATA[$F{code}]]></textFieldExpression>
                        </textField>
                        <textField>
                            <reportElement x="100" y="0" width="200" height="20"/>
                            <textFieldExpression><![CDATA[$F{name}]]></textFieldExpression>
                        </textField>
                    </band>
                </detail>
            </jasperReport>
            """;

    private TestReports() {
    }

    /** The compiled report file of the report design. */
    public static byte[] compile(String design) throws Exception {
        // compileReport parses the design from its UTF-8 bytes, and JRSaver writes the compiled
        // report object into the buffer as a serialized .jasper file.
        ByteArrayOutputStream compiled = new ByteArrayOutputStream();
        JRSaver.saveObject(JasperCompileManager.compileReport(
                new ByteArrayInputStream(design.getBytes(StandardCharsets.UTF_8))), compiled);
        return compiled.toByteArray();
    }

    /** Makes a report folder and uploads the report design into it as a new report. */
    public static ReportFpo upload(String name, String design) throws Exception {
        // An installation has its reports folder beside the server's working folder.
        new File(LogicReport.JASPERREPORT_DIR).mkdirs();
        // The id -1 asks for a new folder, named after the report.
        ReportTreeFpo folder = new ReportTreeFpo(-1, name + " folder", null, false, null);
        EVEvent tree = TestClient.call(MethodConst.SAVE_REPORT_TREE, r -> r.addObject(KeyConst.REPORT_TREE, folder));
        assertFalse(tree.isMessageException(), tree.getErrorMessage());
        ReportFpo report = new ReportFpo();
        report.setName(name);
        report.setDescription("test report");
        // The folder id comes from the saved tree in the reply, since the new folder only gets its
        // id when saved.
        report.setReportTreeId(tree.getObject(KeyConst.REPORT_TREE, ReportTreeFpo.class).getId());
        // The request takes the file as a list of byte arrays; here it holds the one compiled
        // file.
        List<byte[]> file = new ArrayList<>(List.of(compile(design)));
        EVEvent saved = TestClient.call(MethodConst.SAVE_REPORT, r -> {
            r.addObject(KeyConst.REPORT, report);
            // The file name is the report name with spaces turned into underscores: "Stock units"
            // becomes "Stock_units.jasper".
            r.add(KeyConst.REPORT_NAME, name.replace(' ', '_') + ".jasper");
            r.addList(KeyConst.REPORT_FILE, file);
        });
        assertFalse(saved.isMessageException(), saved.getErrorMessage());
        return saved.getObject(KeyConst.REPORT, ReportFpo.class);
    }
}
