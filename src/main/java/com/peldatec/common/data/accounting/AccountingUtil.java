/*
 * Static helpers for accounting sync. One reads a stored last-sync time by key, with fallbacks for
 * a missing or unparsable value. The others mask address fields for customers whose ids are listed
 * in a JVM system property; that id list is parsed once and cached in a static field until
 * cleared.
 */
package com.peldatec.common.data.accounting;

import com.dortevia.entity.setup.SysPropertyRepository;
import com.dortevia.integration.xero.objects.Address;
import com.dortevia.sdk.constants.AccountingConst;
import com.intuit.ipp.data.PhysicalAddress;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class AccountingUtil implements AccountingConst {

    /**
     * Cached purge ids; null means the property has not been parsed yet.
     */
    private static Set<Integer> purgeCustomerIdSet;

    private AccountingUtil() {
    }

    /**
     * Parses with the default-locale DateFormat instance, so the stored string must match that
     * format.
     */
    public static Date getLastSyncTime(final String key, final SysPropertyRepository sysPropertyRepository) {
        final String lastSyncTimeStr = sysPropertyRepository.getSysProperties(key);

        final DateFormat df = DateFormat.getInstance();
        Date lastSyncTime;
        try {
            if (lastSyncTimeStr == null) {
                // No sync time stored yet: start from a fixed early date so everything is picked up.
                final Calendar calendar = Calendar.getInstance();
                // Month is zero-based, so 11 is December; seconds and milliseconds keep their
                // current values.
                calendar.set(1969, 11, 31, 7, 0);
                lastSyncTime = calendar.getTime();
            } else {
                lastSyncTime = df.parse(lastSyncTimeStr);
            }
        } catch (final ParseException e) {
            // An unparsable value falls back to the current time.
            lastSyncTime = new Date();
        }

        return lastSyncTime;
    }

    /**
     * Makes the next lookup re-read the system property.
     */
    public static void clearCustomerPurgeIdSet() {
        purgeCustomerIdSet = null;
    }

    public static Set<Integer> getCustomerPurgeIdSet() {
        if (purgeCustomerIdSet != null) {
            return purgeCustomerIdSet;
        }

        purgeCustomerIdSet = new HashSet<>();

        final String customerIdStr = System.getProperty("AMAZON_PLUGIN_CUSTOMER_ID", "");
        // An empty property splits to one empty string, which fails parsing and is skipped; "12,
        // 34,x" gives {12, 34}.
        final String[] split = customerIdStr.split(",");

        for (final String id : split) {
            try {
                purgeCustomerIdSet.add(Integer.parseInt(id.trim()));
            } catch (final NumberFormatException nfe) {
                // ignored
            }
        }

        return purgeCustomerIdSet;
    }

    /**
     * Mutates and returns the same instance; unlisted customers are left untouched.
     */
    public static PhysicalAddress purgeAddress(final int customerId, final PhysicalAddress address) {
        if (!getCustomerPurgeIdSet().contains(customerId)) {
            return address;
        }

        address.setLine1("Removed");
        address.setLine2("");
        return address;
    }

    public static Address purgeAddress(final int customerId, final Address address) {
        if (!getCustomerPurgeIdSet().contains(customerId)) {
            return address;
        }

        address.setAttentionTo("");
        address.setAddressLine1("Removed");
        return address;
    }
}
