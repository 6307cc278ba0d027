/*
 * Makes sure a sales tax name can be used in QuickBooks, creating a sales tax item when neither a
 * tax group nor a tax item of that name exists. ensureSalesTaxExists checks the shared sales tax
 * set in qbCache, then queries groups, then items, and only then builds and sends an add with the
 * rate and tax agency. Every path that finds or creates the name adds it to the cache, so later
 * calls with the same name make no request. checkTaxCodeExists is a separate query of sales tax
 * codes that neither reads nor fills the cache.
 */
package com.peldatec.eve.modules.acctdriver.quickbooks.logic;

import com.peldatec.common.data.accounting.QBCache;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.acctdriver.quickbooks.QBUtil;
import com.peldatec.util.Percent;
import com.peldatec.util.Util;
import com.dortevia.qb.NexusConnectionManager;
import com.dortevia.qbfc.jibx.ListQuery;
import com.dortevia.qbfc.jibx.ListQueryWithOwnerID;
import com.dortevia.qbfc.jibx.QBXML;
import com.dortevia.qbfc.jibx.QBXMLMsgsRq;
import com.dortevia.qbfc.jibx.salestax.ItemSalesTaxAdd;
import com.dortevia.qbfc.jibx.salestax.ItemSalesTaxAddRq;
import com.dortevia.qbfc.jibx.salestax.ItemSalesTaxAddRs;
import com.dortevia.qbfc.jibx.salestax.ItemSalesTaxGroupQueryRq;
import com.dortevia.qbfc.jibx.salestax.ItemSalesTaxGroupQueryRs;
import com.dortevia.qbfc.jibx.salestax.ItemSalesTaxQueryRq;
import com.dortevia.qbfc.jibx.salestax.ItemSalesTaxQueryRs;
import com.dortevia.qbfc.jibx.salestax.SalesTaxCodeQueryRq;
import com.dortevia.qbfc.jibx.salestax.SalesTaxCodeQueryRs;
import com.dortevia.sdk.constants.quickbooks.QbStatusConst;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.logging.AccountingLogger;

public class LogicQbdTax {

    private NexusConnectionManager nexus;
    private QBCache qbCache;

    public LogicQbdTax(final NexusConnectionManager nexus, final QBCache qbCache) {
        this.nexus = nexus;
        this.qbCache = qbCache;
    }

    // ////////////////////////////////////////
    // ensureSalesTaxExists
    // ////////////////////////////////////////
    public void ensureSalesTaxExists(final String taxName, final double taxRate, final String taxAgencyName) throws FBException {
        // in AU mode without a tax name, no tax item is created
        if (PropertyUtil.isAu() && taxName == null) {
            // Only a null name returns early here; an empty name in this mode still reaches the
            // emptiness check below and throws.
            return;
        }
        AccountingLogger.debug("Checking tax - " + taxName);
        if (Util.isEmpty(taxName)) {
            throw new FBException("Fishbowl was asked to create a sales tax in QuickBooks using an empty name.");
        }
        if (qbCache.getCachedSalesTaxRef().contains(taxName)) {
            return;
        }
        //Check the tax group first
        QBXML taxGroupRequest = createTaxGroupQueryRq(taxName);
        QBXML taxGroupResponse = nexus.send(taxGroupRequest);
        ItemSalesTaxGroupQueryRs taxGroupQueryRs = taxGroupResponse.getResponse(ItemSalesTaxGroupQueryRs.class);
        // Groups are checked before items, so a name used by a group is accepted without looking
        // for an item. Any status other than SUCCESS falls through to the next lookup.
        if (QbStatusConst.SUCCESS.equalsId(taxGroupQueryRs.getStatusCode())) {
            qbCache.getCachedSalesTaxRef().add(taxName);
            return;
        }
        // Check the tax item
        QBXML request = createTaxQueryRq(taxName);
        QBXML response = nexus.send(request);
        ItemSalesTaxQueryRs taxQueryRs = response.getResponse(ItemSalesTaxQueryRs.class);
        if (QbStatusConst.SUCCESS.equalsId(taxQueryRs.getStatusCode())) {
            qbCache.getCachedSalesTaxRef().add(taxName);
            return;
        }
        // Reached only when neither lookup returns SUCCESS, and the add caches the name itself
        // once it succeeds.
        createItemSalesTaxAdd(taxName, taxRate, taxAgencyName);
    }

