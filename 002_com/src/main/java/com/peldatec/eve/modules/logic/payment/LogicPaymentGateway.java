/*
 * Stores the configured payment gateway. Saving writes its credentials, encrypted, to the gateway
 * repository and records its name in the payment-gateway system property. Loading rebuilds the
 * primary stored gateway, and removal deletes every stored gateway and blanks that property.
 * Before saving, the current gateway is replaced unless both share a name listed as allowing
 * several entries.
 */
package com.peldatec.eve.modules.logic.payment;

import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.setup.LogicSysProperties;
import com.peldatec.security.Encryptor;
import com.peldatec.util.Util;
import com.dortevia.fbdata.payment.PaymentGatewayFpo;
import com.dortevia.fbdata.setup.SysPropertyFpo;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LogicPaymentGateway extends ImplController {

    private static final Encryptor ENCRYPTOR = Encryptor.getInstance();

    /**
     * Names of gateways that may keep several stored entries, matched by exact name in
     * savePaymentGateway.
     */
    private static final List<String> canHaveMultipleList = Arrays.asList("Card Connect");

    private @Autowired LogicSysProperties logicSysProperties;

    @FbTransactional
    public void savePaymentGateway(PaymentGateway paymentGateway) {
        // Existing entries are deleted when the gateway name changes or when the current name is
        // not in canHaveMultipleList; only a same-name save of a listed gateway keeps them.
        PaymentGateway currentPaymentGateway = getPaymentGateway();
        if (currentPaymentGateway != null && (!currentPaymentGateway.getName().equals(paymentGateway.getName())
                || !canHaveMultipleList.contains(currentPaymentGateway.getName()))) {
            removePaymentGateway();
        }

        PaymentGatewayCredentials credentials = paymentGateway.getCredentials();
        String encryptedLogin, encryptedSecret, encryptedOther = credentials.getOther(), encryptedOther2 = credentials.getOther2();

        // Login and secret are always encrypted; other and other2 are encrypted only when
        // Util.isEmpty reports them non-empty, and otherwise are stored unchanged.
        encryptedLogin = ENCRYPTOR.encrypt(credentials.getLogin());
        encryptedSecret = ENCRYPTOR.encrypt(credentials.getSecret());

        if (!Util.isEmpty(encryptedOther)) encryptedOther = ENCRYPTOR.encrypt(credentials.getOther());
        if (!Util.isEmpty(encryptedOther2)) encryptedOther2 = ENCRYPTOR.encrypt(credentials.getOther2());

        PaymentGatewayFpo paymentGatewayFpo = new PaymentGatewayFpo(paymentGateway.getName(), paymentGateway.getClass().getName(), encryptedLogin, encryptedSecret, encryptedOther, encryptedOther2);

        SysPropertyFpo sysProperty = getSysPropertyRepository().findByKey(SystemPropertyConst.PAYMENT_GATEWAY.getName());
        // The property row is created on first save and marked not writable; later saves only
        // update its value.
        if (sysProperty == null) {
            sysProperty = new SysPropertyFpo();
            sysProperty.setSysKey(SystemPropertyConst.PAYMENT_GATEWAY.getName());
            sysProperty.setWriteAllowed(false);
        }
        sysProperty.setSysValue(paymentGateway.getName());
        getSysPropertyRepository().save(sysProperty);
        getPaymentGatewayRepository().save(paymentGatewayFpo);
    }

    @FbReadOnlyTransactional
    public PaymentGateway getPaymentGateway() {
        PaymentGatewayFpo paymentGatewayFpo = getPaymentGatewayRepository().findPrimary();

        if (paymentGatewayFpo == null) {
            return null;
        }

        return PaymentGateway.build(paymentGatewayFpo, this);
    }

    @FbTransactional
    public void removePaymentGateway() {
        // Removes every stored gateway entry, including those a listed gateway may have
        // accumulated.
        getPaymentGatewayRepository().deleteAll();

        Map<Object, String> properties = new HashMap<>();
        // Sets the property to an empty string rather than deleting the row.
        properties.put(SystemPropertyConst.PAYMENT_GATEWAY.getName(), "");
        logicSysProperties.setProperties(properties, false, false);
    }
}
