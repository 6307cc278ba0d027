/*
 * Works out which lines of a sales order cannot be covered by stock, and collects each as a row of
 * part number, description, quantity needed and quantity short. Both public query methods call
 * doInventoryCheck, which runs once and caches shortList until a date setter clears doneCheck. A
 * qualifying line is checked either directly or, when BOM checking is on, through the raw goods of
 * its part's default bill of materials. Every stock lookup is a server request made by
 * getInvQtysDTO, and the date range is applied only after setUseDateRange(true).
 */
package com.peldatec.common.data.inventory;

import com.peldatec.client.common.EVEManager;
import com.peldatec.common.data.part.Part;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.data.soitem.SOItem;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.BOMModule;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.manufacture.BOMCache;
import com.dortevia.fbo.FBObjectFactory;
import com.dortevia.fbo.UOMQuantity;
import com.dortevia.fbo.wo.BOM;
import com.dortevia.fbo.wo.BOMItem;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.wo.BOMAutoCreateTypeConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CheckInventoryManager {

    private Log logger = LogFactory.getLog(this.getClass());
	private SO so = null;
	private Date startDate = null;
	private Date endDate = null;
	private boolean useDateRange = false;

	private EVEManager eveManager;
	private boolean doneCheck = false;
	/**
	 * Each row is {num, description, qtyNeeded, qtyShort}; the list is rebuilt from empty at the
	 * start of every check.
	 */
	private ArrayList<Object[]> shortList = new ArrayList<Object[]>();
	private boolean checkBOMItems = false;

	public CheckInventoryManager(SO so,EVEManager eveManager){
		this.so = so;
		this.eveManager = eveManager;

		// Boolean.getBoolean reads a JVM system property with exactly this name and is true only
		// when its value is "true", ignoring case; the flag is fixed for this instance's lifetime.
		if(Boolean.getBoolean("Check BOM Items")){
			checkBOMItems = true;
		}

		// The default window runs from construction time to the order's first ship date, but it is
		// used only once useDateRange is switched on.
		startDate = new Date();
		endDate = so.getDateFirstShip();

	}

	public boolean hasShort(){
		doInventoryCheck();
		return this.shortList.size() > 0;
	}

	/**
	 * Returns the cached list itself, not a copy, so a later re-check replaces it rather than
	 * changing what a caller already holds.
	 */
	public List getShortList(){
		doInventoryCheck();
		return this.shortList;
	}

    /**
     * A part is short by one of two rules. If the order's status ID is above 10 and its first ship
     * date falls in range, only a negative available quantity counts, e.g. available -4 gives
     * short 4. Otherwise short is needed minus available, e.g. needed 5 with 3 available gives 2.
     * A null lookup result skips the part after a warning.
     */
    private void checkPart( ArrayList<Object[]> shortList,int partID, Quantity qtyNeeded, String num, String description ) {
        IInvQtysDTO    invQtysDTO = getInvQtysDTO( partID );
        if( invQtysDTO == null ) {
            logger.warn( "Unable to get inventory quantities for partID: " + partID );
            return;
        }

        Quantity       qtyShort   = new Quantity( 0L );
        if( (so.getStatusID() > 10) && isDateWithinTheDateRange( so.getDateFirstShip() )) {
            if( invQtysDTO.getQtyAvailable().lessThan( 0 ) ) {
                qtyShort = invQtysDTO.getQtyAvailable().negate();
            }
        } else {
            if( qtyNeeded.greaterThan( invQtysDTO.getQtyAvailable() ) ) {
                qtyShort = qtyNeeded.subtract( invQtysDTO.getQtyAvailable() );
            }
        }
        if( qtyShort.greaterThan( new Quantity( 0L ) ) ) {
            Object[] shortRow = { num, description, qtyNeeded, qtyShort };
            shortList.add( shortRow );
        }
    }

    /**
     * Each line is checked only if it is an inventory part and not a credit return; doneCheck
     * makes repeat calls return the cached result.
     */
    private void doInventoryCheck(){
		if(doneCheck){
			return;
		}
		shortList = new ArrayList<Object[]>();

		// SO items are addressed from 1, so index i maps to item i + 1.
		for(int i = 0; i < so.getNumItems(); i++){
			SOItem soItem = so.getItem(i + 1);
			PartRecord partRecord = soItem.getPartRecord();
			if(partRecord != null){
				//only check inventory parts that aren't credit returns
				if(partRecord.getTypeID() == PartTypeConst.INVENTORY.getId() && soItem.getType() != SOItemTypeConst.CREDIT_RETURN){
					// Remaining demand is what is left to fulfil, e.g. 10 to fulfil with 4
					// fulfilled gives 6.
					Quantity qtyNeeded = soItem.getQtyToFulfill().subtract(soItem.getQtyFulfilled());
					//if item uses a bom, need to check all raw goods
					if((partRecord.isAlwaysManufacture() || partRecord.isConfigureable()) && checkBOMItems){
						Part part = new Part(eveManager);
						part.load( soItem.getPartID() );
						if(part.getDefaultBOMID() != 0){
							BOMCache bomCache = (BOMCache)eveManager.getCacheFBData().getData(BOMModule.LIST_BOM, part.getDefaultBOMID());
							// A line whose part has no default BOM, or whose BOM's auto-create
							// type is NEVER, is not checked at all on this path.
							if(part.getDefaultBOMID() > 0 && (bomCache.getAutoCreateTypeID() != BOMAutoCreateTypeConst.NEVER.getId())){
								EVEvent request = eveManager.createRequest("Bill of Materials", "getBOM");
	    						request.add("BOMID", bomCache.getId());
	    						EVEvent response = eveManager.sendAndWait(request);
	    						BOM bom = (BOM)response.getObject("BOM");
	    						Iterator<BOMItem> iBomItem = bom.getItems().iterator();
	    						while(iBomItem.hasNext()){
	    							BOMItem bomItem = iBomItem.next();
	    							// Only raw-good or repair items that are inventory parts and
	    							// the default of their group are checked.
	    							if ((bomItem.getType() == BOMItemTypeConst.RAW_GOOD || bomItem.getType() == BOMItemTypeConst.REPAIR) && bomItem.getPart().getType() == PartTypeConst.INVENTORY && bomItem.isGroupDefault()) {
	    								UOMQuantity soItemQuantity = FBObjectFactory.createUOMQuantity(qtyNeeded, soItem.getUOM());
	    								UOMQuantity bomRGQuantity = FBObjectFactory.createUOMQuantity(bomItem.getQty(), bomItem.getUOM());
	    								UOMQuantity multiplier = null;
	    								soItem.getPartID();
	    								Iterator<BOMItem> iBomItem2 = bom.getItems().iterator();
	    								// Finished-good rows for the ordered part set the batch
	    								// count. For example, an order for 10 against a BOM
	    								// yielding 4 gives 10 / 4 = 2.5, rounded up to 3; when
	    								// several rows match, the last qualifying one wins.
	    								while(iBomItem2.hasNext()){
	    									BOMItem item = iBomItem2.next();
	    									if (!item.isFinishedGood() || item.getPart().getID() != soItem.getPartID()){
	    										continue;
	    									}
	    									UOMQuantity bomFGQuantity = FBObjectFactory.createUOMQuantity(item.getQty(), item.getUOM());

	    									if (bomFGQuantity.lessThan(soItemQuantity)) {
	    										multiplier = soItemQuantity.divide(bomFGQuantity).roundUp();
	    									}
	    								}

	    								// If the BOM already yields at least the ordered quantity,
	    								// one batch is assumed.
	    								if(multiplier == null){
	    									multiplier = FBObjectFactory.createUOMQuantity(Quantity.quantityOne, bomItem.getUOM());
	    								}
	    								com.dortevia.fbo.part.Part bomPart = bomItem.getPart();

	    								// The raw-good quantity must be convertible to the
	    								// multiplier's unit; without a conversion between
	    								// different base UOMs the whole check aborts with an
	    								// exception.
	    								if (bomRGQuantity.getBaseUOM().getConversionTo(multiplier.getBaseUOM().getUOMID()) == null
	    										&& bomRGQuantity.getBaseUOM().getUOMID() != multiplier.getBaseUOM().getUOMID()) {
	    									throw new ExceptionMainFree(CodeObjectConst.BOM_ITEM, CodeErrorConst.UOM_CONV_MISSING_TO_AND_FROM, new Object[] {
	    											"(" + bom.getNum() + "-" + bomItem.getDescription() + ")", bomRGQuantity.getBaseUOM().getName(), multiplier.getBaseUOM().getName() });
	    								}
	    								// The need is the raw-good quantity times the batch count
	    								// in the raw good's base UOM, e.g. 2 per batch × 3 batches
	    								// = 6.
	    								checkPart(shortList, bomPart.getID(), (bomRGQuantity.multiply(multiplier)).getQuantity(bomRGQuantity.getBaseUOM()), bomPart.getNum(), bomPart.getDescription());

	    							}
	    						}
							}
						}
					}else{
						String num = soItem.getProductNum();
						String description = soItem.getDescription();
						checkPart(shortList, partRecord.getID(), qtyNeeded, num, description);
					}
				}
			}
		}
		doneCheck = true;
	}

	/**
	 * With the range off, every date passes.
	 */
	private boolean isDateWithinTheDateRange(Date date){
		if (useDateRange){
			if (date.before(startDate)
					|| date.after(endDate)){
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns null unless the response's message type is 102; the date bounds are sent only when
	 * the range is on.
	 */
	private IInvQtysDTO getInvQtysDTO(int partID){
		EVEvent request = eveManager.createRequest("Inventory","getIInvQtysDTO");
		request.add("Part ID",partID);
		if(useDateRange){
			request.add("Begin Date",this.getStartDate());
			request.add("EndDate",this.getEndDate());
		}
		EVEvent response = eveManager.sendAndWait(request);
		IInvQtysDTO invQtysDTO = null;
		if (response.getMessageType() == 102){
			invQtysDTO = (IInvQtysDTO)response.getObject("invQtysDTO");
		}
		return invQtysDTO;
	}

	public Date getStartDate() {
		return startDate;
	}
	public void setStartDate(Date startDate) {
		// Dates are compared by reference, so any different Date object, even an equal one, forces
		// a fresh check on the next query.
		if(this.startDate != startDate){
			this.startDate = startDate;
			this.doneCheck = false;
		}
	}
	public Date getEndDate() {
		return endDate;
	}
	public void setEndDate(Date endDate) {
		if(this.endDate != endDate){
			this.endDate = endDate;
			this.doneCheck = false;
		}
	}

	public boolean useDateRange() {
		return useDateRange;
	}

	/**
	 * Changing this does not clear doneCheck, so it affects results only if set before the first
	 * query or before a date change.
	 */
	public void setUseDateRange(boolean useDateRange) {
		this.useDateRange = useDateRange;
	}


	public SO getSo() {
		return so;
	}
}
