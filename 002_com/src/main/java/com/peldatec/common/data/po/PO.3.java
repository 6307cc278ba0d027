/*
 * Holds one purchase order in memory: a header record (PurchaseOrderFPO) plus an ordered list of
 * POItem lines, with 1-based line numbers, a part-type lookup, a list of lines queued for
 * deletion, and remit-to and ship-to addresses that are mirrored into the header fields. It runs
 * in two modes. On the client, an EVEManager sends request events to the "Purchase Order",
 * "Vendor" and "Customer" services and waits for replies. On the server, a BaseModule reads
 * repositories directly, and many methods branch on which of the two is set. Constructors call
 * init, which resets state through clearData and then may fetch a new number and a ship-to
 * address. save, unissue and the static loaders exchange the order with the server and rebuild
 * this object through load(EVEvent). Totals, tax and weight are recomputed by summing over the
 * current lines, and createPOs turns reorder rows into orders grouped by PO number.
 */
package com.peldatec.common.data.po;

import com.peldatec.client.common.ClientProperties;
import com.peldatec.client.common.EVEManager;
import com.peldatec.common.ErrorHandler;
import com.peldatec.common.data.MemoBase;
import com.peldatec.common.data.inventory.IReorderReportDTO;
import com.peldatec.common.data.poitem.POItem;
import com.peldatec.common.data.vendor.VendorPartHelper;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.exceptions.po.POItemException;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.AccountingModule;
import com.peldatec.eve.modules.BaseModule;
import com.peldatec.eve.modules.CurrencyModule;
import com.peldatec.eve.modules.TaxRateModule;
import com.peldatec.eve.modules.UOMModule;
import com.peldatec.eve.modules.VendorModule;
import com.peldatec.eve.modules.logic.accounts.UtilAddress;
import com.peldatec.fb.util.ClientUtil;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.entity.setup.UOMRepository;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.accounts.Address;
import com.dortevia.fbdata.accounts.AddressInformation;
import com.dortevia.fbdata.accounts.Company;
import com.dortevia.fbdata.accounts.Country;
import com.dortevia.fbdata.accounts.State;
import com.dortevia.fbdata.part.PartFPO;
import com.dortevia.fbdata.purchases.VendorSearch;
import com.dortevia.fbdata.purchasing.PurchaseOrderFPO;
import com.dortevia.fbdata.purchasing.PurchaseOrderItemFPO;
import com.dortevia.fbdata.setup.Currency;
import com.dortevia.fbdata.setup.SysUserFPO;
import com.dortevia.fbdata.vendor.VendorFPO;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.Customer;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.VendorCostRule;
import com.dortevia.fbo.impl.LocationGroupImpl;
import com.dortevia.qb.QBType;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.CacheListTypeConst;
import com.dortevia.sdk.constants.POItemStatusConst;
import com.dortevia.sdk.constants.POItemTypeConst;
import com.dortevia.sdk.constants.POStatusConst;
import com.dortevia.sdk.constants.POTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.UOMConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.util.logging.FBLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Serializable, but eveManager and eveModule are transient. A deserialized PO therefore has
 * neither until setEveManager, or createPOItem with a manager, sets one.
 */
public class PO implements Serializable
{	
	private PurchaseOrderFPO poFpo;
	private List<POItem> poItems;
	/**
	 * Holds lines removed while ENTERED that had a positive (saved) id. save sends it as
	 * "poItemsDelete", and load clears it.
	 */
	private List deletedPOItems;
	/**
	 * Maps part id to part type id. addItem(POItem) and load fill it, and isItemFulfillable and
	 * getItemPartType read it.
	 */
	private HashMap<Integer, Integer> partTypes;
	/**
	 * Ship-to address. setCustomerAddress copies its fields into the header's ship-to fields.
	 */
	private Address addressCustomer;
	/**
	 * Remit-to address. setVendorAddress copies its fields into the header's remit fields.
	 */
	private Address addressVendor;
	private String vendorName;
	private final static Logger LOGGER = FBLogger.getLogger(PO.class);
	
	/**
	 * When true and an EVEManager is present, init asks for the next auto number. The loaders pass
	 * false so the number read from the server is not pre-filled with a new one.
	 */
	protected boolean getNextPONum = true;
	
    /**
     * Source of temporary ids for new lines, counting down -1, -2, -3 and so on. A non-positive id
     * is how removeItems tells an unsaved line from a saved one.
     */
    private int tempPoId = -1;
    private transient EVEManager eveManager;
    private transient BaseModule eveModule;
    /**
     * Number handed out by init when auto numbering ran. It stays null otherwise, and it also
     * becomes null if the number request returned null.
     */
    private String orgPONumber = null;
    
    /**
     * Cost rules read from the "vendorCostRules" entry of server responses. clearData empties the
     * existing list in place instead of replacing it.
     */
    private ArrayList<VendorCostRule> vendorCostRules;
    
    /**
     * Chooses the ship-to address in init. -1 picks the company's default shipping or main office
     * address, and any other value looks up the shipping address of that location group.
     * Constructors that do not take it leave it at 0.
     */
    private int locationGroupId;

    /**
     * Does not call init, so poFpo, poItems, partTypes and the addresses stay null until clearData
     * or the setters fill them.
     */
    public PO()
    {
        super();
    }

    public PO(EVEManager eveManager)
    {
        this(eveManager, true, -1);
    }

    public PO(EVEManager eveManager, boolean getNextPONum)
    {
        this(eveManager, getNextPONum, -1);
    }

    /**
     * The fields must be assigned before init, because init reads eveManager, getNextPONum and
     * locationGroupId.
     */
    public PO(EVEManager eveManager, boolean getNextPONum, int locationGroupId)
    {
        this.eveManager = eveManager;
        this.getNextPONum = getNextPONum;
        this.locationGroupId = locationGroupId;
        init();
    }
    
    /**
     * Server-side entry point with no client manager, so init makes no server requests.
     */
    public PO(PurchaseOrderFPO poFpo, BaseModule eveModule)
    {
    	this(poFpo, eveModule, null);
    }

    /**
     * init first builds default state; a non-null poFpo then replaces the default header. The
     * address fields stay the blank ones from clearData rather than being rebuilt from the given
     * header. eveModule must be non-null whenever poFpo is non-null, because the item loading
     * below uses it.
     */
    public PO(PurchaseOrderFPO poFpo, BaseModule eveModule, EVEManager eveManager)
    {
    	this.eveModule =  eveModule;
        this.eveManager = eveManager;
        init();
        if (poFpo != null)
        {
            this.poFpo = poFpo;
        }
        
        if(poFpo != null)
        {
        	// Each stored item is wrapped in a POItem with its vendor part list and part record.
        	// partTypes is not filled here, so getItemPartType returns 0 for these lines.
        	List<PurchaseOrderItemFPO> poItemList = eveModule.getPoItemRepository().findAllByPOId(poFpo.getId());
        	VendorModule vendorModule = (VendorModule)eveModule.getInstance(VendorModule.class);
        	
        	List<POItem> poItems = new ArrayList<POItem>(poItemList.size());
        	// Read once before the loop. When true, each line also gets the tax code of its tax
        	// id.
        	boolean isInternational = AccountingModule.isInternational();
        	
        	for(PurchaseOrderItemFPO poItemFpo : poItemList)
    		{
      			PartFPO partFpo = eveModule.getPartRepository().findById(poItemFpo.getPartId());
    			
    			POItem poItem = new POItem(poItemFpo);
    			poItem.setVendorPartList((ArrayList)vendorModule.getByPartId(poItem.getPartId()));
    			poItem.setPartFPO(partFpo);
    			
    			if(isInternational)
        			poItem.setTaxCode(TaxRateModule.getTaxRate(poItem.getPoItemFPO().getTaxId()).getTaxCode());
            		
        		poItems.add(poItem);
        		
    		}
        	
        	// Replaces the list as a whole. Line numbers stay as stored on the items and are not
        	// renumbered.
        	setPoItems(poItems);
        	
        }
        
    }

