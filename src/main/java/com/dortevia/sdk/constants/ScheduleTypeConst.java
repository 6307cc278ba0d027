package com.dortevia.sdk.constants;

/**
 * Interval units of a scheduled task, stored as fbschedule.scheduleTypeId.
 */
public enum ScheduleTypeConst implements FBConst {
    SECOND(10, "Second"),
    MINUTE(20, "Minute"),
    HOUR(30, "Hour"),
    DAY(40, "Day"),
    WEEK(50, "Week"),
    MONTH(60, "Month"),
    YEAR(70, "Year"),
    EVENT(80, "Event");

    private final int id;
    private final String name;

    ScheduleTypeConst(int id, String name) {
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
    public static ScheduleTypeConst getConstant(int id) {
        for (ScheduleTypeConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }
}
