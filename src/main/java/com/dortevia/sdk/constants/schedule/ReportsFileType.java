/*
 * Ties each scheduled-report file type to an id and its extension. getConstant parses an extension
 * back to a type and never returns null.
 */
package com.dortevia.sdk.constants.schedule;

import com.dortevia.sdk.constants.FBConst;

/**
 * File types a scheduled report is written as; the name is the file extension.
 */
public enum ReportsFileType implements FBConst {
    PDF(10, "pdf"),
    CSV(20, "csv"),
    RTF(30, "rtf"),
    EXCEL(40, "xlsx");

    private final int id;
    private final String name;

    ReportsFileType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Returns the type whose extension matches the text, ignoring case and a leading dot; PDF when
     * none does, so that a schedule without a type still writes its report.
     */
    public static ReportsFileType getConstant(String name) {
        if (name != null) {
            // Trims first, so " .CSV " becomes "CSV" once the dot is cut and then matches CSV
            // ignoring case. Only one leading dot is removed, so "..pdf" becomes ".pdf", matches
            // nothing and falls back to PDF.
            String extension = name.trim();
            if (extension.startsWith(".")) {
                extension = extension.substring(1);
            }
            for (ReportsFileType value : values()) {
                // Matches the extension, not the constant name, so "excel" falls back to PDF while
                // "xlsx" gives EXCEL.
                if (value.name.equalsIgnoreCase(extension)) {
                    return value;
                }
            }
        }
        return PDF;
    }
}
