/*
 * Converts payment terms between CSV-style rows and PaymentTerms objects, in both directions.
 * Export reads every stored record through the repository, turns each into a PaymentTerms with
 * toObject, and getExportList writes one row per term under the default header. Import walks the
 * rows, matches each row to an existing term by name through toObject, fills or overwrites its
 * fields, and hands it to LogicPaymentTerms.updateTerms. The term type decides which day columns
 * are written or read: NET uses NetDays and DiscountDays, MONTH uses DueDate, DiscountDate and
 * NextMonth, and both share Discount.
 */
package com.dortevia.importexport.impl.payments;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.logic.setup.LogicPaymentTerms;
import com.peldatec.util.Percent;
import com.peldatec.util.StringRowData;
import com.dortevia.fbdata.setup.PaymentTermsFPO;
import com.dortevia.fbdata.setup.PaymentTermsFpo;
import com.dortevia.fbo.impl.setup.PaymentTerms;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.sdk.constants.PaymentTermsTypeConst;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@FishbowlImport(name = "ImportPaymentTerms")
@FishbowlExport(name = "ExportPaymentTerms")
public class IEPaymentTermsImpl extends IEBaseImpl {

    /**
     * Column names serve as header cells and as the keys that rows are read and written by, so
     * renaming one changes the CSV format for both import and export.
     */
    public static final String COL_NAME = "TermsName";
    public static final String COL_TYPE = "TermsType";
    public static final String COL_NET_DAYS = "NetDays";
    public static final String COL_DISCOUNT = "Discount";
    public static final String COL_DISCOUNT_DAYS = "DiscountDays";
    public static final String COL_DUE_DATE = "DueDate";
    public static final String COL_NEXT_MONTH = "NextMonth";
    public static final String COL_DISCOUNT_DATE = "DiscountDate";
    public static final String COL_DEFAULT = "Default";
    public static final String COL_ACTIVE = "Active";

    /**
     * Array of default header.
     */
    public static final String[] defaultHeader = new String[] {COL_NAME, COL_TYPE, COL_NET_DAYS, COL_DISCOUNT, COL_DISCOUNT_DAYS, COL_DUE_DATE, COL_NEXT_MONTH, COL_DISCOUNT_DATE, COL_DEFAULT, COL_ACTIVE};

    /**
     * Injected by Spring; doImport reaches it through getPaymentTermsLogic to save each row.
     */
    @Autowired
    private LogicPaymentTerms paymentTermsLogic;

    public IEPaymentTermsImpl() {
        // Passes the default file name, export description, import description and instructions
        // page to the base class.
        super("PaymentTerms.csv", "Export Payment Terms.", "Create or update Payment Terms.", "/importexport/payments/iePaymentTerms.html");
    }

    public LogicPaymentTerms getPaymentTermsLogic() {
        return paymentTermsLogic;
    }

    @Override
    protected List<StringRowData> doExport(Map args, Integer[] locGrpIDs) {
        List<PaymentTerms> termsList = new ArrayList<>();

        List<PaymentTermsFpo> paymentTermsList = getPaymentTermsRepository().findAll();
        for (PaymentTermsFPO paymentTerm : paymentTermsList) {
            termsList.add(toObject(paymentTerm));
        }

        return getExportList(termsList);
    }

    /**
     * The default header row always comes first, so an empty list yields a one-row result. Columns
     * that do not apply to a term's type are left unset in its row.
     */
    protected List<StringRowData> getExportList(List<PaymentTerms> termsList) {
        List<StringRowData> exportedData = new ArrayList<>();
        StringRowData header = new StringRowData(defaultHeader);
        exportedData.add(header);
        for (PaymentTerms paymentTerm : termsList) {
            PaymentTermsTypeConst termsType = paymentTerm.getType();
            StringRowData row = new StringRowData(header.size());
            row.setColumnNames(header);
            row.set(COL_NAME, paymentTerm.getName());
            row.set(COL_TYPE, paymentTerm.getType().getName());
            row.set(COL_DEFAULT, paymentTerm.isDefaultTerm().toString());
            row.set(COL_ACTIVE, paymentTerm.isActiveFlag().toString());
            // A MONTH term keeps its due day in netDays and its discount day in discountDays, and
            // they go out as DueDate and DiscountDate. For example, netDays 15 exports as DueDate
            // 15 and NetDays stays unset. Any other type gets only name, type, default and active.
            if (termsType == PaymentTermsTypeConst.NET) {
                row.set(COL_NET_DAYS, paymentTerm.getNetDays().toString());
                row.set(COL_DISCOUNT_DAYS, paymentTerm.getDiscountDays().toString());
                row.set(COL_DISCOUNT, paymentTerm.getDiscount().toString());
            } else if (termsType == PaymentTermsTypeConst.MONTH) {
                row.set(COL_DISCOUNT, paymentTerm.getDiscount().toString());
                row.set(COL_DUE_DATE, paymentTerm.getNetDays().toString());
                row.set(COL_DISCOUNT_DATE, paymentTerm.getDiscountDays().toString());
                row.set(COL_NEXT_MONTH, paymentTerm.getNextMonth().toString());
            }

            exportedData.add(row);
        }
        return exportedData;
    }