    /**
     * clearData must run first, because it creates the poFpo that every following line writes to.
     */
    protected void init()
    {
        clearData();

        //Default to main location group (id=1)
        setLocationGroupID(1);

        //Set default dates
        poFpo.setDateCreated(new Date());
        // Both the creation date and the first ship date start as the current time.
        poFpo.setDateFirstShip(new Date());

        //Default status to BID_REQUEST
        setStatus(POStatusConst.BID_REQUEST.getId());

        //Get the default from the system properties
        poFpo.setTotalIncludesTax(SystemPropertyConst.PO_TOTAL_INCLUDES_TAX.getBoolean());

        // Without a client manager (server side), setup stops at these local defaults.
        if (eveManager != null)
        {  
            if(getNextPONum)
            {
	            // If the number request returns null, the number stays "" from clearData, and
	            // orgPONumber is still overwritten with that null.
	            String poNumber = ClientUtil.getNextNumber(
	            			SystemPropertyConst.PO_AUTO_NUMBER.getName(), 
	            			"Purchase Order", 
	            			"getNextNumber");
	            if (poNumber != null)
	            {
	                getPoFpo().setNum(poNumber);
	            }
	            orgPONumber = poNumber;
            }
            

            // The "getInitData" reply carries the company and its address list, which are used to
            // pick the ship-to address.
            EVEvent event = eveManager.createRequest("Purchase Order", "getInitData");
            event = eveManager.sendAndWait(event);

            try
            {
                Company company = (Company) event.getObject(KeyConst.COMPANY, Company.class);
                ArrayList<Address> companyAddresses = (ArrayList<Address>) event.getObject(KeyConst.ADDRESS);
                
                Address shipToAddress = null;
                if(locationGroupId == -1)//Use the default shipping address if no locationGroupId is specified
                	shipToAddress = UtilAddress.getDefaultAddressesByType(companyAddresses, AddressTypeConst.SHIPPING, AddressTypeConst.MAIN_OFFICE);
                else
                	shipToAddress = UtilAddress.getDefaultAddressByTypeAndLGID(companyAddresses, AddressTypeConst.SHIPPING, locationGroupId);	
                
                
                // A found address is marked SHIPPING and addressed to the company name. Otherwise
                // the blank shipping address from clearData is reused.
                if (shipToAddress != null)
                {
                    shipToAddress.setType(AddressTypeConst.SHIPPING);
                    shipToAddress.setAttn(company.getName());
                }
                else
                {
                    shipToAddress = addressCustomer;
                }
                // The buyer is the logged-in username. When eveModule is null, setCustomerAddress
                // keeps the buyer id already on the header.
                setCustomerAddress(shipToAddress, eveManager.getUserCredentials().getUsername());
            }
            catch (Exception e)
            {
            	// Failures reading the reply are logged and swallowed, leaving whatever ship-to
            	// was set before the failure.
            	LOGGER.log(Level.ERROR, e.getMessage(), e);
            }
        }
    }

    /**
     * Replaces the header, lines, part types and deleted list with new empty objects. The blank
     * remit and ship-to addresses are written into the new header with a null contact and a null
     * buyer, and the number is set to "". vendorCostRules is cleared in place, so other holders of
     * that list see it emptied.
     */
    public void clearData()
    {
        poFpo = new PurchaseOrderFPO();
        poItems = new ArrayList<POItem>();
        partTypes = new HashMap<Integer, Integer>();
        deletedPOItems = new ArrayList();
        addressVendor = new Address();
        addressVendor.setType(AddressTypeConst.REMIT);
        setVendorAddress(addressVendor, null);
        addressCustomer = new Address();
        addressCustomer.setType(AddressTypeConst.SHIPPING);        
        setCustomerAddress(addressCustomer, null);
        if(vendorCostRules != null)
            vendorCostRules.clear();
        setNumber("");
    }


    /**
     * Returns the status of the PO
     *
     * @return int status of the PO - Only use the main status of the PO.
     */
    public int getStatus()
    {
        return getStatusID();
    }
    /**
     * Returns the PO status.
     *
     * @return int PO status id
     */
    public int getStatusID()
    {
        return poFpo.getStatusId();
    }

    /**
     * Returns the PO status.
     *
     * @return String PO status name.
     */
    public String getStatusString()
    {
        // Resolves the id through POStatusConst and returns that constant's text.
        return POStatusConst.getConstant(poFpo.getStatusId()).toString();
    }

    /**
     * Sets the status of the PO to the specified status.
     *
     * @param status int status to set - Only use the main status of the PO.
     */
    public void setStatus(int status)
    {
        setStatusID(status);
    }

    /**
     * Sets the PO status.
     *
     * @param statusID int status of to set.
     */
    public void setStatusID(int statusID)
    {
        poFpo.setStatusId(statusID);
    }

    /**
     * Returns the PO Type
     *
     * @return int PO type id
     */
    public int getType()
    {
        return poFpo.getTypeId();
    }

    /**
     * Returns the PO Type
     *
     * @return String PO Type
     */
    public String getTypeString()
    {
        return POTypeConst.getConstant(poFpo.getTypeId()).toString();
    }

    /**
     * Sets the PO Type
     *
     * @param type int PO type id
     */
    public void setType(int type)
    {
        poFpo.setTypeId(type);
    }

    /**
     * Works only when eveModule is set, that is on the server side.
     */
    public UOMRepository getUomRepository(){
    	return eveModule.getUomRepository();
    }

    public int addItem(){
        POItem poItem = new POItem(this);
        poItem.getPoItemFPO().setStatusId(POItemStatusConst.ENTERED.getId());
        poItem.getPoItemFPO().setQtyToFulfill(new Quantity(1L));
        poItem.getPoItemFPO().setDateScheduledFulfillment(poFpo.getDateFirstShip());
        try
        {
            poItem.recalculateTotals();
        }
        catch (Exception e)
        {
        	LOGGER.log(Level.ERROR, e.getMessage(), e);
        }
        poItem.getPoItemFPO().setTypeId(POItemTypeConst.MISC_PURCHASE.getId());
        poItem.getPoItemFPO().setQbClassId(poFpo.getQbClassId());
        poItem.getPoItemFPO().setId(tempPoId--);
        poItems.add(poItem);
        int lineNumber = poItems.size();
        poItem.getPoItemFPO().setPoLineItem(lineNumber);
        return lineNumber;
    }
    
