package com.dortevia.fbdata.setup;

import com.dortevia.fbdata.FBData;

/**
 * A scheduled task as client modules receive it when the schedule list changes.
 */
public interface FBSchedule extends FBData {
}