    private void createItemSalesTaxAdd(final String taxName, final double salesTaxRate, final String taxAgencyName) throws FBException {
        // Create the tax item in QuickBooks
        AccountingLogger.debug("Creating tax - " + taxName);
        QBXML request = createTaxAddRq(taxName, salesTaxRate, taxAgencyName);
        QBXML response = nexus.send(request);
        ItemSalesTaxAddRs taxAddRs = response.getResponse(ItemSalesTaxAddRs.class);
        // Success needs both a success status and a returned tax item. throwAddTaxError always
        // throws, so the cache add below runs only after a real add.
        if (!(QbStatusConst.isSuccess(taxAddRs.getStatusCode())) || taxAddRs.getItemSalesTaxRet() == null) {
            throwAddTaxError(taxName, taxAddRs.getStatusCode(), taxAddRs.getStatusMessage());
        }
        qbCache.getCachedSalesTaxRef().add(taxName);
    }

    // See if the tax rate exists
    protected QBXML createTaxQueryRq(final String taxName) {
        // Queries tax items filtered by the given name, in a request set to stop on error.
        ItemSalesTaxQueryRq itemSalesTaxQueryRq = new ItemSalesTaxQueryRq();
        itemSalesTaxQueryRq.setListQueryWithOwnerID(new ListQueryWithOwnerID(taxName));
        return new QBXML(itemSalesTaxQueryRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);
    }

    private QBXML createTaxGroupQueryRq(final String taxName) {
        ItemSalesTaxGroupQueryRq itemSalesTaxGroupQueryRq = new ItemSalesTaxGroupQueryRq();
        itemSalesTaxGroupQueryRq.setListQueryWithOwnerID(new ListQueryWithOwnerID(taxName));
        return new QBXML(itemSalesTaxGroupQueryRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);
    }

    // Add tax
    private QBXML createTaxAddRq(final String taxName, final double salesTaxRate, final String taxAgencyName) throws FBException {
        ItemSalesTaxAdd item = new ItemSalesTaxAdd();
        item.setName(taxName);
        item.setActive(true);
        // The rate is checked through Percent after conversion: a rate of 0 with no agency name
        // passes and sends no vendor name, while any non-zero rate with no agency throws.
        item.setTaxRate(QBUtil.convertDoubleToQBPercentString(salesTaxRate));
        Percent taxRateCheck = new Percent(salesTaxRate);
        if (Util.isEmpty(taxAgencyName) && !taxRateCheck.isZero()) {
            throw new FBException("The sales tax item that Fishbowl is creating does not have a tax agency name defined." + taxName);
        }
        if (!Util.isEmpty(taxAgencyName)) {
            item.setVendorName(taxAgencyName);
        }
        // The description depends only on the name, compared ignoring case, so "nonep" or "NoneP"
        // gets Purchase Tax and every other name gets Sales Tax.
        if (item.getName().equalsIgnoreCase("NoneP")) {
            item.setItemDesc("Purchase Tax");
        } else {
            item.setItemDesc("Sales Tax");
        }
        ItemSalesTaxAddRq itemSalesTaxAddRq = new ItemSalesTaxAddRq();
        itemSalesTaxAddRq.setItemSalesTaxAdd(item);
        return new QBXML(itemSalesTaxAddRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);
    }

    protected void throwAddTaxError(final String taxName, final int statusCode, final String statusMessage) throws FBException {
        StringBuilder message = new StringBuilder();
        message.append("Adding the tax rate failed. (").append(taxName).append(").\n");
        // An unsupported-request status gets fixed guidance instead of the message from
        // QuickBooks; any other status appends the returned message.
        if (QbStatusConst.REQUEST_NOT_SUPPORTED.equalsId(statusCode)) {
            message.append("Creating taxes is not supported on this version of QuickBooks.\n");
            message.append("Please create them in QuickBooks and try your export again.");
        } else {
            message.append(statusMessage);
        }
        throw new FBException(message);
    }

    // ////////////////////////////////////////
    // checkTaxCodeExists
    // ////////////////////////////////////////
    public boolean checkTaxCodeExists(final String taxCode) {
        // Looks up a sales tax code by full name and returns true only for an exact SUCCESS
        // status. Nothing is cached, so each call makes a round trip.
        SalesTaxCodeQueryRq codeQueryRq = new SalesTaxCodeQueryRq();
        ListQuery listQuery = new ListQuery();
        listQuery.addFullName(taxCode);
        codeQueryRq.setListQuery(listQuery);
        QBXML request = new QBXML(codeQueryRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);
        QBXML response = nexus.send(request);
        SalesTaxCodeQueryRs codeQueryRs = response.getResponse(SalesTaxCodeQueryRs.class);
        return (QbStatusConst.SUCCESS.equalsId(codeQueryRs.getStatusCode()));
    }
}
