/*
 * Pairs each cost layer status with its stored id (10, 20 or 30) and display name, read through
 * FBConst. The ids must stay fixed so that existing rows keep their meaning.
 */
package com.dortevia.sdk.constants;

/**
 * Statuses of a cost layer, stored as costlayer.statusId.
 */
public enum CostLayerStatusConst implements FBConst {
    ENTERED(10, "Entered"),
    FULFILLED(20, "Fulfilled"),
    VOID(30, "Void");

    private final int id;
    private final String name;

    CostLayerStatusConst(int id, String name) {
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
}
