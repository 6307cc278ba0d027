/*
 * Checks that a subscription check whose service call gets no answer returns false and leaves a
 * readable reason in getMessage.
 */
package com.peldatec.eve.subscription;

import com.peldatec.util.ServerProperties;
import com.dortevia.util.PropertyConst;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * The daily subscription check fails when the vendor's subscription service gives no answer (its
 * stand-in is not reached), and says why, which stops the server.
 */
class SubscriptionWorkerTest {

    /**
     * The key is a server-wide property; removing it stops it leaking into other tests.
     */
    @AfterEach
    void clearKey() {
        ServerProperties.removeProperty(PropertyConst.LICENSE_KEY.getName());
    }

    @Test
    void checkWithoutAnAnswerFails() {
        ServerProperties.setProperty(PropertyConst.LICENSE_KEY, "ABCDE-FGHIJ-KLMNO");
        SubscriptionWorker worker = new SubscriptionWorker();
        assertFalse(worker.validateSubscription());
        assertEquals("Subscription has not been able to be validated.", worker.getMessage());
    }
}