    /**
     * Adds an already loaded POItem to the PO. Drop ship POs are left unchanged.
     *
     * @return int line number of the added item, or 0 if nothing was added
     */
    public int addItem(POItem poItem)
    {
        // Drop ship POs take no loaded items. The item is neither changed nor added, and 0 is
        // returned.
        if (getType() == POTypeConst.DROP_SHIP.getId())
        {
            return 0;
        }

        PartFPO partFPO = poItem.getPartFPO();

        poItem.getPoItemFPO().setStatusId(POItemStatusConst.ENTERED.getId());
        // Any id the item already had is replaced by the next temporary negative id.
        poItem.getPoItemFPO().setId(tempPoId--);

        if (partFPO != null)
        {
            // Records the part type so getItemPartType and isItemFulfillable can find it later.
            partTypes.put(partFPO.getId(), partFPO.getTypeId());
        }

        //Set the PO item type to SHIPPING if the part type is SHIPPING
        if(partFPO != null && partFPO.getTypeId() == PartTypeConst.SHIPPING.getId())
        {
            poItem.getPoItemFPO().setTypeId(POItemTypeConst.SHIPPING.getId());
        }

        poItems.add(poItem);

        int lineNumber = poItems.size();
        poItem.getPoItemFPO().setPoLineItem(lineNumber);
        
        return lineNumber;
    }
    /**
     * Removes the specified line item from the PO.
     */
    public void removeItem(int lineItem) throws POItemException
    {
        ArrayList<Integer> list = new ArrayList<Integer>();
        list.add(Integer.valueOf(lineItem));
        removeItems(list);
    }

    /**
     * Removes the Item at each element in the specified list.
     * For list.add(2);list.add(3), it removes items on lineItem 2 and 3 (as
     * integers).
     */
    public void removeItems(List<Integer> lineItems) throws POItemException
    {
        lineItems.sort(null);
        for (int i = lineItems.size() - 1; i >= 0; i--)
        {
            int lineItem = lineItems.get(i).intValue();
            // Line numbers are 1-based. A number outside 1 to size makes List.get throw.
            POItem poItem = poItems.get(lineItem - 1);
            // Only ENTERED lines are removed. The listed statuses throw, and any status not named
            // in the switch leaves the line in place without error.
            switch (POItemStatusConst.getConstant(poItem.getPoItemFPO().getStatusId()))
            {
                case ENTERED:
                    // Only lines with a positive id are queued for deletion on the server. Lines
                    // with a temporary id are simply dropped.
                    if (poItem.getPoItemFPO().getId() > 0)
                    {
                        deletedPOItems.add(poItem);
                    }
                    poItems.remove(lineItem - 1);
                    break;

                case PARTIAL:
                case FULFILLED:
                case CLOSED_SHORT:
                case VOID:
                    // Throwing here leaves the higher lines already removed in this call gone, and
                    // refreshLineItems is skipped.
                    String message = "Cannot remove this item because it is " +
                            POItemStatusConst.getConstant(poItem.getPoItemFPO().getStatusId());
                    throw new POItemException(message);
            }
        }
        refreshLineItems();
    }

    /**
     *
     * @param newLineItemNum 1-based line item number
     */
    public void moveLineItem(int prevLineItemNum, int newLineItemNum)
    {
        // Both arguments are 1-based and must lie within the current number of lines.
        if (prevLineItemNum <= 0 || prevLineItemNum > poItems.size())
        {
            throw new IllegalArgumentException("prevLineItemNum is an " +
                    "invalid line number");
        }
        if (newLineItemNum <= 0 || newLineItemNum > poItems.size())
        {
            throw new IllegalArgumentException("newLineItemNum is an " +
                    "invalid line number");
        }
        Object o = poItems.remove(prevLineItemNum - 1);
        poItems.add(newLineItemNum - 1, (POItem) o);
        refreshLineItems();
    }

    /**
     * Returns the number of items on the PO.
     */
    public int getNumItems()
    {
        return poItems.size();
    }

    /**
     * Sets each line's stored number to its list position plus one. Every removal or move must
     * call this so the stored numbers match the list order.
     */
    private void refreshLineItems()
    {
        for (int i = 0; i < poItems.size(); i++)
        {
            POItem poItem = poItems.get(i);
            poItem.getPoItemFPO().setPoLineItem(i + 1);
        }

    }

    public int getID()
    {
        return poFpo.getId();
    }

    /**
     * lineItem is 1-based. A number out of range makes List.get throw.
     */
    public POItem getItem(int lineItem)
    {
        return poItems.get(lineItem - 1);
    }

    /**
     * Returns true only when the PO status id is at least ISSUED and below FULFILLED and the line
     * is a credit return or miscellaneous credit. In that case POItem.isFulfillable decides, using
     * the recorded part type. Every other line gives false.
     */
    public boolean isItemFulfillable(int lineItem)
    {
        boolean retValue = false;
        if (getStatus() >= POStatusConst.ISSUED.getId() && getStatus() < POStatusConst.FULFILLED.getId())
        {
            POItem poItem = getItem(lineItem);
            int poItemType = poItem.getPoItemFPO().getTypeId();
            if (poItemType == POItemTypeConst.CREDIT_RETURN.getId() || poItemType == POItemTypeConst.MISC_CREDIT.getId())
            {
                PartTypeConst partType = PartTypeConst.getConstant(partTypes.get(poItem.getPartId()));
                retValue = poItem.isFulfillable(partType);
            }
        }
        return retValue;
    }

    /**
     * Returns 0 when no type was recorded for the line's part, for example lines loaded by the
     * server-side constructor.
     */
    public int getItemPartType(int lineItem)
    {
        Integer i = partTypes.get(getItem(lineItem).getPartId());
        if (i == null)
        {
            return 0;
        }
        else
        {
            return i.intValue();
        }
    }

    /**
     * Subtotal in home currency. Summed line tax is added only when accounting is international;
     * otherwise the total excludes tax.
     */
    public Money getTotalCost()
    {
        Money total = getSubTotal();

        if(AccountingModule.isInternational())
            total = total.add(getTotalTax());
        return total;
    }

    /**
     * Unlike getTotalCost, the currency tax is always added, whatever the international setting.
     */
    public Money getTotalCurrencyCost()
    {
        Money total = getCurrencySubTotal();

        total = total.add(getCurrencyTax());
        return total;
    }

    public Money getCurrencySubTotal()
    {
        return getSubTotal(true);
    }

    public Money getCurrencyTax()
    {
        return calcTaxInternational(true);
    }

    /**
     * In multi-currency mode each line's unrounded total is multiplied by its tax rate and divided
     * by the PO currency rate. A line of 100 with tax rate r at currency rate 2 adds 100 × r ÷ 2.
     * Under isAu the running sum is rounded after each addition; otherwise nothing is rounded.
     * Outside multi-currency mode, the lines' own tax amounts are summed.
     */
    protected Money calcTaxInternational(boolean isMultiCurrency)
    {
        Money totalTax = Money.moneyZero;
        for(POItem poItem : poItems)
             if(isMultiCurrency )
             {
                 if (AccountingModule.isAu())
                 {
                    totalTax = totalTax.add(poItem.getTotalCostNotRounded().multiply(poItem.getPoItemFPO().getTaxRate()).divide(getCurrencyRate())).round();
                 }
                 else
                 {
                     totalTax = totalTax.add(poItem.getTotalCostNotRounded().multiply(poItem.getPoItemFPO().getTaxRate()).divide(getCurrencyRate()));
                 }
             }
             else
                 totalTax = totalTax.add(poItem.getTaxAmount());
        return totalTax;
    }

    public Money getSubTotal()
    {
        return getSubTotal(false);
    }

