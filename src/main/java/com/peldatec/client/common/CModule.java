package com.peldatec.client.common;

import com.peldatec.common.data.RunningScheduledTask;
import com.dortevia.fbdata.setup.FBSchedule;

import java.util.List;
import java.util.Map;

/**
 * A client module that can be shown, refresh its schedules, react to system property changes and
 * run a search.
 */
public interface CModule {
    /**
     * @return the name of the module
     */
    public String getModuleName();

    /**
     * Display the module
     * 
     * @param parameters
     */
    public boolean showModule(String action, String option, Map<String, String> parameters);

    /**
     * Refreshs all of the schedules in this module that are NOT in the ignore list
     */
    public void refreshSchedules(List<? extends FBSchedule> schedules, List<? extends FBSchedule> ignore, RunningScheduledTask task);

    /**
     * A sys property module event has occured
     * 
     * @param type the event type
     * @param preventDefault if the event needed to "pop from the stack"
     */
    public void moduleChanged(int type, boolean preventDefault);

    /**
     * Execute the search on this module
     */
    public void executeSearch();
}
