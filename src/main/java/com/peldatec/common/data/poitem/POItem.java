/*
 * Keeps one purchase order item record consistent as its quantity, unit of measure, vendor, type
 * and tax change. Setting a quantity or a new vendor calls recalculateVendorPrice, which prices
 * the item from the PO's vendor cost rules or, if none fits, from the vendor part list. It stores
 * the total in the PO currency and in home currency, then setPoItemTypeCosts fixes the sign or
 * zeroes it by item type. Tax comes from cached vendor and part data, and the parent PO record
 * comes from the attached PO or is fetched once by request.
 */
package com.peldatec.common.data.poitem;

import com.peldatec.client.common.EVEManager;
import com.peldatec.common.CacheListType;
import com.peldatec.common.MethodConst;
import com.peldatec.common.data.po.PO;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.logic.purchasing.LogicVendor;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.purchases.VendorSearch;
import com.dortevia.fbdata.purchasing.PurchaseOrderFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderItemFpo;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.UOMQuantity;
import com.dortevia.fbo.VendorCostRule;
import com.dortevia.fbo.impl.UOMQuantityImpl;
import com.dortevia.fbo.impl.part.VendorPartHelper;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.POItemStatusConst;
import com.dortevia.sdk.constants.POItemTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.UOMConst;
import com.dortevia.util.PropertyUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class POItem implements Serializable
{
    /**
     * Lazily loaded copy of the UOM for the record's UOM id; setUomId clears it so getUOM reloads
     * it.
     */
    private transient UOM uom;

    /**
     * Zero, or any value up to zero, means no vendor, and recalculateVendorPrice then does
     * nothing; being transient, it is back to zero after deserialization.
     */
    private transient int vendorID = 0;

    private PO po = null;

    private String taxCode;

    private PurchaseOrderItemFpo poItemFPO; //id, typeID, partID, poID

    //PO loaded by id in getPO() when no PO object is attached.
    private PurchaseOrderFpo poFpo = null;


    private PartFpo partFpo;

    /**
     * Fallback price source for recalculateVendorPrice when no vendor cost rule matches.
     */
    private List<VendorPartHelper> vendorPartList = new ArrayList<VendorPartHelper>();

    //Needed by getPO() when no PO object is attached.
    private transient EVEManager eveManager;


    private List<CustomField> customFieldList;


    public POItem()
    {
        poItemFPO = new PurchaseOrderItemFpo();
    }

    /**
     * New items start as ENTERED with a UOM of each; the record must exist before these setters
     * run, since they write into it.
     */
    public POItem(PO po)
    {
        this.po = po;
        poItemFPO = new PurchaseOrderItemFpo();
        getPoItemFPO().setStatusId(POItemStatusConst.ENTERED.getId());
        setUomId(UOMConst.EACH.getId());
    }

    public POItem(EVEManager eveManager, PO po)
    {
        this(po);
        this.eveManager = eveManager;
    }

    /**
     * Wraps an existing record as is, with no PO attached, so getPO will need an EVEManager to
     * load the PO.
     */
    public POItem(PurchaseOrderItemFpo poItemFpo)
    {
        poItemFPO = poItemFpo;
    }

    public PurchaseOrderItemFpo getPoItemFPO()
    {
        return poItemFPO;
    }

    public void setPoItemFPO(PurchaseOrderItemFpo poItemFPO)
    {
        this.poItemFPO = poItemFPO;
    }

    public PO getPo() {
        return po;
    }

    public void setPo(PO po) {
        this.po = po;
    }

    public PartFpo getPartFpo()
    {
        return partFpo;
    }

    public void setPartFpo(PartFpo partFpo)
    {
        this.partFpo = partFpo;
    }

    public List<VendorPartHelper> getVendorPartList() {
        return vendorPartList;
    }

    public void setVendorPartList(List<VendorPartHelper> vendorPartList) {
        this.vendorPartList = vendorPartList;
    }

    public void setEveManager(EVEManager eveManager)
    {
        this.eveManager = eveManager;
    }

    public List<CustomField> getCustomFieldList() {
        // A fresh empty list is returned when none was set, so anything added to it is not kept.
        if(customFieldList == null)
              return new ArrayList<>();
        return customFieldList;
    }

    public void setCustomFieldList(List<CustomField> customFieldList) {
        this.customFieldList = customFieldList;
    }

    public void setPartNumNoLookup(String number)
    {
        getPoItemFPO().setPartNum(number);
    }

    public void setPartNum(String number)
    {
        getPoItemFPO().setPartNum(number);
    }

    public void setTaxRateById(int taxRateId)
    {           		
    	setTaxRate(CacheListType.TAX.getFbData(taxRateId));
    }
    
    /**
     * The vendor's tax rate wins when the cached vendor has one above zero. The part's tax
     * replaces it only when that rate is zero, the company is CA or international and the system
     * property is on. With no vendor rate, the part's tax id is used if above zero, else tax id 1.
     */
    public void setTaxRate()
    {
    	VendorSearch vendorSearch = CacheListType.VENDOR.getFbData(vendorID);
    	//prefer the tax rate of vendor to that of product
    	if(vendorSearch != null && vendorSearch.getTaxRateId() > 0) {
    		TaxRateSearch partTax = getPartFpo() != null ? CacheListType.TAX.getFbData(getPartFpo().getTaxId()) : null;
    		// when product tax code has ZERO and 
    		// International - system property CA always use item's tax when its zero 
    		//is enabled in Manage System Properties, then use product tax code instead of vendor tax code. 
    		if(partTax != null && partTax.getRate() == 0d
    				&& PropertyUtil.isCaOrInternational() 
    				&& SystemPropertyConst.TAX_RATE_CA_ALWAYS_USE_ITEM_TAX_WHEN_ZERO.getBoolean()) {
    			setTaxRate(partTax);
    		} else {
    			setTaxRateById(vendorSearch.getTaxRateId());
    		}
    	} else if(getPartFpo() != null && getPartFpo().getTaxId() > 0) 
    		setTaxRateById(getPartFpo().getTaxId());
    	else
    		setTaxRateById(1);
    }

    public void setQuantity(Quantity quantity)
    {
        UOM uom = getUOM();
        // Throws when no UOM is set, or when an integral UOM gets a fractional quantity such as
        // 2.5; in that case the quantity is not stored and no price is recalculated.
        if (uom != null && (false == uom.isIntegral() || true == quantity.isIntegral()))
            getPoItemFPO().setQtyToFulfill(quantity);
        else
            throw new IllegalArgumentException("Quantity value must be integral when the selected product has a unit of measure of type 'Each'.");
        recalculateVendorPrice();
    }

    public Quantity getQuantity()
    {
        return getPoItemFPO().getQtyToFulfill();
    }

    public int getPartId()
    {
        if (null != getPartFpo())
            return getPartFpo().getId();

        return getPoItemFPO().getPartId();
    }

    public void setVendorID(int vendorID)
    {
        // Skipping an unchanged vendor avoids repricing and overwriting costs the user may have
        // edited.
        if (this.vendorID == vendorID)
            return;

        this.vendorID = vendorID;
        recalculateVendorPrice();
    }

    public void recalculateVendorPrice()
    {
        // With a vendor set, this needs both po and partFpo, since both are dereferenced below.
        if (vendorID <= 0)
           return;
        // The item quantity is re-expressed in the part's own UOM so it can be matched against the
        // cost rules for this part.
        UOMQuantity poItemQuantity = new UOMQuantityImpl(getPoItemFPO().getQtyToFulfill(), UOMUtil.getUom(getPoItemFPO().getUomId(), true));
		VendorCostRule bestRule = LogicVendor.findBestVendorCostRule(po.getVendorCostRules(), poItemQuantity.getQuantity(getPartFpo().getUomId()), getPartId());
        if (null != bestRule)
        {
            // The rule's unit cost is in the part's UOM, so the total is converted to the item's
            // UOM, then localized and rounded in the PO currency before it is stored as the
            // foreign-currency total.
            Money totalCost = bestRule.getUnitCost().multiply(getPoItemFPO().getQtyToFulfill());
            totalCost = UOMUtil.convertMoney(totalCost, getPartFpo().getUomId(), getPoItemFPO().getUomId(), true);
            totalCost = UtilCurrency.localize(totalCost, po.getCurrencyId()).getRoundedMoney();

            getPoItemFPO().setMcTotalCost(totalCost);

            // The rounded PO-currency total is converted with the PO's rate, so the home total
            // derives from the rounded value.
            totalCost = UtilCurrency.convertToHomeCurrency(totalCost, po.getCurrencyRate());

            getPoItemFPO().updateCosts(totalCost);
            getPoItemFPO().setUnitCost(UtilCurrency.convertToHomeCurrency(UOMUtil.convertMoney(bestRule.getUnitCost(), getPartFpo().getUomId(), getPoItemFPO().getUomId(), true), po.getCurrencyRate()));

            setPoItemTypeCosts();
            // Returning here means a matching cost rule always takes precedence over vendor part
            // prices.
            return;
        }
        // Fallback when no cost rule applies; if no vendor part price is found either, the costs
        // are left unchanged.
        VendorPartHelper vph = VendorPartHelper.getBestPrice(getVendorPartList(), vendorID, getPartId(), getPoItemFPO().getUomId());
        if(vph != null)
        {
            String vPartNum = vph.getVendorPartNum();
            // A blank vendor part number falls back to the item's own part number.
            if(vPartNum.length() > 0)
                getPoItemFPO().setVendorPartNum(vPartNum );
            else
                getPoItemFPO().setVendorPartNum( getPoItemFPO().getPartNum());

            // Here the last cost is multiplied directly, with no UOM conversion step like the rule
            // branch has.
            Money totalCost = vph.getLastCost().multiply(getPoItemFPO().getQtyToFulfill());
            totalCost = UtilCurrency.localize(totalCost, po.getCurrencyId()).getRoundedMoney();

            getPoItemFPO().setMcTotalCost(totalCost);

            totalCost = UtilCurrency.convertToHomeCurrency(totalCost, po.getCurrencyRate());

            getPoItemFPO().updateCosts(totalCost);
            getPoItemFPO().setUnitCost(UtilCurrency.convertToHomeCurrency(vph.getLastCost(), po.getCurrencyRate()));

            setPoItemTypeCosts();
        }
    }

    public void setPoItemTypeCosts()
    {
        // Credits only flip costs that are positive, so calling this again never turns a credit
        // back positive. Outsourced items carry no cost and refresh their outsourced part number
        // and description from the cached part.
        switch (getType())
        {
            case CREDIT_RETURN:
            case MISC_CREDIT:
                if (getPoItemFPO().getTotalCost().isPositive())
                    getPoItemFPO().updateCosts(getPoItemFPO().getTotalCost().negate());
                if (getPoItemFPO().getMcTotalCost().isPositive())
                    getPoItemFPO().setMcTotalCost(getPoItemFPO().getMcTotalCost().negate());
                break;
            case OUT_SOURCED:
                getPoItemFPO().updateCosts(Money.ZERO);
                getPoItemFPO().setMcTotalCost(Money.ZERO);               
                PartSearchImpl partSearch =CacheListType.PART.getFbData(getPoItemFPO().getOutsourcedPartId());                
                getPoItemFPO().setOutsourcedPartId(partSearch.getId());
                getPoItemFPO().setOutsourcedPartNumber(partSearch.getNumber());
                getPoItemFPO().setOutsourcedPartDescription(partSearch.getDescription());
                break;
        }
    }

    public UOM getUOM()
    {
        // Returns null while the UOM id is zero or less.
        if (null == uom && getPoItemFPO().getUomId() > 0)
            uom = UOMUtil.getUom(getPoItemFPO().getUomId(), true);
        return uom;
    }

    public void setUOM(UOM uom)
    {
        this.uom = uom;
    }

    public void setUomId(int uomID)
    {
        // Dropping the cached UOM makes the next getUOM load the one for the new id.
        uom = null;
        getPoItemFPO().setUomId(uomID);
    }

    public void recalculateTotals()
    {
        // Unlike recalculateVendorPrice, this sets only the home total from unit cost times
        // quantity, without rounding or touching the foreign-currency total.
        if (getPoItemFPO().getUnitCost() != null)
        {
            Money total = getPoItemFPO().getUnitCost().multiply(getPoItemFPO().getQtyToFulfill());
            getPoItemFPO().setTotalCost(total);
        }
    }

    public boolean isFulfillable(PartTypeConst partType)
    {
        boolean retValue = false;
        // Items already at or past FULFILLED are never fulfillable.
        if (getPoItemFPO().getStatusId() >= POItemStatusConst.FULFILLED.getId())
            return retValue;

        // Misc purchases and misc credits qualify whatever the part type. Otherwise only service
        // parts, or credit returns of capital or internal-use parts, qualify; a null part type
        // qualifies nothing further.
        if (getPoItemFPO().getTypeId() == POItemTypeConst.MISC_PURCHASE.getId() ||
                getPoItemFPO().getTypeId() == POItemTypeConst.MISC_CREDIT.getId())
            retValue = true;
        else if (partType != null)
        {
            if (partType == PartTypeConst.SERVICE)
                retValue = true;
            else if (getPoItemFPO().getTypeId() == POItemTypeConst.CREDIT_RETURN.getId() &&
                    (partType == PartTypeConst.CAPITAL || partType == PartTypeConst.INTERNAL_USE))
                retValue = true;
        }
        return retValue;
    }

    public void setPO(PO po) {
        this.po = po;
    }

    public void setType(POItemTypeConst type)
    {
        getPoItemFPO().setTypeId(type.getId());
    }

    public POItemTypeConst getType()
    {
        return POItemTypeConst.getConstant(getPoItemFPO().getTypeId());
    }

    public void setStatus(POItemStatusConst status)
    {
        getPoItemFPO().setStatusId(status.getId());
    }

    public POItemStatusConst getStatus()
    {
        return POItemStatusConst.getConstant(getPoItemFPO().getStatusId());
    }

    public int getPOTypeId()
    {
        return getPO().getTypeId();
    }

    public PurchaseOrderFpo getPO() {
        // An attached PO always wins; otherwise the record is requested once by the item's PO id
        // and cached in poFpo. The EVEManager must be set first, and it is lost on serialization.
        if(po != null)
            return po.getPoFpo();

        if (poFpo == null)
        {
            final EVEvent request = eveManager.createRequest(MethodConst.GET_PO_DETAILS);
            request.add("po ID", getPoItemFPO().getPoId());
            final EVEvent response = eveManager.sendAndWait(request);
            poFpo = response.getObject("po", PurchaseOrderFpo.class);
        }
        return poFpo;
    }

    public String getTaxCode()
    {
        return taxCode;
    }

    public void setTaxCode(String taxCode)
    {
        this.taxCode = taxCode;
    }

    public void setTaxRate(TaxRateSearch taxRate)
    {
        // A null rate becomes an empty TaxRateSearch, so the id, code and rate take whatever
        // defaults that object has.
        if (taxRate == null)
            taxRate = new TaxRateSearch();

        getPoItemFPO().setTaxId(taxRate.getId());
        setTaxCode(taxRate.getTaxCode());
        getPoItemFPO().setTaxRate(taxRate.getRate());
    }

    public Money getTotalTax()
    {
        // Tax is the stored home total times the rate, rounded once on the product.
        return getPoItemFPO().getTotalCost().multiply(getPoItemFPO().getTaxRate()).round();
    }

    public Money getMcTotalTax()
    {
        // Same as getTotalTax but on the PO-currency total.
        return getPoItemFPO().getMcTotalCost().multiply(getPoItemFPO().getTaxRate()).round();
    }

    public Money getTotalCost(boolean totalIncludesTax)
    {
        if (totalIncludesTax)
            return getPoItemFPO().getTotalCost().add(getTotalTax());
        return getPoItemFPO().getTotalCost();
    }

    public Money getMcTotalCost(boolean totalIncludesTax)
    {
        if (totalIncludesTax)
            return getPoItemFPO().getMcTotalCost().add(getMcTotalTax());
        return getPoItemFPO().getMcTotalCost();
    }

    public Money getTotalCostByUnitCost (boolean totalIncludesTax){
    	// The cost is recomputed from unit cost times quantity rather than read from the stored
    	// total, yet the added tax still comes from the stored total.
    	if (totalIncludesTax)
    		return getPoItemFPO().getUnitCost().multiply(getQuantity()).add(getTotalTax()).round();
    	return getPoItemFPO().getUnitCost().multiply(getQuantity()).round();
    }

    public Money getCurrencyTotalCost(){
    	return getPoItemFPO().getMcTotalCost();
    }
    
    public Money getTotalCostNotRounded() {
    	// Left unrounded so getTaxAmount rounds only once, after applying the rate; getTotalTax
    	// uses the stored total instead.
    	return getPoItemFPO().getUnitCost().multiply(getPoItemFPO().getQtyToFulfill());
    }
    
    public Money getTaxAmount() {
    	return getTotalCostNotRounded().multiply(getPoItemFPO().getTaxRate()).round();
    }
}
