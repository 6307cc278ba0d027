/*
 * Represents one report parameter. Its name, value and kind are stored per report. The rest,
 * including the description, value class, panel type, default and custom-field table, is filled
 * only by the constructor that reads a compiled report parameter. That constructor derives the
 * kind from the name prefix and the presence of a default expression. It turns the default
 * expression into text through literalValue, which accepts only plain literals and unwraps
 * constructor or valueOf calls recursively.
 */
package com.dortevia.fbdata.reports;

import com.dortevia.fbdata.FbEntity;
import com.dortevia.sdk.constants.reports.ReportParameterPanelTypeConst;
import com.dortevia.sdk.constants.reports.ReportParameterTypeConst;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRParameter;

/**
 * A parameter of a report. The name, value and kind (ReportParameterTypeConst) are saved per
 * report; how the parameter is shown and its report-given default come from the parameter in the
 * compiled report file each time the report is loaded.
 * <p>
 * From the report file: a parameter named "col_..." is a column choice; one without a default
 * value expression is required; the others are optional. The panel type is the sort id of the
 * parameter's ReportParameterPanelTypeConst, found from its name and value class. A custom field
 * parameter names the table whose customFields column it reads in the parameter properties
 * "customFieldTable" and, when the report uses an alias for that table, "customFieldAlias".
 */
