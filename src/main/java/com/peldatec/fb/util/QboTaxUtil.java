/*
 * Builds and looks up the tax agency vendor and two zero-rate tax rates for an automated sales tax
 * setup. The getters search the cached vendor and tax lists by exact name, using the same
 * constants that the populate methods set. So a record built here matches its getter once it is in
 * the cache. Both rate builders need the agency vendor's id, so the vendor has to exist first.
 */
package com.peldatec.fb.util;

import com.peldatec.common.CacheListType;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.StateFpo;
import com.dortevia.fbdata.purchases.VendorSearch;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.fbo.TaxRate;
import com.dortevia.fbo.impl.TaxRateImpl;
import com.dortevia.sdk.constants.CountryConst;
import com.dortevia.sdk.constants.ShippingTermsConst;
import com.dortevia.sdk.constants.TaxRateTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.sdk.constants.accounts.VendorStatusConst;

import java.util.ArrayList;
import java.util.Date;

public class QboTaxUtil {

    /**
     * Used as the vendor name for lookup and creation, and also as the attention line of the
     * agency address.
     */
    private static final String TAX_AGENCY_NAME = "QuickBooks Sales Tax Agency";

    private static final String ORDER_TAX_RATE_NAME = "QBO Automated Sales Tax";

    private static final String LINE_TAX_RATE_NAME = "QBO Calculated Sales Tax";

    /**
     * Matches the cached vendors' getName against the agency name constant.
     */
    public static VendorSearch getTaxAgency() {
        return CacheListType.VENDOR.getByProperty(TAX_AGENCY_NAME, VendorSearch::getName);
    }

    public static TaxRateSearch getOrderTaxRate() {
        return CacheListType.TAX.getByProperty(ORDER_TAX_RATE_NAME, TaxRateSearch::getName);
    }

    public static TaxRateSearch getLineTaxRate() {
        return CacheListType.TAX.getByProperty(LINE_TAX_RATE_NAME, TaxRateSearch::getName);
    }

    /**
     * Returns a one-element list with a fixed main-office address marked as the default. Its state
     * comes from a case-insensitive code lookup in the cached state list.
     */
    public static ArrayList<AddressFpo> populateTaxAgencyAddressQbo() {
        StateFpo state = CacheListType.STATE.getByPropertyIgnoreCase("CA", StateFpo::getCode);
        AddressFpo qboAddress = new AddressFpo();
        qboAddress.setName("Main Address");
        qboAddress.setTypeID(AddressTypeConst.MAIN_OFFICE.getId());
        qboAddress.setAttn(TAX_AGENCY_NAME);
        qboAddress.setStreet("2700 Coast Ave");
        qboAddress.setCity("Mountain View");
        qboAddress.setStateId(state.getId());
        qboAddress.setZip("94043");
        qboAddress.setCountryId(CountryConst.US.getId());
        qboAddress.setDefaultFlag(true);
        ArrayList<AddressFpo> addressList = new ArrayList<>();
        addressList.add(qboAddress);
        return addressList;
    }

    /**
     * Builds the vendor in memory only, with fixed ids for the default carrier and payment terms.
     */
    public static VendorFpo populateTaxAgencyVendor() {
        VendorFpo taxAgency = new VendorFpo();
        taxAgency.setName(TAX_AGENCY_NAME);
        taxAgency.setStatusId(VendorStatusConst.ENTERED.getID());
        taxAgency.setDefaultCarrierId(1);
        taxAgency.setDefaultPaymentTermsId(1);
        taxAgency.setDefaultShipTermsId(ShippingTermsConst.PREPAID_BILLED.getId());
        taxAgency.setActiveFlag(true);
        return taxAgency;
    }

    /**
     * Percentage rate of 0 that is flagged as the default, linked to the given agency id and
     * stamped with the current time.
     */
    public static TaxRate populateOrderTaxRate(int taxAgencyId) {
        TaxRate taxRate = new TaxRateImpl();
        taxRate.setName(ORDER_TAX_RATE_NAME);
        taxRate.setDescription(ORDER_TAX_RATE_NAME);
        taxRate.setTaxCode("QBO");
        taxRate.setType(TaxRateTypeConst.PERCENTAGE);
        taxRate.setRate(0.00d);
        taxRate.setVendorID(taxAgencyId);
        taxRate.setDefaultFlag(true);
        taxRate.setActiveFlag(true);
        taxRate.setDateCreated(new Date());
        return taxRate;
    }

    /**
     * Same as the order rate, but flat-rate and with the default flag left unset.
     */
    public static TaxRate populateLineTaxRate(int taxAgencyId) {
        TaxRate taxRate = new TaxRateImpl();
        taxRate.setName(LINE_TAX_RATE_NAME);
        taxRate.setDescription(LINE_TAX_RATE_NAME);
        taxRate.setTaxCode("QBO");
        taxRate.setType(TaxRateTypeConst.FLAT_RATE);
        taxRate.setRate(0.00d);
        taxRate.setVendorID(taxAgencyId);
        taxRate.setActiveFlag(true);
        taxRate.setDateCreated(new Date());
        return taxRate;
    }

}
