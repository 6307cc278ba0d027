/*
 * Makes sure a payment term exists in the accounting company file before it is used, creating a
 * standard or date-driven term when a lookup by name does not succeed. ensurePaymentTermExists
 * first consults a shared cache of known term names, then picks the query and add request by the
 * term's type id. Afterwards it records the name in the cache, so later calls for the same name
 * send nothing. Both create methods copy fields from PaymentTermsFpo onto the add request and send
 * it through the connection manager.
 */
package com.peldatec.eve.modules.acctdriver.quickbooks.logic;

import com.peldatec.common.data.accounting.QBCache;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.acctdriver.quickbooks.QBUtil;
import com.peldatec.util.Util;
import com.dortevia.fbdata.setup.PaymentTermsFpo;
import com.dortevia.qb.NexusConnectionManager;
import com.dortevia.qbfc.jibx.ListQuery;
import com.dortevia.qbfc.jibx.QBXML;
import com.dortevia.qbfc.jibx.QBXMLMsgsRq;
import com.dortevia.qbfc.jibx.base.ResponseRetCountBase;
import com.dortevia.qbfc.jibx.paymentterms.DateDrivenTermsAdd;
import com.dortevia.qbfc.jibx.paymentterms.DateDrivenTermsAddRq;
import com.dortevia.qbfc.jibx.paymentterms.DateDrivenTermsAddRs;
import com.dortevia.qbfc.jibx.paymentterms.DateDrivenTermsQueryRq;
import com.dortevia.qbfc.jibx.paymentterms.DateDrivenTermsQueryRs;
import com.dortevia.qbfc.jibx.paymentterms.DateDrivenTermsRet;
import com.dortevia.qbfc.jibx.paymentterms.StandardTermsAdd;
import com.dortevia.qbfc.jibx.paymentterms.StandardTermsAddRq;
import com.dortevia.qbfc.jibx.paymentterms.StandardTermsAddRs;
import com.dortevia.qbfc.jibx.paymentterms.StandardTermsQueryRq;
import com.dortevia.qbfc.jibx.paymentterms.StandardTermsQueryRs;
import com.dortevia.qbfc.jibx.paymentterms.StandardTermsRet;
import com.dortevia.qbfc.jibx.paymentterms.TermsQueryBaseRq;
import com.dortevia.sdk.constants.PaymentTermsTypeConst;
import com.dortevia.sdk.constants.quickbooks.QbStatusConst;
import com.dortevia.util.logging.AccountingLogger;

public class LogicQbdPaymentTerms {
    private NexusConnectionManager nexus;
    /**
     * Shared set of term names already known to exist; this class both reads it and adds to it.
     */
    private QBCache qbCache;

    public LogicQbdPaymentTerms(NexusConnectionManager nexus, QBCache qbCache) {
        this.nexus = nexus;
        this.qbCache = qbCache;
    }

    public void ensurePaymentTermExists(PaymentTermsFpo paymentTermFpo) throws FBException {
        String paymentTermName = paymentTermFpo.getName();

        AccountingLogger.debug("Checking payment term - " + paymentTermName);

        // Blank names are rejected before any cache check or request.
        if (Util.isEmpty(paymentTermName)) {
            throw new FBException("Fishbowl is trying to create a Payment Term in QuickBooks using an empty string");
        }

        // A cached name returns at once, skipping the round trip to the accounting system.
        if (qbCache.getCachedPaymentTerm().contains(paymentTermName)) {
            return;
        }

        // Terms of the MONTH type map to date-driven terms; every other type is treated as
        // standard terms.
        if (paymentTermFpo.getTypeId() == PaymentTermsTypeConst.MONTH.getId()) {
            QBXML response = checkPaymentTermExists(paymentTermName, new DateDrivenTermsQueryRq());

            ResponseRetCountBase termsQueryRs = response.getResponse(DateDrivenTermsQueryRs.class);

            // A non-success status on the query, such as no match for the name, is taken to mean
            // the term is absent.
            if (!QbStatusConst.isSuccess(termsQueryRs.getStatusCode())) {
                createDateDrivenTerms(paymentTermFpo);
            }

        } else {
            QBXML response = checkPaymentTermExists(paymentTermName, new StandardTermsQueryRq());

            ResponseRetCountBase termsQueryRs = (ResponseRetCountBase) response.getResponse(StandardTermsQueryRs.class);

            if (!QbStatusConst.isSuccess(termsQueryRs.getStatusCode())) {
                createStandardTerms(paymentTermFpo);
            }
        }

        // The name is cached after the create path as well as the found path. This includes the
        // case where a create returns without throwing on a failure status.
        qbCache.getCachedPaymentTerm().add(paymentTermName);
    }

