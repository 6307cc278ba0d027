/*
 * Maps tax rates both ways between the TaxRate business object and the TaxRateFpo record by
 * copying fields one by one. toFPO also checks through the inherited vendor repository that the
 * vendor exists, and throws if it does not. toObject makes no lookups and copies values as they
 * are.
 */
package com.peldatec.eve.modules.logic.converters.accounting;

import com.peldatec.eve.modules.ImplController;
import com.dortevia.fbdata.setup.TaxRateFpo;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.fbo.TaxRate;
import com.dortevia.fbo.impl.TaxRateImpl;
import com.dortevia.sdk.constants.TaxRateTypeConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import org.springframework.stereotype.Service;

@Service
public class TaxRateConverter extends ImplController {
    /**
     * Converts an existing TaxRate BO to a TaxRateFpo
     *
     * @param taxRate The BO to convert
     * @return A TaxRateFpo with the information from the BO
     */
    public TaxRateFpo toFPO(TaxRate taxRate) {
        TaxRateFpo record = new TaxRateFpo();
        record.setId(taxRate.getID());
        record.setName(taxRate.getName());
        record.setDescription(taxRate.getDescription());
        record.setCode(taxRate.getTaxCode());
        record.setAccountingHash(taxRate.getAccountingHash());
        record.setAccountingId(taxRate.getAccountingID());
        record.setActiveFlag(taxRate.isActive());
        record.setDateCreated(taxRate.getDateCreated());
        record.setDateLastModified(taxRate.getDateLastModified());
        record.setDefaultFlag(taxRate.isDefault());
        record.setRate(taxRate.getRate());

        // The tax account ID is copied only when it is non-null; otherwise the record keeps
        // whatever default a new TaxRateFpo has.
        if (taxRate.getTaxAccountID() != null) {
            record.setTaxAccountId(taxRate.getTaxAccountID());
        }

        record.setTypeId(taxRate.getTypeID());
        record.setUnitCost(taxRate.getUnitCost());

        // A missing order type becomes 0 in the record. For example, a BO with a null order type
        // ID gives a record with orderTypeId 0.
        Integer orderTypeID = taxRate.getOrderTypeID();
        if (orderTypeID == null) {
            orderTypeID = 0;
        }
        record.setOrderTypeId(orderTypeID);

        // The vendor ID is looked up rather than copied. An unknown vendor aborts the whole
        // conversion with a VENDOR/NOT_FOUND error, and the ID stored comes from the vendor that
        // was found.
        VendorFpo vendorFpo = getVendorRepository().findById(taxRate.getVendorID());
        if (vendorFpo == null) {
            throw new ExceptionMainFree(CodeObjectConst.VENDOR, CodeErrorConst.NOT_FOUND);
        }
        record.setVendorId(vendorFpo.getId());

        return record;
    }

    /**
     * Converts an existing TaxRateFpo to a TaxRate BO
     *
     * @param taxRateFpo The record to convert
     * @return A TaxRate with the information from the record
     */
    public TaxRate toObject(TaxRateFpo taxRateFpo) {
        TaxRate tax = new TaxRateImpl();
        tax.setDefaultFlag(taxRateFpo.isDefaultFlag());
        tax.setDescription(taxRateFpo.getDescription());
        tax.setID(taxRateFpo.getId());
        tax.setName(taxRateFpo.getName());
        tax.setTaxCode(taxRateFpo.getCode());
        tax.setRate(taxRateFpo.getRate());
        // The type is set in two forms: the constant resolved from the type ID, and the raw ID
        // itself.
        tax.setType(TaxRateTypeConst.getConstant(taxRateFpo.getTypeId()));
        tax.setTypeID(taxRateFpo.getTypeId());
        tax.setVendorID(taxRateFpo.getVendorId());

        tax.setAccountingID(taxRateFpo.getAccountingId());
        tax.setAccountingHash(taxRateFpo.getAccountingHash());

        tax.setActiveFlag(taxRateFpo.isActiveFlag());
        tax.setDateCreated(taxRateFpo.getDateCreated());
        tax.setDateLastModified(taxRateFpo.getDateLastModified());
        tax.setTaxAccountID(taxRateFpo.getTaxAccountId());
        tax.setUnitCost(taxRateFpo.getUnitCost());
        // There is no null handling here, so an order type stored as 0 by toFPO comes back as 0,
        // not null.
        tax.setOrderTypeID(taxRateFpo.getOrderTypeId());
        return tax;
    }
}