    /**
     * Null lines are skipped. Multi-currency mode takes each line's currency total at the PO rate;
     * otherwise it takes the line total by unit cost with the flag false. The values are collected
     * and added to zero in one Money.add(list) call.
     */
    private Money getSubTotal(boolean isMultiCurrency)
    {
        Money total = Money.moneyZero;
        List<Money> moneyList = new ArrayList<Money>();
        for (POItem poItem : poItems)
            if (poItem != null)
                if (isMultiCurrency)
                    moneyList.add(poItem.getCurrencyTotalCost(getCurrencyRate()));
                else
                    moneyList.add(poItem.getTotalCostByUnitCost(false));
        return total.add(moneyList);
    }

    /**
     * Sums each non-null line's tax in home currency.
     */
    public Money getTotalTax()
    {
        Money total = Money.moneyZero;
        for (POItem poItem : poItems)
        {
            if (poItem != null)
                total = total.add(poItem.getTotalTax());
        }
        return total;
    }

    /**
     * Reads "errorCode" from the reply. Codes 11 and 2560 get fixed texts, and every other code
     * gets ErrorHandler's message.
     */
    private static String getErrorMessage(EVEvent event)
    {
        String message = null;
        switch (event.getInt("errorCode"))
        {
            case 11:
                message = "The specified PO Number already exists.";
                break;
            case 2560:
                message = "One or more POItems could not be deleted, " +
                        "perhaps the items have already been received.";
                break;
            default:
                message = ErrorHandler.getErrorMessage(event);
                break;

        }

        return message;
    }

    /**
     * Sends the order to "updateIssuePO" when issue is true, otherwise to "updatePO". On success
     * the reply is loaded back into po, which also clears its deleted-line list. Every failure is
     * rethrown as a plain Exception carrying the original message and cause.
     */
    public static void save(PO po, boolean issue, MemoBase memoPanel, List<CustomField> customFields, EVEManager eveManager) throws Exception
    {
        String destination;

        if (issue)
        {
            destination = "updateIssuePO";
        }
        else
        {
            destination = "updatePO";
        }

        EVEvent event = eveManager.createRequest("Purchase Order", destination);
        try
        {
            // A non-null vendor name is copied into the remit-to name before sending.
            if (po.getVendorName() != null)
            {
                po.getPoFpo().setRemitToName(po.getVendorName());
            }
            event.addObject("po", po.getPoFpo());
            event.addList("poItems", po.getPoItems());
            event.addList("poItemsDelete", po.getDeletedPOItems());
            po.getPoFpo().setUsername(eveManager.getUserCredentials().getUsername());
            if (memoPanel != null)
            {
                memoPanel.store(event);
            }
            // Custom fields are added only when a list is given.
            if(customFields != null)
                event.addList(KeyConst.CUSTOM_FIELDS, customFields);
            EVEvent response = eveManager.sendAndWait(event);

            // A null reply loads nothing, and the method returns without error.
            if (response != null)
            {
                //Any message type other than 102 is an error response
                if (response.getMessageType() != 102)
                {
                    String message = getErrorMessage(response);
                    throw new Exception(message);
                }
                // load replaces the header, lines, part types, cost rules and both addresses. The
                // memo panel is loaded from the same reply afterwards.
                po.load(response);
                if (memoPanel != null)
                {
                    memoPanel.load(response);
                }
            }
        }
        catch (Exception e)
        {
            // Also wraps the exception thrown just above, so callers always see a plain Exception
            // with the same message.
            throw new Exception(e.getMessage(),e);
        }
    }

    /**
     * Requires eveManager. Sends only this PO's id, reloads this same object from a successful
     * reply, and returns it.
     */
    public PO unissue() throws Exception
    {
        PO po = this;
        EVEvent request = eveManager.createRequest("Purchase Order", "unissuePO");
        request.add("po ID", getID());

        try
        {
            EVEvent response = eveManager.sendAndWait(request);

            if (response != null)
            {
                if (response.getMessageType() != 102)
                {
                    String message = getErrorMessage(response);
                    throw new Exception(message);
                }
                load(response);
            }
        }
        catch (Exception e)
        {
            throw new Exception(e.getMessage(),e);
        }

        return po;
    }

    /**
     * The header is set first, because the address rebuilding at the end reads poFpo. A missing
     * "poItems" or "partTypes" entry resets that field to an empty collection, and the deleted
     * list is always emptied. Cost rules are set to whatever the reply holds under
     * "vendorCostRules".
     */
    public void load(EVEvent event)
    {
        setPoFpo((PurchaseOrderFPO) event.getObject("po", PurchaseOrderFPO.class));
        if (event.contains("poItems"))
        {
            List items = (ArrayList)event.getObject("poItems");
            setPoItems(items);
        }
        else
        {
            setPoItems(new ArrayList<POItem>());
        }

        if (event.contains("partTypes"))
        {
            setPartTypes((HashMap<Integer, Integer>) event.getObject("partTypes"));
        }
        else
        {
            setPartTypes(new HashMap<Integer, Integer>());
        }
        deletedPOItems.clear();

        setVendorCostRules((ArrayList<VendorCostRule>)event.getObject("vendorCostRules"));
        // Rebuilding the address through setVendorAddress also resets the vendor name to the
        // remit-to name.
        setVendorAddress(getVendorAddress(poFpo, eveManager), poFpo.getVendorContact());

        // Without eveModule, setCustomerAddress keeps the buyer id that came with the loaded
        // header.
        setCustomerAddress(getCustomerAddress(poFpo, eveManager), poFpo.getBuyer());
    }

    /**
     * Builds a new shipping Address from the header's ship-to fields. A state or country id of 0
     * or less means none; a positive id is looked up in the client cache, which needs a non-null
     * eveManager.
     */
    private Address getCustomerAddress(PurchaseOrderFPO poFpo, EVEManager eveManager)
    {
    	Address address = new Address();

        address.setType(AddressTypeConst.SHIPPING);
        address.setAttn(poFpo.getShipToName());
        address.setStreet(poFpo.getShipToAddress());
        address.setCity(poFpo.getShipToCity());
        address.setZip(poFpo.getShipToZip());
        if(poFpo.getShipToStateId()>0)
        {
            State state = (State)eveManager.getCacheFBData().getData(CacheListTypeConst.STATE, poFpo.getShipToStateId());
            address.setState(state);
        }
        if(poFpo.getShipToCountryId()>0)
        {
            Country country = (Country)eveManager.getCacheFBData().getData(CacheListTypeConst.COUNTRY, poFpo.getShipToCountryId());
            address.setCountry(country);
        }

        return address;
    }

    /**
     * Same as getCustomerAddress, but built from the header's remit fields and typed REMIT.
     */
    private Address getVendorAddress(PurchaseOrderFPO poFpo, EVEManager eveManager)
    {
    	Address address = new Address();

        address.setType(AddressTypeConst.REMIT);
        address.setAttn(poFpo.getRemitToName());
        address.setStreet(poFpo.getRemitAddress());
        address.setCity(poFpo.getRemitCity());
        address.setZip(poFpo.getRemitZip());

        if(poFpo.getRemitStateId()>0)
        {
            State state = (State)eveManager.getCacheFBData().getData(CacheListTypeConst.STATE, poFpo.getRemitStateId());
            address.setState(state);
        }
        if(poFpo.getRemitCountryId()>0)
        {
            Country country = (Country)eveManager.getCacheFBData().getData(CacheListTypeConst.COUNTRY, poFpo.getRemitCountryId());
            address.setCountry(country);
        }

        return address;
    }

    public static PO loadPO(int poID, EVEManager manager)
    {
        return load(poID, null, manager);
    }

