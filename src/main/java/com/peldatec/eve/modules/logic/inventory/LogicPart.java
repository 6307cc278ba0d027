/*
 * Server-side logic for inventory parts: it searches parts (falling back from part number to UPC),
 * loads and saves a part with its tracking links, memos, vendor parts, reorder levels, default
 * locations and image, clones and deletes parts, maintains the list of tracking types, changes a
 * part's UOM, and computes ABC classes and reorder points from inventory history. Persistence goes
 * through repository getters inherited from ImplController and through the injected logic
 * services. After a part or product row is written, its search entry in ServerCache is rebuilt,
 * because part searches later read vendor part numbers from that cache. getAutoRop takes its usage
 * quantities from getAutoAbc.
 */
package com.peldatec.eve.modules.logic.inventory;

import com.peldatec.common.CacheListType;
import com.peldatec.common.data.inventory.InventoryLog;
import com.peldatec.common.data.locationgroup.LGListItem;
import com.peldatec.common.data.partreorder.PartReorder;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.exceptions.inventory.DuplicateSerialNumberException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.InventoryManager;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.accounting.LogicAccounting;
import com.peldatec.eve.modules.logic.extra.LogicImage;
import com.peldatec.eve.modules.logic.extra.LogicMemo;
import com.peldatec.eve.modules.logic.purchasing.LogicVendor;
import com.peldatec.eve.modules.logic.setup.LogicLocationGroup;
import com.peldatec.eve.modules.logic.setup.LogicSysProperties;
import com.peldatec.eve.modules.logic.schedule.LogicSchedule;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.fb.util.TrackingUtil;
import com.peldatec.util.DateUtil;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.peldatec.util.UtilFbiMessage;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.inventory.InventoryLogFpo;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.inventory.PartToTrackingFpo;
import com.dortevia.fbdata.inventory.PartTrackingFpo;
import com.dortevia.fbdata.inventory.ProductSearchImpl;
import com.dortevia.fbdata.manufacture.PartBOMTable;
import com.dortevia.fbdata.manufacture.PartBOMTableImpl;
import com.dortevia.fbdata.manufacturing.BomItemFpo;
import com.dortevia.fbdata.misc.UomConversionFpo;
import com.dortevia.fbdata.misc.UomFpo;
import com.dortevia.fbdata.part.PartCostFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.part.PartReorderFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.setup.DefaultLocationFpo;
import com.dortevia.fbdata.setup.FbScheduleFpo;
import com.dortevia.fbdata.setup.LocationFpo;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.shipping.ShipItemFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.transformers.manufacturing.PartBomTransformer;
import com.dortevia.fbdata.transformers.part.AutoAbcDataTransformer;
import com.dortevia.fbdata.transformers.part.PartSearchTransformer;
import com.dortevia.fbdata.transformers.part.PartWithUomTransformer;
import com.dortevia.fbdata.vendor.VendorPartFpo;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.impl.inventory.AutoAbcData;
import com.dortevia.fbo.impl.inventory.AutoRopData;
import com.dortevia.fbo.impl.part.PartReorderLevel;
import com.dortevia.fbo.impl.tracking.PartTrackingImpl;
import com.dortevia.fbo.impl.tracking.TrackingImpl;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.tracking.PartTracking;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.fbo.tracking.TrackingItem;
import com.dortevia.fbo.wo.BOM;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.TableConst;
import com.dortevia.sdk.constants.tracking.PartTrackingTypeConst;
import com.dortevia.sdk.constants.wo.BOMAutoCreateTypeConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.UtilXML;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jakarta.persistence.PersistenceException;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds no state of its own beyond the injected collaborators below; every method reaches stored
 * data through repository getters inherited from ImplController or through these services.
 */
@Service
public class LogicPart extends ImplController {

    @Autowired
    private LogicAccounting  logicAccounting;

    @Autowired
    private LogicPartTracking logicPartTracking;

    @Autowired
    private LogicImage logicImage;

    @Autowired
    private LogicMemo logicMemo;

    @Autowired
    private LogicVendor logicVendor;

    @Autowired
    private LogicSysProperties logicSysProperties;

    @Autowired
    private LogicLocationGroup logicLocationGroup;

    @Autowired
    private LogicSchedule logicSchedule;

    @Autowired
    private LogicProduct logicProduct;

    @Autowired
    private LogicInventory logicInventory;

    @Autowired
    private ObjectManager objectManager;

    @Autowired
    private InventoryManager inventoryManager;

    @FbReadOnlyTransactional
    public SearchResults<PartSearchImpl> getPartList(Map<KeyConst, Object> data) {
        // The first search uses the criteria exactly as given; the map is only changed if that
        // search finds nothing at all.
        SearchResults<PartSearchImpl> partSearch = getPartListResults(data);

        // If nothing was found with Part Search, look for the search criteria in
        // Part UPC Search
        if (data.get(KeyConst.PART_NUM) != null) {
            // The fallback keys off the full count, not the page, so a search with hits on other
            // pages is never retried as a UPC search.
            if (partSearch.getFullCount() == 0) {
                // A part number that matched nothing is retried as a UPC: for example PART_NUM
                // "0123" with zero hits becomes PART_NUM "" plus UPC "0123" and the search runs
                // again. The caller's map is changed in place and still holds those UPC criteria
                // after this returns.
                String gs1Code = data.get(KeyConst.PART_NUM).toString();
                data.put(KeyConst.PART_NUM, "");
                data.put(KeyConst.UPC, gs1Code);
                partSearch = getPartListResults(data);
            }
        }
        return partSearch;
    }

    @FbReadOnlyTransactional
    public boolean partExists(String partNum) {
        // Returns the repository's uniqueness check for partNum, called with id 0 as for a part
        // not yet saved; updatePart treats ids at or below 0 as new parts.
        return this.getPartRepository().isPartNumUnique(0, partNum);
    }

    /**
     * This sets whether the Part Cost History Snapshot is active and the hour of the day in which it runs.
     * The calendar is used to set the hour aspect of the Date Next Scheduled.
     *
     * @param hourOfDay : The hour of the day in which the scheduled cost snapshot runs
     * @param active    : Whether the cost snapshot is active.
     */
    @FbTransactional
    public void updatePartCostSchedule(int hourOfDay, boolean active) {
    	// The schedule row is found by its fixed name and must already exist; the same row is
    	// changed and saved below.
    	FbScheduleFpo schedule = getScheduleRepository()
    	        .findByName("Part Cost History Snapshot");
        schedule.setActive(active);
        // The hour goes into the third field of a six-field cron string whose first two fields are
        // zero: hourOfDay 14 gives "0 0 14 * * *". The value is inserted unchecked.
        schedule.setCronString("0 0 " + hourOfDay + " * * *");
        Calendar nextScheduledCalDate = Calendar.getInstance();
        // Starts from the stored next-run date and only replaces its hour, so day, minutes and
        // seconds stay as stored; the result can be earlier than the current time on the same day.
        nextScheduledCalDate.setTime(schedule.getDateNextScheduled());
        nextScheduledCalDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
        schedule.setDateNextScheduled(nextScheduledCalDate.getTime());
        this.getScheduleRepository().save(schedule);
        // Called after the save so that the schedule refresh reads the updated cron string and
        // active flag.
        logicSchedule.refreshSchedules();
    }

    @FbReadOnlyTransactional
    public Object[] getPartInfo(Integer productId, String productNum, Integer partId, String partNum) throws FBException{
        // Which part is meant is decided by getPartFpo: a product id or number takes precedence
        // over the part arguments, and a part id of zero or less yields a blank unsaved part.
        PartFpo part = getPartFpo( productId,  productNum,  partId,  partNum);
        // Returned as an untyped pair with the part at index 0 and its UOM, looked up by the
        // part's UOM id, at index 1.
        UOM uom = UOMUtil.getUom(part.getUomId(), true);
        return new Object[] {part, uom};
    }

