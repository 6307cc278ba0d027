/*
 * Pairs each scheduled action with its stored id and display name, and turns a stored id back into
 * its constant, giving null when nothing matches.
 */
package com.dortevia.sdk.constants;

/**
 * What a scheduled task does, stored as fbschedule.actionTypeId. The built-in tasks that the
 * server creates itself are named by their action's name.
 */
public enum ScheduleActionTypeConst implements FBConst {
    IMPORT(10, "Import"),
    EXPORT(20, "Export"),
    JAVA_CLASS(30, "Java Class"),
    ACCOUNTING_EXPORT(40, "Accounting Export"),
    REPORT(50, "Report"),
    /**
     * Display names differ from constant names for several actions (DB_BACKUP is "Backup",
     * CURRENCY is "Currency Update", DATA is "Data Export"), so code matching on names must use
     * these strings, not the constant names.
     */
    DB_BACKUP(60, "Backup"),
    CURRENCY(70, "Currency Update"),
    DATA(80, "Data Export"),
    PART_COST(90, "Part Cost"),
    EXPIRE_SO(100, "Expire Sales Orders"),
    IMPORT_GATEWAY_PAYMENTS(110, "Import Gateway Payments");

    private final int id;
    private final String name;

    ScheduleActionTypeConst(int id, String name) {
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
     * Returns the constant with the given id, or null when no constant has it.
     */
    public static ScheduleActionTypeConst getConstant(int id) {
        // The scan covers all eleven values; an id such as 35 returns null.
        for (ScheduleActionTypeConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }
}