    /**
     * Looks up by number; -1 fills the unused id argument.
     */
    public static PO load(String poNumber, EVEManager manager)
    {
        return load(-1, poNumber, manager);
    }

    /**
     * When a number is given it is sent and the id is ignored. Returns null with no manager, when
     * the reply is not message type 102, or after any exception, which is logged. The PO is built
     * without requesting a new number, and init still fetches the default ship-to before load
     * overwrites it.
     */
    public static PO load(int poID, String poNumber, EVEManager eveManager)
    {
    	PO po = null;
        try
        {
            if (eveManager != null)
            {
                EVEvent event = eveManager.createRequest(
                			"Purchase Order", 
                			"getPODetails");
                if (poNumber != null)
                {
                    event.add("num", poNumber);
                }
                else
                {
                    event.add("po ID", poID);
                }

                EVEvent response = eveManager.sendAndWait(event);

                //Any message type other than 102 is an error response
                if (response.getMessageType() != 102)
                {
                    return null;
                }

                po = new PO(eveManager, false);
                po.load(response);
            }
        }
        catch (Exception e)
        {
        	LOGGER.log(Level.ERROR, e.getMessage(), e);
        }
        return po;
    }

    /**
     * Returns null only when no header exists, as after the no-arg constructor.
     */
    public String getNumber()
    {
        if (poFpo != null)
        {
            return poFpo.getNum();
        }
        return null;
    }

    public PurchaseOrderFPO getPoFpo()
    {
        return poFpo;
    }

    public void setPoFpo(PurchaseOrderFPO poFpo)
    {
        this.poFpo = poFpo;
    }

    public List<POItem> getPoItems()
    {
        return poItems;
    }

    /**
     * Replaces the list without renumbering lines or updating partTypes.
     */
    public void setPoItems(List<POItem> poItems)
    {
        this.poItems = poItems;
    }

    public int getPoItemCount()
    {
        return poItems.size();
    }

    public String getVendorName()
    {
        return vendorName;
    }

    public void setVendorName(String vendorName)
    {
        this.vendorName = vendorName;
    }

    /**
     * A null contact is returned as "".
     */
    public String getVendorContact()
    {
        String vendorContact = poFpo.getVendorContact();
        if (vendorContact == null)
        {
            return "";
        }
        return vendorContact;
    }

    public Address getVendorAddress()
    {
    	return addressVendor;
    }

    /**
     * Server-side vendor setup through eveModule's repositories. It sets the vendor id, a carrier
     * only when none is set (0), the default remit address, and payment and ship terms. The name
     * set here is then replaced by the remit address's attn inside setVendorAddress.
     */
    public void setVendorIdOnServerPo(int vendorID)
    {
        VendorFPO vendor = eveModule.getVendorRepository().findById(vendorID);
        getPoFpo().setVendorId(vendor.getId());
        setVendorName(vendor.getName());
        if (getPoFpo().getCarrierId() == 0)
        {
            getPoFpo().setCarrierId(vendor.getDefaultCarrierId());
        }

        List<Address> addressList = eveModule.getAddressRepository().findAllByAccountId(vendor.getAccountId());
        // The result is used without a null check, so the vendor needs an address that this lookup
        // returns.
        Address remitAddress = UtilAddress.getDefaultAddressesByType(addressList, AddressTypeConst.REMIT, AddressTypeConst.MAIN_OFFICE);

        remitAddress.setType(AddressTypeConst.REMIT);
        setVendorAddress(remitAddress, poFpo.getVendorContact());
        getPoFpo().setPaymentTermsId(vendor.getDefaultPaymentTermsId());
        getPoFpo().setShipTermsId(vendor.getDefaultShipTermsId());
    }

    /**
     * Client-side version of setVendorIdOnServerPo, driven by a "getVendorDetails" reply. It also
     * loads the vendor's cost rules, the currency and the tax rate.
     */
    public void setVendorIdOnClientPo(int vendorID)
    {
        if (eveManager == null)
        {
            throw new IllegalArgumentException("Don't call this unless you are on the Client side with a valid " +
                    "EVEManager.");
        }
        EVEvent event = eveManager.createRequest("Vendor", "getVendorDetails");
        event.add("vendor ID", vendorID);
        event = eveManager.sendAndWait(event);
        VendorFPO vendor = (VendorFPO) event.getObject("vendor", VendorFPO.class);

        setVendorCostRules((ArrayList<VendorCostRule>)event.getObject("vendorCostRules"));

        // The currency is applied only when multi-currency is on and the vendor has one. The
        // vendor's own rate is used if positive; otherwise the cached currency's rate is used.
        if(CurrencyModule.isMultiCurrency() && vendor.getCurrencyId() > 0)
        {
            setCurrencyId(vendor.getCurrencyId());
            if(vendor.getCurrencyRate() > 0)
                setCurrencyRate(vendor.getCurrencyRate());
            else
            {
                Currency currency = (Currency)eveManager.getCacheFBData().getData(CacheListTypeConst.CURRENCY, vendor.getCurrencyId());
                setCurrencyRate(currency.getRate());
            }
        }

        // The vendor's tax rate is copied unless the configured accounting version resolves to
        // QBType.US.
        if(QBType.getConstant(SystemPropertyConst.ACCOUNTING_QB_VERSION.getString()) != QBType.US)
            getPoFpo().setTaxRateId(vendor.getTaxRateId());

        getPoFpo().setVendorId(vendor.getId());
        setVendorName(vendor.getName());
        if (getPoFpo().getCarrierId() == 0)
        {
            getPoFpo().setCarrierId(vendor.getDefaultCarrierId());
        }

        ArrayList<Address> vendorAddresses = (ArrayList<Address>)event.getObject(KeyConst.ADDRESS);
        Address remitAddress = UtilAddress.getDefaultAddressesByType(vendorAddresses, AddressTypeConst.REMIT, AddressTypeConst.MAIN_OFFICE);

        remitAddress.setType(AddressTypeConst.REMIT);
        // As in the server version, this overwrites the vendor name with the remit address's attn.
        setVendorAddress(remitAddress, getPoFpo().getVendorContact());
        getPoFpo().setPaymentTermsId(vendor.getDefaultPaymentTermsId());
        getPoFpo().setShipTermsId(vendor.getDefaultShipTermsId());
    }

    /**
     * Stores the address and copies its fields into the header's remit fields. A missing state or
     * country is stored as 0, and the vendor name becomes the address's attn. When poFpo is null,
     * only the address field is stored.
     */
    public void setVendorAddress(Address addressVendor, String vendorContact)
    {
        this.addressVendor = addressVendor;
        if (poFpo != null)
        {
            poFpo.setVendorContact(vendorContact);
            poFpo.setRemitToName(addressVendor.getAttn());
            poFpo.setRemitAddress(addressVendor.getStreet());
            poFpo.setRemitCity(addressVendor.getCity());
            if (addressVendor.getState() != null)
            {
                poFpo.setRemitStateId(addressVendor.getState().getId());
            }
            else
            {
                poFpo.setRemitStateId(0);
            }
            poFpo.setRemitZip(addressVendor.getZip());
            if (addressVendor.getCountry() != null)
            {
                poFpo.setRemitCountryId(addressVendor.getCountry().getId());
            }
            else
            {
                poFpo.setRemitCountryId(0);
            }

            setVendorName(addressVendor.getAttn());
        }
    }

    public String getBuyer()
    {
        return poFpo.getBuyer();
    }

