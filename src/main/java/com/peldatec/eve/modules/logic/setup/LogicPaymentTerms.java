/*
 * Validates, converts, lists and deletes payment terms, and keeps the payment-term entries in
 * ServerCache in step with every save and delete. updateTerms checks a client's terms for length,
 * name uniqueness, valid state and a matching last-modified date. It moves the default flag off
 * the previous default term, then converts the client PaymentTerms into the stored PaymentTermsFpo
 * row and saves it. toObject converts stored rows back into client objects.
 */
package com.peldatec.eve.modules.logic.setup;

import com.peldatec.common.CacheListType;
import com.peldatec.common.data.paymentterms.PaymentString;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.DateUtil;
import com.peldatec.util.Percent;
import com.dortevia.fbdata.setup.PaymentTermsFpo;
import com.dortevia.fbdata.setup.TermsSearch;
import com.dortevia.fbdata.setup.TermsSearchImpl;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbo.impl.setup.PaymentTerms;
import com.dortevia.sdk.constants.PaymentTermsTypeConst;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class LogicPaymentTerms extends ImplController {

    // ==========================================================================
    //                              Static Fields

    public static final String KEY_ID = "id";
    public static final String KEY_PAYMENT_TERMS = "Terms";
    public static final String KEY_ACTIVE_FLAG = "activeFlag";

    public static final String KEY_NAME = "termsName";

    // ==========================================================================

    @FbTransactional
    public PaymentTerms updateTerms(PaymentTerms terms) throws FBException {

        if (terms == null) {
            throw new ExceptionMainFree(CodeObjectConst.PAYMENT_TERM, CodeErrorConst.DB_NULL);
        }

        // Names longer than 31 characters are rejected, so a 31-character name passes.
        if (terms.getName().length() > 31) {
            throw new ExceptionMainFree(CodeObjectConst.PAYMENT_TERM, CodeErrorConst.INFORMATION_TOO_LONG, "name");
        }

        // -------------------------- Prohibit Duplicate Entries --------------------------
        if (!getPaymentTermsRepository().isNameUnique(terms.getId(), terms.getName())) {
            throw new FBException("Name must be unique");
        }

        // ------------------------------ Ensure a valid State ----------------------------
        terms.validate();

        // -------------------- Disallow overwrite an out-of-date client state ------------
        if (terms.getId() > 0) {
            final PaymentTermsFpo savedTerm = getPaymentTermsRepository().findById(terms.getId());
            if (!DateUtil.isEqual(terms.getDateLastModified(), savedTerm.getDateLastModified())) {
                throw new ExceptionMainFree(CodeObjectConst.PAYMENT_TERM, CodeErrorConst.CLIENT_OUT_OF_DATE, terms.getName());
            }
        }

        // ---------------------------------- Default ---------------------------------
        if (terms.isDefaultTerm()) {
            // The previous default is cleared, saved and re-cached before the active check below
            // runs. A default term must be active.
            final PaymentTermsFpo defaultTerm = getPaymentTermsRepository().findDefault();
            if (defaultTerm != null && defaultTerm.getId() != terms.getId()) {
                defaultTerm.setDefaultTerm(false);
                getPaymentTermsRepository().save(defaultTerm);
                ServerCache.addCacheObject(CacheListType.PAYMENT_TERM, defaultTerm);
            }

            if (!terms.isActiveFlag()) {
                throw new ExceptionMainFree(CodeObjectConst.PAYMENT_TERM, CodeErrorConst.DEFAULT_INACTIVE);
            }
        }

        // The conversion starts from the stored row when one exists, so fields the client left
        // null keep their stored values.
        PaymentTermsFpo paymentTermFpo = convertPaymentTerms(terms);
        paymentTermFpo = getPaymentTermsRepository().save(paymentTermFpo);
        ServerCache.addCacheObject(CacheListType.PAYMENT_TERM, paymentTermFpo);

        // The result is rebuilt from the saved row, so the caller gets the stored id and field
        // values.
        return toObject(paymentTermFpo);
    }

    @FbReadOnlyTransactional
    public PaymentTerms getTermsDetails(int id) {
        return toObject(getPaymentTermsRepository().findById(id));
    }

    /**
     * @return the description of the payment terms (discount, type and days), or null when the
     *         terms cannot be read
     */
    @FbReadOnlyTransactional
    public String getTermsString(int id) {
        PaymentTerms term;
        try {
            // Any exception while reading is turned into a null result.
            term = getTermsDetails(id);
        } catch (Exception e) {
            return null;
        }
        return term == null ? null : PaymentString.getPaymentTermsString(term);
    }

    public Boolean isNameUnique(final String name) {

        // Passing id 0 means no existing term is excluded, so the name is checked against all
        // terms.
        return getPaymentTermsRepository().isNameUnique(0, name);
    }

    @FbTransactional
    public void deleteTerms(final int id) throws FBException {

        final PaymentTermsFpo terms = getPaymentTermsRepository().findById(id);

        if (terms.isReadOnly()) {
            throw new FBException("Cannot delete this Term.");
        }

        if (checkUsage(id) == 0) {
            getPaymentTermsRepository().delete(terms);
            ServerCache.removeCacheObject(CacheListType.PAYMENT_TERM, id);
        } else {
            throw new FBException("Error Code: 12");
        }
    }

    @FbReadOnlyTransactional
    public SearchResults<TermsSearch> getTermsList(final String name, final int activeFlagFilter, final int start, final int count) {

        final List<TermsSearch> list = new ArrayList<>();
        final SearchResultsTransformer<PaymentTermsFpo> resultList = getPaymentTermsRepository().findPaymentTermByNameAndActiveFlag(name, activeFlagFilter, start, count);

        for (PaymentTermsFpo paymentTerm : resultList.getResultList()) {
            TermsSearch vendor = new TermsSearchImpl();
            vendor.setId(paymentTerm.getId());
            vendor.setName(paymentTerm.getName());
            list.add(vendor);
        }

        // A short first page already holds every match, so its size is the total. A full page or
        // any later page takes the repository's total count instead. For example, start 0 with
        // count 20 and 7 rows gives 7.
        int resultCount = list.size();

        if (resultCount == count || start > 0) {
            resultCount = resultList.getCount();
        }

        return new SearchResults<>(resultCount, list);
    }

    /**
     * Adds the reference counts from customers, purchase orders, sales orders and vendors. Any
     * nonzero sum blocks deletion.
     */
    private int checkUsage(int paymentId) {
        int results = getCustomerRepository().getCountCustomerPaymentTerms(paymentId);
        results += getPoRepository().checkPaymentTermsDependencies(paymentId);
        results += getSoRepository().checkSoDeleteDependenciesOnPaymentTerms(paymentId);
        results += getVendorRepository().checkPaymentTermsDependencies(paymentId);
        return results;
    }

    /**
     * A null row gives a null result. The stored discount number is wrapped in a Percent, and the
     * type id is mapped back to its type constant.
     */
    private PaymentTerms toObject(PaymentTermsFpo paymentTermsFpo) {

        if (paymentTermsFpo == null) {
            return null;
        }

        final PaymentTerms term = new PaymentTerms();
        term.setId(paymentTermsFpo.getId());
        term.setDiscount(new Percent(paymentTermsFpo.getDiscount()));
        term.setDiscountDays(paymentTermsFpo.getDiscountDays());
        term.setNetDays(paymentTermsFpo.getNetDays());
        term.setNextMonth(paymentTermsFpo.getNextMonth());
        term.setType(PaymentTermsTypeConst.getPaymentTermsType(paymentTermsFpo.getTypeId()));
        term.setDateLastModified(paymentTermsFpo.getDateLastModified());
        term.setDateCreated(paymentTermsFpo.getDateCreated());
        term.setName(paymentTermsFpo.getName());
        term.setAccountingHash(paymentTermsFpo.getAccountingHash());
        term.setAccountingID(paymentTermsFpo.getAccountingId());
        term.setActiveFlag(paymentTermsFpo.isActiveFlag());
        term.setDefaultTerm(paymentTermsFpo.isDefaultTerm());
        term.setReadOnly(paymentTermsFpo.isReadOnly());

        return term;
    }

    private PaymentTermsFpo convertPaymentTerms(PaymentTerms terms) {

        if (terms == null) {
            return null;
        }

        // When no row exists for the id, a new row is built and the id is left unset. Otherwise
        // the stored row is updated in place.
        PaymentTermsFpo paymentTermsFpo = getPaymentTermsRepository().findById(terms.getId());
        if (paymentTermsFpo == null) {
            paymentTermsFpo = new PaymentTermsFpo();
        } else {
            paymentTermsFpo.setId(terms.getId());
        }
        if (terms.getDiscount() != null) {
            paymentTermsFpo.setDiscount(terms.getDiscount().doubleValue());
        }
        if (terms.getDiscountDays() != null) {
            paymentTermsFpo.setDiscountDays(terms.getDiscountDays());
        }
        if (terms.getNetDays() != null) {
            paymentTermsFpo.setNetDays(terms.getNetDays());
        }
        if (terms.getNextMonth() != null) {
            paymentTermsFpo.setNextMonth(terms.getNextMonth());
        }
        // The type must be set, since its id is read without a null check.
        paymentTermsFpo.setTypeId(terms.getType().getId());
        paymentTermsFpo.setDateLastModified(terms.getDateLastModified());
        paymentTermsFpo.setDateCreated(terms.getDateCreated());
        paymentTermsFpo.setName(terms.getName());
        paymentTermsFpo.setAccountingHash(terms.getAccountingHash());
        paymentTermsFpo.setAccountingId(terms.getAccountingID());
        paymentTermsFpo.setActiveFlag(terms.isActiveFlag());
        paymentTermsFpo.setDefaultTerm(terms.isDefaultTerm());
        // A null read-only flag is stored as false.
        paymentTermsFpo.setReadOnly(terms.isReadOnly() == null ? false : terms.isReadOnly());

        return paymentTermsFpo;
    }
}