    @FbReadOnlyTransactional
    public Part getPart(Integer partId, String partName) throws FbiException {
        Part myPart;
        // An id wins over a name; when both are given the name is never looked at.
        if (partId != null) {
            myPart = this.objectManager.getPart(partId);
        } else {
            // With neither an id nor a name the method fails with the generic not-found message
            // before any lookup.
            if (Util.isEmpty(partName)) {
                throw new FbiException(FbiMessage.PART_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.PART_NOT_FOUND));
            }
            try {
                myPart = this.objectManager.getPart(partName);
            } catch(FbiException e) {
                // The lookup failure is logged, then rethrown as PART_NOT_FOUND naming the part,
                // with the original message appended on a new line and the original exception kept
                // as the cause.
                FBLogger.error(e.getMessage(), e);
                throw new FbiException(FbiMessage.PART_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.PART_NOT_FOUND, partName)
                        + "\n" + e.getMessage(), e);
            }
        }
        return myPart;
    }

    /**
     * Inactivate parts - Any and all parts will be inactivated immediately.
     * If updateProducts is true , then the products association with the part will be also be inactivated.
     *
     * @param partIdList - A list of part IDs
     * @param updateProducts - update the part's products
     */
    @FbTransactional
    public void inactivateParts(List<Integer> partIdList, boolean updateProducts) {
        // A null or empty list does nothing.
        if (Util.isEmpty(partIdList)) {
            return;
        }
        for (Integer partId : partIdList) {
            PartFpo partFpo = this.getPartRepository().findById(partId);
            partFpo.setActiveFlag(false);
            partFpo = this.getPartRepository().save(partFpo);
            // The cached search entry is rebuilt from the saved row so part searches show the part
            // as inactive straight away.
            ServerCache.addCacheObject(CacheListType.PART, getPartSearch(partFpo));
            if (updateProducts) {
                List<ProductFpo> productFpos = this.getProductRepository().findAllByPartId(partFpo.getId());
                for (ProductFpo productFpo : productFpos) {
                    // Copies the part's flag, which is always false at this point, so this method
                    // only ever deactivates products.
                    productFpo.setActiveFlag(partFpo.isActiveFlag());
                    productFpo = this.getProductRepository().save(productFpo);
                    // Each product's search entry is rebuilt with its own UOM from the UOM cache
                    // and a part search entry that getPartSearch recomputes for every product,
                    // querying vendor parts each time.
                    UomFpo uomFpo = CacheListType.UOM.getFbData(productFpo.getUomId());
                    ServerCache.addCacheObject(CacheListType.PRODUCT, logicProduct.getProductSearch(productFpo, getPartSearch(partFpo), uomFpo));
                }
            }
        }
    }

    /**
     * Save default locations list for given part.
     * @param partNum - The part num
     * @param defaultLocationList - A List contains default locations for the part.
     * @throws FbiException
     */
    @FbTransactional
    public void saveDefaultLocationsList(String partNum, List<Integer> defaultLocationList) throws FbiException{
        // Null means leave the defaults alone; an empty list instead reaches the removal loop with
        // no groups in use and clears every default location of the part.
        if (defaultLocationList == null) {
            return;
        }
        // Create a list of all unique Location Groups
        Set<Integer> useLocationGroupSet = new HashSet<>();
        // for every location, either add or update the default location of its location group
        for (Integer locationId : defaultLocationList) {
            // Id 0 entries are skipped, as are ids whose location cannot be found, so neither
            // keeps its group's default from being removed below.
            if (locationId != 0) {
                Location location = this.inventoryManager.getLocation(locationId);
                if (location == null) {
                    continue;
                }
                useLocationGroupSet.add(location.getLocationGroupID());
                // The default is stored per location group, identified here by group name; when
                // two listed locations share a group, both calls are made in list order.
                this.inventoryManager.saveDefaultPartLocation(partNum, location.getLocationGroupName(), location.getLocationID());
            }
        }
        List<LocationGroupFpo> locationGroupFpos = this.getLocationGroupRepository().findAll();
        for (LocationGroupFpo lgRec : locationGroupFpos) {
            // Every location group not touched above loses its default for this part, so the list
            // ends up as the complete set of defaults. Example: groups 1, 2 and 3 exist and the
            // list holds one location in group 2, so the defaults for groups 1 and 3 are removed.
            if (!useLocationGroupSet.contains(lgRec.getId())) {
                this.inventoryManager.removeDefaultPartLocation(partNum, lgRec.getId());
            }
        }
    }

    @FbTransactional
    public void updatePart(PartSearchImpl part) throws FbiException {
        if (!this.getPartRepository().isPartNumUnique(part.getId(), part.getNumber())) {
            // The uniqueness check runs before the row is loaded, so a clashing number aborts
            // without touching the stored part.
            throw new FbiException(FbiMessage.PART_NOT_UNIQUE);
        }
        PartFpo partFpo = this.getPartRepository().findById(part.getId());
        // Only the number and active flag come from the search object; every other field keeps its
        // stored value, and the cached search entry is not rebuilt here.
        partFpo.setNum(part.getNumber());
        if (part.isActive() != partFpo.isActiveFlag()) {
            partFpo.setActiveFlag(part.isActive());
        }
        this.getPartRepository().save(partFpo);
    }

    @FbTransactional
    public Part updatePart(Part part) throws FbiException {
        if (!this.getPartRepository().isPartNumUnique(part.getID(), part.getNum())) {
            throw new FbiException(FbiMessage.PART_NOT_UNIQUE);
        }
        PartFpo partFpo;
        // Ids above zero load the stored row; any other id creates a new part whose number and
        // type come from the input.
        if (part.getID() > 0) {
            partFpo = this.getPartRepository().findById(part.getID());
        } else {
            partFpo = new PartFpo();
            partFpo.setNum(part.getNum());
            partFpo.setTypeId(part.getTypeID());
        }

        // Validate and convert the part type when changing from non inventory to inventory
        if (part.getType() == PartTypeConst.INVENTORY&& partFpo.getTypeId() == PartTypeConst.NON_INVENTORY.getId()) {
            validateTypeConversion(partFpo);
            partFpo.setTypeId(PartTypeConst.INVENTORY.getId());
        }

        partFpo.setAbcCode(part.getABCCodeStr());
        // A part without a tax object stores 0 as its tax id.
        if (part.getTax() != null) {
            partFpo.setTaxId(part.getTax().getID());
        } else {
            partFpo.setTaxId(0);
        }
        partFpo.setActiveFlag(part.isActive());
        partFpo.setDescription(part.getDescription());
        partFpo.setDetails(part.getDetails());
        partFpo.setHeight(part.getHeight());
        partFpo.setLen(part.getLength());
        partFpo.setSizeUomId(part.getSizeUOMID());
        partFpo.setStdCost(part.getStandardCost());
        partFpo.setUomId(part.getUOM().getUomId());
        partFpo.setUpc(part.getUPC());
        partFpo.setAlertNote(part.getAlertNote());
        partFpo.setWeight(part.getWeight());
        partFpo.setWeightUomId(part.getWeightUOMID());
        partFpo.setWidth(part.getWidth());
        partFpo.setPartClassId(part.getPartClassID());
        partFpo.setDefaultProductId(part.getDefaultProductID());
        partFpo.setRevision(part.getRevision());
        partFpo.setDefaultPoItemTypeId(part.getDefaultPoItemTypeId());
        partFpo.setDefaultOutsourcedReturnItemId(part.getDefaultOutsourcedReturnItemId());
        partFpo.setCustomFieldMap(part.getCustomFieldMap());
        // The acting user comes from the USER cache by the current user id; if no cached user is
        // found the last-changed name is stored as an empty string.
        SysUserFpo currentUser = CacheListType.USER.getFbData(this.getUserID());

        if (currentUser != null) {
            partFpo.setLastChangedUser(currentUser.getUserName());
        } else {
            partFpo.setLastChangedUser("");
        }
        // The first save gives a new part its id, which the image and tracking rows below need;
        // the flags set after them are stored by the second save.
        partFpo = this.getPartRepository().save(partFpo);
        part.setID(partFpo.getId());
        if (part.getImage() != null && !part.getImage().isEmpty()) {
            // The image field is turned into a URL by ObjectManager, read fully, encoded with
            // Util.encodeBytes and stored against the part table; any read failure becomes an
            // IllegalArgumentException naming the image.
            try (InputStream is = ObjectManager.toImageUrl(part.getImage()).openStream()) {
                byte[] imageBytes = IOUtils.toByteArray(is);
                logicImage.saveImage(TableConst.PART.getName(), part.getID(), Util.encodeBytes(imageBytes));
            } catch (IOException ie) {
                throw new IllegalArgumentException("File was unable to be converted to a URL: " + part.getImage(), ie);
            }
        }
        List<PartTracking> partTrackingList = part.getPartTrackingList();
        // Link rows are written first and the flags are then derived from the same list, so a null
        // or empty list clears both the tracking and the serialized flag.
        savePartTrackingList(partTrackingList, part.getID());
        partFpo.setTrackingFlag(!Util.isEmpty(partTrackingList));
        partFpo.setSerializedFlag(TrackingUtil.tracksSerialNumbers(partTrackingList));
        this.getPartRepository().save(partFpo);
        // Returns a Part read back by number after both saves, not the input object.
        return objectManager.getPart(part.getNum());
    }

    /**
     * Creates or updates one part-to-tracking link per entry, copying the next value and primary
     * flag; links already stored for trackings not in the list are not deleted by this method.
     */
    private void savePartTrackingList(List<PartTracking> partTrackingList, int partId) {
        List<PartTracking> orgPartTrackingList = logicPartTracking.getPartTracking(partId, false);

        if (partTrackingList != null && partTrackingList.size() > 0) {
            for (PartTracking partTracking : partTrackingList) {
                // A link is identified by the pair of part id and tracking id; a missing pair
                // creates a new row, an existing one is updated in place.
                PartToTrackingFpo partToTrackingFpo = this.getPartToTrackingRepository().findByPartAndTracking(partId, partTracking.getID());
                if (partToTrackingFpo == null) {
                    partToTrackingFpo = new PartToTrackingFpo();
                    partToTrackingFpo.setPartId(partId);
                    partToTrackingFpo.setPartTrackingId(partTracking.getID());
                    partToTrackingFpo.setNextValue(partTracking.getNextValue());
                    partToTrackingFpo.setPrimaryFlag(partTracking.isPrimary());
                    this.getPartToTrackingRepository().save(partToTrackingFpo);
                } else {
                    partToTrackingFpo.setNextValue(partTracking.getNextValue());
                    partToTrackingFpo.setPrimaryFlag(partTracking.isPrimary());
                    this.getPartToTrackingRepository().save(partToTrackingFpo);
                }
                orgPartTrackingList.remove(partTracking);
            }
        }
    }

    /**
     * Update part.
     *
     * @throws com.peldatec.common.exceptions.inventory.DuplicateSerialNumberException
     *             the duplicate serial number exception
     * @return Map containing Part, Product List, Vendor Part List, MemoList, Cost, ReorderLevels,
     *         PartTrackingList, Image, isLaborOrOverhead
     */
    @FbTransactional
    public Map<Object, Object> updatePart(Map<Object, Object> data, List<Integer> defaultLocationIdList) throws FbiException, DuplicateSerialNumberException, FBException {
        // update part in the database, sets all part data
        boolean convertPartType = false;
        // The part arrives fully populated under KeyConst.PART; its id decides below whether this
        // is a new or an existing part.
        PartFpo partFpo = (PartFpo) data.get(KeyConst.PART);

        // A default BOM that is no longer active is dropped together with the always-manufacture
        // flag; that flag is recomputed from the remaining default BOM further down.
        int defaultBOMId = partFpo.getDefaultBomId();
        if (defaultBOMId > 0) {
            BOM bom = objectManager.getBom(defaultBOMId);
            if (!bom.isActive()) {
                partFpo.setDefaultBomId(0);
                partFpo.setAlwaysManufacture(false);
            }
        }

        // Make sure the part number is unique
        if (!this.getPartRepository().isPartNumUnique(partFpo.getId(), partFpo.getNum())) {
            throw new FbiException(FbiMessage.PART_NOT_UNIQUE);
        }

        // Determine is this is new or existing part
        boolean isNew = partFpo.getId() <= 0;
        // Collects products changed in this method so their cache entries can be rebuilt at the
        // end; a product can be added twice if both its active flag and the part type change.
        List<ProductFpo> productList = new ArrayList<>();

        // Check for changes to the part so the appropriate actions can be taken.
        // Do not check if this is a new part because there will not be any products or part type conversions
        if (!isNew) {
            // The stored row supplies the previous values for every comparison in this block.
            PartFpo oldPart = this.getPartRepository().findById(partFpo.getId());

            // Should the products that use the part be updated with the new part information
            boolean updateProduct = data.containsKey(KeyConst.UPDATE_PRODUCT) && ((Boolean) data.get(KeyConst.UPDATE_PRODUCT));

            // Update products Active flag
            if (updateProduct && partFpo.isActiveFlag() != oldPart.isActiveFlag()) {
                // Reached only when UPDATE_PRODUCT is present and true and the active flag really
                // changed; every product of the part then takes the part's new flag.
                List<ProductFpo> productFpos = this.getProductRepository().findAllByPartId(partFpo.getId());
                for (ProductFpo productFpo : productFpos) {
                    productFpo.setActiveFlag(partFpo.isActiveFlag());
                    productFpo = this.getProductRepository().save(productFpo);
                    productList.add(productFpo);
                }
            }

            // Check for updates to the part size data, if changed and update products info is set, then update products
            boolean sizeChanged = !partFpo.getWidth().equals(oldPart.getWidth())
                    || !partFpo.getHeight().equals(oldPart.getHeight())
                    || !partFpo.getLen().equals(oldPart.getLen())
                    || partFpo.getSizeUomId() != oldPart.getSizeUomId()
                    || !partFpo.getWeight().equals(oldPart.getWeight())
                    || partFpo.getWeightUomId() != oldPart.getWeightUomId();

            // Size or weight changes reach the products whenever UPDATE_PRODUCT_SW is present; its
            // value is never read, so a key mapped to false still triggers the copy.
            // updateAssociatedProductImages copies dimensions and weights, not images.
            if (sizeChanged && data.containsKey(KeyConst.UPDATE_PRODUCT_SW)) {
                updateAssociatedProductImages(partFpo);
            }

            // Convert parts to inventory or shipping parts
            if (partFpo.getTypeId() != oldPart.getTypeId()
                    && (partFpo.getTypeId() == PartTypeConst.INVENTORY.getId() || partFpo.getTypeId() == PartTypeConst.SHIPPING.getId())) {
                // A type change counts as a conversion only when the new type is inventory or
                // shipping; changes to any other type are saved without validation or an account
                // reset.
                convertPartType = true;
            }

            // Check for changes to the standard cost, if changed, update the inventory cost
            if (!partFpo.getStdCost().equals(oldPart.getStdCost())) {
                // Runs only when the standard cost differs from the stored one; the previous and
                // new cost are handed to LogicInventory by updatePartStandardCost.
                updatePartStandardCost(partFpo);
            }
        }

        // reset inventory accounts if the part type is converted
        if (convertPartType) {
            // Throws if the part is on any order item counted by validateTypeConversion, before
            // any account is cleared.
            validateTypeConversion(partFpo);

            // Clear the part accounts and
            // set the income account to blank/none for all products of the part
            resetAccounts(partFpo);
            // The part's own accounts are zeroed by resetAccounts and every product of the part
            // gets income account 0; those products are re-cached at the end.
            List<ProductFpo> productFpos = this.getProductRepository().findAllByPartId(partFpo.getId());
            for (ProductFpo productFpo : productFpos) {
                productFpo.setIncomeAccountId(0);
                productFpo = this.getProductRepository().save(productFpo);
                productList.add(productFpo);
            }
        }

        // Make sure tax ID is positive
        if (partFpo.getTaxId() < 0) {
            // A negative tax id is stored as 0.
            partFpo.setTaxId(0);
        }

        // Save the part and get the part ID from it
        partFpo = this.getPartRepository().save(partFpo);
        // From here on partId is the saved id, which new parts only receive from the save just
        // above.
        int partId = partFpo.getId();

        // Check for Serializable tracking before save part tracking
        boolean trackedSerialNumber = TrackingUtil
                .tracksSerialNumbers(logicPartTracking.getPartTracking(partId, false));

        // Save part tracking list into part tracking
        List<PartTracking> partTrackingList = savePartTracking(data, isNew, partId);
        // The serial check just before this was read from the stored links before savePartTracking
        // rewrote them, whereas these flags come from the incoming list; the order of those two
        // calls matters.
        partFpo.setTrackingFlag(!partTrackingList.isEmpty());

        // Save serializedFlag as part tracking list changes
        partFpo.setSerializedFlag(TrackingUtil.tracksSerialNumbers(partTrackingList));
        // Saved again so the tracking and serialized flags are stored.
        partFpo = this.getPartRepository().save(partFpo);

        // Check after tracking is saved to determine if it tracks serial numbers at this point
        boolean tracksSerialNumber = TrackingUtil.tracksSerialNumbers(logicPartTracking.getPartTracking(partId, false));

        // If serialized tracking has been added or removed, then set all tags to serially tracked or not serially tracked
        if (!trackedSerialNumber == tracksSerialNumber) {
            // !before == after is true exactly when the two differ, so tags change only when
            // serial tracking was switched on or off. Example: false before and true after sets
            // every tag of the part to serially tracked.
            this.logicInventory.updateTagSnFlag(partId, tracksSerialNumber);
        }

        // Update the Memos
        MemoFpo[] memos = (MemoFpo[]) data.get(KeyConst.MEMOS);
        MemoFpo[] deletes = (MemoFpo[]) data.get(KeyConst.MEMOS_DELETE);
        // Saves and deletes memos against the part record type using the saved part id, so new
        // parts get their memos too.
        this.logicMemo.updateMemos(memos, deletes, RecordTypeConst.PART, partId);

        // Save the part cost data into Parts Cost table
        Money unitCost = (Money) data.get(KeyConst.COST);

        // For labor and overhead parts the cost from the map is replaced by the standard cost,
        // which is both stored in the part cost row and returned; for other types the map's COST
        // value is returned unchanged and not stored here.
        boolean isLaborOrOverhead = partFpo.getTypeId() == PartTypeConst.LABOR.getId()
                || partFpo.getTypeId() == PartTypeConst.OVERHEAD.getId();
        if (isLaborOrOverhead) {
            unitCost = partFpo.getStdCost();
            this.saveLaborOrOverheadCost(unitCost, partId);
        }

        // Save the Part Vendor Data
        if (data.containsKey(KeyConst.VENDOR_PART_LIST)) {
            // Vendor parts are only touched when the key is present; the list is passed on
            // untyped.
            List vendorParts = (ArrayList) data.get(KeyConst.VENDOR_PART_LIST);
            this.logicVendor.updatePartVendors(vendorParts, partId);
        }

        // Set the Part alwaysManufacture and isConfigurable flags
        BOM bom = null;
        // Configurable is copied from the default BOM only when one is set; with no default BOM
        // the part keeps its current configurable flag.
        if (partFpo.getDefaultBomId() > 0) {
            bom = this.objectManager.getBom(partFpo.getDefaultBomId());
            partFpo.setConfigurable(bom.isConfigurable());
        }

        // True for the four auto-create types listed; false when there is no default BOM or it has
        // any other type.
        boolean alwaysManufacture = bom != null
                && (bom.getAutoCreateType() == BOMAutoCreateTypeConst.ALWAYS_CREATE
                || bom.getAutoCreateType() == BOMAutoCreateTypeConst.BUILD_TO_ORDER
                || bom.getAutoCreateType() == BOMAutoCreateTypeConst.ORDER_QTY
                || bom.getAutoCreateType() == BOMAutoCreateTypeConst.SHORT_QTY);
        partFpo.setAlwaysManufacture(alwaysManufacture);

        // Update the Part Reorder levels data
        if (data.containsKey(KeyConst.REORDER_LEVELS)) {
            com.peldatec.common.data.partreorder.PartReorder reorder = (com.peldatec.common.data.partreorder.PartReorder) data
                    .get(KeyConst.REORDER_LEVELS);
            // Reorder levels are only touched when the key is present.
            this.updatePartReorder(partFpo, reorder);
        }

        // Third save, needed because configurable, always-manufacture and reorder data were set
        // after the previous one.
        partFpo = this.getPartRepository().save(partFpo);

        // Save the image data
        if (data.containsKey(KeyConst.IMAGE)) {
            byte[] imageBytes = (byte[]) data.get(KeyConst.IMAGE);
            // A present but null or empty image deletes the part image; when the key is absent the
            // image is left as it is.
            if ((imageBytes == null) || (imageBytes.length == 0)) {
                this.logicImage.deleteImage(TableConst.PART, partId);
            } else {
                this.logicImage.saveImage(TableConst.PART.getName(), partId, imageBytes);
            }

            // When UPDATE_PRODUCT is true, every product of the part gets the same image or the
            // same deletion.
            if (data.containsKey(KeyConst.UPDATE_PRODUCT) && ((Boolean) data.get(KeyConst.UPDATE_PRODUCT))) {
                List<ProductFpo> products = getProductRepository().findAllByPartId(partId);
                for (ProductFpo productFpo : products) {
                    if ((imageBytes == null || imageBytes.length == 0)) {
                        logicImage.deleteImage(TableConst.PRODUCT, productFpo.getId());
                    } else {
                        logicImage.saveImage(TableConst.PRODUCT.getName(), productFpo.getId(), imageBytes);
                    }
                }
            }
        }

        // save all default locations selected for the part
        this.saveDefaultLocationsList(partFpo.getNum(), defaultLocationIdList);

        // Cache entries are rebuilt only after all saves; each collected product is re-cached with
        // this same part entry and its own UOM.
        PartSearchImpl partSearch = getPartSearch(partFpo);
        ServerCache.addCacheObject(CacheListType.PART, partSearch);
        for (ProductFpo productFpo : productList) {
            UomFpo uomFPO = CacheListType.UOM.getFbData(productFpo.getUomId());
            ProductSearchImpl product = logicProduct.getProductSearch(productFpo, partSearch, uomFPO);
            ServerCache.addCacheObject(CacheListType.PRODUCT, product);
        }

        // The map mixes string keys and KeyConst keys; memos, vendor parts, reorder levels,
        // tracking and image are read back after saving, so the caller sees the stored state.
        Map<Object, Object> retValues = new HashMap<>();
        retValues.put("isLaborOrOverhead", isLaborOrOverhead);
        retValues.put(KeyConst.COST, unitCost);
        retValues.put("Product List", getProductList(partFpo));
        retValues.put(KeyConst.PART, partFpo);
        retValues.put(KeyConst.MEMO_LIST, this.logicMemo.getMemoList( RecordTypeConst.PART, partId));
        retValues.put(KeyConst.VENDOR_PART_LIST, this.logicVendor.getByPartId( partFpo.getId()));
        retValues.put(KeyConst.REORDER_LEVELS, this.getReorderPoints( partId));
        retValues.put(KeyConst.PART_TRACKING_LIST, this.logicPartTracking.getPartTracking( partId,false));
        retValues.put(KeyConst.IMAGE, this.logicImage.getImageData(TableConst.PART.getName(), partId));
        return retValues;
    }

    /**
     * Writes part-to-tracking links for the incoming list, attaches new tracking items to existing
     * tags, then removes the trackings the incoming list no longer holds.
     */
    private List<PartTracking> savePartTracking(Map<Object, Object> data, boolean isNew, int partId)
            throws FbiException, FBException {
        List<PartTracking> partTrackingList = (ArrayList) data.get(KeyConst.PART_TRACKING_LIST);
        // The stored links before the update; every incoming entry is removed from this list as it
        // is saved, matched by equals, so what remains are the trackings to drop. Example: stored
        // Lot and Serial, incoming Lot and Expiration, so Expiration is linked, Lot updated and
        // Serial left for removal.
        List<PartTracking> orgPartTrackingList = logicPartTracking.getPartTracking(partId, false);

        if (!Util.isEmpty(partTrackingList)) {
            for (PartTracking partTracking : partTrackingList) {
                PartToTrackingFpo partToTrackingFpo = this.getPartToTrackingRepository().findByPartAndTracking(partId, partTracking.getID());
                if (partToTrackingFpo == null) {
                    partToTrackingFpo = new PartToTrackingFpo();
                    partToTrackingFpo.setPartId(partId);
                    partToTrackingFpo.setPartTrackingId(partTracking.getID());
                    partToTrackingFpo.setNextValue(partTracking.getNextValue());
                    partToTrackingFpo.setPrimaryFlag(partTracking.isPrimary());
                    this.getPartToTrackingRepository().save(partToTrackingFpo);
                } else {
                    partToTrackingFpo.setNextValue(partTracking.getNextValue());
                    partToTrackingFpo.setPrimaryFlag(partTracking.isPrimary());
                    this.getPartToTrackingRepository().save(partToTrackingFpo);
                }
                orgPartTrackingList.remove(partTracking);
            }
        }

        // Maps a tag id to the tracking items to add to that tag; it is only used when the part is
        // not new.
        Map<Long, ArrayList<TrackingItem>> trackingData = (HashMap) data.get(KeyConst.TRACKING_DATA);

        if (!isNew && !Util.isEmpty(trackingData)) {
            Iterator<Long> keys = trackingData.keySet().iterator();
            while (keys.hasNext()) {
                long tagId = keys.next();
                ArrayList<TrackingItem> trackingItemList = trackingData.get(tagId);
                // Each tag's item list must be non-empty, since the log text names the tracking of
                // its first item.
                String trackingName = trackingItemList.get(0).getPartTracking().getName();
                // The log entry uses a fixed numeric type code, records the tag's full quantity as
                // the change, takes the tag as both start and end, and lists the serial numbers of
                // the new items.
                InventoryLog inventoryLog = new InventoryLog(getEveModule(), 73, "Enabled tracking: " + trackingName);
                Tracking tracking = new TrackingImpl();
                tracking.setTrackingItemList(trackingItemList);
                Tag tag = this.objectManager.getTag(tagId);
                if (tag == null) {
                    // A tag id that does not resolve aborts with TAG_NOT_FOUND naming the id.
                    throw new FbiException(FbiMessage.TAG_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.TAG_NOT_FOUND, tagId));
                }
                inventoryLog.getInventoryLogFpo().setChangeQty(tag.getQuantity());
                inventoryLog.fillLog(tag, tag, tracking);
                inventoryLog.setSerialNum(tracking.getSerialList());
                inventoryLog.save();
                Tracking tagTracking = tag.getTracking();
                // The new items are appended to the tag's existing tracking, then the tag is saved
                // through LogicInventory.
                for (TrackingItem trackingItem : trackingItemList) {
                    tagTracking.addTrackingItem(trackingItem);
                }

                this.logicInventory.saveTag(tag, true, true);
            }
        }

        // Leftover trackings are first removed from inventory through LogicInventory, then their
        // link rows are deleted one by one.
        this.logicInventory.deleteTracking(orgPartTrackingList, partId);
        for (PartTracking partTracking : orgPartTrackingList) {
            PartToTrackingFpo partToTrackingFpo = this
                    .getPartToTrackingRepository()
                    .findByPartAndTracking(partId, partTracking.getID());
            this.getPartToTrackingRepository().delete(partToTrackingFpo);
        }
        return partTrackingList;
    }

    /**
     * Rows are positional: number, description, price, whether it is the part's default product,
     * and product id; the public overload with getAll builds rows in the same layout.
     */
    private ArrayList<Object[]> getProductList(PartFpo part) {
        Iterator<ProductFpo> products = this.getProductRepository().findAllByPartId(part.getId()).iterator();
        ArrayList<Object[]> list = new ArrayList<>();
        while (products.hasNext()) {
            ProductFpo prod = products.next();
            boolean def = prod.getId() == part.getDefaultProductId();
            Object[] row = {prod.getNum(), prod.getDescription(),
                    prod.getPrice(), def, prod.getId()};
            list.add(row);
        }
        return list;
    }

    private void validateTypeConversion(PartFpo partFpo) throws FbiException {
        // Each of the four order item repositories is asked for a count for this part; the first
        // positive count throws INVALID_STATUS, so a type conversion is refused while any such
        // item exists.
        int soItemStatusCount = this.getSoItemRepository().findCountByPartIdAndType(partFpo.getId());
        if (soItemStatusCount > 0) {
            throw new FbiException(FbiMessage.INVALID_STATUS);
        }
        int poItemStatusCount = this.getPoItemRepository().findCountByPartIdAndType(partFpo.getId());
        if (poItemStatusCount > 0) {
            throw new FbiException(FbiMessage.INVALID_STATUS);
        }
        int woItemStatusCount = this.getWoItemRepository().findCountByPartIdAndType(partFpo.getId());
        if (woItemStatusCount > 0) {
            throw new FbiException(FbiMessage.INVALID_STATUS);
        }
        int xoItemStatusCount = this.getXoItemRepository().findCountByPartIdAndType(partFpo.getId());
        if (xoItemStatusCount > 0) {
            throw new FbiException(FbiMessage.INVALID_STATUS);
        }
    }

    private void resetAccounts(PartFpo part) {
        // All five part accounts are set to 0; income accounts live on products and are cleared by
        // the caller.
        part.setAdjustmentAccountId(0);
        part.setCogsAccountId(0);
        part.setInventoryAccountId(0);
        part.setScrapAccountId(0);
        part.setVarianceAccountId(0);
    }

    private void saveLaborOrOverheadCost(Money unitCost, int partId) {
        // Keeps a single cost row per part with quantity one and total equal to the unit cost.
        // Example: standard cost 25.00 gives qty 1 and total 25.00. Only a new row gets a creation
        // date.
        PartCostFpo partCostFpo = this.getPartCostRepository().findByPartId(partId);
        if (partCostFpo == null) {
            partCostFpo = new PartCostFpo();
            partCostFpo.setPartId(partId);
            partCostFpo.setDateCreated(new Date());
        }
        partCostFpo.setQty(Quantity.ONE);
        partCostFpo.setTotalCost(unitCost);
        this.getPartCostRepository().save(partCostFpo);
    }

    private void updatePartReorder(PartFpo part, com.peldatec.common.data.partreorder.PartReorder reorder) {
        // Null or empty reorder data leaves the stored levels untouched.
        if (Util.isEmpty(reorder.getReorderPoints())) {
            return;
        }

        for (PartReorderLevel reorderLevel : reorder.getReorderPoints()) {
            // Levels without a record are skipped; every other record is bound to this part's id
            // before it is deleted or saved, so it cannot be written against another part.
            PartReorderFpo partReorderFpo = reorderLevel.getPartReorderFpo();
            if (partReorderFpo == null) {
                continue;
            }
            partReorderFpo.setPartId(part.getId());

            if (reorderLevel.isDelete()) {
                this.getPartReorderRepository().delete(partReorderFpo);
            } else {
                this.getPartReorderRepository().save(partReorderFpo);
            }
        }
    }

    private void updatePartStandardCost(PartFpo part) throws FBException {
        // Reads the stored row again for the previous cost and passes the part with both costs to
        // LogicInventory, which handles the inventory cost change.
        PartFpo prevPartRecord = this.getPartRepository().findById(part.getId());
        Money prevStdCost = prevPartRecord.getStdCost();
        Money newStdCost = part.getStdCost();
        logicInventory.inventoryTotalCostChangedViaStdCost(part, prevStdCost, newStdCost);
    }

    /**
     * Copies width, height, length, size UOM, weight and weight UOM from the part onto every
     * product of the part; no images are involved.
     */
    private void updateAssociatedProductImages(PartFpo part) {
        List<ProductFpo> productFpos = this.getProductRepository().findAllByPartId(part.getId());
        for (ProductFpo productFpo : productFpos) {
            productFpo.setWidth(part.getWidth());
            productFpo.setHeight(part.getHeight());
            productFpo.setLen(part.getLen());
            productFpo.setSizeUomId(part.getSizeUomId());
            productFpo.setWeight(part.getWeight());
            productFpo.setWeightUomId(part.getWeightUomId());
            this.getProductRepository().save(productFpo);
        }
    }

    @FbReadOnlyTransactional
    public PartSearchImpl getPartSearch(PartFpo partFpo) {
        // The part's UOM comes from the UOM cache and must be present; vendor part numbers are
        // queried from the database here, whereas getPartListResults reads them from the part
        // cache.
        UomFpo uomPart = CacheListType.UOM.getFbData(partFpo.getUomId());
        PartSearchImpl partSearch  = new  PartSearchImpl(partFpo, uomPart.getCode());

        partSearch.setUOMIntegral(uomPart.isIntegral());
        Map<Integer, Map<Integer, String>> vendorPartsMap = this.getVendorParts(partFpo.getId());
        partSearch.setVendorPartNumbers(vendorPartsMap);
        return partSearch;
    }

    /**
     * Gets the part list results.
     *
     * @param data
     *            the data
     * @return the part list results
     */
    private SearchResults<PartSearchImpl> getPartListResults(Map<KeyConst, Object> data) {
        // Extract Search Values from data
        final String partNum = (String) data.get(KeyConst.PART_NUM);
        // Every criterion is read from the map by key and cast; a key that is missing simply
        // passes null to the query.
        final String partDesc = (String) data.get(KeyConst.PART_DESCRIPTION);
        final String partDetails = (String) data.get(KeyConst.PART_DETAILS);
        final String upc = (String) data.get(KeyConst.UPC);
        final Integer partType = (Integer) data.get(KeyConst.TYPE);
        final String abcCode = (String) data.get(KeyConst.PART_ABC);
        final String vendorName = (String) data.get(KeyConst.VENDOR_NAME);
        final Integer vendorId = (Integer) data.get(KeyConst.VENDOR_ID);
        final String vendorNum = (String) data.get(KeyConst.VENDOR_NUM);
        final String productNum = (String) data.get(KeyConst.PRODUCT_NUM);
        final String productDesc = (String) data.get(KeyConst.PRODUCT_DESCRIPTION);
        final Boolean activeFlag = (Boolean) data.get(KeyConst.FILTER_ACTIVE);
        // SHOW_ACTIVE defaults to true only when the key is missing; a key mapped to null passes
        // null.
        Boolean showActive = true;
        if (data.containsKey(KeyConst.SHOW_ACTIVE)) {
            showActive = (Boolean) data.get(KeyConst.SHOW_ACTIVE);
        }
        final Boolean showInactive = (Boolean) data.get(KeyConst.SHOW_INACTIVE);
        final List<CustomField> customFields = (List<CustomField>) data.get(KeyConst.CUSTOM_FIELDS);
        final Boolean hasBOM = (Boolean) data.get(KeyConst.HAS_BOM);
        final Boolean onlyShowVendorParts = (Boolean) data.get(KeyConst.ONLY_SHOW_VENDOR_PARTS);
        final Boolean configurable = (Boolean) data.get(KeyConst.FILTER_CONFIGURABLE);
        Object[] types = (Object[]) data.get(KeyConst.TYPES);
        // START_INDEX and RECORD_COUNT are unboxed to int, so both must be present and non-null.
        int startRecord = (Integer) data.get(KeyConst.START_INDEX);
        int recordCount = (Integer)data.get(KeyConst.RECORD_COUNT);
        // All filtering and paging happen in the repository query; the loop below only maps rows
        // into search objects.
        SearchResultsTransformer<PartSearchTransformer> searchResults = this.getPartRepository().findPartsBySearchParameters(partNum, partDesc, partDetails, upc, partType, abcCode, activeFlag
                , showActive, showInactive, productNum, productDesc, vendorId, vendorName, vendorNum, customFields, hasBOM, configurable, types, onlyShowVendorParts, startRecord, recordCount);

        Map<Integer, UOM> uomMap = new HashMap<>();
        List<PartSearchImpl> list = new ArrayList<>();
        for (PartSearchTransformer partTransformer : searchResults.getResultList()) {
            PartSearchImpl part = new PartSearchImpl();
            part.setId(partTransformer.getPartId());
            part.setNumber(partTransformer.getPartNumber());
            part.setDescription(partTransformer.getPartDescription());
            part.setTypeID(partTransformer.getPartTypeId());
            part.setActive(partTransformer.isActiveFlag());

            // A part counts as having a BOM when its default BOM id is positive.
            if (partTransformer.getDefaultBomId()>0)
                part.setHasBOM(Boolean.TRUE);
            else
                part.setHasBOM(Boolean.FALSE);
            part.setHasTracking(partTransformer.isTrackingFlag());
            part.setIsSerialized(partTransformer.isSerializedFlag());
            part.setUOMId(partTransformer.getUomId());
            // UOMs are loaded once per UOM id for this call and reused, so a page of parts sharing
            // a UOM loads it once.
            final UOM uom = uomMap.computeIfAbsent(part.getUOMId(), k -> UOMUtil.getUom(part.getUOMId(), false));
            part.setUOMCode(uom.getCode());
            part.setUOMIntegral(uom.isIntegral());
            part.setUPC(partTransformer.getUpc());
            // Vendor part numbers come from the part cache, so a part missing from the cache shows
            // none.
            part.setVendorPartNumbers(this.getVendorPartsFromCache(part.getId()));
            list.add(part);
        }

        // The count is the repository's total match count, not the page size; getPartList uses it
        // to decide on the UPC fallback.
        return new SearchResults<>(searchResults.getCount(), list);
    }

    public Map<Integer, Map<Integer, String>> getVendorPartsFromCache(int partId) {
        // A part missing from the cache yields a new empty map rather than null.
        PartSearchImpl partSearch = CacheListType.PART.getFbData(partId);
        if (partSearch != null) {
            return partSearch.getVendorPartNumbers();
        }
        return new HashMap<>();
    }

    /**
     * Get all vendor parts from DB.
     */
    @FbReadOnlyTransactional
    public Map<Integer, Map<Integer, Map<Integer, String>>> getAllVendorParts() {
        // Builds part id to vendor id to UOM id to vendor part number from every vendor part row.
        // Example: rows (part 5, vendor 2, UOM 1, "A-1") and (5, 2, 3, "A-3") give {5: {2: {1:
        // "A-1", 3: "A-3"}}}. A repeated part, vendor and UOM triple keeps the row read last.
        Map<Integer, Map<Integer, Map<Integer, String>>> partNumberMap = new HashMap<>();
        List<VendorPartFpo> vendorParts = getVendorPartRepository().findAll();
        for (VendorPartFpo vendorPartFpo : vendorParts) {
            Integer partId = vendorPartFpo.getPartId();
            Integer vendorId = vendorPartFpo.getVendorId();
            Integer uomId = vendorPartFpo.getUomId();
            String vendorPartNumber = vendorPartFpo.getVendorPartNumber();
            Map<Integer, Map<Integer, String>> vendorMap;
            if (partNumberMap.containsKey(partId)) {
                vendorMap = partNumberMap.get(partId);
            } else {
                vendorMap = new HashMap<>();
                partNumberMap.put(partId, vendorMap);
            }
            Map<Integer, String> uomPartNumbers;
            if (vendorMap.containsKey(vendorId)) {
                uomPartNumbers = vendorMap.get(vendorId);
            } else {
                uomPartNumbers = new HashMap<>();
                vendorMap.put(vendorId, uomPartNumbers);
            }
            uomPartNumbers.put(uomId, vendorPartNumber);
        }
        return partNumberMap;
    }

    /**
     * Gets the vendor parts.
     *
     * @param partId
     *            the part id
     * @return the vendor parts
     */
    @FbReadOnlyTransactional
    public Map<Integer, Map<Integer, String>> getVendorParts(int partId) {
        // Same nesting as getAllVendorParts but for one part: vendor id to UOM id to vendor part
        // number, the last row winning for a repeated vendor and UOM.
        Map<Integer, Map<Integer, String>> uomVendorPartNumbers = new HashMap<>();

        List<VendorPartFpo> vendorPartList = this.getVendorPartRepository().findByPartId(partId);
        for (VendorPartFpo vendorPart : vendorPartList) {
            Integer vendorId = vendorPart.getVendorId();
            Integer uomId = vendorPart.getUomId();
            String vendorPartNumber = vendorPart.getVendorPartNumber();

            Map<Integer, String> uomPartNumbers;
            if (uomVendorPartNumbers.get(vendorId) != null) {
                uomPartNumbers = uomVendorPartNumbers.get(vendorId);
            } else {
                uomPartNumbers = new HashMap<>();
            }
            uomPartNumbers.put(uomId, vendorPartNumber);
            uomVendorPartNumbers.put(vendorId, uomPartNumbers);
        }
        return uomVendorPartNumbers;
    }

    /**
     * Get part tracking at server side.
     * @param getUsageCount - if true, the usage count of each part tracking is filled in.
     */
    @FbReadOnlyTransactional
    public List<PartTracking> getPartTracking(boolean getUsageCount) {
        List<PartTracking> partTrackingList = new ArrayList<>();
        List<PartTrackingFpo> partTrackingFpoList = this.getPartTrackingRepository().findAll();
        for (PartTrackingFpo partTrackingFpo : partTrackingFpoList) {
            PartTracking partTracking = getPartTrackingObject(partTrackingFpo);
            // When usage counts are requested, each tracking type costs one extra count query.
            if (getUsageCount) {
                partTracking.setUsageCount(getPartToTrackingRepository().getTrackingUsage(partTracking.getID()));
            }
            partTrackingList.add(partTracking);
        }
        return partTrackingList;
    }

    /**
     * Save part tracking.
     * @param partTrackingList : list of tracking being saved
     */
    @FbTransactional
    public void savePartTracking(List<PartTracking> partTrackingList) throws FbiException {
        // Stored tracking types absent from the list are deleted before any validation runs, so
        // the list is treated as the complete set of tracking types.
        deletePartTracking(partTrackingList);

        List<String> nameList = new ArrayList<>();
        List<String> abbrList = new ArrayList<>();

        for (PartTracking partTracking : partTrackingList) {
            String name = partTracking.getName();
            // The database uniqueness check runs before the empty-name check and uses the
            // untrimmed name.
            if (!getPartTrackingRepository().isTrackingNameUnique(partTracking.getID(), partTracking.getName()))
                throw new ExceptionMainFree(CodeObjectConst.PART_TRACKING, CodeErrorConst.DB_DUPLICATE,
                        new Object[] { partTracking.getName() });
            if (Util.isEmpty(name))
                throw new FbiException(FbiMessage.PART_TRACKING_NAME_REQUIRED, UtilFbiMessage.formatMessage(FbiMessage.PART_TRACKING_NAME_REQUIRED));
            // Names, and below abbreviations, are compared within the list after trimming, so
            // "Lot" and "Lot " count as duplicates; any failure throws before the second loop
            // writes anything.
            if (nameList.contains(name.trim())) {
                throw new FbiException(FbiMessage.PART_TRACKING_NAME_DUPLICATE, UtilFbiMessage.formatMessage(FbiMessage.PART_TRACKING_NAME_DUPLICATE, name));
            } else {
                nameList.add(name.trim());
            }
            String abbr = partTracking.getAbbr();
            if (Util.isEmpty(abbr)) {
                throw new FbiException(FbiMessage.PART_TRACKING_ABBR_REQUIRED, UtilFbiMessage.formatMessage(FbiMessage.PART_TRACKING_ABBR_REQUIRED));
            }
            if (abbrList.contains(abbr.trim())) {
                throw new FbiException(FbiMessage.PART_TRACKING_ABBR_DUPLICATE, UtilFbiMessage.formatMessage(FbiMessage.PART_TRACKING_ABBR_DUPLICATE, abbr));
            } else {
                abbrList.add(abbr.trim());
            }
        }
        for (PartTracking partTracking : partTrackingList) {
            PartTrackingFpo partTrackingFpo;
            // Ids above zero update the stored row, others insert a new one; the name and
            // abbreviation are stored as given, untrimmed.
            if (partTracking.getID() > 0) {
                partTrackingFpo = this.getPartTrackingRepository().findById(partTracking.getID());
            } else {
                partTrackingFpo = new PartTrackingFpo();
            }
            partTrackingFpo.setName(partTracking.getName());
            partTrackingFpo.setAbbr(partTracking.getAbbr());
            partTrackingFpo.setDescription(partTracking.getDescription());
            partTrackingFpo.setTypeId(partTracking.getTrackingType().getId());
            partTrackingFpo.setSortOrder(partTracking.getSortOrder());
            partTrackingFpo.setActiveFlag(partTracking.isActive());
            partTrackingFpo.setGs1Code(partTracking.getGs1Code());
            this.getPartTrackingRepository().save(partTrackingFpo);
        }

    }

    @FbTransactional
    public void deletePartTracking(List<PartTracking> partTrackingList) throws FbiException {

        // Compares every stored tracking type against the ids in the list.
        List<PartTrackingFpo> orgRecordList = this.getPartTrackingRepository().findAll();

        for (PartTrackingFpo partTrackingFpo : orgRecordList) {
            boolean found = false;
            for (PartTracking partTracking : partTrackingList) {
                // A stored type is kept only if some list entry carries its id; entries with id 0
                // match no stored row.
                if (partTrackingFpo.getId() == partTracking.getID()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                String trackingName = partTrackingFpo.getName();
                // The name is read before the delete so it can appear in the error; a
                // PersistenceException from the delete is reported as PART_TRACKING_IN_USE.
                try {
                    this.getPartTrackingRepository().delete(partTrackingFpo);
                } catch (PersistenceException e) {
                    throw new FbiException(FbiMessage.PART_TRACKING_IN_USE, UtilFbiMessage.formatMessage(FbiMessage.PART_TRACKING_IN_USE, trackingName),e);
                }
            }
        }
    }

    /**
     * Clone an existing part and give it a new part number.
     * Copies the part settings, tracking settings, vendor parts (without last date and cost),
     * default locations and the part image; the accounting id and hash are cleared.
     *
     * @param id the part ID which is to be cloned.
     * @return the part fpo object after cloned.
     */
    @FbTransactional
    public PartFpo clonePart(int id) {
        PartFpo oldFpo = this.getPartRepository().findById(id);
        // clone() supplies every part field; only the number, creation date, accounting fields and
        // last-changed user are set afresh below.
        PartFpo newFpo = oldFpo.clone();
        SysUserFpo sysUserFpo = CacheListType.USER.getFbData(getUserID());
        // Finds a free number: if "Copy of X" is taken it tries "Copy (2) of X", then "Copy (3) of
        // X", and so on, one lookup per attempt.
        String partNumber = "Copy of " + newFpo.getNum();
        if (this.getPartRepository().findByNum(partNumber) != null) {
            int count = 2;
            do {
                partNumber = "Copy (" + (count++) + ") of " + newFpo.getNum();
            } while (this.getPartRepository().findByNum(partNumber) != null);
        }
        newFpo.setNum(partNumber);
        newFpo.setDateCreated(new Date());
        newFpo.setAccountingHash("");
        newFpo.setAccountingId("");
        // The current user must be in the USER cache, since its name is read without a null check.
        newFpo.setLastChangedUser(sysUserFpo.getUserName());

        newFpo = this.getPartRepository().save(newFpo);

        // Tracking links are copied only when the cloned tracking flag is set; primary flag and
        // next value carry over.
        if (newFpo.isTrackingFlag()) {
            List<PartToTrackingFpo> partToTrackingFpoList = this.getPartToTrackingRepository().findByPartID(id);
            for (PartToTrackingFpo partToTrackingFpo : partToTrackingFpoList) {
                PartToTrackingFpo newPartToTracking = new PartToTrackingFpo();
                newPartToTracking.setPartId(newFpo.getId());
                newPartToTracking.setPartTrackingId(partToTrackingFpo.getPartTrackingId());
                newPartToTracking.setPrimaryFlag(partToTrackingFpo.isPrimaryFlag());
                newPartToTracking.setNextValue(partToTrackingFpo.getNextValue());
                this.getPartToTrackingRepository().save(newPartToTracking);
            }
        }

        List<VendorPartFpo> vendorParts = this.getVendorPartRepository().findByPartId(id);

        for (VendorPartFpo vendorPart : vendorParts) {
            // Vendor parts are cloned, moved to the new part and reset to no last date and zero
            // last cost.
            VendorPartFpo newVendorPartFpo = vendorPart.clone();
            newVendorPartFpo.setPartId(newFpo.getId());
            newVendorPartFpo.setLastDate(null);
            newVendorPartFpo.setLastCost(Money.ZERO);
            this.getVendorPartRepository().save(newVendorPartFpo);
        }

        List<DefaultLocationFpo> defaultLocations = this.getDefaultLocationRepository().findByPartId(id);
        for (DefaultLocationFpo originalFpo : defaultLocations) {
            DefaultLocationFpo newDefaultLocationFpo = new DefaultLocationFpo();
            newDefaultLocationFpo.setLocationGroupId(originalFpo.getLocationGroupId());
            newDefaultLocationFpo.setLocationId(originalFpo.getLocationId());
            newDefaultLocationFpo.setPartId(newFpo.getId());
            this.getDefaultLocationRepository().save(newDefaultLocationFpo);
        }


        // The image is copied only when the source part has one.
        byte[] imageData = this.logicImage.getImageData(TableConst.PART.getName(), id, false);
        if (imageData != null) {
            this.logicImage.saveImage(TableConst.PART.getName(), newFpo.getId(), imageData);
        }

        // Only the part's cache entry is created; memos, reorder levels and products of the source
        // part are not copied by this method.
        PartSearchImpl search = new PartSearchImpl(newFpo, UOMUtil.getUom(newFpo.getUomId(), true).getCode());
        ServerCache.addCacheObject(CacheListType.PART, search);
        return newFpo;
    }

    /**
     * Provides the data required to fill all the tab displays for parts
     *
     * @param productId - optional - the ID of the product to get part info from
     * @param productNum - optional - the Num of the product to get part info from
     * @param partId - optional - the ID of the part to get info from
     * @param partNum - optional - the Num of the part to get info from
     * @param getAll - flag - return the full list of products
     * @return a map containing Memo List, Image, Product List, Vendor Part List, the part, part reorder values, BOM list and selected tracking
     * @throws FBException when the data specified cannot be used to find a part in the system
     */
    @FbReadOnlyTransactional
    public Map<Object, Object> getPartDetails(Integer productId, String productNum, Integer partId, String partNum, boolean getAll) throws FBException {
        // partId is replaced by the resolved part's id, so a product id or number decides which
        // part's data follows; a blank part from an id of zero or less gives id 0 lookups.
        PartFpo partFpo = getPartFpo( productId,  productNum,  partId,  partNum);
        partId = partFpo.getId();
        List<PartTracking> selectedTracking = logicPartTracking.getPartTracking( partId, true);

        HashMap<Object, Object> retValues = new HashMap<>();

        retValues.put(KeyConst.MEMO_LIST, this.logicMemo.getMemoList(RecordTypeConst.PART, partId));
        retValues.put(KeyConst.IMAGE, this.logicImage.getImageData(TableConst.PART.getName(), partId.intValue()));
        retValues.put("Product List", getProductList(partFpo, getAll));
        retValues.put(KeyConst.VENDOR_PART_LIST, this.logicVendor.getByPartId( partId));
        retValues.put(KeyConst.PART, partFpo);
        retValues.put(KeyConst.REORDER_LEVELS, this.getReorderPoints(partId));
        retValues.put(KeyConst.BOM_LIST, this.getPartBomList(partId, partFpo.getDefaultBomId()));
        retValues.put(KeyConst.PART_TRACKING_LIST, selectedTracking);
        return retValues;
    }

    @FbReadOnlyTransactional
    public List<Object[]> getProductList(PartFpo part, boolean getAll) {
        // The getAll flag is passed to the repository query; rows use the same layout as the
        // private getProductList.
        List<ProductFpo> products = this.getProductRepository().findAllByPartId(part.getId(), getAll);
        List<Object[]> list = new ArrayList<>();
        for (ProductFpo productFpo : products) {
            boolean def = productFpo.getId() == part.getDefaultProductId();
            Object[] row = {productFpo.getNum(), productFpo.getDescription(), productFpo.getPrice(), def, productFpo.getId()};
            list.add(row);
        }
        return list;
    }

    /**
     * Gets the vendor part in which should be used for lead time information
     *
     * @param partId
     * @return the vendor part in which should be used for lead time information
     */
    @FbReadOnlyTransactional
    public VendorPartFpo getLeadTimeVendorPart(int partId) {
        // Only active vendor parts are considered; with none, null is returned.
        List<VendorPartFpo> vendorPartsList = getVendorPartList(partId);
        if (vendorPartsList.isEmpty()) {
            return null;
        }

        // Sort order: default vendor parts first, then those with a last date, newest first, then
        // those without one. Example: A default without a date, B newer date, C older date gives
        // A, B, C, and A is returned.
        vendorPartsList.sort((o1, o2) -> {
            // If one is the default, put it first
            if (o1.isDefaultFlag() && !o2.isDefaultFlag()) {
                return -1;
            } else if (!o1.isDefaultFlag() && o2.isDefaultFlag()) {
                return 1;
            }

            // If dates are null, put at bottom
            if (o1.getLastDate() == null && o2.getLastDate() == null) {
                return 0;
            } else if (o1.getLastDate() == null && o2.getLastDate() != null) {
                return 1;
            } else if (o1.getLastDate() != null && o2.getLastDate() == null) {
                return -1;
            }

            // o2 is compared to o1, which puts the newest last date first.
            return o2.getLastDate().compareTo(o1.getLastDate());
        });

        return vendorPartsList.get(0);
    }

    @FbReadOnlyTransactional
    public List<VendorPartFpo> getVendorPartList(int partId) { return this.getVendorPartRepository().findActiveByPartId(partId); }

    private List<PartBOMTable> getPartBomList(int partId, int partDefaultBomId) {
        List<PartBOMTable> bomList = new ArrayList<>();

        List<PartBomTransformer> partBOMList = this.getPartRepository().getPartBOMList(partId);
        for (PartBomTransformer partBom : partBOMList) {
            PartBOMTable bom = new PartBOMTableImpl();
            bom.setId(partBom.getPartId());
            bom.setBomID(partBom.getBomId());

            // Only the BOM matching the part's default BOM id is marked as the part default.
            if (partDefaultBomId == bom.getBomID())
                bom.setPartDefault(true);

            bom.setActiveBOM(partBom.isBomActiveFlag());
            bom.setBomNum(partBom.getBomNum());
            bom.setBomDesc(partBom.getBomDescription());
            bom.setItemDesc(partBom.getPartDescription());

            // A null group name leaves the item group unset.
            if (partBom.getBomItemGroupName() != null) {
                bom.setItemGroup(partBom.getBomItemGroupName());
            }

            bom.setItemQty(partBom.getQty());
            bom.setItemUOM(partBom.getUomName());
            bom.setItemTypeID(partBom.getTypeId());
            // The type name comes from the BOM item type constant for the row's type id.
            bom.setItemType(BOMItemTypeConst.getConst(bom.getItemTypeID()).getName());

            bomList.add(bom);
        }
        return bomList;
    }

    /**
     * Fetches the number of UOM Conversion dependencies for a specified from and to UOM ID
     *
     * @param fromUomId the from UOM ID
     * @param toUomId
     *            the to UOM ID
     * @return the integer from the count query
     */
    @FbReadOnlyTransactional
    public int checkUomConversionDependencies(int fromUomId, int toUomId) {
        int count = 0;
        // Sums four dependency counts. Example: two BOM items and one vendor part using the
        // conversion, with no products or kit items, give 3.
        count += this.getBomItemRepository().getCountByUomConversion(fromUomId, toUomId);
        count += this.getVendorPartRepository().getCountByUomConversion(fromUomId, toUomId);
        count += this.getProductRepository().findNumberProductWithUomConversion(fromUomId, toUomId);
        count += this.getKitItemRepository().findNumberKitItemWithUomConversion(fromUomId, toUomId);
        return count;
    }

    /**
     * Fetches the number of UOM delete dependencies for a specified UOM ID
     *
     * @param uomId the from UOM ID
     */
    @FbReadOnlyTransactional
    public int checkUomDeleteDependencies(int uomId) {
        int count = 0;
        // Each later count is only queried while the total is still zero, so the result is the
        // count from the first source that uses the UOM. Example: no parts but 4 BOM items gives 4
        // and the vendor part count is never queried.
        count += this.getPartRepository().getCountByUomId(uomId);
        if (count == 0) {
            count += this.getBomItemRepository().getCountByUomId(uomId);
        }
        if (count == 0) {
            count += this.getVendorPartRepository().getCountByUomId(uomId);
        }
        return count;
    }

    /**
     * Counts the parts for which the specified location ID is a default location
     *
     * @param locationId
     *            the location ID
     * @return the number of default locations of parts using the location
     */
    @FbReadOnlyTransactional
    public int checkPartLocationDependencies(int locationId) {
        // Counts default location rows that point at the location.
        return this.getDefaultLocationRepository().findCountByLocationId(locationId);
    }

    @FbReadOnlyTransactional
    public PartFpo getPartFpo(Integer productId, String productNum, Integer partId, String partNum) throws FBException {

        // Precedence is product id, product number, part id, part number; a product found by id or
        // number replaces any part id passed in. Example: productId 12 whose part is 40 resolves
        // part 40 whatever partId was given.
        if (productId != null) {
            ProductFpo productFpo = this.getProductRepository().findById(productId);
            if (productFpo == null) {
                throw new FBException("Product not found.  ProductID = " + productId);
            }
            partId = productFpo.getPartId();
        } else if (productNum != null) {
            ProductFpo productFpo = this.getProductRepository().findByNumber(productNum);
            if (productFpo == null) {
                throw new FBException("Product not found.  ProductNum = " + productNum);
            }
            partId = productFpo.getPartId();
        }

        PartFpo partFpo;
        if (partId != null) {
            // An id of zero or less, including one taken from a product, returns a blank unsaved
            // part instead of failing.
            if (partId <= 0) {
                return new PartFpo();
            }

            partFpo = this.getPartRepository().findById(partId);
            if (partFpo == null) {
                throw new FBException("Part not found.  PartID = " + partId);
            }
        } else if (partNum != null) {
            partFpo = this.getPartRepository().findByNum(partNum);
            if (partFpo == null) {
                throw new FBException("Part not found.  PartNum = " + partNum);
            }
        } else {
            // No product and no part argument at all is an error.
            throw new FBException("Part specification not contained in the request.");
        }
        return partFpo;
    }

    @FbReadOnlyTransactional
    public PartFpo getPartFpo(int id) {
        return this.getPartRepository().findById(id);
    }


    private com.peldatec.common.data.partreorder.PartReorder getReorderPoints(int partId) {
        List<PartReorderFpo> partReorderFpoList = getPartReorderRepository().findAllByPartId(partId);
        Map<Object, String> locGroups = new HashMap<>();
        // Location group names are looked up only for the current user's groups; fillList pairs
        // the part's reorder rows with those names.
        Integer[] userLocationGroups = logicLocationGroup.getUserLocationGroups();

        List<LocationGroupFpo> locationGroupFpos = this.getLocationGroupRepository().getUserLocationGroupsById(userLocationGroups);
        for (LocationGroupFpo locationGroupFpo : locationGroupFpos) {
            locGroups.put(locationGroupFpo.getId(), locationGroupFpo.getName());
        }
        com.peldatec.common.data.partreorder.PartReorder reorder = new com.peldatec.common.data.partreorder.PartReorder();
        reorder.fillList(partReorderFpoList, locGroups);
        return reorder;
    }

    @FbReadOnlyTransactional
    public Map<Integer, Location> getDefaultLocations(Set<Integer> partIdSet, int locationGroupId) {
        // Returns part id to default location for the given group; a location that fails to load
        // is skipped silently, and a second row for the same part replaces the first.
        List<DefaultLocationFpo> defaultLocationList = getDefaultLocationRepository().findAllByPartLocationGroup(partIdSet, locationGroupId);
        Map<Integer, Location> locationMap = new HashMap<>();
        for (DefaultLocationFpo defaultLocationFpo : defaultLocationList) {
            try {
                Location location = objectManager.getLocationOld(defaultLocationFpo.getLocationId());
                locationMap.put(defaultLocationFpo.getPartId(), location);
            } catch (FbiException ignore) {
            }
        }
        return locationMap;
    }

    /**
     * Used in the ABC wizard to set the ABC codes of the parts
     *
     * @param data - List of rows where index 3 holds the new ABC code and index 5 the part ID
     */
    @FbTransactional
    public void setAutoAbc(List<Object[]> data) {
        // Only exactly "A", "B" or "C" are applied; any other value, including lowercase or blank,
        // leaves the row's part untouched.
        List<String> validCodes = Arrays.asList(new String[]{"A", "B", "C"});
        for (Object[] objects : data) {
            // Index 5 must hold an Integer part id and index 3 a String, or the casts fail.
            int partId = (int) objects[5];
            String newAbcCode = (String) objects[3];
            if (validCodes.contains(newAbcCode)) {
                PartFpo partFpo = this.getPartRepository().findById(partId);
                partFpo.setAbcCode(newAbcCode);
                partFpo.setLastChangedUser(CacheListType.USER.getFbData(getUserID()).getUserName());
                this.getPartRepository().save(partFpo);
            }
        }
    }

    /**
     * Used in the rop wizard to set the reorder points in the system
     *
     * @param data - List of rows where index 3 holds the reorder point, index 4 the order up to level,
     * 				index 6 the part reorder ID, index 8 the location group ID and index 9 the part ID
     */
    @FbTransactional
    public void setAutoRop(List<Object[]> data) {
        for (Object[] objects : data) {
            // The casts need Integer values at indices 6, 8 and 9 and Quantity values at indices 3
            // and 4.
            int reorderId = (int) objects[6];
            int partId = (int) objects[9];
            int locationGroupId = (int) objects[8];
            Quantity rop = (Quantity) objects[3];
            Quantity oul = (Quantity) objects[4];
            // A row without both a reorder point and an order up to level is skipped.
            if (rop != null && oul != null) {
                PartReorderFpo partReorderFpo = null;
                // A positive reorder id updates that record directly; getAutoRop supplies -1 when
                // no record existed, which leads to the lookup below.
                if (reorderId > 0) {
                    PartReorderFpo reorderFpo = this.getPartReorderRepository().findById(reorderId);
                    reorderFpo.setReorderPoint(rop);
                    reorderFpo.setOrderUpToLevel(oul);
                    this.getPartReorderRepository().save(reorderFpo);
                } else {
                    // A positive location group id takes the first record for that part and group;
                    // otherwise the part's company-wide record is used.
                    if (locationGroupId > 0) {
                        List<PartReorderFpo> partReorderFpoList = new ArrayList<>(this.getPartReorderRepository().findAllByPartAndLocationGroup(partId, locationGroupId));
                        if (partReorderFpoList.size() > 0) {
                            partReorderFpo = partReorderFpoList.get(0);
                        }
                    } else {
                        partReorderFpo = this.getPartReorderRepository().findByPartCompanyWide(partId);
                    }
                    // With no record found a new one is made; a company-wide one leaves its
                    // location group unset.
                    if (partReorderFpo == null) {
                        partReorderFpo = new PartReorderFpo();
                        partReorderFpo.setPartId(partId);
                        if (locationGroupId > 0) {
                            partReorderFpo.setLocationGroupId(locationGroupId);
                        }
                    }
                    partReorderFpo.setReorderPoint(rop);
                    partReorderFpo.setOrderUpToLevel(oul);
                    this.getPartReorderRepository().save(partReorderFpo);
                }
            }
        }
    }

    /**
     * Deletes part.
     *
     * @param partId
     *            the part id
     * @throws FbiException
     */
    @FbTransactional
    public void deletePart(int partId) throws FbiException {
        // Call any pre delete processing
        if (!this.triggerPreDeletePart(partId)) {
            // Any dependency counted by triggerPreDeletePart stops the deletion before anything is
            // removed.
            throw new FbiException(FbiMessage.DELETE_DEPENDENCIES);
        }
        //check if it has been referenced by another part
        if (this.getPartRepository().existsByDefaultOutsourcedReturnItemId(partId)) {
            // Another part naming this one as its default outsourced return item also blocks
            // deletion.
            throw new FbiException(FbiMessage.PART_REMOVE_OUTSOURCED_REFERENCE);
        }
        // Memos are deleted first, before the dependent rows below.
        PartFpo part = this.getPartRepository().findById(partId);
        // Delete part memos
        this.logicMemo.deleteMemos(RecordTypeConst.PART, partId);

        // Only failures in this block are turned into DELETE_DEPENDENCIES; failures in the
        // deletions after it surface as they are.
        try {
            // part_reorder
            this.getPartReorderRepository().deleteAllByPartId(part.getId());
            // Delete watched records
            this.getWatchRepository().deleteAllByPartId(part.getId());
            // cost_layer
            this.getCostLayerRepository().deleteAllByPartId(part.getId());
            // part_vendor
            this.logicVendor.deleteByPartId(partId);
        } catch (PersistenceException e) {
            throw new FbiException(FbiMessage.DELETE_DEPENDENCIES, e);
      }

        // Delete default location records
        this.getDefaultLocationRepository().deleteAllByPartId(part.getId());

        // Delete all of this parts Tracking Rules
        this.getPartToTrackingRepository().deleteAllByPartId(part.getId());
        // A part cost row is deleted only if one exists.
        PartCostFpo partCost = this.getPartCostRepository().findByPartId(part.getId());
        if (partCost != null) {
            this.getPartCostRepository().delete(partCost);
        }
        this.logicImage.deleteImage(TableConst.PART, partId);

        // The part row is deleted last, after every dependent row and its image.
        this.getPartRepository().delete(part);

        // Records the time of the last part deletion as a system property, formatted by UtilXML.
        this.logicSysProperties.setProperty(SystemPropertyConst.PART_LAST_DELETE.getName(), UtilXML.formatDate(new Date()));
        // The part's search entry is dropped from the cache so searches stop returning it.
        ServerCache.removeCacheObject(CacheListType.PART, partId);
    }

    /**
     * Used by the AutoROP wizard to calculate ROP and OUL per PartAbcData
     *
     * @param lgItemList              location group list to apply
     * @param partList                - The list of parts to calc reorder levels for
     * @param startDate         start  date to calc data from
     * @param endDate           end  date to calc data from
     * @param forecastPercent          - forecast value % to increase data by
     * @param forecastStartDate - forecast past start date to calc a forecast % from
     * @param forecastEndDate   - forecast past end date to calc a forecast % from
     * @param leadTime                -    leadTime number of days to add
     * @param basicStock         -    basicStock days of basic stock
     * @param safetyStock         -    safetyStock days of safety stock
     * @param orderInterval             - The average days between order
     * @return the List<AutoRopData> of reorder point values
     */
    @FbReadOnlyTransactional
    public List<AutoRopData> getAutoRop(ArrayList<LGListItem> lgItemList, ArrayList<PartSearchImpl> partList, Date startDate,
                           Date endDate, Double forecastPercent, Date forecastStartDate, Date forecastEndDate,
                           Integer leadTime, Integer safetyStock, Integer basicStock, Integer orderInterval) {

        List<AutoRopData> ropList = new ArrayList<>();
        // Without location groups the rates are computed company-wide; otherwise the else branch
        // repeats the calculation once per location group.
        if (lgItemList == null || lgItemList.size() < 1) {
            ArrayList<Integer> partIdList = new ArrayList<>();
            if (partList != null) {
                for (PartSearchImpl partListItem : partList) {
                    partIdList.add(partListItem.getId());
                }
            }
            Integer numOfDays = null;
            if (startDate != null) {
                // With no start date numOfDays stays null here and is set inside the loop from the
                // earliest log date.
                numOfDays = DateUtil.elapsed(startDate, endDate, 5) + 1;
            }
            // Days of cover before reordering; leadTime, safetyStock, basicStock and orderInterval
            // are unboxed and must not be null.
            double ropIntro = leadTime + safetyStock + basicStock;
            Map<Integer, UOM> uomMap = new HashMap<>();
            List<AutoAbcData> forecastInfo = null;
            // A forecast ratio is only computed from history when no percent, or a zero percent,
            // is given and both forecast dates are set.
            if ((forecastPercent == null || forecastPercent == 0) && forecastStartDate != null && forecastEndDate != null) {
                forecastInfo = this.getAutoAbc(true, true, forecastStartDate, forecastEndDate, -1, partIdList);
            }
            // The company-wide queries pass -1 as the location group id; startDate may still be
            // null for this call.
            List<AutoAbcData> abcInfo = this.getAutoAbc(true, true, startDate, endDate, -1, partIdList);
            for (AutoAbcData autoAbcData : abcInfo) {
                // With no start date, the earliest log date of the first part processed becomes
                // the start for every later part, since startDate is no longer null afterwards.
                if (startDate == null) {
                    // calc start date from earliest log date
                    // and the end date
                    startDate = getInventoryLogRepository().getEarliestLogDate(autoAbcData.getPartId());
                    numOfDays = DateUtil.elapsed(startDate, endDate, 5) + 1;
                }
                int partUomId = autoAbcData.getPartUomId();
                boolean mustBeIntegral;
                // UOMs are loaded once per UOM id and reused for the integral check.
                if (uomMap.containsKey(partUomId)) {
                    mustBeIntegral = uomMap.get(partUomId).isIntegral();
                } else {
                    UOM uom = UOMUtil.getUom(partUomId, true);
                    uomMap.put(partUomId, uom);
                    mustBeIntegral = uom.isIntegral();
                }

                Double forecastPercent2 = forecastPercent;
                // The ratio is this period's usage over the forecast period's usage, applied as
                // growth. Example: usage 120 now and 100 in the forecast period gives 1.2, so
                // partQty becomes 120 times 2.2, which is 264. A part with no forecast usage keeps
                // the given percent.
                if (forecastInfo != null && forecastInfo.size() > 0) {
                    Quantity forecastQty = Quantity.ZERO;
                    for (AutoAbcData forecastAbcData : forecastInfo) {
                        if (autoAbcData.getPartId() == forecastAbcData.getPartId()) {
                            forecastQty = forecastAbcData.getPartQty();
                            break;
                        }
                    }
                    if (forecastQty.greaterThan(0)) {
                        forecastPercent2 = autoAbcData.getPartQty().divide(forecastQty.doubleValue()).doubleValue();
                    }
                }
                Quantity partQty = autoAbcData.getPartQty();
                // A given percent scales usage by one plus the percent: 0.10 turns 300 into 330; a
                // null percent leaves usage as is.
                if (forecastPercent2 != null) {
                    partQty = autoAbcData.getPartQty()
                            .multiply(forecastPercent2 + 1);
                }

                // Only the company-wide record is read here, to show current levels and pass its
                // id on.
                PartReorderFpo partReorderFpo = this.getPartReorderRepository().findByPartCompanyWide(autoAbcData.getPartId());
                int partReorderId = -1;
                if (partReorderFpo == null) {
                    partReorderFpo = new PartReorderFpo();
                    partReorderFpo.setReorderPoint(Quantity.ZERO);
                    partReorderFpo.setOrderUpToLevel(Quantity.ZERO);
                } else {
                    partReorderId = partReorderFpo.getId();
                }

                // Example: usage 300 over 30 days gives 10 per day; lead 5, safety 3 and basic 2
                // days give a reorder point of 100; an order interval of 14 days gives an order up
                // to level of 140 plus 100, which is 240.
                Quantity unitsPerDay = partQty.divide(numOfDays.intValue());
                Quantity newRop = new Quantity(ropIntro).multiply(unitsPerDay);
                Quantity newOul = new Quantity(orderInterval.intValue()).multiply(unitsPerDay).add(newRop);

                // Parts in integral UOMs get both levels rounded.
                if (mustBeIntegral) {
                    newRop = newRop.round();
                    newOul = newOul.round();
                }

                AutoRopData autoRopData = new AutoRopData();
                autoRopData.setPartNum(autoAbcData.getPartNum());
                autoRopData.setPartDesc(autoAbcData.getPartDesc());
                // Shows the current levels as "reorder point / order up to level", zeros when no
                // record exists.
                autoRopData.setCurrent(partReorderFpo.getReorderPoint().toString() + " / " + partReorderFpo.getOrderUpToLevel().toString());
                autoRopData.setRop(newRop);
                autoRopData.setOul(newOul);
                autoRopData.setLocationGroupName("");
                // -1 marks that no record exists yet; setAutoRop then looks one up or creates it.
                autoRopData.setPartReorderId(partReorderId);
                autoRopData.setUnitsPerDay(unitsPerDay);
                autoRopData.setLocationGroupId(0);
                autoRopData.setPartId(autoAbcData.getPartId());
                ropList.add(autoRopData);
            }
        } else {
            List<Integer> partIdList = new ArrayList<>();
            if (partList != null) {
                for (PartSearchImpl partListItem : partList) {
                    partIdList.add(partListItem.getId());
                }
            }

            // Here the day count is computed once before the loops from the given dates.
            int numOfDays = DateUtil.elapsed(startDate, endDate, 5) + 1;

            double ropIntro = leadTime + safetyStock + basicStock;

            Map<Integer, UOM> uomPartMap = new HashMap<>();

            // Each location group gets its own ABC and forecast queries, so a part appears once
            // for every group with activity.
            for (LGListItem locationGroupListItem : lgItemList) {
                List<AutoAbcData> forecastInfo = null;
                if ((forecastPercent == null || forecastPercent == 0) && forecastStartDate != null && forecastEndDate != null) {
                    forecastInfo = this.getAutoAbc(true, true, forecastStartDate, forecastEndDate, locationGroupListItem.getID(), partIdList);
                }
                List<AutoAbcData> abcInfo = this.getAutoAbc(true, true, startDate, endDate, locationGroupListItem.getID(), partIdList);
                for (AutoAbcData autoAbcData : abcInfo) {
                    if (startDate == null) {
                        // calc start date from earliest log date
                        // and the end date
                        startDate = getInventoryLogRepository().getEarliestLogDate(autoAbcData.getPartId());
                        numOfDays = DateUtil.elapsed(startDate, endDate, 5) + 1;
                    }
                    Quantity partQty = autoAbcData.getPartQty();
                    int partUomId = autoAbcData.getPartUomId();
                    boolean mustBeIntegral;
                    if (uomPartMap.containsKey(partUomId)) {
                        mustBeIntegral = uomPartMap.get(partUomId).isIntegral();
                    } else {
                        UOM uom = UOMUtil.getUom(partUomId, true);
                        uomPartMap.put(partUomId, uom);
                        mustBeIntegral = uom.isIntegral();
                    }

                    Double forecastPercent2 = forecastPercent;
                    if (forecastInfo != null && forecastInfo.size() > 0) {
                        Quantity forecastQty = Quantity.ZERO;
                        for (AutoAbcData forecastAbcData : forecastInfo) {
                            if (autoAbcData.getPartId() == forecastAbcData.getPartId()) {
                                forecastQty = forecastAbcData.getPartQty();
                                break;
                            }
                        }
                        // Same forecast ratio as the company-wide branch, but from usage within
                        // this location group.
                        if (forecastQty.greaterThan(Quantity.ZERO)) {
                            forecastPercent2 = autoAbcData.getPartQty().divide(forecastQty.doubleValue()).doubleValue();
                        }
                    }

                    if (forecastPercent2 != null) {
                        partQty = partQty.multiply(forecastPercent2 + 1);
                    }

                    PartReorderFpo reorderFpo = null;
                    // The first record for the part and this group supplies current levels and the
                    // id.
                    List<PartReorderFpo> partReorderFpoList = new ArrayList<>(this.getPartReorderRepository().findAllByPartAndLocationGroup(autoAbcData.getPartId(), locationGroupListItem.getID()));
                    if (partReorderFpoList.size() > 0) {
                        reorderFpo = partReorderFpoList.get(0);
                    }

                    int partReorderId = -1;
                    if (reorderFpo == null) {
                        reorderFpo = new PartReorderFpo();
                        reorderFpo.setReorderPoint(Quantity.ZERO);
                        reorderFpo.setOrderUpToLevel(Quantity.ZERO);
                    } else {
                        partReorderId = reorderFpo.getId();
                    }

                    Quantity unitsPerDay = partQty.divide(numOfDays);
                    Quantity newRop = new Quantity(ropIntro).multiply(unitsPerDay);
                    Quantity newOul = new Quantity(orderInterval.intValue()).multiply(unitsPerDay).add(newRop);

                    if (mustBeIntegral) {
                        newRop = newRop.round();
                        newOul = newOul.round();
                    }

                    AutoRopData autoRopData = new AutoRopData();
                    autoRopData.setPartNum(autoAbcData.getPartNum());
                    autoRopData.setPartDesc(autoAbcData.getPartDesc());
                    autoRopData.setCurrent(reorderFpo.getReorderPoint().toString() + " / " + reorderFpo.getOrderUpToLevel().toString());
                    autoRopData.setRop(newRop);
                    autoRopData.setOul(newOul);
                    // The group's display value is shown as its name, and its id lets setAutoRop
                    // find or create the group's record.
                    autoRopData.setLocationGroupName(String.valueOf(locationGroupListItem.getValue()));
                    autoRopData.setPartReorderId(partReorderId);
                    autoRopData.setUnitsPerDay(unitsPerDay);
                    autoRopData.setLocationGroupId(locationGroupListItem.getID());
                    autoRopData.setPartId(autoAbcData.getPartId());
                    ropList.add(autoRopData);
                }
            }
        }
        return ropList;
    }

    @FbReadOnlyTransactional
    public void checkUom(int partId, int newUomId, boolean checkForConversions) throws FbiException {
        // Checks run in this order and the first hit throws with its own message: sales, purchase,
        // work and manufacture orders, then BOM conversions, then vendor parts.
        if (this.getSoItemRepository().onOpenOrders(partId)) {
            throw new FbiException(FbiMessage.UOM_CANNOT_CONVERT, "The part's UOM cannot be changed because it is on an open Sales Order.");
        }
        if (this.getPoItemRepository().onOpenOrders(partId)) {
            throw new FbiException(FbiMessage.UOM_CANNOT_CONVERT, "The part's UOM cannot be changed because it is on an open Purchase Order.");
        }
        if (this.getWoItemRepository().onOpenOrders(partId)) {
            throw new FbiException(FbiMessage.UOM_CANNOT_CONVERT, "The part's UOM cannot be changed because it is on an open Work Order.");
        }
        if (this.getManufactureOrderItemRepository().onOpenOrders(partId)) {
            throw new FbiException(FbiMessage.UOM_CANNOT_CONVERT, "The part's UOM cannot be changed because it is on an open Manufacture Order.");
        }

        // Every BOM item using the part needs a conversion from the new UOM to the BOM item's UOM.
        List<BomItemFpo> bomItems = this.getBomItemRepository().findAllByPartId(partId);
        for (BomItemFpo bomItem : bomItems) {
            UomConversionFpo uomConversionFpo = this.getUomConversionRepository().findConversion(newUomId, bomItem.getUomId());
            if (uomConversionFpo == null) {
                throw new FbiException(FbiMessage.UOM_CANNOT_CONVERT, "The part's UOM cannot be changed because it needs a UOM conversion for a Bill Of Material.");
            }
        }
        if (this.getVendorPartRepository().onOpenOrders(partId, newUomId)) {
            throw new FbiException(FbiMessage.UOM_CANNOT_CONVERT, "The part's UOM cannot be changed because it is a Vendor Part.");
        }
        // Product conversions are checked only on request and fail with the reset-product-number
        // message.
        if (checkForConversions) {
            List<ProductFpo> products = this.getProductRepository().findAllByPartId(partId);
            for (ProductFpo product : products) {
                UomConversionFpo uomConversionFpo = this.getUomConversionRepository().findConversion(newUomId, product.getUomId());
                if (uomConversionFpo == null) {
                    throw new FbiException(FbiMessage.UOM_CANNOT_CONVERT_RESET_PRODUCT_NUM);
                }
            }
        }
    }

    @FbTransactional
    public void changeUom(int partId, int newUomId) {
        SysUserFpo sysUserFpo = CacheListType.USER.getFbData(getUserID());
        // Changes the part's UOM without checking; checkUom is the separate check for open orders
        // and conversions.
        PartFpo partFpo = this.getPartRepository().findById(partId);
        int orgUomId = partFpo.getUomId();

        partFpo.setUomId(newUomId);
        partFpo.setLastChangedUser(sysUserFpo.getUserName());
        partFpo = this.getPartRepository().save(partFpo);
        PartSearchImpl partSearch = getPartSearch(partFpo);
        // The part's cache entry is rebuilt right after the save, then reused for the product
        // entries below.
        ServerCache.addCacheObject(CacheListType.PART, partSearch);

        List<ProductFpo> products = this.getProductRepository().findAllByPartId(partId);
        for (ProductFpo product : products) {
            UomConversionFpo uomConversionFpo = this.getUomConversionRepository().findConversion(newUomId, product.getUomId());
            // Products without a conversion from the new UOM are moved onto it and re-cached;
            // products that have one keep their UOM and their cache entries are not rebuilt.
            if (uomConversionFpo == null) {
                product.setUomId(newUomId);
                this.getProductRepository().save(product);
                ProductSearchImpl productSearch = logicProduct.getProductSearch(product, partSearch, CacheListType.UOM.getFbData(newUomId));
                ServerCache.addCacheObject(CacheListType.PRODUCT, productSearch);
            }
        }
        InventoryLogFpo inventoryLogFpo = new InventoryLogFpo();
        // The log row carries a fixed type code, the quantity from the part cost row when one
        // exists, and both UOM names with their ids in its info text.
        inventoryLogFpo.setTypeId(69);
        inventoryLogFpo.setPartId(partId);
        PartCostFpo partCostFpo = this.getPartCostRepository().findByPartId(partId);
        if (partCostFpo != null) {
            inventoryLogFpo.setQtyOnHand(partCostFpo.getQty());
        }
        inventoryLogFpo.setEventDate(new Date());
        String orgUomName = UOMUtil.getUomName(orgUomId);
        String newUomName = UOMUtil.getUomName(newUomId);
        inventoryLogFpo.setInfo("Original UOM: " + orgUomName +  " (" + orgUomId + ") New UOM: " + newUomName+  " (" + newUomId + ")");
        inventoryLogFpo.setUserId(getUserID());
        // Location fields come from the first location findAll returns; with no locations at all
        // the log row is not saved.
        List<LocationFpo> locationList = this.getLocationRepository().findAll();
        if (!locationList.isEmpty()) {
            LocationFpo locationFpo = locationList.get(0);
            int locationId = locationFpo.getId();
            inventoryLogFpo.setBegLocationId(locationId);
            inventoryLogFpo.setEndLocationId(locationId);
            inventoryLogFpo.setLocationGroupId(locationFpo.getLocationGroupId());
            this.getInventoryLogRepository().save(inventoryLogFpo);
        }
    }

    @FbReadOnlyTransactional
    public PartFpo getPartFpo(String partNum) {
        return this.getPartRepository().findByNum(partNum);
    }

    /**
     * get the AutoAbcData inventory list between dates
     *
     * @param useSales         - passed to the ABC data query
     * @param useManufacture - passed to the ABC data query
     * @param startDate        - the start date to apply in the query to the outcome data lines
     * @param endDate          - the end date to apply in the query to the outcome data lines
     * @param locationGroupId  - the location group id to filter the outcome data lines by
     * @param partIdList       - a List of Integers containing part IDs to filter the outcome data lines by
     * @return a list of AutoAbcData in the order returned by the query
     */
    @FbReadOnlyTransactional
    public List<AutoAbcData> getAutoAbc(boolean useSales, boolean useManufacture, Date startDate, Date endDate,
                                        int locationGroupId, List<Integer> partIdList) {

        // Parts are classed by cumulative share of usage in the order the query returns them:
        // below 0.80 is A, below 0.95 is B, the rest C. Example: shares 0.6, 0.3 and 0.1
        // accumulate to 0.6 (A), about 0.9 (B) and about 1.0 (C).
        double aCutoff = 0.80;
        double bCutoff = 0.95;
        double totalPercent = 0;

        List<AutoAbcData> abcDataList = new ArrayList<>();
        for (AutoAbcDataTransformer abc : this.getPartRepository().getAutoABCData(useSales, useManufacture,
                startDate, endDate, locationGroupId, partIdList)) {

            int partId = abc.getPartId();
            int partUomId = abc.getPartUomId();
            String partNum = abc.getPartNum();
            String partDesc = abc.getPartDescription();
            String partAbcCode = abc.getPartAbcCode();
            double partQty = abc.getChangeQty().doubleValue();
            double totalQty = abc.getTotalQty().doubleValue();

            // No activity exists for this time frame
            if (abc.getTotalQty().isZero()) {
                continue;
            }

            // percent is the part's share of the row's total; totalPercent carries the running sum
            // that decides the class.
            double percent = partQty / totalQty;
            totalPercent += percent;
            String newCode = "C";
            if (totalPercent < aCutoff) {
                newCode = "A";
            } else if (totalPercent < bCutoff) {
                newCode = "B";
            }

            AutoAbcData abcData = new AutoAbcData();
            abcData.setPartNum(partNum);
            abcData.setPartDesc(partDesc);
            abcData.setOldAbcCode(partAbcCode);
            abcData.setNewAbcCode(newCode);
            abcData.setPercent(percent);
            abcData.setPartId(partId);
            abcData.setPartQty(new Quantity(partQty));
            abcData.setTotalQty(new Quantity(totalQty));
            abcData.setPartUomId(partUomId);
            abcDataList.add(abcData);
        }
        return abcDataList;
    }

    @FbTransactional
    public void removeAllPartReorder() {
        // Deletes every reorder record of every part.
        this.getPartReorderRepository().deleteAll();
    }

    @FbReadOnlyTransactional
    public boolean checkForPicking(int partId) {
        // True as soon as the part is on a pick, shipment, receipt or open work order item; the
        // checks stop at the first hit.
        return this.getPickItemRepository().isOnPick(partId) ||
                this.getShipItemRepository().isOnShip(partId)||
                this.getReceiptItemRepository().isOnReceipt(partId) ||
                this.getWoItemRepository().onOpenOrders(partId);
    }

    /**
     * Gets the default part location list for a specified part number
     *
     * @param partNum
     *            the part num
     * @return list of locations set as default locations for the specified part
     *         number
     * @throws FbiException
     *             when a location cannot be loaded
     */
    @FbReadOnlyTransactional
    public ArrayList<Location> getDefaultLocationsList(String partNum) throws FbiException {
        ArrayList<Location> locationList = new ArrayList<>();
        PartFpo partFpo = null;
        // A null or unknown number, or a found part with an id below 1, gives an empty list.
        if (partNum != null) {
            partFpo = this.getPartRepository().findByNum(partNum);
        }

        if ((partFpo != null) && (partFpo.getId() >= 1)) {
            for (DefaultLocationFpo defaultLocationFpo : this.getDefaultLocationRepository().findByPartId(partFpo.getId())) {
                // A location that fails to load throws and ends the whole call.
                locationList.add(this.objectManager.getLocationOld(defaultLocationFpo.getLocationId()));
            }
            return locationList;
        }

        return locationList;
    }

    @FbReadOnlyTransactional
    public List<PartWithUomTransformer> getPartsWithUoms() {
        return this.getPartRepository().findAllWithUOM();
    }

    @FbReadOnlyTransactional
    public String getAllShipItemTrackingInfo(String tableName, String recordIds) {
        // Empty input gives an empty string, and an unknown table gives an error text, both
        // returned rather than thrown.
        if (Util.isEmpty(tableName) || Util.isEmpty(recordIds)) {
            return "";
        }

        RecordTypeConst recordType = RecordTypeConst.getConst(tableName);
        if (recordType == null) {
            return "ERROR - Cannot Find Specified Table for Tracking Information";
        }
        StringBuilder trackingInfo = new StringBuilder();
        // Each comma-separated piece is parsed with Integer.parseInt, so a non-numeric or
        // space-padded id throws NumberFormatException.
        for (String recordId : recordIds.split(",")) {
            ShipItemFpo shipItem = this.getShipItemRepository().findById(Integer.parseInt(recordId));

            if (shipItem != null) {
                UOM uom = UOMUtil.getUom(shipItem.getUomId(), true);

                Tracking tracking = objectManager.getTracking(recordType, Integer.parseInt(recordId));

                // Only ship items that exist and track something are written: four spaces,
                // quantity shipped, UOM code, " - " and the tracking text, with nothing between
                // consecutive items.
                if (tracking.isTrackingSomething()) {
                    trackingInfo.append("    ");
                    trackingInfo.append(shipItem.getQtyShipped()).append(" ");
                    trackingInfo.append(uom.getCode()).append(" - ");
                    trackingInfo.append(tracking.trackingToStringWithSeparator("  ", 5000000, false));
                }
            }
        }

        return trackingInfo.toString();
    }

    /**
     * Gets the tracking info of all the comma separated record ids as a single string.
     *
     * @param tableName
     *            the table name
     * @param recordIds
     *            the record ids
     * @return the all tracking info
     */
    @FbReadOnlyTransactional
    public String getAllTrackingInfo(String tableName, String recordIds) {
        if (Util.isEmpty(tableName) || Util.isEmpty(recordIds)) {
            return "";
        }

        RecordTypeConst recordType = RecordTypeConst.getConst(tableName);
        if (recordType == null) {
            return "ERROR - Cannot Find Specified Table for Tracking Information";
        }
        StringBuilder trackingInfo = new StringBuilder();
        for (String recordId : recordIds.split(",")) {
            // Every record is appended with two trailing spaces, whether or not it tracks
            // anything.
            Tracking tracking = objectManager.getTracking(recordType, Integer.parseInt(recordId));
            trackingInfo.append(tracking.trackingToStringWithSeparator("  ", 5000000, false)).append("  ");
        }

        return trackingInfo.toString();
    }

    /**
     * Pre delete part. Return dependencies count.
     *
     * @param partId
     *            the part id
     * @return boolean false if there are dependencies
     */
    private boolean triggerPreDeletePart(int partId) {
        // Adds up dependency counts from accounting and six other checks; a part LogicInventory
        // says cannot be deleted adds one, and only a total of zero allows deletion.
        int results = logicAccounting.onPrePartDelete(partId);
        results += this.getBomItemRepository().checkPartDependencies(partId);
        results += this.logicInventory.canPartBeDeleted(partId) ? 0 : 1;
        results += this.getManufactureOrderItemRepository().findPartDependenciesCount(partId);
        results += this.getPoItemRepository().checkPartDependencies(partId);
        results += this.getProductRepository().getPartDependencyCheck(partId);
        results += this.getXoItemRepository().checkPartDependencies(partId);
        return results==0;
    }

    private static PartTracking getPartTrackingObject(PartTrackingFpo partTrackingFpo) {
        // Copies the stored fields into a new PartTracking; the usage count is not set here.
        PartTracking partTracking = new PartTrackingImpl();
        partTracking.setID(partTrackingFpo.getId());
        partTracking.setName(partTrackingFpo.getName());
        partTracking.setAbbr(partTrackingFpo.getAbbr());
        partTracking.setDescription(partTrackingFpo.getDescription());
        partTracking.setSortOrder(partTrackingFpo.getSortOrder());
        partTracking.setTrackingType(PartTrackingTypeConst.getConst(partTrackingFpo.getTypeId()));
        partTracking.setActive(partTrackingFpo.isActiveFlag());
        partTracking.setGs1Code(partTrackingFpo.getGs1Code());
        return partTracking;
    }

    /**
     * Gets the part with the specified number.
     *
     * @param number the number of the part (i.e. the part's name).
     * @return the part, or null if no part with the given number exists.
     */
    public static PartSearchImpl getPart(String number) {
        // Looks only in the part cache, ignoring case, with no database query; a null or empty
        // number returns null.
        if (Util.isEmpty(number)) {
            return null;
        } else {
            return CacheListType.PART.getByPropertyIgnoreCase(number, PartSearchImpl::getNumber);
        }
    }
}
