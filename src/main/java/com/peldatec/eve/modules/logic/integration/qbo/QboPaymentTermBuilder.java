/*
 * Collects the distinct payment terms used by a batch of posted sales orders and purchase order
 * invoices and makes sure each has a matching QuickBooks Online Term. validate reads each order's
 * payment-terms id and builds one map from that id to a CacheObject holding the normalized term
 * name. It records the map size as possible validation work and passes the map to the inherited
 * ensureExists. The overridden hooks give the uppercased QuickBooks name, the reference built from
 * cached local data, and a new Term built from the same cached record.
 */
package com.peldatec.eve.modules.logic.integration.qbo;

import com.peldatec.common.CacheListType;
import com.peldatec.eve.modules.logic.accounting.ImportExportCounter;
import com.peldatec.eve.modules.logic.integration.qbo.QboObjectCache.CacheObject;
import com.peldatec.util.StringUtil;
import com.dortevia.fbdata.accounting.PostPoFpo;
import com.dortevia.fbdata.accounting.PostSoFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderFpo;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.setup.PaymentTermsFpo;
import com.dortevia.integration.qbo.QboApiException;
import com.dortevia.sdk.constants.PaymentTermsTypeConst;
import com.intuit.ipp.core.IEntity;
import com.intuit.ipp.data.IntuitEntity;
import com.intuit.ipp.data.Term;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class QboPaymentTermBuilder extends QboValidationBuilder {

    public QboPaymentTermBuilder() {
        setEntityName("term");
    }

    /**
     * Sales orders are scanned first and then purchase orders, both into one map keyed by
     * payment-terms id, so a term shared by an SO and a PO is looked up once; each list entry
     * costs one repository lookup by its order id.
     */
    public Map<Integer, CacheObject> validate(List<PostSoFpo> postSoList, List<PostPoFpo> poInvoiceList) throws QboApiException {
        Map<Integer, CacheObject> paymentTermMap = new HashMap<>();
        for (PostSoFpo postSo : postSoList) {
            SalesOrderFpo soFpo = getSoRepository().findById(postSo.getSoId());
            // Ids already in the map are skipped; for example, three sales orders all on term 4
            // produce a single entry.
            if (!paymentTermMap.containsKey(soFpo.getPaymentTermsId())) {
                CacheObject paymentTerm = buildReference(soFpo.getPaymentTermsId());
                paymentTermMap.put(soFpo.getPaymentTermsId(), paymentTerm);
            }
        }
        for (PostPoFpo postPo : poInvoiceList) {
            PurchaseOrderFpo poFpo = getPoRepository().findById(postPo.getPoId());
            if (!paymentTermMap.containsKey(poFpo.getPaymentTermsId())) {
                CacheObject paymentTerm = buildReference(poFpo.getPaymentTermsId());
                paymentTermMap.put(poFpo.getPaymentTermsId(), paymentTerm);
            }
        }
        // Counts distinct terms, not orders, toward the possible data-validation total.
        ImportExportCounter.addNumberPossible(ImportExportCounter.ExportType.DATA_VALIDATION, paymentTermMap.size());
        // Runs only after both lists are scanned, so every distinct term goes through in one call,
        // and the same CacheObject instances are returned to the caller.
        ensureExists(paymentTermMap);
        return paymentTermMap;
    }

    @Override
    protected String getObjectName(IEntity entity) {
        Term paymentTerm = (Term) entity;
        // Locale.US keeps the uppercased name independent of the server's default locale, so
        // comparisons do not change with locale-specific case rules.
        return paymentTerm.getName().toUpperCase(Locale.US);
    }

    @Override
    protected CacheObject buildReference(int fishbowlId) {
        PaymentTermsFpo fbPaymentTerm = CacheListType.PAYMENT_TERM.getFbData(fishbowlId);
        // The reference holds only the normalized name, and buildObject applies the same
        // normalization, so a created Term carries the name that was compared.
        return new CacheObject(StringUtil.normalizeText(fbPaymentTerm.getName()));
    }

    @Override
    protected IntuitEntity buildObject(int fishbowlId) {
        PaymentTermsFpo fbPaymentTerm = CacheListType.PAYMENT_TERM.getFbData(fishbowlId);
        Term qboPaymentTerm = new Term();
        qboPaymentTerm.setActive(fbPaymentTerm.isActiveFlag());
        qboPaymentTerm.setName(StringUtil.normalizeText(fbPaymentTerm.getName()));
        // MONTH becomes a date-driven term and NET a due-days term, both with discount fields; any
        // other type becomes a term due in 0 days.
        switch (PaymentTermsTypeConst.getPaymentTermsType(fbPaymentTerm.getTypeId())) {
            case MONTH:
                qboPaymentTerm.setType("DATE_DRIVEN");
                // The int values go through String because BigInteger has no int constructor; for
                // example, netDays 15 becomes BigInteger 15 as the day of the month due.
                qboPaymentTerm.setDayOfMonthDue(new BigInteger(String.valueOf(fbPaymentTerm.getNetDays())));
                qboPaymentTerm.setDueNextMonthDays(new BigInteger(String.valueOf(fbPaymentTerm.getNextMonth())));
                qboPaymentTerm.setDiscountPercent(BigDecimal.valueOf(fbPaymentTerm.getDiscount()));
                qboPaymentTerm.setDiscountDayOfMonth(new BigInteger(String.valueOf(fbPaymentTerm.getDiscountDays())));
                break;
            case NET:
                qboPaymentTerm.setDueDays(fbPaymentTerm.getNetDays());
                qboPaymentTerm.setDiscountPercent(BigDecimal.valueOf(fbPaymentTerm.getDiscount()));
                qboPaymentTerm.setDiscountDays(fbPaymentTerm.getDiscountDays());
                break;
            default:
                // Other term types carry no discount, so only a due-days value of 0 is set.
                qboPaymentTerm.setDueDays(0);
                break;
        }

        return qboPaymentTerm;
    }
}