    public Address getCustomerAddress()
    {
    	return addressCustomer;
    }

    /**
     * Fills the header ship-to from a customer and one of its addresses. The buyer becomes the
     * first contact's name, or "" with no contacts, always with buyer id 1. The addressCustomer
     * field is not changed.
     */
    public void setCustomer(Customer customer, Address address)
    {
        if (poFpo != null)
        {
            poFpo.setShipToName(customer.getName());
            List<AddressInformation> contacts = address.getAddressInformationList();
            if (contacts == null || contacts.isEmpty())
            {
                poFpo.setBuyer("", 1);
            }
            else
            {
                poFpo.setBuyer(contacts.get(0).getName(), 1);
            }
            poFpo.setShipToAddress(address.getStreet());
            poFpo.setShipToCity(address.getCity());
            if (address.getState() != null)
            {
                poFpo.setShipToStateId(address.getState().getId());
            }
            else
            {
                poFpo.setShipToStateId(0);
            }
            poFpo.setShipToZip(address.getZip());
            if (address.getCountry() != null)
            {
                poFpo.setShipToCountryId(address.getCountry().getId());
            }
            else
            {
                poFpo.setShipToCountryId(0);
            }

        }
    }

    /**
     * With eveModule set, the buyer id starts at 1 and becomes the id of the system user whose
     * username equals buyer, if one is found. Without eveModule, the id already on the header is
     * kept. The address fields are then copied into the header's ship-to fields, with a missing
     * state or country stored as 0.
     */
    public void setCustomerAddress(Address addressCustomer, String buyer)
    {
        this.addressCustomer = addressCustomer;
        int buyerId = 1;
        if(eveModule != null)
        {
        	if(buyer != null)
        	{
	        	SysUserFPO sysUser = eveModule.getSysUserRepository().findByUsername(buyer);
	        	if(sysUser != null)
	        		buyerId =  sysUser.getId();
        	}
        }
        else
        	buyerId = poFpo.getBuyerId();
        	
        if (poFpo != null)
        {
            poFpo.setShipToName(addressCustomer.getAttn());
            poFpo.setBuyer(buyer, buyerId);
            poFpo.setShipToAddress(addressCustomer.getStreet());
            poFpo.setShipToCity(addressCustomer.getCity());
            if (addressCustomer.getState() != null)
            {
                poFpo.setShipToStateId(addressCustomer.getState().getId());
            }
            else
            {
                poFpo.setShipToStateId(0);
            }
            poFpo.setShipToZip(addressCustomer.getZip());
            if (addressCustomer.getCountry() != null)
            {
                poFpo.setShipToCountryId(addressCustomer.getCountry().getId());
            }
            else
            {
                poFpo.setShipToCountryId(0);
            }

        }
    }

    /**
     * Formats the last-modified date, then " Rev: ", then the revision number.
     */
    public String getRevisionString()
    {
        return Util.format(poFpo.getDateLastModified()) + " Rev: " + poFpo.getRevisionNum();
    }

    /**
     * Needed after deserialization, since eveManager is transient, before any client request can
     * be made.
     */
    public void setEveManager(EVEManager eveManager)
    {
        this.eveManager = eveManager;
    }

    public List getDeletedPOItems()
    {
        return deletedPOItems;
    }

    public void setDeletedPOItems(List deletedPOItems)
    {
        this.deletedPOItems = deletedPOItems;
    }

    public HashMap<Integer, Integer> getPartTypes()
    {
        return partTypes;
    }

    public void setPartTypes(HashMap<Integer, Integer> partTypes)
    {
        this.partTypes = partTypes;
    }
    
    /**
     * Builds a line without adding it to the PO. The client path uses POItem's manager
     * constructor. The server path sets status ENTERED, unit EACH and type PURCHASE itself. With
     * neither manager present, null is returned. Both paths then get the PO id, the first ship
     * date (or now when none is set) and the class id.
     */
    public POItem createPOItem(){
    	POItem poItem;
        if (eveManager != null)
        {
            poItem = new POItem(eveManager, this);     
        }	
        else if(eveModule != null){
        	poItem = new POItem(this);
        	poItem.setEveModule(eveModule);
	        poItem.getPoItemFPO().setStatusId(POItemStatusConst.ENTERED.getId());
	        poItem.setUomId(UOMConst.EACH.getId());//  default value to EACH
	        poItem.getPoItemFPO().setTypeId(POItemTypeConst.PURCHASE.getId());
        }
        else 
        	return null;
        
        poItem.getPoItemFPO().setPoId(getID());
        if (getDateFirstShip() != null)
        {
            poItem.getPoItemFPO().setDateScheduledFulfillment(getDateFirstShip());
        }
        else
        {
            poItem.getPoItemFPO().setDateScheduledFulfillment(new Date());
        }        
        
        poItem.getPoItemFPO().setQbClassId(getQbClassID());
        return poItem;
    }

    /**
     * Creates a new PO Item of the specified part in the current PO.  Does not
     * add the part to the current PO.
     */
    public POItem createPOItem(int partID, Object manager)
    {
    	return createPOItem(partID, manager, null);
    }
    
    /**
     * manager must be a BaseModule or an EVEManager; any other type fails the cast. The given
     * manager also replaces this PO's own eveModule or eveManager. The item is returned without
     * being added, or null for labor and overhead parts.
     */
    public POItem createPOItem(int partID, Object manager, Integer uomId)
    {
        POItem poItem = null;

        if (manager instanceof BaseModule)
        {
            poItem = new POItem(this);
            eveModule = (BaseModule) manager;
            poItem.setPartID(partID, eveModule);
        }
        else
        {
            poItem = new POItem((EVEManager) manager, this);
            poItem.setPartId(partID);
            eveManager = (EVEManager) manager;
        }
    	// An explicit unit is applied first, but a matching vendor part below overrides it with
    	// that vendor part's unit.
    	if(uomId != null)
    		poItem.setUomId(uomId);

        VendorPartHelper vph = VendorPartHelper.getVendorPartHelper(
                poItem.getVendorPartList(), getVendorID(), partID, uomId);
        if (vph != null)
        {
            poItem.setUomId(vph.getUomId());
        }

        poItem.setVendorID(getVendorID());

        // The line tax rate is set from the module only on the server side with international
        // accounting.
        if(AccountingModule.isInternational() && manager instanceof BaseModule)
        {
        	poItem.setTaxRate((BaseModule)manager);
        }

        // The scheduled date takes the first of these that applies: today plus the vendor part's
        // lead time; today plus the vendor's lead time if positive; the PO first ship date; now.
        // With a lead time of 7, the date is today plus 7 days.
        if(vph != null)
        {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_YEAR, vph.getLeadTime());
            poItem.getPoItemFPO().setDateScheduledFulfillment(c.getTime());
        }
        else
		{
        	VendorSearch vendorSearch = getVendorSearch(getVendorID());
        	if(vendorSearch != null && vendorSearch.getLeadTime() > 0)
			{
				Calendar c = Calendar.getInstance();
	            c.add(Calendar.DAY_OF_YEAR, vendorSearch.getLeadTime());
	            poItem.getPoItemFPO().setDateScheduledFulfillment(c.getTime());

			}
        	else if(poFpo.getDateFirstShip() != null)
        		poItem.getPoItemFPO().setDateScheduledFulfillment(poFpo.getDateFirstShip());
        	else
            	poItem.getPoItemFPO().setDateScheduledFulfillment(new Date());
        }