@Entity
@Table(name = "reportparameter")
public class ReportParameterFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    /** Parameter names of this prefix hold a column choice. */
    public static final String COLUMN_PREFIX = "col_";

    /** Parameter names of this prefix hold the printer a report prints on. */
    public static final String PRINTER_PREFIX = "Printer:";

    /** Property of a custom field parameter that names the table holding the customFields column. */
    public static final String PROPERTY_CUSTOM_FIELD_TABLE = "customFieldTable";

    /** Property of a custom field parameter that names the alias of that table in the report. */
    public static final String PROPERTY_CUSTOM_FIELD_ALIAS = "customFieldAlias";

    /** A literal wrapped in one constructor or factory call, e.g. new Integer(5) or Long.valueOf(0). */
    private static final Pattern WRAPPED_LITERAL = Pattern.compile("(?:new\\s+)?[\\w.]+\\((.*)\\)");

    /**
     * Owns the link to the report through reportId, which cannot be null, so a parameter cannot be
     * saved until setReport has given it a report.
     */
    @ManyToOne
    @JoinColumn(name = "reportId", nullable = false)
    private ReportFpo report;

    @Column(nullable = false)
    private String name;

    @Column(length = 4096)
    private String value;

    /**
     * Stored as the constant's name in a column 20 characters wide, so renaming a constant leaves
     * existing rows unreadable as that constant.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 20)
    private ReportParameterTypeConst type = ReportParameterTypeConst.OPTIONAL;

    @Transient
    private String description;

    /** The value class of the parameter in the report file, e.g. "java.lang.String". */
    @Transient
    private String paramType;

    /** The sort id of the parameter's ReportParameterPanelTypeConst; 0 when it is not shown. */
    @Transient
    private int panelType;

    /** The default value the report file gives, or the user's default for it. */
    @Transient
    private String reportValue;

    /** The date range text chosen for a date range parameter, e.g. "Last Month". */
    @Transient
    private String dateRange;

    @Transient
    private String customFieldTable;

    @Transient
    private String customFieldAlias;

    /**
     * No-argument constructor used by the persistence provider.
     */
    public ReportParameterFpo() {
    }

    public ReportParameterFpo(int id, ReportFpo report, String name, ReportParameterTypeConst type, String value) {
        setId(id);
        this.report = report;
        this.name = name;
        this.type = type;
        this.value = value;
    }

    /**
     * Builds the parameter as the report file declares it; the saved value, if any, is merged in
     * by the caller.
     */
    public ReportParameterFpo(JRParameter parameter) {
        setId(-1);
        this.name = parameter.getName();
        this.description = parameter.getDescription();
        this.paramType = parameter.getValueClassName();
        JRExpression defaultExpression = parameter.getDefaultValueExpression();
        // The prefix checks come before the default check, so "col_sort" with no default is COLUMN
        // rather than REQUIRED.
        if (name.startsWith(COLUMN_PREFIX)) {
            this.type = ReportParameterTypeConst.COLUMN;
        } else if (name.startsWith(PRINTER_PREFIX)) {
            this.type = ReportParameterTypeConst.PRINTER;
        } else if (defaultExpression == null || defaultExpression.getText() == null
                || defaultExpression.getText().isBlank()) {
            this.type = ReportParameterTypeConst.REQUIRED;
        } else {
            this.type = ReportParameterTypeConst.OPTIONAL;
        }
        // Without properties both custom-field fields stay null.
        if (parameter.hasProperties()) {
            this.customFieldTable = parameter.getPropertiesMap().getProperty(PROPERTY_CUSTOM_FIELD_TABLE);
            this.customFieldAlias = parameter.getPropertiesMap().getProperty(PROPERTY_CUSTOM_FIELD_ALIAS);
        }
        ReportParameterPanelTypeConst panel = ReportParameterPanelTypeConst.getConstant(name, paramType);
        this.panelType = panel.getSortId();
        // System parameters have no default expression; the loader puts their current setting
        // (e.g. whether pagination is ignored) into the description.
        this.value = defaultExpression == null ? (parameter.isSystemDefined() ? description : null)
                : literalValue(defaultExpression.getText());
        // Keeping the report's default here means it survives after the caller merges a saved
        // value into value.
        this.reportValue = value;
    }

    /**
     * @return the value of a default value expression that is a plain literal: the text of a
     *         quoted string, a number or boolean as written, Boolean.TRUE/FALSE, or such a literal
     *         wrapped in a constructor or valueOf call (e.g. new BigDecimal(0)); null for any other
     *         expression
     */
    private static String literalValue(String expression) {
        if (expression == null) {
            return null;
        }
        // Trims the text so that surrounding spaces don't defeat the quote check and the
        // exact-match checks below.
        String text = expression.trim();
        // "\"a \\\"b\\\"\"" gives a "b". Escaped quotes are restored before escaped backslashes.
        if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            return text.substring(1, text.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
        }
        // "5L" gives "5" and "-2.50d" gives "-2.50". Forms such as ".5" or "1e3" match no case
        // here and give null.
        if (text.matches("-?\\d+(\\.\\d+)?[lLdDfF]?")) {
            return text.replaceAll("[lLdDfF]$", "");
        }
        // Plain true matches in any letter case, while the Boolean constant forms must be written
        // exactly.
        if (text.equalsIgnoreCase("true") || text.equals("Boolean.TRUE") || text.equals("java.lang.Boolean.TRUE")) {
            return "true";
        }
        if (text.equalsIgnoreCase("false") || text.equals("Boolean.FALSE") || text.equals("java.lang.Boolean.FALSE")) {
            return "false";
        }
        // The group runs greedily to the last closing parenthesis, so
        // "Integer.valueOf(Math.abs(3))" unwraps twice to "3". Each step shortens the text, so the
        // recursion ends.
        Matcher wrapped = WRAPPED_LITERAL.matcher(text);
        return wrapped.matches() ? literalValue(wrapped.group(1)) : null;
    }

    public ReportFpo getReport() {
        return report;
    }

    public void setReport(ReportFpo report) {
        this.report = report;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public ReportParameterTypeConst getType() {
        return type;
    }

    public void setType(ReportParameterTypeConst type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public int getPanelType() {
        return panelType;
    }

    public void setPanelType(int panelType) {
        this.panelType = panelType;
    }

    public String getReportValue() {
        return reportValue;
    }

    public void setReportValue(String reportValue) {
        this.reportValue = reportValue;
    }

    public String getDateRange() {
        return dateRange;
    }

    public void setDateRange(String dateRange) {
        this.dateRange = dateRange;
    }

    public String getCustomFieldTable() {
        return customFieldTable;
    }

    public String getCustomFieldAlias() {
        return customFieldAlias;
    }
}
