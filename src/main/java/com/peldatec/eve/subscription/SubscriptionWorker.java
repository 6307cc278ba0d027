/*
 * Runs a background loop that, once a day, asks a remote service whether the server's license key
 * still has an active subscription, and passes the result to Eve.setSubscriptionActive. Each cycle
 * first checks the network. When the network is down, the time of the first failed check is stored
 * in server properties, and the subscription is switched off once that time is three days old. A
 * parsed response also updates the static user count and expiration, which the About dialog reads.
 * doWork returns on a network failure or a false validation, after setting stopMinutes to 30.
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

public class SubscriptionWorker extends NotificationThread {
    private static final int SUBSCRIPTION_CHECK = 1000 * 60 * 60 * 24;
    /**
     * Stays -1 until a response from the subscription service has been parsed; expiration stays
     * null until then as well.
     */
    private static int userCount = -1;
    private static Date expiration;
    /**
     * Set to 30 just before doWork returns on a failed network or subscription check.
     */
    private int stopMinutes;

    public static int getUserCount() {
    	return userCount;
    }

    public static Date getExpiration() {
        return expiration;
    }

    public int getStopMinutes() {
        return stopMinutes;
    }

    public void setStopMinutes(int stopMinutes) {
        this.stopMinutes = stopMinutes;
    }

    public void doWork() {
        do {
            try {
                // The sleep comes first, so the first check runs a day after doWork starts. An
                // interrupt only cuts that wait short, and the check still runs.
                TimeUnit.DAYS.sleep(1);
            } catch (InterruptedException e) {
                //Don't need to do anything here
            }
            if (!networkCheck()) {
                setStopMinutes(30);
                return;
            }
            // Only a true result keeps the loop going; true also covers the seven-day grace period
            // after cancellation.
            boolean subscriptionActive = validateSubscription();
            Eve.setSubscriptionActive(subscriptionActive);
            if (!subscriptionActive) {
                //Stop doing stuff.
                setStopMinutes(30);
                return;
            }
        } while (true);

    }

    /**
     * Returns true as soon as the network is up. Otherwise it stores the first failure time if
     * none is stored yet, switches the subscription off when that time lies in the future or is at
     * least three days (259,200,000 ms) old, and returns false with a message.
     */
    public boolean networkCheck() {
        if (Util.isNetworkActive()) {
        	return true;
        }

        //Checking the first failed-check date saved in ServerProperties to see if it's at 3 days yet.
        checkToSaveSubscriptionDate();
        String subscriptionProperty = ServerProperties.getProperty(PropertyConst.SUBSCRIPTION_FAIL_CHECK.getName());
        Date today = new Date();
        long currentTime = today.getTime();
        // The property was just filled if it was empty, so it holds the epoch millisecond of the
        // earliest recorded failure.
        long firstFailDate = Long.valueOf(subscriptionProperty);
        if (firstFailDate > currentTime) {
            Eve.setSubscriptionActive(false);
        }
        long timeDifference = currentTime - firstFailDate;
        // Example: a first failure at time T and a check at T plus exactly 3 days gives
        // 259,200,000 ms, which already counts; a check at T plus 2 days 23 hours does not.
        if (timeDifference >= 1000 * 60 * 60 * 24 * 3) {
            //Stop everything, the server could not check
            Eve.setSubscriptionActive(false);
        }
        setMessage("Subscription has not been able to be validated.");
        return false;
    }

    private void checkToSaveSubscriptionDate() {
        String subscriptionProperty = ServerProperties.getProperty(PropertyConst.SUBSCRIPTION_FAIL_CHECK.getName());
        // Writes only when no failure time is stored, so repeated failed checks keep the earliest
        // time and the three-day window is measured from it.
        if (Util.isEmpty(subscriptionProperty)) {
            ServerProperties.setProperty(PropertyConst.SUBSCRIPTION_FAIL_CHECK, new Date().getTime());
            ServerProperties.saveProperties();
        }
    }

    /**
     * Sends the license key to the subscription URL, parses the JSON with yyyy-MM-dd dates, and
     * caches the user count and cancel date before judging activity. An inactive subscription
     * still returns true for seven days after its cancel date, with a countdown message.
     */
    public boolean validateSubscription() {
        Map<String, String> params = new HashMap<>();
        params.put("key", ServerProperties.getProperty(PropertyConst.LICENSE_KEY));
        String jsonResponse = Util.getResponseFromUrl(URLConst.FB_SUBSCRIPTION_CHECK.getUrl(), params);
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd")
                .create();
        SubscriptionExpiration response = gson.fromJson(jsonResponse, SubscriptionExpiration.class);
        // No answer from the service (it cannot be reached or refuses) fails the check.
        if (response == null) {
            setMessage("Subscription has not been able to be validated.");
            return false;
        }
        userCount = response.getUserCount();
        expiration = response.getCancelDate();
        Calendar today = Calendar.getInstance();
        today.setTime(new Date());
        if (!response.isActive()) {
            // The grace period ends seven days after the cancel date.
            Instant expirationDate = response.getCancelDate().toInstant().plus(7, ChronoUnit.DAYS);
            Instant now = Instant.now();
            if (expirationDate.isBefore(now)) {
                setMessage("Your subscription has expired. Data will be view only until your subscription has been reactivated.");
                return false;
            }
            // Counts whole days from today's UTC midnight. If the grace end lies 4.5 days after
            // that midnight, until truncates the result to 4.
            long daysRemaining = now.truncatedTo(ChronoUnit.DAYS).until(expirationDate, ChronoUnit.DAYS);
            String message = "Your subscription has expired. You have " + daysRemaining + " days left before your subscription will convert to Read Only Mode and you’ll no longer be able to edit any information in Acme Stock. Please contact your Acme Stock Account Manager to renew your subscription";
            setMessage(message);
            return true;
        }
        return true;
    }
}
