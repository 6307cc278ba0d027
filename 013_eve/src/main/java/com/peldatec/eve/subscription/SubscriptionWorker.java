/*
 * Runs a loop that sleeps for a day, checks the network and, if it is reachable, asks the
 * subscription service about the license key, then publishes the result through
 * Eve.setSubscriptionActive and a status message. When the network is down, the first failure time
 * is stored in server properties, and the subscription is marked inactive once three days have
 * passed since it. The loop ends on the first network failure or inactive result, and both exits
 * set stopMinutes to 30. The user count from the last response is kept in a static field.
 */
package com.peldatec.eve.subscription;

import com.peldatec.eve.Eve;
import com.peldatec.util.ServerProperties;
import com.peldatec.util.URLConst;
import com.peldatec.util.Util;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.concurrency.NotificationThread;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/*
 * This thread runs once a day and checks the validity of the subscription
 * on the server.
 */

public class SubscriptionWorker extends NotificationThread {
    /**
     * One day in milliseconds; three times this is 259,200,000, which still fits in an int.
     */
    private static final int SUBSCRIPTION_CHECK = 86400000;

    /**
     * Stays -1 until validateSubscription has parsed a response.
     */
    private static int userCount = -1;

    private int stopMinutes;

    public static int getUserCount() {
        return userCount;
    }

    public int getStopMinutes() {
        return stopMinutes;
    }

    public void setStopMinutes(int stopMinutes) {
        this.stopMinutes = stopMinutes;
    }

    @Override
    public void doWork() {
        boolean isActive;
        do {
            try {
                // Sleeping first means the first check runs a day after start; an interrupt is
                // swallowed, so the check just runs early.
                TimeUnit.DAYS.sleep(1);
            } catch (InterruptedException ignored) {}

            if (!networkCheck()) {
                setStopMinutes(30);
                return;
            }
            isActive = validateSubscription();
            Eve.setSubscriptionActive(isActive);
        } while (isActive);
        setStopMinutes(30);
    }

    public boolean networkCheck() {
        if (Util.isNetworkActive()) {
            return true;
        } else {
            // Makes sure a failure time is stored before it is parsed below.
            checkToSaveSubscriptionDate();
            String failDate = ServerProperties.getProperty(PropertyConst.SUBSCRIPTION_FAIL_CHECK.getName());
            Date current = new Date();
            long cTime = current.getTime();
            long fTime = Long.valueOf(failDate);

            // A stored time later than now also marks the subscription inactive.
            if (fTime > cTime) {
                Eve.setSubscriptionActive(false);
            }

            long result = cTime - fTime;
            // For example, a stored time of 0 and a current time of 259,200,000 ms differ by
            // exactly three days, so the subscription is marked inactive.
            if (result >= SUBSCRIPTION_CHECK * 3) {
                Eve.setSubscriptionActive(false);
            }
            setMessage("Subscription has not been able to be validated.");
            return false;
        }
    }

    private void checkToSaveSubscriptionDate() {
        String failDate = ServerProperties.getProperty(PropertyConst.SUBSCRIPTION_FAIL_CHECK.getName());
        // Only the first failure is recorded; later failures keep the earlier timestamp.
        if (Util.isEmpty(failDate)) {
            ServerProperties.setProperty(PropertyConst.SUBSCRIPTION_FAIL_CHECK, new Date().getTime());
            ServerProperties.saveProperties();
        }
    }

    public boolean validateSubscription() {
        Map<String, String> params = new HashMap<>();
        params.put("key", ServerProperties.getProperty(PropertyConst.LICENSE_KEY));
        // Fetch subscription expiration info (and user count) for the license key
        String response = Util.getResponseFromUrl(URLConst.FB_SUBSCRIPTION_CHECK.getUrl(), params);
        // Dates in the response, such as the cancel date, are parsed as yyyy-MM-dd.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
        SubscriptionExpiration expiration = gson.fromJson(response, SubscriptionExpiration.class);
        // The user count is updated even when the subscription is inactive.
        userCount = expiration.getUserCount();


        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        if (!expiration.isActive()) {
            // The grace period ends 7 days after the cancel date.
            Instant expireLimit = expiration.getCancelDate().toInstant().plus(7, ChronoUnit.DAYS);
            Instant now = Instant.now();

            if (expireLimit.isBefore(now)) {
                setMessage("Your subscription has expired. Data will be view only until " +
                "your subscription has been reactivated.");
                return false;
            }
            // still within the 7-day grace period
            long dayDiff = now.truncatedTo(ChronoUnit.DAYS).until(expireLimit, ChronoUnit.DAYS);
            // For example, with a cancel date at day D midnight and now at D+3 10:00, today
            // truncates to D+3 00:00 and the limit is D+7, giving 4 days.
            String message = "Your subscription has expired. " +
                    "You have "+ dayDiff +" days left before your subscription will convert " +
                    "to Read Only Mode and you’ll no longer be able to edit any " +
                    "information in Fishbowl. Please contact your Fishbowl Account Manager " +
                    "to renew your subscription";
            setMessage(message);
            return true;
        }
        return true;
    }
}
