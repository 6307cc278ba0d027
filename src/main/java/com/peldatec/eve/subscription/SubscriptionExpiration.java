/*
 * Holds the subscription service's JSON response as Gson fills it: whether the subscription is
 * active, its cancel date, and the user count.
 */
package com.peldatec.eve.subscription;

import java.util.Date;

public class SubscriptionExpiration {

    private boolean active;

    /**
     * Only read when active is false.
     */
    private Date cancelDate;

    private int userCount;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Date getCancelDate() {
        return cancelDate;
    }

    public void setCancelDate(Date cancelDate) {
        this.cancelDate = cancelDate;
    }

    public int getUserCount() {
        return userCount;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }
}