    private QBXML checkPaymentTermExists(String paymentTermName, TermsQueryBaseRq termsQueryRq) {

        QBXML request = new QBXML(termsQueryRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);

        ListQuery listQuery = new ListQuery();
        termsQueryRq.setListQuery(listQuery);
        // The query is filtered to the single full name, so a success status means that exact term
        // was found.
        listQuery.addFullName(paymentTermName);

        return nexus.send(request);
    }

    private void createStandardTerms(PaymentTermsFpo paymentTermFpo) throws FBException {
        String paymentTermName = paymentTermFpo.getName();

        AccountingLogger.debug("Creating standard payment term - " + paymentTermName);

        StandardTermsAddRq standardTermsAddRq = new StandardTermsAddRq();
        QBXML request = new QBXML(standardTermsAddRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);

        StandardTermsAdd item = new StandardTermsAdd();
        standardTermsAddRq.setStandardTermsAdd(item);
        item.setName(paymentTermName);
        // The discount is converted into the percent string format the request expects.
        item.setDiscountPct(QBUtil.convertDoubleToQBPercentString(paymentTermFpo.getDiscount()));
        item.setIsActive(true);
        // For standard terms these values count days. For example, netDays 30 makes the term due
        // 30 days after the transaction date.
        item.setStdDiscountDays(paymentTermFpo.getDiscountDays());
        item.setStdDueDays(paymentTermFpo.getNetDays());

        QBXML response = nexus.send(request);

        StandardTermsAddRs termsResponse = response.getResponse(StandardTermsAddRs.class);

        StandardTermsRet terms = termsResponse.getStandardTermsRet();
        // Only an INVALID_VALUE status throws. Any other failure status, even with no returned
        // terms, returns normally and the term stays uncreated.
        if ((terms == null || !QbStatusConst.isSuccess(termsResponse.getStatusCode())) && termsResponse.getStatusCode() == QbStatusConst.INVALID_VALUE.getId()) {
            throw new FBException("Adding the payment term failed: \"" + paymentTermName + "\n\n" + termsResponse.getStatusMessage());
        }
    }

    private void createDateDrivenTerms(PaymentTermsFpo paymentTermFpo) throws FBException {
        String paymentTermName = paymentTermFpo.getName();

        AccountingLogger.debug("Creating date driven payment term - " + paymentTermName);

        DateDrivenTermsAddRq dateDrivenTermsAddRq = new DateDrivenTermsAddRq();
        QBXML request = new QBXML(dateDrivenTermsAddRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);

        DateDrivenTermsAdd item = new DateDrivenTermsAdd();
        dateDrivenTermsAddRq.setDateDrivenTermsAdd(item);
        item.setName(paymentTermName);
        // For date-driven terms netDays is reused as the day of the month the payment is due, so
        // 15 means due on the 15th. discountDays likewise becomes the discount day of the month.
        item.setDayOfMonthDue(paymentTermFpo.getNetDays());
        item.setDueNextMonthDays(paymentTermFpo.getNextMonth());
        item.setDiscountPct(QBUtil.convertDoubleToQBPercentString(paymentTermFpo.getDiscount()));
        item.setDiscountDayOfMonth(paymentTermFpo.getDiscountDays());
        item.setIsActive(true);

        QBXML response = nexus.send(request);

        DateDrivenTermsAddRs termsResponse = response.getResponse(DateDrivenTermsAddRs.class);

        DateDrivenTermsRet terms = termsResponse.getDateDrivenTermsRet();
        // Same rule as for standard terms: the exception is raised only for INVALID_VALUE, with
        // the status message appended after the name.
        if ((terms == null || !QbStatusConst.isSuccess(termsResponse.getStatusCode())) && termsResponse.getStatusCode() == QbStatusConst.INVALID_VALUE.getId()) {
            throw new FBException("Adding the payment term failed: \"" + paymentTermName + "\n\n" + termsResponse.getStatusMessage());
        }
    }
}
