package com.dortevia.TimerTask;

import java.util.HashMap;

/**
 * A class that a schedule runs by name. The class needs a public no-argument constructor; the
 * schedule creates a new instance for each run.
 */
public interface IFBRunnable {

    /**
     * Does the scheduled work.
     *
     * @param arguments the schedule's parameters, name to value (from its "name=value, ..." list)
     * @throws Exception when the work fails; the schedule records the message as the run's result
     */
    void run(HashMap<String, String> arguments) throws Exception;
}