        // Totals are recalculated before the part-type checks below. Failures are logged and the
        // item is still returned.
        try
        {
            poItem.recalculateTotals();
        }
        catch (Exception e)
        {
            LOGGER.log(Level.ERROR, e.getMessage(), e);
        }
        String vpn = poItem.getPoItemFPO().getVendorPartNum();
        // With no vendor part number, the part's own number is used.
        if (Util.isEmpty(vpn))
        {
            vpn = poItem.getPoItemFPO().getPartNum();
        }
        
        poItem.getPoItemFPO().setVendorPartNum(vpn);
        
        poItem.getPoItemFPO().setQbClassId(poFpo.getQbClassId());

        PartFPO partFPO = poItem.getPartFPO();
        if (partFPO != null)
        {
            //Set the PO item type to SHIPPING if the part type is SHIPPING
            if(partFPO.getTypeId() == PartTypeConst.SHIPPING.getId())
            {
                poItem.getPoItemFPO().setTypeId(POItemTypeConst.SHIPPING.getId());
                poItem.getPoItemFPO().setUnitCost(partFPO.getStdCost());
            }

            //Labor and overhead parts get no PO item
            if (partFPO.getTypeId() == PartTypeConst.LABOR.getId() || partFPO.getTypeId() == PartTypeConst.OVERHEAD.getId())
                return null;
        }  
        
        int poTaxRateId = getPoFpo().getTaxRateId();
        // On international accounting, a positive PO tax rate id replaces the line's tax id.
        if(AccountingModule.isInternational() && poTaxRateId > 0) {
        	poItem.getPoItemFPO().setTaxId(poTaxRateId);
        }
        
