/*
 * Finds the payment methods used by posted POS transactions, checks each against QuickBooks Online
 * by name, and can build the matching payment method. validate maps each distinct payment method
 * id to a name-only reference and passes the map to the inherited ensureExists. buildReference and
 * buildObject both normalize the local name, so a built method carries the same name the reference
 * looks for.
 */
package com.peldatec.eve.modules.logic.integration.qbo;

import com.peldatec.eve.modules.logic.accounting.ImportExportCounter;
import com.peldatec.eve.modules.logic.integration.qbo.QboObjectCache.CacheObject;
import com.peldatec.util.StringUtil;
import com.dortevia.fbdata.accounting.PaymentMethodFpo;
import com.dortevia.fbdata.accounting.PostFpo;
import com.dortevia.fbdata.sales.PosTransactionFpo;
import com.dortevia.integration.qbo.QboApiException;
import com.dortevia.sdk.constants.PaymentTypeConst;
import com.intuit.ipp.core.IEntity;
import com.intuit.ipp.data.IntuitEntity;
import com.intuit.ipp.data.PaymentMethod;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class QboPaymentMethodBuilder extends QboValidationBuilder {
    public QboPaymentMethodBuilder() {
        this.setEntityName("PaymentMethod");
    }

    public Map<Integer, CacheObject> validate(List<PostFpo> paymentList) throws QboApiException {
        Map<Integer, CacheObject> paymentMethodMap = new HashMap<>();
        for(PostFpo postFpo : paymentList) {
            // Each post's refId is used as a POS transaction id; posts with no matching
            // transaction are skipped.
            PosTransactionFpo posTransactionFpo = getPOSTransactionRepository().findById(postFpo.getRefId());
            if (posTransactionFpo == null) {
                continue;
            }
            int paymentMethodId = posTransactionFpo.getPaymentMethodId();
            // Keyed by payment method id, so ten sales paid the same way add one entry.
            if (!paymentMethodMap.containsKey(paymentMethodId)) {
                CacheObject paymentTerm = this.buildReference(paymentMethodId);
                paymentMethodMap.put(paymentMethodId, paymentTerm);
            }
        }
        ImportExportCounter.addNumberPossible(ImportExportCounter.ExportType.DATA_VALIDATION, paymentMethodMap.size());
        this.ensureExists(paymentMethodMap);
        return paymentMethodMap;
    }

    @Override
    protected String getObjectName(IEntity entity) {
        PaymentMethod qboPaymentMethod = (PaymentMethod) entity;
        // Upper-cased with Locale.US so the result does not depend on the server's default locale.
        return qboPaymentMethod.getName().toUpperCase(Locale.US);
    }

    @Override
    protected CacheObject buildReference(int fishbowlId) {
        PaymentMethodFpo paymentMethodFpo = getPaymentMethodRepository().findById(fishbowlId);
        // Only the normalized name is cached; value and sync token stay null.
        return new CacheObject(StringUtil.normalizeText(paymentMethodFpo.getName()));
    }

    @Override
    protected IntuitEntity buildObject(int fishbowlId) {
        PaymentMethodFpo paymentMethodFpo = getPaymentMethodRepository().findById(fishbowlId);
        PaymentMethod qboPaymentMethod = new PaymentMethod();
        qboPaymentMethod.setName(StringUtil.normalizeText(paymentMethodFpo.getName()));
        // Credit card payment types map to CREDIT_CARD, and every other type maps to
        // NON_CREDIT_CARD.
        if (PaymentTypeConst.isCreditCard(paymentMethodFpo.getTypeId())) {
            qboPaymentMethod.setType("CREDIT_CARD");
        } else {
            qboPaymentMethod.setType("NON_CREDIT_CARD");
        }
        return qboPaymentMethod;
    }

}
