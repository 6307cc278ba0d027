/*
 * Keeps one active payment gateway with encrypted credentials, and a PAYMENT_GATEWAY system
 * property naming it, and maintains the schedule that imports gateway payments. savePaymentGateway
 * reads the stored gateway through getPaymentGateway and may clear it through removePaymentGateway
 * before writing the property and the new gateway record in the same transaction.
 * updateImportGatewayPaymentSchedule builds a cron string from either a fixed hour or an hour
 * interval, works out the next run time, saves the schedule and then has LogicSchedule refresh its
 * schedules.
 */
package com.peldatec.eve.modules.logic.payment;

import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.schedule.LogicSchedule;
import com.peldatec.eve.modules.logic.setup.LogicSysProperties;
import com.peldatec.security.Encryptor;
import com.peldatec.util.Util;
import com.dortevia.fbdata.FBData;
import com.dortevia.fbdata.payment.PaymentGatewayFpo;
import com.dortevia.fbdata.setup.FbScheduleFpo;
import com.dortevia.fbdata.setup.SysPropertyFpo;
import com.dortevia.sdk.constants.ScheduleActionTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Logic layer for payment gateways
 */
@Service
public class LogicPaymentGateway extends ImplController {
    private static final Encryptor  ENCRYPTOR = Encryptor.getInstance();
    /**
     * Gateway names whose stored record is not cleared when a gateway with the same name is saved
     * again.
     */
    private static final List<String> canHaveMultipleList=Arrays.asList("Clover Connect");

    @Autowired
    private LogicSysProperties logicSysProperties;
    @Autowired
    private LogicSchedule logicSchedule;

    @FbTransactional
    public void savePaymentGateway(PaymentGateway paymentGateway) {
        PaymentGateway currentPaymentGateway = getPaymentGateway();
        // Stored records are cleared when the names differ, or when they match but the name is not
        // in canHaveMultipleList; so re-saving "Clover Connect" over "Clover Connect" keeps the
        // old record, while re-saving any other name replaces it.
        if(currentPaymentGateway != null && (!currentPaymentGateway.getName().equals(paymentGateway.getName())||!canHaveMultipleList.contains(currentPaymentGateway.getName()))) {
            removePaymentGateway();
        }
        PaymentGatewayCredentials credentials = paymentGateway.getCredentials();
        String encryptedLogin = ENCRYPTOR.encrypt(credentials.getLogin());
        String encryptedSecret = ENCRYPTOR.encrypt(credentials.getSecret());
        String encryptedOther = credentials.getOther();
        // Login and secret are always encrypted, but the optional other and other2 values are
        // encrypted only when non-empty; empty values are stored as given.
        if(!Util.isEmpty(encryptedOther)) {
            encryptedOther = ENCRYPTOR.encrypt(credentials.getOther());
        }
        String encryptedOther2 = credentials.getOther2();
        if(!Util.isEmpty(encryptedOther2)) {
            encryptedOther2 = ENCRYPTOR.encrypt(credentials.getOther2());
        }
        PaymentGatewayFpo gatewayFpo = new PaymentGatewayFpo(paymentGateway.getName(), paymentGateway.getClass().getName(), encryptedLogin, encryptedSecret, encryptedOther, encryptedOther2, credentials.getDateExpiration());

        // save sys_property pointing to default payment gateway
        SysPropertyFpo sysProperty = getSysPropertyRepository().findByKey(SystemPropertyConst.PAYMENT_GATEWAY.getName());
        // A property created here is marked as not writable; an existing one keeps its flag and
        // only gets a new value.
        if(sysProperty == null) {
            sysProperty = new SysPropertyFpo();
            sysProperty.setSysKey(SystemPropertyConst.PAYMENT_GATEWAY.getName());
            sysProperty.setWriteAllowed(false);
        }
        sysProperty.setSysValue(paymentGateway.getName());
        getSysPropertyRepository().save(sysProperty);
        // and save payment gateway data
        getPaymentGatewayRepository().save(gatewayFpo);
    }

    @FbReadOnlyTransactional
    public PaymentGateway getPaymentGateway() {
        PaymentGatewayFpo paymentGatewayFpo = getPaymentGatewayRepository().findPrimary();
        // Null means no gateway is stored, which savePaymentGateway treats as nothing to remove.
        if(paymentGatewayFpo == null) return null;
        return PaymentGateway.build(paymentGatewayFpo,this);
    }

    /**
     * This method will remove all payment gateway records
     */
    @FbTransactional
    public void removePaymentGateway() {
        // first remove all paymentGateway records
        getPaymentGatewayRepository().deleteAll();
        // then empty out PAYMENT_GATEWAY system property
        Map<Object, String> properties = new HashMap<>();
        // The property is blanked to an empty string rather than deleted, so its key stays in
        // place.
        properties.put(SystemPropertyConst.PAYMENT_GATEWAY.getName(),"");
        logicSysProperties.setProperties(properties, false,false);
    }

    @FbTransactional
    public void updateImportGatewayPaymentSchedule(int hourOfDay, int hourInterval, boolean active) {
        FbScheduleFpo schedule = getScheduleRepository().findByName(ScheduleActionTypeConst.IMPORT_GATEWAY_PAYMENTS.getName());
        Calendar now = Calendar.getInstance();
        Calendar nextScheduledCalDate = Calendar.getInstance();
        String cronString;
        // An interval of zero selects a once-a-day run at hourOfDay; any other value runs every
        // hourInterval hours.
        if (hourInterval == 0) {
            nextScheduledCalDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
            nextScheduledCalDate.set(Calendar.MINUTE, 0);
            nextScheduledCalDate.set(Calendar.SECOND, 0);
            // Only hours are compared, so at 09:30 with hourOfDay 9 the next run is tomorrow at
            // 09:00, while at 08:59 it stays today; Calendar's default lenient mode rolls day 31 +
            // 1 into the next month.
            if (nextScheduledCalDate.get(Calendar.HOUR_OF_DAY) <= now.get(Calendar.HOUR_OF_DAY)) {
                // today's time has passed, so set the schedule for same time tomorrow
                nextScheduledCalDate.set(Calendar.DAY_OF_MONTH, nextScheduledCalDate.get(Calendar.DAY_OF_MONTH) + 1);
            }
            // put together cron string pattern
            cronString ="0 0 " + hourOfDay + " * * *";
        } else {
            cronString = "0 0 */" + hourInterval + " * * *";
            nextScheduledCalDate.setTime(LogicSchedule.setupDateNextScheduled(cronString));
        }
        if (schedule == null) {
            // create new
            schedule = new FbScheduleFpo(ScheduleActionTypeConst.IMPORT_GATEWAY_PAYMENTS.getName(), "Imports payments received online from your customers utilizing payment links.", true, ScheduleActionTypeConst.IMPORT_GATEWAY_PAYMENTS.getId(), "");
            schedule.setDateCreated(now.getTime());
            schedule.setDateLastModified(now.getTime());
            // Only a newly created schedule gets its creation date and user id 1; an existing one
            // keeps its own.
            schedule.setLastChangedUserId(1);
        }
        // Active flag, cron string and next run date are overwritten on both new and existing
        // schedules.
        schedule.setActive(active);
        schedule.setCronString(cronString);
        schedule.setDateNextScheduled(nextScheduledCalDate.getTime());
        getScheduleRepository().save((FBData) schedule);
        // Refresh comes after the save so the reloaded schedules include this change.
        logicSchedule.refreshSchedules();
    }
}