        return poItem;
    }
    
    /**
     * Reads the vendor from the client cache, or from VendorModule on the server, and returns null
     * with neither manager.
     */
    private VendorSearch getVendorSearch(int vendorId)
    {
    	if(eveManager != null)
        	return (VendorSearch)eveManager.getCacheFBData().getData(CacheListTypeConst.VENDOR, vendorId);
        else if(eveModule != null)
        {
        	VendorModule vendorModule = (VendorModule)eveModule.getInstance(VendorModule.class);
        	return vendorModule.getVendorSearch(vendorId);
        }
        	
        else
        	return null;
        
    }

    /**
     * For each line, the best-priced vendor part for the current vendor, part and unit sets the
     * unit cost to its last cost and sets the unit. Lines with no match are left alone, and totals
     * are not recalculated here.
     */
    public void updateItems()
    {
        for (POItem poItem : poItems)
        {
            VendorPartHelper vph = VendorPartHelper.getBestPrice(
                    poItem.getVendorPartList(), getVendorID(), poItem.getPartId(), poItem.getPoItemFPO().getUomId());
            if (vph != null)
            {
                poItem.getPoItemFPO().setUnitCost(vph.getLastCost());
                poItem.setUomId(vph.getUomId());
            }
        }
    }

    /**
     * Uses the same best-price lookup as updateItems. Lines without a match fall back to their
     * part number.
     */
    public void updateVendorPartNumbers()
    {
        for (POItem poItem : poItems)
        {
            VendorPartHelper vph = VendorPartHelper.getBestPrice(
                    poItem.getVendorPartList(), getVendorID(), poItem.getPartId(), poItem.getPoItemFPO().getUomId());
            if (vph != null)
            {
                poItem.getPoItemFPO().setVendorPartNum(vph.getVendorPartNum());
            }
            else
            {
                poItem.getPoItemFPO().setVendorPartNum(poItem.getPoItemFPO().getPartNum());
            }
        }
    }

    /**
     * Applies the tax rate to every line. The header's tax rate is set separately by setTax.
     */
    public void updateItemsTax(TaxRateSearch taxRateSearch)
    {
        for (POItem poItem : poItems)
        {
            poItem.setTaxRate(taxRateSearch);
        }
    }

    public String getOrgPONumber()
    {
        return orgPONumber;
    }

    public void setOrgPONumber(String orgPONumber)
    {
        this.orgPONumber = orgPONumber;
    }

    /**
     * Ids of 0 or less become 1, so -5 is stored as 1.
     */
    public void setQbClassID(int id)
    {
        if (id <= 0)
        {
            id = 1;
        }
        poFpo.setQbClassId(id);
    }
    /**
     * @return int for current Quickbook Class ID
     */
    public int getQbClassID()
    {
        return poFpo.getQbClassId();
    }
    
    public Date getDateFirstShip()
    {
    	return poFpo.getDateFirstShip();
    }
    /**
     * @return int Vendor ID
     */
    public int getVendorID()
    {
        return poFpo.getVendorId();
    }
    /**
     * Sets the location group for the current PO.
     */
    public void setLocationGroupID(int id)
    {
        poFpo.setLocationGroupId(id);
    }

    public int getCurrencyId()
    {
        return poFpo.getCurrencyId();
    }

    public double getCurrencyRate()
    {
        return poFpo.getCurrencyRate();
    }

    public void setCurrencyId(int id)
    {
        poFpo.setCurrencyId(id);
    }

    public void setCurrencyRate(double rate)
    {
        poFpo.setCurrencyRate(rate);
    }

    /**
     * Walks the reorder rows and gives each distinct PO number one PO. The first time a number
     * appears, the server is asked for it. An existing order is loaded; otherwise a new PO is set
     * up for the row's vendor. Every row becomes one line on its PO. The result comes from a
     * HashMap, so its order is unspecified.
     */
    public static ArrayList<PO> createPOs(Collection<IReorderReportDTO> poInfo, EVEManager manager, int locationGroupID, int customerId)
    {
    	Map<String, PO> poList = new HashMap<String, PO>();
    	
        if (manager == null || poInfo == null)
        {
            throw new IllegalArgumentException("Manager or poInfo is null.");
        }

        // A location group of 0 or less falls back to the "lastLGID" client property, default "1".
        // An unparseable value keeps the original id.
        int localLGID = locationGroupID;
        if (localLGID <= 0)
        {
            //Fall back to the last used location group.
            try
            {
                localLGID = Integer.parseInt(ClientProperties.getProperty("lastLGID", "1"));
            }
            catch (Exception e)
            {
                //Keep the current value if the property is not a number.
            }
        }

        // The group must exist in the client cache, since lg is used without a null check. Its
        // default class id falls back to "lastQBClassID" the same way.
        LocationGroupImpl lg = (LocationGroupImpl)manager.getCacheFBData().getData(CacheListTypeConst.LOCATION_GROUP, localLGID);
        int localQBID = lg.getDefaultQBClassID();

        if (localQBID <= 0)
        {
            //Fall back to the last used QB class.
            try
            {
                localQBID = Integer.parseInt(ClientProperties.getProperty("lastQBClassID", "1"));
            }
            catch (Exception e)
            {
                //Keep the current value if the property is not a number.
            }
        }

        PO po;
        for(IReorderReportDTO reorderReportDTO : poInfo)
        {
            String currentPoNumber = reorderReportDTO.getPoNumber();
            if(poList.containsKey(currentPoNumber))
                po = poList.get(currentPoNumber);
            else
            {
                // No new number is requested, because the row's number is used. The row's location
                // group chooses the ship-to address in init.
                po = new PO(manager, false, reorderReportDTO.getLocationGroupID().intValue());
                EVEvent event = manager.createRequest("Purchase Order", "getPODetails");
                event.add("num", currentPoNumber);
                EVEvent response = manager.sendAndWait(event);

                //102 means an existing PO was found
                if (response.getMessageType() == 102)
                {
                    // load already set the header from this reply; the lines below set it again
                    // when the reply holds one.
                    po.load(response);

                    PurchaseOrderFPO poFPO = (PurchaseOrderFPO) (response.getObject("po", PurchaseOrderFPO.class));
                    if (poFPO != null)
                    {
                        po.setPoFpo(poFPO);
                    }
                }
                else
                {
                    // New order: vendor defaults, the row's number, and the row's location group
                    // (or the fallback when it is 0 or less), with the resolved class.
                    po.setVendorIdOnClientPo(reorderReportDTO.getVendorID());
                    po.setNumber(currentPoNumber);
                    int lgID = reorderReportDTO.getLocationGroupID();
                    if (lgID <= 0)
                    {
                        lgID = localLGID;
                    }
                    po.setLocationGroupID(lgID);

                    po.setQbClassID(localQBID);
                }
                
                // A customer id of -1 or less means no customer. Otherwise the ship-to comes from
                // the customer's first address, so that customer needs at least one.
                if(customerId > -1)
                {
                    EVEvent custRequest = manager.createRequest("Customer", "getCustomerObject");
                    custRequest.add("customer ID", customerId);
                    EVEvent custResponse = manager.sendAndWait(custRequest);
                    Customer cust = (Customer)custResponse.getObject("customer", Customer.class);
                    po.setCustomer(cust, (Address)cust.getAddresses().get(0));
                }
            }

            // Checked only when the JVM runs with assertions enabled.
            assert po != null;

            POItem poItem = po.createPOItem(reorderReportDTO.getPartID().intValue(), manager);

            // The row's reorder unit replaces whatever unit createPOItem chose.
            poItem.setUomId(reorderReportDTO.getReorderUOMID());

            Quantity quantity = reorderReportDTO.getReorderQty();
	

		       //Round the reorder quantity when the PO item UOM only allows whole numbers
		       UOM uom = poItem.getUOM();
		
		       // When the line has no unit object, it is loaded by id. An unknown id throws
		       // IllegalArgumentException.
		       if(uom == null){//load if not available
		         uom = UOMModule.getUOM(poItem.getPoItemFPO().getUomId());
		         if(uom == null)
		        	 throw new IllegalArgumentException("Unable to find UOM ID: "+poItem.getPoItemFPO().getUomId());
		         poItem.setUOM(uom);
		       }
		
		       // A fractional quantity in a unit that only allows whole numbers is rounded with
		       // Quantity.round before it is set.
		       if(uom.isIntegral() && !quantity.isIntegral())
		    	   quantity = quantity .round();
		
               poItem.setQuantity(quantity);
                
            poItem.getPoItemFPO().setNote(reorderReportDTO.getNote());
            poItem.getPoItemFPO().setUnitCost(reorderReportDTO.getUnitCost());
            // addItem gives the line a temporary id and the next line number. Drop ship POs do not
            // take it.
            po.addItem(poItem);
            // Putting the same PO again for a repeated number just keeps the existing mapping.
            poList.put(currentPoNumber, po);
        }
        
        return new ArrayList<PO>(poList.values());
    }
    
    public void setNumber(String poNumber){
    	poFpo.setNum(poNumber);
    }
    
    /**
     * Sums weight times quantity over lines whose part is INVENTORY, INTERNAL_USE or CAPITAL. The
     * first such part's weight unit becomes the unit of the total, and every other part's weight
     * is converted into it. With no such part, the total is 0 in POUND. For example, a 2-unit
     * weight part on a 3-unit line adds 6; a part weighed in another unit is first converted into
     * the first part's unit.
     */
    public Quantity getTotalWeight() throws FBException
    {
        Quantity total = new Quantity(0L);
        int firstUOMID = -1;
        for (POItem poItem : poItems)
        {

            if (poItem.getPartFPO() != null)
            {
                PartTypeConst partTypeID = PartTypeConst.getConstant(poItem.getPartFPO().getTypeId());
                if (partTypeID == PartTypeConst.INVENTORY ||
                        partTypeID == PartTypeConst.INTERNAL_USE ||
                        partTypeID == PartTypeConst.CAPITAL)
                {

                    if (firstUOMID == -1)
                    {
                        firstUOMID = poItem.getPartFPO().getWeightUomId();
                    }

                    Quantity weight = poItem.getPartFPO().getWeight();
                    Quantity wtQty = poItem.getPoItemFPO().getQtyToFulfill();

                    // The conversion goes through UOMUtil with the client manager or UOMModule on
                    // the server. A null result means no conversion rule, and an FBException names
                    // both units.
                    if (poItem.getPartFPO().getWeightUomId() != firstUOMID)
                    {
                        String fromUOMName;
                        String toUOMName;

                        if (eveManager != null)
                        {
                            // For Client
                            weight = UOMUtil.convertQty(eveManager,
                                    weight,
                                    poItem.getPartFPO().getWeightUomId(),
                                    firstUOMID,
                                    true);
                        }
                        else
                        {
                            // For Server
                            weight = UOMModule.convertQty(
                                    weight,
                                    poItem.getPartFPO().getWeightUomId(),
                                    firstUOMID);
                        }

                        if (weight == null)
                        {
                            if (eveManager != null)
                            {
                                // Show names with client
                                fromUOMName = UOMUtil.getUOMNames(eveManager, poItem.getPartFPO().getWeightUomId());
                                toUOMName = UOMUtil.getUOMNames(eveManager, firstUOMID);
                            }
                            else
                            {
                                // Show names with server
                                UOM fromUom = UOMModule.getUOM(poItem.getPartFPO().getWeightUomId());
                                fromUOMName = fromUom.getName();
                                UOM toUom = UOMModule.getUOM(firstUOMID);
                                toUOMName = toUom.getName();
                            }
                            throw new FBException("No conversion rule from '" + fromUOMName + "' into '" + toUOMName + "'");
                        }
                    }

                    // Is the UOM of the POItem the same as the UOM of the part?
                    // If not, convert.
                    if (poItem.getPoItemFPO().getUomId() != poItem.getPartFPO().getUomId())
                    {
                        if (eveManager != null)
                        {
                            wtQty = UOMUtil.convertQty(eveManager, wtQty, poItem.getPoItemFPO().getUomId(), poItem.getPartFPO().getUomId());
                        }
                        else
                        {
                            wtQty = UOMModule.convertQty(wtQty, poItem.getPoItemFPO().getUomId(), poItem.getPartFPO().getUomId());
                        }
                    }

                    //adjust to item quantity
                    weight = weight.multiply(wtQty);

                    total = total.add(weight);
                }
            }
        }

        if (firstUOMID == -1)
        {
            firstUOMID = UOMConst.POUND.getId();
        }
        total.setUOMID(firstUOMID);

        return total;
    }

    public ArrayList<VendorCostRule> getVendorCostRules() {
        return vendorCostRules;
    }

    public void setVendorCostRules(ArrayList<VendorCostRule> vendorCostRules) {
        this.vendorCostRules = vendorCostRules;
    }

    /**
     * Sets only the header's tax rate id and name. Lines keep their own rates unless
     * updateItemsTax is called.
     */
    public void setTax(TaxRateSearch taxRate)
    {
        poFpo.setTaxRateId(taxRate.getId());
        poFpo.setTaxRateName(taxRate.getName());
    }


}