    @Override
    protected boolean doImport(Object data, Map args, Integer[] locGrpIDs, boolean commitEachLine) throws FBException {
        List<StringRowData> rows = getRowList(data);
        // lineNumber is the inherited row counter; it restarts for each import and is 1-based
        // after the increment.
        lineNumber = 0;
        StringRowData header = null;
        for (StringRowData row : rows) {
            lineNumber++;
            // Only the first row can be a header, and it is recognised by a first cell equal to
            // TermsName, ignoring case. Otherwise the first row is read as data under the default
            // column order.
            if (lineNumber == 1 && row.get(0).equalsIgnoreCase(COL_NAME)) {
                header = row;
            } else {
                if (header == null) {
                    header = new StringRowData(defaultHeader);
                }
                row.setColumnNames(header);

                PaymentTerms terms = new PaymentTerms();

                String name = row.get(COL_NAME);
                PaymentTermsTypeConst type = PaymentTermsTypeConst.getConstant(row.get(COL_TYPE));
                boolean isDefault = row.getBoolean(COL_DEFAULT);
                // An empty or missing Active cell counts as active, so leaving out the column
                // keeps terms enabled.
                boolean isActive = row.getBoolean(COL_ACTIVE) || (row.getString(COL_ACTIVE) == null || row.getString(COL_ACTIVE).isEmpty());

                // Terms are matched by name: an existing term is updated in place and keeps its
                // id, otherwise the fresh object becomes a new term.
                PaymentTerms existingTerm = toObject(getPaymentTermsRepository().findByName(name));
                if (existingTerm != null) {
                    terms = existingTerm;
                }
                terms.setDefaultTerm(isDefault);
                terms.setActiveFlag(isActive);

                // Read-only terms take only the default and active flags; their name, type and day
                // values stay as stored.
                if (!terms.isReadOnly()) {
                    terms.setName(name);
                    terms.setType(type);

                    // A TermsType that getConstant does not resolve leaves the type null, and in
                    // that case the term's validate runs before any type-specific fields are read.
                    if (terms.getType() == null) {
                        terms.validate();
                    }

                    if (terms.getType() == PaymentTermsTypeConst.NET) {
                        terms.setNetDays(row.getInteger(COL_NET_DAYS));
                        terms.setDiscountDays(row.getInteger(COL_DISCOUNT_DAYS));
                        terms.setDiscount(row.getPercent(COL_DISCOUNT));

                    } else if (terms.getType() == PaymentTermsTypeConst.MONTH) {
                        terms.setDiscount(row.getPercent(COL_DISCOUNT));
                        // Mirrors the export mapping: for MONTH terms, DueDate feeds netDays and
                        // DiscountDate feeds discountDays.
                        terms.setNetDays(row.getInteger(COL_DUE_DATE));
                        terms.setDiscountDays(row.getInteger(COL_DISCOUNT_DATE));
                        terms.setNextMonth(row.getInteger(COL_NEXT_MONTH));
                    }
                }

                // Every data row is passed on, whether the term is new, updated or read-only.
                getPaymentTermsLogic().updateTerms(terms);
            }

        }

        return true;
    }

    /**
     * Copies a repository record into a PaymentTerms, wrapping the raw discount in a Percent and
     * resolving the type from its type id. Null input gives null, which is how doImport detects a
     * name with no stored term.
     */
    private PaymentTerms toObject(PaymentTermsFPO paymentTermsFPO) {
        if (paymentTermsFPO == null) return null;

        PaymentTerms term = new PaymentTerms();
        term.setId(paymentTermsFPO.getId());
        term.setDiscount(new Percent(paymentTermsFPO.getDiscount()));
        term.setDiscountDays(paymentTermsFPO.getDiscountDays());
        term.setNetDays(paymentTermsFPO.getNetDays());
        term.setNextMonth(paymentTermsFPO.getNextMonth());
        term.setType(PaymentTermsTypeConst.getPaymentTermsType(paymentTermsFPO.getTypeId()));
        term.setDateLastModified(paymentTermsFPO.getDateLastModified());
        term.setDateCreated(paymentTermsFPO.getDateCreated());
        term.setName(paymentTermsFPO.getName());
        term.setAccountingHash(paymentTermsFPO.getAccountingHash());
        term.setAccountingID(paymentTermsFPO.getAccountingId());
        term.setActiveFlag(paymentTermsFPO.isActiveFlag());
        term.setDefaultTerm(paymentTermsFPO.isDefaultTerm());
        term.setReadOnly(paymentTermsFPO.isReadOnly());
        return term;
    }

    @Override
    public List<StringRowData> getDefaultHeader(boolean isImport) {
        List<StringRowData> headerList = new ArrayList<>();
        headerList.add(new StringRowData(defaultHeader));

        return headerList;
    }
}
