/*
 * Carries one row of bill build statistics, set once by the constructor and read back through
 * getters, and is Serializable so it can be serialized as a whole.
 */
package com.dortevia.fbdata.transformers.manufacturing;

import java.io.Serializable;

/**
 * Build statistics of a bill over a date range: the quantity built and the shortest, average and
 * longest time, in minutes, a work order took from start to finish.
 */
public class BomStatisticsTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Declared as Number, so its concrete type is whatever the constructor received; read it with
     * intValue() or doubleValue() to suit.
     */
    private final Number totalBuilt;

    private final int averageTime;

    private final int minTime;

    private final int maxTime;

    public BomStatisticsTransformer(Number totalBuilt, int averageTime, int minTime, int maxTime) {
        this.totalBuilt = totalBuilt;
        this.averageTime = averageTime;
        this.minTime = minTime;
        this.maxTime = maxTime;
    }

    public Number getTotalBuilt() {
        return totalBuilt;
    }

    public int getAverageTime() {
        return averageTime;
    }

    public int getMinTime() {
        return minTime;
    }

    public int getMaxTime() {
        return maxTime;
    }
}
