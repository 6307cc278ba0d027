/*
 * Reads inventory, picking, manufacturing, order and setup records through the repositories
 * inherited from ImplController and turns them into the SDK object model: tags with their tracking
 * and serials, locations, parts, products, kits, picks, transfer orders, BOMs, MOs, WOs, memos,
 * order history, custom fields, tax rates and discounts. Most public lookups fetch an Fpo by id,
 * number or another key and pass it to a private builder. The builder lets dataManager do the
 * basic conversion and then fills in linked objects by calling the other builders here. Several
 * builders take maps owned by the caller (locations, UOMs, BOMs, tags), so one top-level call
 * loads each linked record once and its children share that instance. Tag tracking is built in two
 * passes: non-serial values for many tags in one query, then serial boxes tag by tag. A few
 * methods also write: savePartUPC, saveProduct, savePickSdk, and getOrderHistory when it clears
 * links to records that no longer exist.
 */
package com.peldatec.eve.modules.logic;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.accounting.LogicTaxRate;
import com.peldatec.eve.modules.logic.converters.accounting.TaxRateConverter;
import com.peldatec.eve.modules.logic.extra.LogicCustomField;
import com.peldatec.eve.modules.logic.extra.LogicImage;
import com.peldatec.eve.modules.logic.inventory.LogicPart;
import com.peldatec.eve.modules.logic.inventory.LogicPartTracking;
import com.peldatec.eve.modules.logic.inventory.LogicProduct;
import com.peldatec.eve.modules.logic.pick.LogicPick;
import com.peldatec.eve.modules.logic.pick.SavePick;
import com.peldatec.eve.modules.logic.setup.LogicLocation;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.peldatec.util.UtilFbiMessage;
import com.dortevia.fbdata.CustomFieldEntityInt;
import com.dortevia.fbdata.FbEntity;
import com.dortevia.fbdata.JsonCustomField;
import com.dortevia.fbdata.accounting.QBClassSearch;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.custom.CustomListFpo;
import com.dortevia.fbdata.custom.CustomListItemFpo;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.inventory.PartTrackingFpo;
import com.dortevia.fbdata.inventory.SerialFpo;
import com.dortevia.fbdata.inventory.SerialNumFpo;
import com.dortevia.fbdata.inventory.TagFpo;
import com.dortevia.fbdata.inventory.XoFpo;
import com.dortevia.fbdata.inventory.XoItemFpo;
import com.dortevia.fbdata.manufacturing.BomFpo;
import com.dortevia.fbdata.manufacturing.BomItemFpo;
import com.dortevia.fbdata.manufacturing.BomItemGroupFpo;
import com.dortevia.fbdata.manufacturing.BomItemToLocationFpo;
import com.dortevia.fbdata.manufacturing.BomToLocationFpo;
import com.dortevia.fbdata.manufacturing.ManufactureOrderFpo;
import com.dortevia.fbdata.manufacturing.ManufactureOrderItemFpo;
import com.dortevia.fbdata.manufacturing.WorkOrderAssignedUsersFpo;
import com.dortevia.fbdata.manufacturing.WorkOrderFpo;
import com.dortevia.fbdata.manufacturing.WorkOrderItemFpo;
import com.dortevia.fbdata.misc.OrderHistoryFpo;
import com.dortevia.fbdata.misc.SoItemToMoItemFpo;
import com.dortevia.fbdata.misc.UomFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.picking.PickFpo;
import com.dortevia.fbdata.picking.PickItemFpo;
import com.dortevia.fbdata.product.KitItemFpo;
import com.dortevia.fbdata.product.KitOptionFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.purchases.VendorSearch;
import com.dortevia.fbdata.receiving.ReceiptItemFpo;
import com.dortevia.fbdata.sales.CustomerSearchImpl;
import com.dortevia.fbdata.sales.DiscountFpo;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.setup.CarrierSearch;
import com.dortevia.fbdata.setup.LocationFpo;
import com.dortevia.fbdata.setup.LocationGroup;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.setup.TaxRateFpo;
import com.dortevia.fbdata.setup.UserToLgFpo;
import com.dortevia.fbdata.shipping.CarrierServiceFpo;
import com.dortevia.fbdata.transformers.part.PartSearchTransformer;
import com.dortevia.fbdata.transformers.part.PartTrackingInfoTransformer;
import com.dortevia.fbdata.transformers.part.PartTrackingPrimaryTransformer;
import com.dortevia.fbdata.transformers.pick.PickAvailableLocationTransformer;
import com.dortevia.fbdata.transformers.pick.PurchaseOrderPickItemTransformer;
import com.dortevia.fbdata.transformers.pick.SalesOrderPickItemTransformer;
import com.dortevia.fbdata.transformers.pick.WorkOrderPickItemTransformer;
import com.dortevia.fbdata.transformers.pick.XoPickItemTransformer;
import com.dortevia.fbdata.vendor.VendorCostRuleFpo;
import com.dortevia.fbdata.vendor.VendorPartFpo;
import com.dortevia.fbdata.views.TagSerialViewFpo;
import com.dortevia.fbo.Carrier;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.CustomList;
import com.dortevia.fbo.CustomListItem;
import com.dortevia.fbo.Discount;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.LocationInfo;
import com.dortevia.fbo.Memo;
import com.dortevia.fbo.Memos;
import com.dortevia.fbo.OrderHistory;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.TaxRate;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.User;
import com.dortevia.fbo.VendorCostRule;
import com.dortevia.fbo.impl.CarrierImpl;
import com.dortevia.fbo.impl.CustomFieldImpl;
import com.dortevia.fbo.impl.CustomListImpl;
import com.dortevia.fbo.impl.CustomListItemImpl;
import com.dortevia.fbo.impl.DiscountImpl;
import com.dortevia.fbo.impl.LocationImpl;
import com.dortevia.fbo.impl.MemoImpl;
import com.dortevia.fbo.impl.OrderHistoryImpl;
import com.dortevia.fbo.impl.VendorCostRuleImpl;
import com.dortevia.fbo.impl.VendorPartNumberImpl;
import com.dortevia.fbo.impl.orders.SalesOrderImpl;
import com.dortevia.fbo.impl.part.LightPartImpl;
import com.dortevia.fbo.impl.part.PartImpl;
import com.dortevia.fbo.impl.receiving.ReceiveItemImpl;
import com.dortevia.fbo.impl.tracking.PartTrackingImpl;
import com.dortevia.fbo.impl.tracking.SerialBoxImpl;
import com.dortevia.fbo.impl.tracking.SerialNumImpl;
import com.dortevia.fbo.impl.tracking.TagImpl;
import com.dortevia.fbo.impl.tracking.TrackingImpl;
import com.dortevia.fbo.impl.tracking.TrackingItemImpl;
import com.dortevia.fbo.impl.wo.BOMImpl;
import com.dortevia.fbo.impl.wo.BOMItemGroupImpl;
import com.dortevia.fbo.impl.wo.BOMItemImpl;
import com.dortevia.fbo.impl.wo.MOImpl;
import com.dortevia.fbo.impl.wo.MOItem;
import com.dortevia.fbo.impl.wo.WOImpl;
import com.dortevia.fbo.impl.wo.WOItemImpl;
import com.dortevia.fbo.orders.SalesOrder;
import com.dortevia.fbo.orders.TransferOrder;
import com.dortevia.fbo.orders.TransferOrderItem;
import com.dortevia.fbo.part.LightPart;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.picking.Pick;
import com.dortevia.fbo.picking.PickItem;
import com.dortevia.fbo.product.AssociatedProduct;
import com.dortevia.fbo.product.KitItem;
import com.dortevia.fbo.product.KitOption;
import com.dortevia.fbo.product.Product;
import com.dortevia.fbo.receiving.ReceiveItem;
import com.dortevia.fbo.tracking.PartTracking;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.tracking.SerialNum;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.fbo.tracking.TrackingItem;
import com.dortevia.fbo.wo.BOM;
import com.dortevia.fbo.wo.BOMItem;
import com.dortevia.fbo.wo.BOMItemGroup;
import com.dortevia.fbo.wo.MO;
import com.dortevia.fbo.wo.WO;
import com.dortevia.fbo.wo.WOItem;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.CustomFieldTypeConst;
import com.dortevia.sdk.constants.ItemAdjustTypeConst;
import com.dortevia.sdk.constants.KitItemTypeConst;
import com.dortevia.sdk.constants.KitTypeConst;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.TableConst;
import com.dortevia.sdk.constants.TagTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.dortevia.sdk.constants.pick.PickItemTypeConst;
import com.dortevia.sdk.constants.to.TOItemTypeConst;
import com.dortevia.sdk.constants.tracking.PartTrackingTypeConst;
import com.dortevia.sdk.constants.wo.BOMAutoCreateTypeConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.sdk.constants.wo.MOItemStatusConst;
import com.dortevia.sdk.constants.wo.MOStatusConst;
import com.dortevia.sdk.constants.wo.WOStatusConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service. Its only fields are the injected collaborators, so it keeps no per-call state of
 * its own. The caches used while one object graph is loaded are the maps passed between the
 * methods below, created fresh for each top-level call and dropped when it returns.
 */
@Service
public class ObjectManager extends ImplController {
    
    /**
     * Number of serial boxes sent to the repository in one query by getTagsBySerialNum. For
     * example, 250 boxes are searched as three ranges starting at 0, 100 and 200, and the last
     * range stops at the list size.
     */
    private static final int CHUNK_SIZE = 100;
    
    /**
     * Stores the downloaded product image in saveProduct, keyed by the product table name and the
     * product id that the save has just assigned.
     */
    @Autowired
    private LogicImage logicImage;
    
    /**
     * Supplies the tracking definitions of a part to getPartTrackingList and to both light part
     * builders, always called with false as the second argument.
     */
    @Autowired
    private LogicPartTracking logicPartTracking;
    
    @Autowired
    private LogicPart logicPart;
    
    /**
     * Backs the two deprecated getTaxRate lookups, which the part, product, kit item and receiving
     * builders use to attach a TaxRate.
     */
    @Autowired
    private LogicTaxRate logicTaxRate;
    
    /**
     * Saves picks in savePickSdk and answers the two pick location queries that this class passes
     * straight through.
     */
    @Autowired
    private LogicPick logicPick;
    
    @Autowired
    private LogicCustomField logicCustomField;
    
    /**
     * Resolves a location from barcode text or from a tag number for getLocation(String) and
     * getLocationByTag.
     */
    @Autowired
    private LogicLocation logicLocation;
    
    /**
     * Used by saveProduct to refuse a UOM change while the product is still on open orders.
     */
    @Autowired
    private LogicProduct logicProduct;
    
    @Autowired
    private CostManager costManager;
    
    /**
     * Does the basic Fpo-to-object conversion for tags, locations, parts, products, kit items, kit
     * options, picks, pick items, transfer orders and users. The builders in this class then add
     * the linked objects (UOMs, tax rates, tags, locations, tracking) on top of what it returns.
     */
    @Autowired
    private DataManager dataManager;
    
    /**
     * Converts tax rate records for getTaxRateByCode only. The other tax lookups go through
     * logicTaxRate instead.
     */
    @Autowired
    private TaxRateConverter taxRateConverter;
    
    public CostManager getCostManager() {
        return costManager;
    }
    
    /**
     * Replaces the injected DataManager. Every later conversion in this class goes through the new
     * instance, because no method keeps its own reference.
     */
    public void setDataManager(DataManager dataManager) {
        this.dataManager = dataManager;
    }
    
    /**
     * Shorthand that leaves committed serials out. The flag is only passed down to the serial
     * query in retrievedSerials.
     */
    @FbReadOnlyTransactional
    public Tag getTag(String tagNum) {
        return getTag(tagNum, false);
    }
    
    /**
     * The tag number is parsed with Long.parseLong, so text such as "A12" or an empty string
     * throws NumberFormatException before any lookup. Unlike the id-based overloads, an unknown
     * number returns null here instead of a blank tag.
     */
    @FbReadOnlyTransactional
    public Tag getTag(String tagNum, boolean getCommitted) {
        TagFpo tagFpo = getTagRepository().findByNum(Long.parseLong(tagNum));
        if (tagFpo == null) {
            return null;
        }
        return getTag(tagFpo, getCommitted);
    }
    
    @FbReadOnlyTransactional
    public Tag getTag(long tagId) {
        return getTag(tagId, false);
    }
    
    @FbReadOnlyTransactional
    public Tag getTag(long tagId, boolean getCommitted) {
        // Defaults to no location cache and to loading tracking, which is what a single tag lookup
        // needs.
        return getTag(tagId, getCommitted, null, true);
    }
    
    /**
     * An id of zero or below, and an id with no record, both give a blank tag that carries the
     * requested id and an empty LocationImpl. No exception is thrown, so callers can read
     * tag.getLocation() without a null check but must test the id if they need to know whether the
     * tag exists.
     */
    @FbReadOnlyTransactional
    public Tag getTag(long tagId, boolean getCommitted, Map<Integer, Location> locationMap, boolean includeTracking) {
        if (tagId <= 0) {
            Tag tag = setupBlankTag();
            tag.setTagID(tagId);
            return tag;
        }
        TagFpo tagFpo = getTagRepository().findById(tagId);
        if (tagFpo == null) {
            Tag tag = setupBlankTag();
            tag.setTagID(tagId);
            return tag;
        }
        return getTag(tagFpo, getCommitted, locationMap, includeTracking);
    }
    
    @FbReadOnlyTransactional
    public Tag getTag(TagFpo tagFpo, boolean getCommitted) {
        return getTag(tagFpo, getCommitted, null, true);
    }
    
    /**
     * Builds a tag from its record. dataManager converts the fields, then the location is
     * attached, then tracking is loaded if includeTracking is set, the tag is not a LOCATION tag
     * and it is flagged as tracking. A null tagFpo returns whatever dataManager gave back for it,
     * without a location. Batch callers pass includeTracking false and add tracking for all tags
     * at once through addTracking.
     */
    @FbReadOnlyTransactional
    public Tag getTag(TagFpo tagFpo, boolean getCommitted, Map<Integer, Location> locationMap, boolean includeTracking) {
        Tag tag = dataManager.getTag(tagFpo);
        
        if (tagFpo == null) {
            return tag;
        }
        int locationId = tagFpo.getLocationId();
        
        // Locations are cached in the optional map to avoid repeated lookups
        Location location;
        // Without a map every tag queries its location. With a map, the first tag of a location id
        // loads it and later tags reuse that same Location object. A missing location is stored as
        // null too, so it is not queried again in the same call.
        if (locationMap == null) {
            location = getLocation(locationId);
        } else {
            if (locationMap.containsKey(locationId)) {
                location = locationMap.get(locationId);
            } else {
                location = getLocation(locationId);
                locationMap.put(locationId, location);
            }
        }
        tag.setLocation(location);
        
        // Retrieve Tracking
        if (includeTracking) {
            // LOCATION tags skip the tracking queries even if they are flagged as tracking.
            if (tag.getType() != TagTypeConst.LOCATION) {
                if (tag.isTracking()) {
                    // The serialized flag of the record decides whether serial boxes are fetched.
                    // The other tracking values are always read for a tracking tag.
                    tag.setTracking(getTracking(tagFpo.getLongId(), tagFpo.isSerializedFlag(), getCommitted));
                }
            }
        }
        
        return tag;
    }
    
    /**
     * Get a location based tag by location id. Returns null if no tag is found.
     */
    public Tag getLocationTag(int locationId) {
        // Only the location's own tag is searched, not the part tags stored at that location.
        // Missing gives null, not a blank tag.
        TagFpo tagFpo = getTagRepository().findLocationTag(locationId);
        if (tagFpo == null) {
            return null;
        }
        return getTag(tagFpo, false);
    }

    /**
     * Finds every tag that holds one of the given serial boxes of a part and loads each one with
     * committed serials included. The set drops duplicate ids when several boxes sit on one tag.
     * The order of the result follows the HashSet, not the order of the boxes.
     */
    public List<Tag> getTagsBySerialNum(int partId, List<SerialBox> serialBoxList) {
        // The loop condition uses less-or-equal, so for exactly 200 boxes a third pass starts at
        // index 200. The helper returns an empty set for that pass without querying. With 250
        // boxes the passes cover 0-99, 100-199 and 200-249.
        Set<Long> tagIdSet = new HashSet<>();
        
        // Get Tag IDs
        for (int i = 0; (i * CHUNK_SIZE) <= serialBoxList.size(); i++) {
            tagIdSet.addAll(getTagsBySerialNumHelper(partId, serialBoxList, i));
        }
        
        // Retreive Tags
        List<Tag> tagList = new ArrayList<>();
        // Tags are loaded one by one with getTag(long, true). An id whose record vanished since
        // the search comes back as a blank tag rather than being left out.
        for (Long tagId : tagIdSet) {
            tagList.add(getTag(tagId, true));
        }
        return tagList;
    }
    
    private Set<Long> getTagsBySerialNumHelper(int partId, List<SerialBox> serialBoxList, int count) {
        int startIndex = count * CHUNK_SIZE;
        // A start index at or past the end means the previous chunk was the last one, so no query
        // is made.
        if (startIndex >= serialBoxList.size()) {
            return new HashSet<>();
        }
        // The last chunk is cut at the list size: 250 boxes end the third chunk at 250 rather than
        // 300.
        int endIndex = startIndex + CHUNK_SIZE;
        if (endIndex > serialBoxList.size()) {
            endIndex = serialBoxList.size();
        }
        List<Long> tagIdList = getSerialRepository().findTagsBySerialNumHelper(partId, serialBoxList, startIndex, endIndex);
        return new HashSet<>(tagIdList);
    }
    
    /**
     * Returns the first tag of the part at the location that passes the WO item rule and whose
     * tracking is compatible, or null if none does. A tag record with part id 0 is first given
     * this part and WO item in memory. It then always passes the WO item rule and is judged on its
     * tracking alone.
     */
    public Tag getTagByTracking(int locationId, int partId, Tracking tracking, int woItemId) {
        List<TagFpo> tagFpoList = getTagRepository().findAllByPartAndLoc(partId, locationId);
        for (TagFpo tagFpo : tagFpoList) {
            if ((tagFpo.getPartId() == 0)) {
                tagFpo.setPartId(partId);
                tagFpo.setWoItemId(woItemId);
            }
            // WO item rule: ids of zero or below on both sides match, meaning neither side has a
            // WO item, and otherwise the ids must be equal. A tag with 0 and a request with -1
            // match; a tag with 5 and a request with 6 do not.
            if (((tagFpo.getWoItemId() <= 0) && (woItemId <= 0)) || (tagFpo.getWoItemId() == woItemId)) {
                // Loaded with committed serials included, so compatibility is judged against every
                // serial on the tag.
                Tag tag = getTag(tagFpo,true);
                if ((tag != null) && (tag.isCompatible(tracking, partId))) {
                    return tag;
                }
            }
        }
        return null;
    }
    
    public List<Tag> getTagsByTracking(int locationId, int partId, Tracking tracking) throws FbiException {
        return getTagsByTracking(locationId, partId, tracking, 0);
    }
    
    /**
     * A positive woId narrows the query to tags linked to that WO; zero or below reads all tags of
     * the part at the location. Tags are converted in one batch and then filtered. A null tracking
     * keeps every tag, which makes this a plain list of tags.
     */
    public List<Tag> getTagsByTracking(int locationId, int partId, Tracking tracking, int woId) throws FbiException {
        List<TagFpo> tagFpoList;
        if (woId > 0) {
            tagFpoList = getTagRepository().findAllByPartAndLocAndWoId(partId, locationId, woId);
        } else {
            tagFpoList = getTagRepository().findAllByPartAndLoc(partId, locationId);
        }
        
        // Filtering happens after convertTagList has already loaded tracking for every tag,
        // including the ones that are dropped.
        List<Tag> compatibleTagList = new ArrayList<>();
        List<Tag> tagList = convertTagList(tagFpoList);
        for (Tag tag : tagList) {
            if ((tracking != null) && (!tag.isCompatible(tracking, partId))) {
                continue;
            }
            compatibleTagList.add(tag);
        }
        return compatibleTagList;
    }
    
    /**
     * Filtering by WO and creation date is left to the repository query. The tags come back with
     * locations and tracking added by convertTagList.
     */
    public List<Tag> getTagsByWoId(int locationId, int partId, int woId, Date dateCreated) throws FbiException {
        List<TagFpo> tagFpoList = getTagRepository().findAllByPartAndWoId(partId, locationId, woId, dateCreated);
        return convertTagList(tagFpoList);
    }
    
    /**
     * Same batching as getTagsByTracking but matched on one primary tracking item. There is no
     * null shortcut here, so the item is passed to isCompatible for every tag.
     */
    public List<Tag> getTagsByPrimaryTracking(int locationId, int partId, TrackingItem primaryTrackingItem)
            throws FbiException {
        List<TagFpo> tagFpoList = getTagRepository().findAllByPartAndLoc(partId, locationId);
        List<Tag> compatibleTagList = new ArrayList<>();
        List<Tag> tagList = convertTagList(tagFpoList);
        for (Tag tag : tagList) {
            if (tag.isCompatible(primaryTrackingItem)) {
                compatibleTagList.add(tag);
            }
        }
        return compatibleTagList;
    }


    /**
     * Strict form of the number lookup: an unknown tag number throws TAG_NOT_FOUND quoting the
     * number instead of returning null. Serials are loaded with committed ones included.
     */
    public Tag getTagIncludeCommittedSerial(String tagNum) throws FbiException {
        TagFpo tagFpo = getTagRepository().findByNum(Long.parseLong(tagNum));
        if (tagFpo == null) {
            throw new FbiException(FbiMessage.TAG_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.TAG_NOT_FOUND, tagNum));
        }
        Tag tag = getTag(tagFpo, true);
        if (tag == null) {
            throw new FbiException(FbiMessage.TAG_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.TAG_NOT_FOUND, tagNum));
        }
        return tag;
    }

    /**
     * An id of zero or below still gives a blank tag without error. A positive id with no record
     * throws TAG_NOT_FOUND, whereas getTag(long) would return a blank tag for it.
     */
    public Tag getTagIncludeCommittedSerial(long tagId) throws FbiException {
        if (tagId <= 0) {
            Tag tag = setupBlankTag();
            tag.setTagID(tagId);
            return tag;
        }
        TagFpo tagFpo = getTagRepository().findById(tagId);
        if (tagFpo == null) {
            throw new FbiException(FbiMessage.TAG_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.TAG_NOT_FOUND, tagId));
        }
        Tag tag = getTag(tagFpo, true);
        if (tag == null) {
            throw new FbiException(FbiMessage.TAG_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.TAG_NOT_FOUND, tagId));
        }
        return tag;
    }
    
    /**
     * Copies a tracking definition record into a PartTracking and turns the type id into its
     * PartTrackingTypeConst. This form also copies the GS1 code, which the view-based and
     * transformer-based forms below do not set.
     */
    private PartTracking getPartTracking(PartTrackingFpo partTrackingFpo) {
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
     * Builds the definition from a tag serial view row, which carries the tracking columns next to
     * each serial number. retrievedSerials calls it once for every row it reads.
     */
    private PartTracking getPartTracking(TagSerialViewFpo tagSerialViewFpo) {
        PartTracking partTracking = new PartTrackingImpl();
        partTracking.setID(tagSerialViewFpo.getPartTrackingId());
        partTracking.setName(tagSerialViewFpo.getName());
        partTracking.setAbbr(tagSerialViewFpo.getAbbr());
        partTracking.setDescription(tagSerialViewFpo.getDescription());
        partTracking.setSortOrder(tagSerialViewFpo.getSortOrder());
        partTracking.setTrackingType(PartTrackingTypeConst.getConst(tagSerialViewFpo.getTypeId()));
        partTracking.setActive(tagSerialViewFpo.isActiveFlag());
        return partTracking;
    }
    
    private PartTracking getPartTrackingByTransformer(PartTrackingInfoTransformer partTrackingInfoTransformer) {
        return getPartTrackingByTransformer(partTrackingInfoTransformer, false);
    }
    
    /**
     * Builds a definition from a joined tracking row. The primary flag is copied only when asked
     * for: getTrackingItem asks for it for tag tracking, while the record-based getTracking leaves
     * primary at its default.
     */
    private PartTracking getPartTrackingByTransformer(PartTrackingInfoTransformer partTrackingInfoTransformer,
                                                      boolean includePrimaryFlag) {
        PartTracking partTracking = new PartTrackingImpl();
        partTracking.setID(partTrackingInfoTransformer.getPartTrackingId());
        partTracking.setName(partTrackingInfoTransformer.getPartTrackingName());
        partTracking.setAbbr(partTrackingInfoTransformer.getPartTrackingAbbr());
        partTracking.setDescription(partTrackingInfoTransformer.getPartTrackingDescription());
        partTracking.setSortOrder(partTrackingInfoTransformer.getPartTrackingSortOrder());
        partTracking.setTrackingType(PartTrackingTypeConst.getConst(partTrackingInfoTransformer.getPartTrackingTypeId()));
        partTracking.setActive(partTrackingInfoTransformer.isPartTrackingActiveFlag());
        if (includePrimaryFlag) {
            partTracking.setPrimary(partTrackingInfoTransformer.isPartToTrackingPrimaryFlag());
        }
        return partTracking;
    }
    
    public List<PartTracking> getPartTrackingList(int partId) {
        return logicPartTracking.getPartTracking(partId, false);
    }
    
    public List<PartTracking> getPartTrackingList() {
        return logicPart.getPartTracking(false);
    }

    /**
     * The repository decides which records match the given tracking; only their ids of the given
     * record type are returned.
     */
    public List<Integer> findRecordIdByTracking(RecordTypeConst recordType, Tracking tracking) {
        return getTrackingInfoRepository().findRecordIdByTracking(recordType, tracking);
    }

    /**
     * Builds the tracking stored against any record, such as a pick item or a WO item, with one
     * TrackingItem per row of the first query. The first SERIAL_NUM row triggers a second query
     * that returns every serial number of the record. That case builds all serial boxes at once,
     * and any later SERIAL_NUM rows are skipped.
     */
    @FbReadOnlyTransactional
    public Tracking getTracking(RecordTypeConst recordType, int recordId) {
        Tracking tracking = new TrackingImpl();
        int recordTypeId = recordType.getId();
        // Checks if we've retrieved the Serials yet, as they would all be returned multiple times
        boolean retrievedSerials = false;
        // Non-serial values come from the same rows: dates from the date column, quantity and
        // money from the double column, count and check box from the integer column, and all other
        // types from the text column.
        List<PartTrackingInfoTransformer> partTrackingInfoList = getTrackingInfoRepository().findTrackingInfoByTableAndRecord(recordId, recordTypeId);
        for (PartTrackingInfoTransformer partTrackingInfo : partTrackingInfoList) {
            TrackingItem trackingItem = new TrackingItemImpl();
            trackingItem.setPartTracking(getPartTrackingByTransformer(partTrackingInfo));
            switch (trackingItem.getPartTrackingType()) {
                case SERIAL_NUM:
                    // If serial numbers have already been retrieved, continue
                    if (retrievedSerials) {
                        continue;
                    }
                    retrievedSerials = true;
                   
                    // Serial Num Tracking Values
                    long lastSerialId = 0;
                    List<SerialNum> serialList = null;
                    SerialBox serialBox = null;
                    List<SerialBox> serialBoxList = new ArrayList<>();
                    List<PartTrackingInfoTransformer> partTrackingInfoSnList = getTrackingInfoRepository().findTrackingInfoSnByTableAndRecord(recordId, recordTypeId);
                    // Rows are grouped into boxes by tracking info id, which relies on the rows of
                    // one box arriving next to each other. If ids alternated, a box would be split
                    // into several. For example, ids 11, 11, 12 give two boxes, one with two
                    // numbers and one with a single number.
                    for (PartTrackingInfoTransformer partTrackingInfoSn : partTrackingInfoSnList) {
                        // Create new serial box if serial id is new
                        long trackingInfoId = partTrackingInfoSn.getTrackingInfoSnTrackingInfoId();
                        // lastSerialId starts at 0, so the first row with a non-zero id opens the
                        // first box. A row with id 0 that comes before any box finds serialList
                        // still null and is not collected.
                        if (lastSerialId != trackingInfoId) {
                            // If 'serialList' is assigned it means we've looped through at least once
                            // We have to wait until this point to add the list to the box as it's reassigned when the id changes
                            // And we need to add the old list to the old box
                            if (serialList != null) {
                                serialBox.setSerialList(new ArrayList<>(serialList));
                                serialBoxList.add(serialBox);
                            }
                            // Reset 'serialList' as it's been added to the last Serial Box
                            serialList = new ArrayList<>();
                            // Create new serial box and update the id for comparison to the next iteration
                            serialBox = new SerialBoxImpl();
                            // Boxes built from record tracking keep id 0. Only the numbers inside
                            // them carry the tracking info id.
                            serialBox.setSerialID(0);
                            lastSerialId = trackingInfoId;
                        }
                        if (serialList != null) {
                            SerialNum serialNum = new SerialNumImpl();
                            serialNum.setSerialID(trackingInfoId);
                            serialNum.setPartTracking(getPartTrackingByTransformer(partTrackingInfoSn));
                            serialNum.setSerialNum(partTrackingInfoSn.getTrackingInfoSnSerialNum());
                            serialList.add(serialNum);
                        }
                    }
                    // If we retrieved at least one serial num then it won't be null
                    // Add this last list to the last serial box
                    if (serialList != null) {
                        serialBox.setSerialList(new ArrayList<>(serialList));
                        serialBoxList.add(serialBox);
                    }
                    // Add entire serial list to the tracking item
                    trackingItem.setSerialList(new Quantity(serialBoxList.size()), serialBoxList);
                    break;
                case DATE:
                case DATE_EXPIRE:
                    trackingItem.setTracking(partTrackingInfo.getTrackingInfoDate());
                    break;
                case QUANTITY:
                    // Quantity and money both read the same double column and differ only in the
                    // wrapper type that is stored.
                    Quantity trackingQuantity = new Quantity(partTrackingInfo.getTrackingInfoInfoDouble());
                    trackingItem.setTracking(trackingQuantity);
                    break;
                case MONEY:
                    Money trackingMoney = new Money(partTrackingInfo.getTrackingInfoInfoDouble());
                    trackingItem.setTracking(trackingMoney);
                    break;
                case COUNT:
                    trackingItem.setTracking(partTrackingInfo.getTrackingInfoInfoInteger());
                    break;
                case CHECK_BOX:
                    // Checkbox value stored as an integer, convert to boolean
                    int cbValue = partTrackingInfo.getTrackingInfoInfoInteger();
                    // Only the stored value 1 reads as checked; 0, 2 or any other integer reads as
                    // unchecked.
                    trackingItem.setTracking(cbValue == 1);
                    break;
                default:
                    // Add a string tracking record
                    trackingItem.setTracking(partTrackingInfo.getTrackingInfoInfo());
                    break;
            }
            // Add Tracking Item to Tracking
            tracking.addTrackingItem(trackingItem);
        }
        return tracking;
    }
    
    /**
     * Reads from the carrier cache rather than a repository. An unknown id throws a GENERAL
     * FbiException with a fixed message.
     */
    public Carrier getCarrier(int carrierId) throws FbiException {
        CarrierSearch carrier = CacheListType.CARRIER.getFbData(carrierId);
        if (carrier == null) {
            throw new FbiException(FbiMessage.GENERAL, "Unable to find Carrier");
        }
        return convertCarrier(carrier);
    }
    
    /**
     * Copies the cached search row into a new CarrierImpl on each call, so a caller that changes
     * the result does not change the cached row.
     */
    private Carrier convertCarrier(CarrierSearch carrierSearch) {
        Carrier carrier = new CarrierImpl();
        carrier.setID(carrierSearch.getId());
        carrier.setActiveFlag(carrierSearch.isActiveFlag());
        carrier.setDescription(carrierSearch.getDescription());
        carrier.setName(carrierSearch.getName());
        carrier.setReadOnly(carrierSearch.isReadOnly());
        carrier.setScac(carrierSearch.getScac());
        return carrier;
    }
    
    /**
     * Returns a map of serial numbers for the part with the passed in id, keyed by part tracking id and serial number
     */
    public Map<String, SerialNum> getSerialNumList(int partID) {
        // Each key is the tracking id, three dashes, then the serial number in upper case:
        // tracking 7 with serial ab12 becomes 7---AB12. Locale.US keeps the upper-casing the same
        // whatever the server locale is. A later number with the same key replaces the earlier
        // one.
        SerialNum serialNum;
        SerialNumFpo serialNumFpo;
        Map<String, SerialNum> serialNumMap = new HashMap<>();
        Map<Integer, PartTracking> partTrackingMap = new HashMap<>();
        
        List<SerialNumFpo> serialNumFpoList = getSerialNumRepository().findAllByPartId(partID);
        
        for (SerialNumFpo fpo : serialNumFpoList) {
            serialNumFpo = fpo;
            serialNum = new SerialNumImpl();
            serialNum.setID(serialNumFpo.getLongId());
            serialNum.setSerialID(serialNumFpo.getSerialId());
            serialNum.setSerialNum(serialNumFpo.getSerialNum().toUpperCase(Locale.US));
            int partTrackingId = serialNumFpo.getPartTrackingId();
            // Each tracking definition is read once per call and shared by every serial number
            // that uses it.
            PartTracking partTracking = partTrackingMap.computeIfAbsent(partTrackingId,
                    k -> getPartTracking(getPartTrackingRepository().findById(partTrackingId)));
            serialNum.setPartTracking(partTracking);
            serialNumMap.put(partTrackingId + "---" + serialNum.getSerialNum(), serialNum);
        }
        
        return serialNumMap;
    }
    
    /**
     * Retrieve tracking information for tags. Note that the base query will retrieve tracking for all tags but serial details
     * are retrieved for one tag at a time.
     */
    public void addTracking(Map<Long, Tag> tagMap, boolean getCommitted) {
        // An empty map returns at once, so no query is sent with an empty id list.
        if (Util.isEmpty(tagMap)) {
            return;
        }
        // lastTagId starts at -1 so the first row always opens a new Tracking. Rows are taken to
        // be grouped by tag id, and each change of id gives that tag a fresh Tracking. Tags with
        // no non-serial rows keep the tracking they already had.
        long lastTagId = -1;
        Tracking tracking = new TrackingImpl();
        
        List<PartTrackingInfoTransformer> trackingList = getTagTrackingViewRepository().getTrackingNoSerialByTagIds(new ArrayList<>(tagMap.keySet()));
        for (PartTrackingInfoTransformer tagTrackingView : trackingList) {
            if (tagTrackingView.getTagTrackingViewTagId() != lastTagId) {
                lastTagId = tagTrackingView.getTagTrackingViewTagId();
                tracking = new TrackingImpl();
                // Rows are queried with the map's own keys, so each row's tag id refers to a tag
                // in the map.
                Tag tag = tagMap.get(lastTagId);
                tag.setTracking(tracking);
            }
            TrackingItem trackingItem = getTrackingItem(tagTrackingView);
            tracking.addTrackingItem(trackingItem);
        }
        
        // Try to retrieve serial numbers, one Tag at a time
        for (Tag tag : tagMap.values()) {
            // Serial boxes are read one tag at a time, so n serialized tags cost n more queries.
            // getCommitted decides whether committed serial boxes are included.
            if (tag.isSerialized()) {
                TrackingItem trackingItem = retrievedSerials(tag.getTagID(), getCommitted);
                tag.getTracking().addTrackingItem(trackingItem);
            }
        }
    }
    
    /**
     * Single-tag form of addTracking. The serial item, when asked for, is added first and the
     * other items follow in query order. Callers that look up items by position depend on that
     * order.
     */
    public Tracking getTracking(long tagId, boolean hasSerial, boolean getCommitted) {
        Tracking tracking = new TrackingImpl();
        // Try to retrieve serial numbers
        if (hasSerial) {
            TrackingItem trackingItem = retrievedSerials(tagId, getCommitted);
            tracking.addTrackingItem(trackingItem);
        }
        // Retrieve all other records except serials
        for (PartTrackingInfoTransformer tagTrackingView : getTagTrackingViewRepository().getTrackingNoSerialByTagId(tagId)) {
            TrackingItem trackingItem = getTrackingItem(tagTrackingView);
            tracking.addTrackingItem(trackingItem);
        }
        return tracking;
    }
    
    /**
     * Convert tag tracking view data into a 'TrackingItem'
     */
    private TrackingItem getTrackingItem(PartTrackingInfoTransformer tagTrackingTransformer) {
        // Tag tracking values arrive as text, so each type is parsed from the string. Dates use
        // the SQL date formatter, quantity and money use their String constructors, and everything
        // else stays text. SERIAL_NUM is left without a value because serials come from
        // retrievedSerials. A date that fails to parse is logged and the item is returned with no
        // value.
        String tagTrackingInfo = tagTrackingTransformer.getTagTrackingViewInfo();
        TrackingItem trackingItem = new TrackingItemImpl();
        trackingItem.setPartTracking(getPartTrackingByTransformer(tagTrackingTransformer,true));
        switch (trackingItem.getPartTrackingType()) {
            case SERIAL_NUM:
                break;
            case DATE:
            case DATE_EXPIRE:
                // Parse the Date
                try {
                    trackingItem.setTracking(Util.DATE_SQL_FORMATTER.parse(tagTrackingInfo));
                } catch (ParseException e) {
                    FBLogger.error(e.getMessage(), e);
                }
                break;
            case QUANTITY:
                trackingItem.setTracking(new Quantity(tagTrackingInfo));
                break;
            case MONEY:
                trackingItem.setTracking(new Money(tagTrackingInfo));
                break;
            default:
                trackingItem.setTracking(tagTrackingInfo);
                break;
        }
        return trackingItem;
    }
    
    /**
     * Returns a Tracking Item object containing tracking information for serials
     */
    private TrackingItem retrievedSerials(long tagId, boolean getCommitted) {
        // Groups the view rows into boxes the same way the record-based getTracking does. Here
        // each box keeps its real serial id, the tag id and the committed flag of its first row.
        // The item's tracking definition is set again from every row, so it ends as the definition
        // of the last row read.
        TrackingItem trackingItem = new TrackingItemImpl();
        // Serial Num Tracking Values
        long lastSerialId = 0;
        List<SerialNum> serialList = null;
        SerialBox serialBox = null;
        List<SerialBox> serialBoxList = new ArrayList<>();
        List<TagSerialViewFpo> tagSerialViewFpoList = getTagSerialViewRepository().findTrackingSerials(tagId, getCommitted);
        
        for (TagSerialViewFpo tagSerialViewFpo : tagSerialViewFpoList) {
            // Create new serial box if serial id is new
            long serialId = tagSerialViewFpo.getSerialId();
            if (lastSerialId != serialId) {
                // If 'serialList' is assigned it means we've looped through at least once
                // We have to wait until this point to add the list to the box as it's reassigned when the id changes
                // And we need to add the old list to the old box
                if (serialList != null) {
                    serialBox.setSerialList(new ArrayList<>(serialList));
                    serialBoxList.add(serialBox);
                }
                // Reset 'serialList' as it's been added to the last Serial Box
                serialList = new ArrayList<>();
                // Create new serial box and update the id for comparison to the next iteration
                serialBox = new SerialBoxImpl();
                serialBox.setSerialID(serialId);
                serialBox.setTagID(tagId);
                serialBox.setCommitted(tagSerialViewFpo.isCommittedFlag());
                lastSerialId = serialId;
            }
            if (serialList != null) {
                // Part Tracking
                PartTracking partTracking = getPartTracking(tagSerialViewFpo);
                trackingItem.setPartTracking(partTracking);
                SerialNum serialNum = new SerialNumImpl();
                serialNum.setSerialID(serialId);
                serialNum.setPartTracking(partTracking);
                serialNum.setSerialNum(tagSerialViewFpo.getSerialNum());
                serialNum.setID(tagSerialViewFpo.getSerialNumId());
                serialList.add(serialNum);
            }
        }
        
        // If 'serialList' is null here then we retrieved no serials, set part tracking to the part's serial tracking record
        if (serialList == null) {
            // With no serial rows the item would have no definition, so the part's first
            // SERIAL_NUM definition is used instead. The count is then 0 and the box list empty.
            TagFpo tagFpo = getTagRepository().findById(tagId);
            List<PartTrackingPrimaryTransformer> partTrackingList = getPartTrackingRepository().findAllByPartId(tagFpo.getPartId());
            for(PartTrackingPrimaryTransformer partTracking : partTrackingList){
                if(partTracking.getTypeId()==PartTrackingTypeConst.SERIAL_NUM.getId()){
                    trackingItem.setPartTracking(LogicPartTracking.getPartTrackingObject(partTracking));
                    break;
                }
            }
        } else {
            // Add this last list to the last serial box
            serialBox.setSerialList(new ArrayList<>(serialList));
            serialBoxList.add(serialBox);
        }
        
        // Add entire serial list to the tracking item
        trackingItem.setSerialList(new Quantity(serialBoxList.size()), serialBoxList);
        
        return trackingItem;
    }
    
    public SerialBox getSerialBox(long serialBoxId) {
        SerialFpo serialFpo = getSerialRepository().findById(serialBoxId);
        return getSerialBox(serialFpo);
    }
    
    /**
     * Returns null for a missing record or an id below 1. Each serial number's tracking definition
     * is read separately, so a box with three numbers costs three definition lookups.
     */
    public SerialBox getSerialBox(SerialFpo serialFpo) {
        if (serialFpo == null || serialFpo.getLongId() < 1) {
            return null;
        }
        
        SerialBox serialBox = new SerialBoxImpl();
        serialBox.setSerialID(serialFpo.getLongId());
        serialBox.setCommitted(serialFpo.isCommittedFlag());
        serialBox.setTagID(serialFpo.getTagId());
        List<SerialNum> serialNumList = new ArrayList<>();
        for (SerialNumFpo serialNumFpo : getSerialNumRepository().findAllBySerialId(serialFpo.getLongId())) {
            SerialNum serialNum = new SerialNumImpl();
            serialNum.setID(serialNumFpo.getLongId());
            serialNum.setSerialID(serialNumFpo.getSerialId());
            serialNum.setSerialNum(serialNumFpo.getSerialNum());
            PartTrackingFpo partTrackingFpo = getPartTrackingRepository().findById(serialNumFpo.getPartTrackingId());
            serialNum.setPartTracking(LogicPartTracking.getPartTrackingObject(partTrackingFpo));
            serialNumList.add(serialNum);
        }
        serialBox.setSerialList(new ArrayList<>(serialNumList));
        return serialBox;
    }
    
    /**
     * The repository matches the given boxes' serial numbers against the part's stored boxes.
     * Every id it finds is then reloaded in full through getSerialBox, one box at a time.
     */
    public List<SerialBox> getSerialBoxByPrimary(List<SerialBox> serialBoxList, int partId) {
        List<SerialBox> foundSerialList = new ArrayList<>();
        for(Long serialId : getSerialRepository().findIdListBySerialNumbersAndPartId(serialBoxList, partId)){
            foundSerialList.add(getSerialBox(serialId));
        }
        return foundSerialList;
    }

    /**
     * Accepts a part number only, with none of the UPC or vendor number fallbacks of
     * getPart(String). Each tag is built on its own, with tracking and without a location cache. A
     * non-null locationGroup keeps only tags whose location group name equals it exactly, letter
     * case included.
     */
    @FbReadOnlyTransactional
    public List<Tag> getTagsByPart(String partNum, String locationGroup) throws FbiException {
        PartFpo part = getPartRepository().findByNum(partNum);
        if (part == null) {
            throw new FbiException(FbiMessage.PART_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.PART_NOT_FOUND));
        }
        List<Tag> tagList = new ArrayList<>();
        List<TagFpo> tagFpoList = getTagRepository().findAllByPartId(part.getId());
        for (TagFpo tagFpo : tagFpoList) {
            Tag tag = getTag(tagFpo, false);
            // Null keeps every tag of the part, whatever its location group.
            if (locationGroup != null) {
                if (tag.getLocation().getLocationGroupName().equals(locationGroup)) {
                    tagList.add(tag);
                }
            } else {
                tagList.add(tag);
            }
        }
        return tagList;
    }
    
    /**
     * These list lookups differ only in their repository query. convertTagList gives them all the
     * same shared location cache and batched tracking.
     */
    public List<Tag> getTagsByPartAndLocation(int partId, int locationId) throws FbiException {
        List<TagFpo> tagFpoList = getTagRepository().findAllByPartAndLoc(partId, locationId);
        return convertTagList(tagFpoList);
    }
    
    public List<Tag> getTagsByPartAndLocationGroup(int partId, Integer[] locationGroupIds) throws FbiException {
        List<TagFpo> tagFpoList = getTagRepository().findAllByPartId(partId, locationGroupIds);
        return convertTagList(tagFpoList);
    }
    
    public List<Tag> getTagsByLocation(int locationId) throws FbiException {
        List<TagFpo> tagFpoList = getTagRepository().findAllByLocationId(locationId);
        return convertTagList(tagFpoList);
    }
    
    /**
     * The location ordering comes from the query and is kept, because convertTagList preserves the
     * order of the list.
     */
    public List<Tag> getTagsByPartOrderedByLocation(int partId, Integer[] locationGroupIds) throws FbiException {
        List<TagFpo> tagFpoList = getTagRepository().findAllByPartIdOrderedByLocation(partId, locationGroupIds);
        return convertTagList(tagFpoList);
    }
    
    /**
     * Converts a List of TagFpos to list of Tags. Tracking for all tags is queried together rather than per tag.
     */
    private List<Tag> convertTagList(List<TagFpo> tagFpoList) throws FbiException {
        List<Tag> tagList = new ArrayList<>();
        // The location map is shared across the whole list, so tags at one location get one
        // Location object. Tags are first built without tracking. Only those flagged as tracking
        // are collected for the single addTracking call, which includes committed serials.
        Map<Integer, Location> locationMap = new HashMap<>();
        Map<Long, Tag> tagMap = new HashMap<>();
        for (TagFpo tagFpo : tagFpoList) {
            Tag tag = getTag(tagFpo, true, locationMap, false);
            // A null tag stops the whole conversion with TAG_NOT_FOUND naming the record id, so no
            // partial list is returned.
            if (tag == null) {
                throw new FbiException(FbiMessage.TAG_NOT_FOUND,
                        UtilFbiMessage.formatMessage(FbiMessage.TAG_NOT_FOUND, tagFpo.getLongId()));
            }
            tagList.add(tag);
            if (tag.isTracking()) {
                tagMap.put(tag.getTagID(), tag);
            }
        }
        // If there is any tracking to add to the tags add it together
        // gets part and serial tracking
        if (!Util.isEmpty(tagMap)) {
            addTracking(tagMap, true);
        }
        return tagList;
    }
    
    /**
     * Adds up the on-hand and committed quantities of every tag of the part in the given location
     * groups and returns them on one tag. The tag returned is the last one read, with tracking and
     * location cleared, so its id and part still belong to that tag. With no tags, a new TagImpl
     * carries zero quantities. For example, tags holding 5 and 3 with 2 and 0 committed give 8 and
     * 2.
     */
    public Tag getTagByPartSummedQtys(int partId, Integer[] locationGroupIds) {
        Tag finalTag = new TagImpl();
        Quantity quantity = Quantity.ZERO;
        Quantity quantityCommitted = Quantity.ZERO;
        Map<Integer, Location> locationMap = new HashMap<>();
        List<TagFpo> tagList = getTagRepository().findAllByPartIdOrderedByLocation(partId, locationGroupIds);
        for (TagFpo tagFpo : tagList) {
            Tag tag = getTag(tagFpo, true, locationMap, false);
            quantity = quantity.add(tag.getQuantity());
            quantityCommitted = quantityCommitted.add(tag.getQuantityCommitted());
            finalTag = tag;
        }
        finalTag.setTracking(null);
        finalTag.setQuantity(quantity);
        finalTag.setQuantityCommitted(quantityCommitted);
        finalTag.setLocation(null);
        return finalTag;
    }


    /**
     * Strict form: an unknown id throws LOCATION_NOT_FOUND quoting the id. The pick, BOM and WO
     * builders use it, whereas getLocation(int) returns null.
     */
    @FbReadOnlyTransactional
    public Location getLocationOld(int locationId) throws FbiException {
        LocationFpo locationFpo = getLocationRepository().findById(locationId);
        if (locationFpo == null) {
            throw new FbiException(FbiMessage.LOCATION_NOT_FOUND,
                    UtilFbiMessage.formatMessage(FbiMessage.LOCATION_NOT_FOUND, locationId));
        }
        return getLocation(locationFpo);
    }
    
    @FbReadOnlyTransactional
    public Location getLocation(int locationId) {
        LocationFpo locationFpo = getLocationRepository().findById(locationId);
        if (locationFpo == null) {
            return null;
        }
        return getLocation(locationFpo);
    }
    
    /**
     * Only active locations are read. With a lastUpdate date, only those modified strictly after
     * it are kept, so one modified at exactly that moment is left out. A null date keeps all of
     * them.
     */
    public List<Location> getLocationList(Date lastUpdate) {
        List<Location> locationList = new ArrayList<>();
        List<LocationFpo> locationFpoList = getLocationRepository().findAllActive();
        for (LocationFpo locationFpo : locationFpoList) {
            // Each kept location goes through getLocation(LocationFpo), so its group name and
            // location tag are queried one location at a time.
            if (lastUpdate == null || locationFpo.getDateLastModified().after(lastUpdate)) {
                locationList.add(getLocation(locationFpo));
            }
        }
        return locationList;
    }
    
    /**
     * The text is resolved as a barcode by logicLocation. A miss throws LOCATION_NOT_FOUND quoting
     * the text.
     */
    public Location getLocation(String locationName) throws FbiException {
        LocationFpo locationFpo = logicLocation.findLocationByBarcode(locationName);
        if (locationFpo == null) {
            throw new FbiException(FbiMessage.LOCATION_NOT_FOUND,
                    UtilFbiMessage.formatMessage(FbiMessage.LOCATION_NOT_FOUND, locationName));
        }
        return getLocation(locationFpo);
    }
    
    public Location getLocationByTag(long tagNum) throws FbiException {
        LocationFpo locationFpo = logicLocation.findLocationByTag(tagNum);
        if (locationFpo == null) {
            throw new FbiException(FbiMessage.LOCATION_NOT_FOUND,
                    UtilFbiMessage.formatMessage(FbiMessage.LOCATION_NOT_FOUND, tagNum));
        }
        return getLocation(locationFpo);
    }
    
    /**
     * dataManager converts the record first. A location whose group id is 0 is then returned as
     * null, which the tag builders store as the tag's location.
     */
    public Location getLocation(LocationFpo locationFpo) {
        Location location = dataManager.getLocation(locationFpo);
        // Callers that cache the result, such as getTag with a location map, also cache this null
        // for the location id.
        if (locationFpo.getLocationGroupId() == 0) {
            return null;
        }
        LocationGroupFpo locationGroupFpo = getLocationGroupRepository().findById(locationFpo.getLocationGroupId());
        if (locationGroupFpo != null) {
            location.setLocationGroupName(locationGroupFpo.getName());
        }
        // The location's own tag supplies its tag id and number. Without one, the tag id is set to
        // 0.
        TagFpo locationTag = getTagRepository().findLocationTag(locationFpo.getId());
        if (locationTag != null) {
            location.setTagID(locationTag.getLongId());
            location.setTagNumber(locationTag.getNum());
        } else {
            location.setTagID(0);
            location.setName("0");
        }
        return location;
    }
    
    /**
     * The name and id lookups throw LOCATION_GROUP_NOT_FOUND on a miss. All three forms build the
     * same small object with id, name and default QB class id.
     */
    public LocationGroup getLocationGroup(String name) throws FbiException {
        LocationGroupFpo locationGroupFpo = getLocationGroupRepository().findByName(name);
        if (locationGroupFpo == null) {
            throw new FbiException(FbiMessage.LOCATION_GROUP_NOT_FOUND);
        }
        return getLocationGroup(locationGroupFpo);
    }
    
    public LocationGroup getLocationGroup(int locationGroupId) throws FbiException {
        LocationGroupFpo locationGroupFpo = getLocationGroupRepository().findById(locationGroupId);
        if (locationGroupFpo == null) {
            throw new FbiException(FbiMessage.LOCATION_GROUP_NOT_FOUND);
        }
        return getLocationGroup(locationGroupFpo);
    }
    
    public LocationGroup getLocationGroup(LocationGroupFpo locationGroupFpo) {
        LocationGroup locationGroup = new LocationGroup();
        locationGroup.setLocationGroupID(locationGroupFpo.getId());
        locationGroup.setLocationGroupName(locationGroupFpo.getName());
        locationGroup.setDefaultQBClassID(locationGroupFpo.getQbClassId());
        return locationGroup;
    }
    
    public Part getPart(String partNum) throws FbiException {
        return getPart(partNum, false);
    }
    
    /**
     * Resolves the text as a part number, then as a UPC, then as a vendor part number. If the
     * vendor number appears on two or more vendor part records, PART_NOT_UNIQUE is thrown instead
     * of picking one. Empty text fails at once with PART_NOT_FOUND.
     */
    public Part getPart(String partNum, boolean getImage) throws FbiException {
        if(Util.isEmpty(partNum)){
            throw new FbiException(FbiMessage.PART_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.PART_NOT_FOUND, partNum));
        }

        PartFpo partFpo = getPartRepository().findByNum(partNum);
        if (partFpo == null) {
            partFpo = getPartRepository().findByUPC(partNum);
        }
        if (partFpo == null) {
            List<VendorPartFpo> vendorPartList = getVendorPartRepository().findByVendorPartNumber(partNum);
            // Example: a number and UPC miss with exactly one vendor part match loads that
            // record's part by id. No match at all falls through to PART_NOT_FOUND.
            if (vendorPartList.size() > 1) {
                throw new FbiException(FbiMessage.PART_NOT_UNIQUE);
            }
            if (vendorPartList.size() == 1) {
                VendorPartFpo vendorPartFpo = vendorPartList.get(0);
                partFpo = getPartRepository().findById(vendorPartFpo.getPartId());
            }
        }
        if (partFpo == null) {
            throw new FbiException(FbiMessage.PART_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.PART_NOT_FOUND, partNum));
        }
        return getPart(partFpo, getImage);
    }
    
    /**
     * Only an exact part number is accepted. The UPC is saved on the part first, and the id of the
     * saved part is then used to find its products.
     */
    @FbNewTransactional
    public void savePartUPC(String partNum, String upc, boolean updateProducts) throws FbiException {
        PartFpo partFpo = getPartRepository().findByNum(partNum);
        if (partFpo == null) {
            throw new FbiException(FbiMessage.PART_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.PART_NOT_FOUND, partNum));
        }
        partFpo.setUpc(upc);
        partFpo = getPartRepository().save(partFpo);
        // With updateProducts, every product of the part is given the same UPC and saved one by
        // one. Without it, products keep their old UPC.
        if (updateProducts) {
            List<ProductFpo> productList = getProductRepository().findAllByPartId(partFpo.getId());
            for (ProductFpo productFpo : productList) {
                productFpo.setUpc(upc);
                getProductRepository().save(productFpo);
            }
        }
    }

    /**
     * A UOM change on an existing product is refused while it is on open orders, and this check
     * runs before anything is saved. A new product has no old record, so the check is skipped.
     */
    public void saveProduct(Product product) throws FbiException {
        ProductFpo oldProduct = getProductRepository().findById(product.getID());
        if(oldProduct != null && oldProduct.getUomId() != product.getUOM().getUomId()){
            if(logicProduct.productOnOpenOrders(product.getID())){
                throw new FbiException(FbiMessage.UOM_INVALID, "Cannot change the UOM of a product that is on open orders.");
            }
        }
        ProductFpo productFpo = dataManager.getProduct(product);
        // The product is saved before the image is handled, so a new product already has its id
        // when the image is stored against it. A failed image download therefore leaves the
        // product saved.
        productFpo = getProductRepository().save(productFpo);
        product.setID(productFpo.getId());
        if(!Util.isEmpty(product.getImage())){
            // The image text must be an http or https address. It is downloaded in full, encoded
            // with Util.encodeBytes and stored. try-with-resources closes the stream on success
            // and on failure. MalformedURLException is an IOException, so a bad address ends in
            // the same catch and becomes IllegalArgumentException.
            try(InputStream is = toImageUrl(product.getImage()).openStream()){
                byte[] imageBytes = IOUtils.toByteArray(is);
                logicImage.saveImage(TableConst.PRODUCT.getName(), product.getID(), Util.encodeBytes(imageBytes));
            } catch (IOException ex) {
                FBLogger.error(ex.getMessage(),ex);
                throw new IllegalArgumentException("File was unable to be converted to a URL: " + product.getImage(), ex);
            }
        }
    }

    public static URL toImageUrl(String image) throws MalformedURLException {
        URL url = new URL(image);
        String protocol = url.getProtocol();
        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
            throw new MalformedURLException("Unsupported protocol: " + protocol);
        }
        return url;
    }

    /**
     * activeFlag is passed to the repository unchanged. Each part gets its UOMs, tax rate and
     * custom fields, plus tracking definitions when it is tracked, so every part costs several
     * lookups. The result order follows the HashMap, not the query.
     */
    public List<Part> getPartList(Boolean activeFlag) {
        Map<Integer, Part> partMap = new HashMap<>();
        Part part;
        List<PartFpo> partList = getPartRepository().findByActive(activeFlag);
        for (PartFpo partFpo : partList) {
                part = new PartImpl();
                part.setNum(partFpo.getNum());
                part.setID(partFpo.getId());
                part.setConfigurable(partFpo.isConfigurable());
                part.setActive(partFpo.isActiveFlag());
                // Only the first character of the ABC code is kept.
                part.setABCCode(partFpo.getAbcCode().charAt(0));
                part.setDescription(partFpo.getDescription());
                part.setDetails(partFpo.getDetails());
                part.setStandardCost(partFpo.getStdCost());
                part.setHeight(partFpo.getHeight());
                part.setWeight(partFpo.getWeight());
                part.setLength(partFpo.getLen());
                part.setPartClassID(partFpo.getPartClassId());
                part.setSizeUOM(getUom(partFpo.getSizeUomId()));
                part.setTypeID(partFpo.getTypeId());
                part.setSerializedFlag(partFpo.isSerializedFlag());
                part.setHasTracking(partFpo.isTrackingFlag());
                if (part.hasTracking()) {
                    part.setPartTrackingList(getPartTrackingList(part.getID()));
                }
                part.setUPC(partFpo.getUpc());
                part.setAlertNote(partFpo.getAlertNote());
                part.setWeight(partFpo.getWeight());
                part.setWeightUOM(getUom(partFpo.getWeightUomId()));
                part.setWidth(partFpo.getWidth());
                part.setRevision(partFpo.getRevision());
                part.setDefaultPoItemTypeId(partFpo.getDefaultPoItemTypeId());
                part.setDefaultOutsourcedReturnItemId(partFpo.getDefaultOutsourcedReturnItemId());
                part.setTax(getTaxRate(partFpo.getTaxId()));
                part.setUOM(getUom(partFpo.getUomId()));
                part.setCustomFieldMap(partFpo.getCustomFieldMap());
                partMap.put(partFpo.getId(), part);
            
        }
        // Second pass: every vendor part record is read and its number added to the matching part.
        // Records whose part was not loaded, for example because activeFlag filtered it out, are
        // skipped.
        List<VendorPartFpo> vendorPartFpoList = getVendorPartRepository().findAll();
        for (VendorPartFpo vendorPartFpo : vendorPartFpoList) {
            part = partMap.get(vendorPartFpo.getPartId());
            if (part == null) {
                continue;
            }
            part.addVendorPartNumber(new VendorPartNumberImpl(vendorPartFpo.getVendorPartNumber()));
        }
        return new ArrayList<>(partMap.values());
    }
    
    /**
     * Reads from the user cache. An id with no cached user throws USER_NOT_FOUND.
     */
    public User getUser(int userId) throws FbiException {
        SysUserFpo sysUserFpo = CacheListType.USER.getFbData(userId);
        if (sysUserFpo == null) {
            throw new FbiException(FbiMessage.USER_NOT_FOUND);
        }
        return dataManager.getUser(sysUserFpo);
    }
    
    /**
     * One missing user stops the whole list with an unchecked ExceptionMainFree instead of being
     * skipped. The order follows userIds, and duplicate ids give duplicate users.
     */
    public List<User> getUsers(int[] userIds) {
        List<User> userList = new ArrayList<>();
        for (int userId : userIds) {
            try {
                userList.add(getUser(userId));
            } catch (FbiException e) {
                FBLogger.error(e.getMessage(), e);
                throw new ExceptionMainFree(CodeObjectConst.USER, CodeErrorConst.DB_RETRIEVE, e);
            }
        }
        return userList;
    }
    
    /**
     * If no part has this id, the id's decimal text is tried as a UPC; for example, id 12345 falls
     * back to UPC "12345". The part is always loaded without its image.
     */
    public Part getPart(int partId) throws FbiException {
        PartFpo partFpo = getPartRepository().findById(partId);
        if (partFpo == null) {
            partFpo = getPartRepository().findByUPC(Integer.toString(partId));
        }
        if (partFpo == null) {
            throw new FbiException(FbiMessage.PART_NOT_FOUND);
        }
        return getPart(partFpo, false);
    }
    
    /**
     * Associated products are the product's kit items of type ALT_PRODUCT. The checked
     * FbiException is logged and rethrown unchecked as a KIT error.
     */
    public List<AssociatedProduct> getAssociatedProductList(int productId) {
        try {
            List<AssociatedProduct> associatedProductList = new ArrayList<>();
            for (KitItemFpo kitItemFpo : getKitItemRepository().findAllByKitProduct(productId, KitTypeConst.ALT_PRODUCT)) {
                associatedProductList.add(getAssociatedProduct(kitItemFpo));
            }
            return associatedProductList;
        } catch (FbiException e) {
            FBLogger.error(e.getMessage(), e);
            throw new ExceptionMainFree(CodeObjectConst.KIT, CodeErrorConst.INVALID, e);
        }
    }
    
    /**
     * Kit items of type KIT_ITEM, each built in full by getKitItem. Any failure is rethrown
     * unchecked, so one bad item fails the whole list.
     */
    public List<KitItem> getKitItemList(int productId) {
        try {
            List<KitItem> kitItemList = new ArrayList<>();
            for (KitItemFpo kitItemFpo : getKitItemRepository().findAllByKitProduct(productId, KitTypeConst.KIT_ITEM)) {
                kitItemList.add(getKitItem(kitItemFpo));
            }
            return kitItemList;
        } catch (FbiException e) {
            FBLogger.error(e.getMessage(), e);
            throw new ExceptionMainFree(CodeObjectConst.KIT, CodeErrorConst.INVALID, e);
        }
    }
    
    public KitItem getKitItem(int kitItemId) throws FbiException {
        KitItemFpo kitItemFpo = getKitItemRepository().findById(kitItemId);
        return getKitItem(kitItemFpo);
    }

    /**
     * The item type decides what is linked. A DISCOUNT item gets its discount, a TAX_RATE item
     * gets its tax rate, and any other type gets its product in light form.
     */
    private KitItem getKitItem(KitItemFpo kitItemFpo) throws FbiException {
        KitItem kitItem = dataManager.getKitItem(kitItemFpo);
        if (kitItem.getKitItemType() == KitItemTypeConst.DISCOUNT) {
            kitItem.setDiscount(getDiscount(kitItemFpo.getDiscountId()));
        } else if (kitItem.getKitItemType() == KitItemTypeConst.TAX_RATE) {
            kitItem.setTaxRate(getTaxRate(kitItemFpo.getTaxRateId()));
        } else {
            Product product = getProductLight(kitItemFpo.getProductId());
            kitItem.setProduct(product);
        }
        kitItem.setUOM(getUom(kitItemFpo.getUomId()));
        List<KitOption> kitOptionList = new ArrayList<>();
        // Every option gets its own light product and that product's full part, so an item with
        // four options costs four product lookups and four part lookups.
        for (KitOptionFpo kitOptionFpo : getKitOptionRepository().findAllByKitItem(kitItemFpo.getId())) {
            KitOption kitOption = dataManager.getKitOption(kitOptionFpo);
            Product product = getProductLight(kitOptionFpo.getProductId());
            kitOption.setProduct(product);
            kitOptionList.add(kitOption);
        }
        kitItem.setKitOptionList(new ArrayList<>(kitOptionList));
        return kitItem;
    }
    
    private AssociatedProduct getAssociatedProduct(KitItemFpo kitItemFpo) throws FbiException {
        return dataManager.getAssociatedProduct(kitItemFpo);
    }


    /**
     * Uses the same id-then-UPC fallback as getPart(int). The product is built in export form, so
     * its part is a short summary rather than a full part.
     */
    public Product getProduct(int productId, boolean getImage) throws FbiException {
        ProductFpo productFpo = getProductRepository().findById(productId);
        if (productFpo == null) {
            productFpo = getProductRepository().findByUPC(Integer.toString(productId));
        }
        if (productFpo == null) {
            throw new FbiException(FbiMessage.PRODUCT_NOT_FOUND);
        }
        return getProduct(productFpo, getImage, true);
    }
    
    /**
     * dataManager fills the fields and may load the image. The three UOMs are set here. The tax
     * rate is set only for a tax id above 0; otherwise it stays as dataManager left it.
     */
    public Part getPart(PartFpo partFpo, boolean getImage) throws FbiException {
        Part part = dataManager.getPart(partFpo, getImage);
        part.setUOM(getUom(partFpo.getUomId()));
        part.setWeightUOM(getUom(partFpo.getWeightUomId()));
        part.setSizeUOM(getUom(partFpo.getSizeUomId()));
        if(partFpo.getTaxId() > 0){
            part.setTax(getTaxRate(partFpo.getTaxId()));
        }
        return part;
    }
    
    /**
     * forExport chooses the part. True builds a short part with id, number, default product, UOM
     * and type, and sets no part when the record is missing. False loads the full part through
     * getPart(int), which throws PART_NOT_FOUND when it is missing.
     */
    protected Product getProduct(ProductFpo productFpo, boolean getImage, boolean forExport) throws FbiException {
        Product product = dataManager.getProduct(productFpo, getImage);
        if (forExport) {
            PartFpo partFpo = getPartRepository().findById(productFpo.getPartId());
            if (partFpo != null) {
                Part part = new PartImpl();
                part.setID(partFpo.getId());
                part.setNum(partFpo.getNum());
                part.setDefaultProductID(partFpo.getDefaultProductId());
                part.setUOM(getUom(partFpo.getUomId()));
                part.setTypeID(partFpo.getTypeId());
                product.setPart(part);
            }
        } else {
            product.setPart(getPart(productFpo.getPartId()));
        }
        product.setUOM(getUom(productFpo.getUomId()));
        product.setWeightUOM(getUom(productFpo.getWeightUomId()));
        product.setSizeUOM(getUom(productFpo.getSizeUomId()));
        product.setCustomFieldMap(productFpo.getCustomFieldMap());
        product.setTax(getTaxRate(productFpo.getTaxId()));
        return product;
    }

    /**
     * Never fails on a missing product: an empty new ProductFpo is built instead. A part id of 0
     * or less gives an empty PartImpl, so kit items and options always carry a product and a part
     * object. Unlike getProduct, no tax rate or custom fields are set.
     */
    private Product getProductLight(int productId) throws FbiException{
        ProductFpo productFpo = getProductRepository().findById(productId);
        if(productFpo == null){
            productFpo = new ProductFpo();
        }
        Product product = dataManager.getProduct(productFpo, false);
        if (productFpo.getPartId() > 0) {
            product.setPart(getPart(productFpo.getPartId()));
        } else {
            product.setPart(new PartImpl());
        }
        product.setUOM(getUom(productFpo.getUomId()));
        product.setWeightUOM(getUom(productFpo.getWeightUomId()));
        product.setSizeUOM(getUom(productFpo.getSizeUomId()));
        return product;
    }
    
    /**
     * Every product in export form. One failure stops the whole list with an unchecked
     * ExceptionMainFree.
     */
    public List<Product> getProductList() {
        List<Product> productList = new ArrayList<>();
        for (ProductFpo productFpo : getProductRepository().findAll()) {
            try {
                productList.add(getProduct(productFpo, false, true));
            } catch (FbiException e) {
                FBLogger.error(e.getMessage(), e);
                throw new ExceptionMainFree(CodeObjectConst.PRODUCT, CodeErrorConst.DB_RETRIEVE, e);
            }
        }
        return productList;
    }
    
    public Product getProduct(String productNum, boolean getImage) throws FbiException {
        return getProduct(productNum, getImage, false);
    }
    
    /**
     * Resolves the text as a product number, then a UPC, then a SKU; the first match wins. A miss
     * on all three throws PRODUCT_NOT_FOUND quoting the text.
     */
    public Product getProduct(String productNum, boolean getImage, boolean forExport) throws FbiException {
        ProductFpo productFpo = getProductRepository().findByNumber(productNum);
        if (productFpo == null) {
            productFpo = getProductRepository().findByUPC(productNum);
        }
        if (productFpo == null) {
            productFpo = getProductRepository().findBySKU(productNum);
        }
        if (productFpo == null) {
            throw new FbiException(FbiMessage.PRODUCT_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.PRODUCT_NOT_FOUND, productNum));
        }
        return getProduct(productFpo, getImage, forExport);
    }
    
    public UOM getUom(int uomId) {
        return UOMUtil.getUom(uomId, true);
    }
    
    /**
     * Resolves the code to an id and then goes through getUom(int), so both forms return a UOM
     * built the same way.
     */
    public UOM getUom(String uomCode) throws FbiException {
        UomFpo uomFpo = getUomRepository().findByCode(uomCode);
        if (uomFpo == null) {
            throw new FbiException(FbiMessage.UOM_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.UOM_NOT_FOUND, uomCode));
        }
        return getUom(uomFpo.getId());
    }
    
    /**
     * clearUomConversion empties the conversion lists of the parts' UOMs and of each item's UOM.
     * savePickSdk reloads the saved pick with it set.
     */
    @FbReadOnlyTransactional
    public Pick getPick(String pickNum, boolean clearUomConversion) throws FbiException {
        PickFpo pickFpo = getPickRepository().findByNum(pickNum);
        if (pickFpo == null) {
            throw new FbiException(FbiMessage.PICK_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.PICK_NOT_FOUND, pickNum));
        }
        return getPick(pickFpo, clearUomConversion);
    }
    
    @FbReadOnlyTransactional
    public Pick getPick(int pickId) throws FbiException {
        PickFpo pickFpo = getPickRepository().findById(pickId);
        if (pickFpo == null) {
            throw new FbiException(FbiMessage.PICK_NOT_FOUND);
        }
        return getPick(pickFpo, false);
    }
    
    /**
     * A WO number with no pick throws PICK_NOT_FOUND_BY_WO_NUM quoting the number.
     */
    public Pick getPickByWoNum(String woNum, boolean clearUomConversion) throws FbiException {
        PickFpo pickFpo = getPickRepository().findByWoNum(woNum);
        if (pickFpo == null) {
            throw new FbiException(FbiMessage.PICK_NOT_FOUND_BY_WO_NUM, UtilFbiMessage.formatMessage(FbiMessage.PICK_NOT_FOUND_BY_WO_NUM, woNum));
        }
        return getPick(pickFpo, clearUomConversion);
    }
    
    /**
     * Each pick is built in full with its own caches, so a list of many picks repeats tag, part
     * and location lookups across picks.
     */
    @FbReadOnlyTransactional
    public List<Pick> getPickList(int orderId, int orderTypeId) throws FbiException {
        List<Pick> pickList = new ArrayList<>();
        List<PickFpo> pickFpoList = getPickRepository().findByOrderIdAndOrderTypeId(orderId, orderTypeId);
        for (PickFpo pickFpo : pickFpoList) {
            pickList.add(getPick(pickFpo,false));
        }
        return pickList;
    }
    
    /**
     * Items are converted one at a time through convertPickItemRecord, without the tag, part and
     * location caches that getPick shares.
     */
    public List<PickItem> getPickItemsByOrder(int orderId, int orderTypeConst) throws FbiException {
        List<PickItem> pickItems = new ArrayList<>();
        List<PickItemFpo> pickItemFpoList = getPickItemRepository().findAllByOrderIdAndOrderTypeId(orderId, orderTypeConst);
        for (PickItemFpo pickItemFpo : pickItemFpoList) {
            pickItems.add(convertPickItemRecord(pickItemFpo));
        }
        return pickItems;
    }

    /**
     * Per-item form of what getPick does in bulk. Tags are loaded one by one with tracking, and
     * missing ones become blank tags. The source location is loaded in strict form and throws if
     * it is gone. Tracking is always read, not only for committed or finished items.
     */
    private PickItem convertPickItemRecord(PickItemFpo pickItemFpo) throws FbiException {
        PickItem pickItem = dataManager.getPickItem(pickItemFpo);
        pickItem.setPickID(pickItemFpo.getPickId());
        pickItem.setUOM(getUom(pickItemFpo.getUomId()));
        pickItem.setSourceTagID(pickItemFpo.getSrcTagId());
        Tag destTag = getTag(pickItemFpo.getDestTagId());
        if (destTag == null) {
            destTag = setupBlankTag();
        }
        pickItem.setDestinationTag(destTag);
        Tag tag = getTag(pickItemFpo.getTagId());
        if (tag == null) {
            tag = setupBlankTag();
        }
        pickItem.setTag(tag);
        ArrayList<Integer> pickLocationList = getPickItemAvailablePickLocationIdList(pickItem);
        pickItem.setAvailablePickLocationIDs(pickLocationList);
        pickItem.setPart(getPart(pickItemFpo.getPartId()));
        if (pickItemFpo.getSrcLocationId() > 0) {
            pickItem.setSourceLocation(getLocationOld(pickItemFpo.getSrcLocationId()));
        }
        pickItem.setOrderID(pickItemFpo.getOrderId());
        pickItem.setOrderTypeID(pickItemFpo.getOrderTypeId());
        pickItem.setSoItemId(pickItemFpo.getSoItemId());
        pickItem.setPoItemId(pickItemFpo.getPoItemId());
        pickItem.setXoItemId(pickItemFpo.getXoItemId());
        pickItem.setWoItemId(pickItemFpo.getWoItemId());
        pickItem.setTracking(getTracking(RecordTypeConst.PICK_ITEM, pickItem.getPickItemID()));
        return pickItem;
    }
    
    /**
     * Only WO pick items get candidate locations: the WO's location first, then the BOM's, each
     * only when present. The list therefore holds zero, one or two ids.
     */
    private ArrayList<Integer> getPickItemAvailablePickLocationIdList(PickItem item) {
        // If this isn't a WO Pick Item we won't return any location ids
        if (item.getOrderTypeID() != OrderTypeConst.WO.getId()) {
            return new ArrayList<>();
        }
        
        // Get Pick Location Data
        PickAvailableLocationTransformer pickAvailableLocationTransformer = getPickItemRepository().getPickItemLocationData(item.getPickItemID());
        
        // No data found return
        if (pickAvailableLocationTransformer == null) {
            return new ArrayList<>();
        }

        // Side effect: a location row flagged pick-from-location switches the item to PFL. Any
        // other value leaves the item's type as it was.
        if (pickAvailableLocationTransformer.isPickFromLocation() == Boolean.TRUE) {
            item.setPickItemType(PickItemTypeConst.PFL);
        }
        ArrayList<Integer> locationIdList = new ArrayList<>();
        
        // Get work-order location id
        Integer woLocationId = pickAvailableLocationTransformer.getWoLocationId();
        if (woLocationId != null) {
            locationIdList.add(woLocationId);
        }
        
        // Get bom location id
        Integer bomLocationId = pickAvailableLocationTransformer.getBomLocationId();
        if (bomLocationId != null) {
            locationIdList.add(bomLocationId);
        }
        
        return locationIdList;
    }
    
    /**
     * Builds a pick with all its items. Source and destination tags for every item are loaded
     * first in one pass, sharing locationMap, and parts and source locations are cached by id.
     * Each item then gets its order details according to its order type, and each distinct order
     * adds one summary row. Finally the items are sorted by the sort order of their tag's
     * location.
     */
    private Pick getPick(PickFpo pickFpo, boolean clearUomConversion) throws FbiException {
        Pick pick = dataManager.getPick(pickFpo);
        pick.setUserId(pickFpo.getUserId());
        SysUserFpo sysUserFpo = CacheListType.USER.getFbData(pickFpo.getUserId());
        if (sysUserFpo != null) {
            pick.setUserName(sysUserFpo.getUserName());
        }
        List<PickItem> pickItemList = new ArrayList<>();
        Map<String, Object[]> pickOrderMap = new HashMap<>();
        Map<Integer, Part> partMap = new HashMap<>();
        Map<Integer, Location> locationMap = new HashMap<>();
        List<PickItemFpo> pickItemFpoList = getPickItemRepository().findAllByPickId(pickFpo.getId());
        // getTagMap fills locationMap as a side effect, so the source locations below reuse
        // locations already loaded for tags.
        Map<Long, Tag> tagMap = getTagMap(pickItemFpoList, locationMap);
        for (PickItemFpo pickItemFpo : pickItemFpoList) {
            PickItem pickItem = dataManager.getPickItem(pickItemFpo);
            try {
                // A missing source location is only logged at debug level, and the item is left
                // without a source location.
                if (pickItemFpo.getSrcLocationId() > 0) {
                    if (!locationMap.containsKey(pickItemFpo.getSrcLocationId())) {
                        Location loc = getLocationOld(pickItemFpo.getSrcLocationId());
                        locationMap.put(loc.getLocationID(), loc);
                    }
                    pickItem.setSourceLocation(locationMap.get(pickItemFpo.getSrcLocationId()));
                }
            } catch (FbiException ignore) {
                FBLogger.debug("Location not found. This is not a problem.", ignore);
            }
            Tag destinationTag = tagMap.get(pickItemFpo.getDestTagId());
            if (destinationTag != null) {
                // A clone is set instead of the shared map instance, so an item's destination tag
                // is a separate object from the instance that other items using the same tag as
                // their source hold.
                pickItem.setDestinationTag(destinationTag.clone());
            }
            if (tagMap.containsKey(pickItemFpo.getTagId())) {
                pickItem.setTag(tagMap.get(pickItemFpo.getTagId()));
            } else {
                // Items whose source tag could not be loaded get a blank tag with an empty
                // location, so the sort below can read a location from every item.
                pickItem.setTag(setupBlankTag());
            }
            
            if (!partMap.containsKey(pickItemFpo.getPartId())) {
                Part part = getPart(pickItemFpo.getPartId());
                // Parts are shared between items through partMap, so clearing a part's conversion
                // lists once covers every item of that part.
                if (clearUomConversion) {
                    part.getUOM().setConversionList(new ArrayList<>());
                    part.getWeightUOM().setConversionList(new ArrayList<>());
                    part.getSizeUOM().setConversionList(new ArrayList<>());
                }
                partMap.put(part.getID(), part);
            }
            pickItem.setPart(partMap.get(pickItemFpo.getPartId()));
            
            // Tracking is read only for COMMITTED or FINISHED items of tracked parts. Other items
            // keep whatever tracking dataManager gave them.
            if (pickItem.getPart().hasTracking()
                    && (pickItem.getStatus() == PickItemStatusConst.COMMITTED
                    || pickItem.getStatus() == PickItemStatusConst.FINISHED)) {
                pickItem.setTracking(getTracking(RecordTypeConst.PICK_ITEM, pickItem.getPickItemID()));
            }
            
            pickItem.setUOM(getUom(pickItemFpo.getUomId()));
            if (clearUomConversion) {
                pickItem.getUOM().setConversionList(new ArrayList<>());
            }
            
            ArrayList<Integer> pickLocationIdList = getPickItemAvailablePickLocationIdList(pickItem);
            pickItem.setAvailablePickLocationIDs(pickLocationIdList);
            
            // pickOrderMap is keyed by the order type name plus the order number, so an order adds
            // one row however many items it has. Each row holds the type id, type name, number,
            // note, a name column, the order id and a related id: the customer, vendor or BOM id,
            // or 0 for TO.
            OrderTypeConst orderType = OrderTypeConst.getConstant(pickItemFpo.getOrderTypeId());
            switch (orderType) {
                case SO:
                    SalesOrderPickItemTransformer soPickItemInfo = getSalesOrderItemRepository().findPickItemSO(pickItemFpo);
                    if (soPickItemInfo != null) {
                        String soNum = soPickItemInfo.getSoNum();
                        pickItem.setNote(soPickItemInfo.getSoItemNote());
                        pickItem.setOrderID(soPickItemInfo.getSoId());
                        pickItem.setOrderNum(soNum);
                        pickItem.setSoItemId(soPickItemInfo.getSoItemId());
                        pickItem.setAltNumber(soPickItemInfo.getCustomerPartNumber());
                        // If several items of one SO share the key, only the first one fills the
                        // row. Later items still set their own note and order fields.
                        if (!pickOrderMap.containsKey(OrderTypeConst.SO.getName() + soNum)) {
                            Object[] row = new Object[7];
                            row[0] = OrderTypeConst.SO.getId();
                            row[1] = OrderTypeConst.SO.getName();
                            row[2] = soNum;
                            row[3] = soPickItemInfo.getSoNote();
                            row[4] = soPickItemInfo.getCustomerName();
                            row[5] = pickItemFpo.getOrderId();
                            row[6] = soPickItemInfo.getCustomerId();
                            pickOrderMap.put(OrderTypeConst.SO.getName() + soNum, row);
                        }
                    }
                    break;
                case PO:
                    PurchaseOrderPickItemTransformer poPickItemInfo = getPoItemRepository().findPickItemPO(pickItemFpo);
                    if (poPickItemInfo != null) {
                        String poNum = poPickItemInfo.getPoNum();
                        pickItem.setNote(poPickItemInfo.getPoItemNote());
                        pickItem.setOrderID(poPickItemInfo.getPoId());
                        pickItem.setOrderNum(poNum);
                        pickItem.setPoItemId(poPickItemInfo.getPoItemId());
                        pickItem.setAltNumber(poPickItemInfo.getVendorPartNumber());
                        if (!pickOrderMap.containsKey(OrderTypeConst.PO.getName() + poNum)) {
                            Object[] row = new Object[7];
                            row[0] = OrderTypeConst.PO.getId();
                            row[1] = OrderTypeConst.PO.getName();
                            row[2] = poNum;
                            row[3] = poPickItemInfo.getPoNote();
                            row[4] = poPickItemInfo.getVendorName();
                            row[5] = pickItemFpo.getOrderId();
                            row[6] = poPickItemInfo.getVendorId();
                            pickOrderMap.put(OrderTypeConst.PO.getName() + poNum, row);
                        }
                    }
                    break;
                case WO:
                    WorkOrderPickItemTransformer woPickItemInfo = getWoItemRepository().findPickItemWO(pickItemFpo);
                    if (woPickItemInfo != null) {
                        String woNum = woPickItemInfo.getWoNum();
                        pickItem.setNote("");
                        pickItem.setOrderID(woPickItemInfo.getWoId());
                        pickItem.setOrderNum(woNum);
                        pickItem.setWoItemId(woPickItemInfo.getWoItemId());
                        if (!pickOrderMap.containsKey(OrderTypeConst.WO.getName() + woNum)) {
                            Object[] row = new Object[7];
                            row[0] = OrderTypeConst.WO.getId();
                            row[1] = OrderTypeConst.WO.getName();
                            row[2] = woNum;
                            row[3] = woPickItemInfo.getWoNote();
                            // For WO rows the name column holds the WO description and the last
                            // column holds the BOM id instead of a partner id.
                            row[4] = woPickItemInfo.getWoDesc();
                            row[5] = pickItemFpo.getOrderId();
                            row[6] = woPickItemInfo.getBomId();
                            pickOrderMap.put(OrderTypeConst.WO.getName() + woNum, row);
                        }
                    }
                    break;
                case TO:
                    XoPickItemTransformer xoPickItemInfo = getXoItemRepository().findPickItemXO(pickItemFpo);
                    if (xoPickItemInfo != null) {
                        String xoNum = xoPickItemInfo.getXoNum();
                        String lgFrom = xoPickItemInfo.getXoFromLg();
                        String lgTo = xoPickItemInfo.getXoToLg();
                        pickItem.setNote(xoPickItemInfo.getXoItemNote());
                        pickItem.setOrderID(xoPickItemInfo.getXoId());
                        pickItem.setOrderNum(xoNum);
                        pickItem.setXoItemId(xoPickItemInfo.getXoItemId());
                        if (!pickOrderMap.containsKey(OrderTypeConst.TO.getName() + xoNum)) {
                            // The TO name column shows the direction between the two location
                            // groups. With groups A and B it reads "A -> B", or "A <- B" for a
                            // DATA_RECEIVE item.
                            String orderTo = lgFrom + " -> " + lgTo;
                            if(xoPickItemInfo.getXoItemTypeId() == TOItemTypeConst.DATA_RECEIVE.getId()){
                                orderTo = lgFrom + " <- " + lgTo;
                            }
                            Object[] row = new Object[7];
                            row[0] = OrderTypeConst.TO.getId();
                            row[1] = OrderTypeConst.TO.getName();
                            row[2] = xoNum;
                            row[3] = xoPickItemInfo.getXoNote();
                            row[4] = orderTo;
                            row[5] = pickItemFpo.getOrderId();
                            row[6] = 0;
                            pickOrderMap.put(OrderTypeConst.TO.getName() + xoNum, row);
                        }
                    }
                    break;
                default:
                    // Order types without a case, NONE included, get an empty note, the NONE name
                    // as the order number, and no summary row.
                    pickItem.setNote("");
                    pickItem.setOrderNum(OrderTypeConst.NONE.getName());
                    break;
            }
            pickItemList.add(pickItem);
        }
        // The comparison uses the source tag's location, which is never null thanks to blank tags.
        // Integer.compare avoids overflow from subtraction, and List.sort is stable, so items with
        // equal sort orders keep their query order.
        pickItemList.sort((pickItem1, pickItem2) -> {
            int sortOrder1 = pickItem1.getTag().getLocation().getSortOrder();
            int sortOrder2 = pickItem2.getTag().getLocation().getSortOrder();
            return Integer.compare(sortOrder1, sortOrder2);
        });
        pick.setItemsList(new ArrayList<>(pickItemList));
        // Summary rows come from a HashMap, so their order does not follow the order in which the
        // items were read.
        pick.setOrdersList(new ArrayList<>(pickOrderMap.values()));
        return pick;
    }
    
    /**
     * Loads each distinct destination and source tag once, without tracking, then adds tracking
     * for all of them in one addTracking call that leaves out committed serials. A tag that cannot
     * be built is logged at debug level and left out of the map. getPick then falls back to a
     * blank source tag or to no destination tag.
     */
    private Map<Long, Tag> getTagMap(List<PickItemFpo> pickItemFpoList, Map<Integer, Location> locationMap) {
        Map<Long, Tag> tagMap = new HashMap<>();
        for (PickItemFpo pickItemFpo : pickItemFpoList) {
            try {
                long destTagId = pickItemFpo.getDestTagId();
                if (!tagMap.containsKey(destTagId)) {
                    TagFpo tagFpo = getTagRepository().findById(destTagId);
                    Tag tag = getTag(tagFpo, false, locationMap, false);
                    if (tag == null) {
                        throw new FbiException(FbiMessage.TAG_NOT_FOUND,
                                UtilFbiMessage.formatMessage(FbiMessage.TAG_NOT_FOUND, destTagId));
                    }
                    tagMap.put(tag.getTagID(), tag);
                }
            } catch (FbiException e) {
                // A destination failure does not stop the source tag of the same item from being
                // tried in the next block.
                FBLogger.debug("Tag not found. This is not a problem.", e);
            }
            try {
                long srcTagId = pickItemFpo.getTagId();
                if (!tagMap.containsKey(srcTagId)) {
                    TagFpo tagFpo = getTagRepository().findById(srcTagId);
                    Tag tag = getTag(tagFpo, false, locationMap, false);
                    if (tag == null) {
                        throw new FbiException(FbiMessage.TAG_NOT_FOUND,
                                UtilFbiMessage.formatMessage(FbiMessage.TAG_NOT_FOUND, srcTagId));
                    }
                    tagMap.put(tag.getTagID(), tag);
                }
            } catch (FbiException e) {
                FBLogger.debug("Tag not found. This is not a problem.", e);
            }
        }
        // Every tag in the map is passed on, tracked or not. addTracking only adds items to the
        // tags that have tracking rows or are serialized.
        addTracking(tagMap, false);
        return tagMap;
    }
    
    /**
     * Blank tags carry an empty LocationImpl so code that reads tag.getLocation(), such as the
     * pick item sort, never meets a null location.
     */
    private Tag setupBlankTag() {
        TagImpl tag = new TagImpl();
        tag.setLocation(new LocationImpl());
        return tag;
    }
    
    /**
     * SavePick first applies the SDK pick, using this service for its lookups. logicPick then
     * saves the pick. Finally the pick is reloaded by number with UOM conversions cleared, so the
     * caller gets what was stored rather than the object it passed in.
     */
    @FbNewTransactional
    public Pick savePickSdk(Pick pick, int userId) throws FbiException {
        SavePick savePick = new SavePick();
        savePick.savePickSDK(pick, userId, this);
        logicPick.savePick(pick);
        return getPick(pick.getPickNum(), true);
    }
    
    /**
     * Enforced only when the system property does not allow picking across location groups. In
     * that case a tag from another group throws LOCATION_GROUP_DIFF_SO naming the expected group,
     * or an empty name if that group no longer exists.
     */
    public void checkMultiLocationGroupPick(Tag tag, int locationGroupId) throws FbiException {
        if (!SystemPropertyConst.PICK_ALLOW_MULTI_LOCATION_GROUP_PICKING.getBoolean()) {
            if (tag.getLocation().getLocationGroupID() != locationGroupId) {
                String lgName = "";
                LocationGroupFpo locationGroupFpo = getLocationGroupRepository().findById(locationGroupId);
                if (locationGroupFpo != null) {
                    lgName = locationGroupFpo.getName();
                }
                throw new FbiException(FbiMessage.LOCATION_GROUP_DIFF_SO,
                        UtilFbiMessage.formatMessage(FbiMessage.LOCATION_GROUP_DIFF_SO, lgName));
            }
        }
    }
    
    /**
     * A location group id below 1 means no restriction and always passes. Otherwise the user needs
     * a user-to-group record for exactly that group id.
     */
    public boolean userHasAccess(int userId, int locationGroupId) {
        if (locationGroupId < 1) {
            return true;
        }
        List<UserToLgFpo> userToLgFpoList = getUserToLgRepository().findAllByUserId(userId);
        for (UserToLgFpo userToLgFpo : userToLgFpoList) {
            if (userToLgFpo.getLocationGroupId() == locationGroupId) {
                return true;
            }
        }
        return false;
    }
    
    public HashMap<String, ArrayList<LocationInfo>> getPickLocations(Pick pick) {
        return logicPick.getPickLocations(pick);
    }
    
    public HashMap<String, HashMap<Integer, Integer>> getDefaultLocationList(Pick pick) {
        return logicPick.getDefaultLocationList(pick);
    }

    /**
     * The number and id lookups both throw TO_NOT_FOUND on a miss and share the builder below.
     */
    @FbReadOnlyTransactional
    public TransferOrder getTransferOrder(String toNum) throws FbiException {
        XoFpo toFpo = getXoRepository().findByNum(toNum);
        if(toFpo == null){
            throw new FbiException(FbiMessage.TO_NOT_FOUND);
        }
        return getTransferOrder(toFpo);
    }

    @FbReadOnlyTransactional
    public TransferOrder getTransferOrder(int toId) throws FbiException {
        XoFpo toFpo = getXoRepository().findById(toId);
        if(toFpo == null){
            throw new FbiException(FbiMessage.TO_NOT_FOUND);
        }
        return getTransferOrder(toFpo);
    }

    /**
     * dataManager converts the record. User name, carrier and carrier service come from caches and
     * are set only when found. Both location groups are loaded in strict form, so a missing one
     * throws LOCATION_GROUP_NOT_FOUND. Memos, custom fields and TO order history are added last.
     */
    private TransferOrder getTransferOrder(XoFpo toFpo) throws FbiException{
        TransferOrder to = dataManager.getTransferOrder(toFpo);
        SysUserFpo sysUserFpo = CacheListType.USER.getFbData(toFpo.getUserId());
        if (sysUserFpo != null) {
            to.setUserName(sysUserFpo.getUserName());
        }
        CarrierSearch carrier = CacheListType.CARRIER.getFbData(toFpo.getCarrierId());
        if(carrier != null){
            to.setCarrierID(carrier.getId());
            to.setCarrierName(carrier.getName());
        }
        CarrierServiceFpo carrierServiceFpo = CacheListType.CARRIER_SERVICE.getFbData(toFpo.getCarrierServiceId());
        if(carrierServiceFpo != null){
            to.setCarrierServiceId(carrierServiceFpo.getId());
            to.setCarrierServiceName(carrierServiceFpo.getName());
        }
        // A main location tag id of zero or below, or one with no record, gives a blank tag rather
        // than an error.
        to.setMainLocaitonTag(getTag(toFpo.getMainLocationTagId()));
        
        to.setShipFromLG(getLocationGroup(toFpo.getFromLGId()));

        // The address is rebuilt from the flat from-address columns, with state and country looked
        // up in caches.
        AddressFpo addressFrom = new AddressFpo();
        // The address type is not stored, so it is hard coded as main office
        addressFrom.setType(AddressTypeConst.MAIN_OFFICE);
        addressFrom.setStreet(toFpo.getFromAddress());
        addressFrom.setAttn(toFpo.getFromAttn());
        addressFrom.setCity(toFpo.getFromCity());
        addressFrom.setName(toFpo.getFromName());
        addressFrom.setZip(toFpo.getFromZip());
        // The cache result is set as it is, so a missing state or country leaves that address
        // field null.
        addressFrom.setState(CacheListType.STATE.getFbData(toFpo.getFromStateId()));
        addressFrom.setCountry(CacheListType.COUNTRY.getFbData(toFpo.getFromCountryId()));
        to.setShipFrom(addressFrom);
        
        to.setShipToLG(getLocationGroup(toFpo.getShipToLGId()));
        AddressFpo addressTo = new AddressFpo();
        // The address type is not stored, so it is hard coded as main office
        addressTo.setType(AddressTypeConst.MAIN_OFFICE);
        addressTo.setStreet(toFpo.getShipToAddress());
        addressTo.setAttn(toFpo.getShipToAttn());
        addressTo.setCity(toFpo.getShipToCity());
        addressTo.setName(toFpo.getShipToName());
        addressTo.setZip(toFpo.getShipToZip());
        addressTo.setState(CacheListType.STATE.getFbData(toFpo.getShipToStateId()));
        addressTo.setCountry(CacheListType.COUNTRY.getFbData(toFpo.getShipToCountryId()));
        to.setShipTo(addressTo);

        List<TransferOrderItem> toItemList = new ArrayList<>();
        List<XoItemFpo> toItemFpoList = getXoItemRepository().findAllByXOId(toFpo.getId());
        for(XoItemFpo toItemFpo : toItemFpoList){
            TransferOrderItem toItem = dataManager.getTransferOrderItem(toItemFpo);
            // A part id of 0 or less gives an empty PartImpl. Otherwise the full part is loaded,
            // and a missing one throws PART_NOT_FOUND.
            if(toItemFpo.getPartId() > 0){
                toItem.setPart(getPart(toItemFpo.getPartId()));
            } else {
                toItem.setPart(new PartImpl());
            }
            toItem.setUOM(getUom(toItemFpo.getUomId()));
            toItemList.add(toItem);
        }
        to.setItemsList(toItemList);

        // getMemos reads the table id and id from the built transfer order itself, so this has to
        // run after dataManager has set them.
        to.setMemoList(getMemos(to));
        to.setCustomFieldMap(toFpo.getCustomFieldMap());
        
        to.setOrderHistoryList(getOrderHistory(OrderTypeConst.TO.getId(), to.getID()));
        return to;
    }
    
    /**
     * Loads the default pick locations of each BOM item and the BOM instructions.
     */
    @FbReadOnlyTransactional
    public void loadBomItemData(BOM bom) throws FbiException {
        // One location map serves every item of the BOM, so a location used by several items is
        // loaded once. getLocationOld throws for any linked location that no longer exists.
        Map<Integer, Location> locationMap = new HashMap<>();
        for (BOMItem bomItem : bom.getItems()) {
            List<Location> bomItemLocationList = getDefaultPickLocations(locationMap, bomItem.getID());
            bomItem.setDefaultPickLocations(bomItemLocationList);
        }
        // Adding Instructions List
        bom.setInstructionList(getBomInstructionItemRepository().findAllObjectsByBomId(bom.getID()));
    }

    /**
     * A missing id does not fail. An empty BomFpo is built into an empty BOM, whereas
     * getBom(String) returns null for a missing number.
     */
    @FbReadOnlyTransactional
    public BOM getBom(int bomId) throws FbiException {
        return getBom(bomId, new HashMap<>());
    }

    /**
     * Passes the caller's UOM cache on, so BOMs built for an MO reuse the UOMs already loaded for
     * it.
     */
    private BOM getBom(int bomId, Map<Integer, UOM> uomMap) throws FbiException {
        BomFpo bomFpo = getBomRepository().findById(bomId);
        if(bomFpo == null){
            bomFpo = new BomFpo();
        }
        return getBom(bomFpo, uomMap);
    }

    /**
     * A number with no BOM returns null instead of throwing.
     */
    @FbReadOnlyTransactional
    public BOM getBom(String bomNumber) throws FbiException {
        BomFpo bomFpo =  getBomRepository().findByNum(bomNumber);
        if(bomFpo == null){
            return null;
        }
        return getBom(bomFpo);
    }
    
    public BOM getBom(BomFpo bomFpo) throws FbiException {
        return getBom(bomFpo, new HashMap<>());
    }

    /**
     * Copies the header fields, then loads default pick locations, item groups and items. The
     * items share uomMap, so each UOM id is resolved once per BOM, or once per MO when getMo is
     * the caller. The user name is set only when the user is in the cache.
     */
    private BOM getBom(BomFpo bomFpo, Map<Integer, UOM> uomMap) throws FbiException {
        BOM bom = new BOMImpl();
        bom.setActive(bomFpo.isActiveFlag());
        bom.setAutoCreateType(BOMAutoCreateTypeConst.getConst(bomFpo.getAutoCreateTypeId()));
        bom.setConfigurable(bomFpo.isConfigurable());
        bom.setDateCreated(bomFpo.getDateCreated());
        bom.setDateLastModified(bomFpo.getDateLastModified());
        bom.setDescription(bomFpo.getDescription());
        bom.setEstimatedDuration(bomFpo.getEstimatedDuration());
        bom.setID(bomFpo.getId());
        bom.setNum(bomFpo.getNum());
        bom.setQBClassId(bomFpo.getQbClassId());
        bom.setDefaultCalCategoryId(bomFpo.getDefaultCalCategoryId());
        bom.setNote(bomFpo.getNote());
        bom.setPickFromLocation(bomFpo.isPickFromLocation());
        bom.setRevision(bomFpo.getRevision());
        bom.setStatisticsDateRange(bomFpo.getStatisticsDateRange());
        bom.setUrl(bomFpo.getUrl());
        SysUserFpo sysUserFpo = CacheListType.USER.getFbData(bomFpo.getUserId());
        if(sysUserFpo != null){
            bom.setUserName(sysUserFpo.getUserName());
        }
        List<BomToLocationFpo> bomLocationFpoList = getBomToLocationRepository().findAllByBomId(bomFpo.getId());
        List<Location> bomLocationList = new ArrayList<>();
        for (BomToLocationFpo bomLocationFpo : bomLocationFpoList) {
            // Strict lookup: a removed default location makes the whole BOM load fail with
            // LOCATION_NOT_FOUND.
            Location bomLocation = getLocationOld(bomLocationFpo.getLocationId());
            bomLocationList.add(bomLocation);
        }
        bom.setDefaultPickLocations(bomLocationList);
        List<BomItemGroupFpo> bomItemGroupFpoList = getBomItemGroupRepository().findAllByBomId(bomFpo.getId());
        List<BOMItemGroup> bomItemGroupList = new ArrayList<>();
        for(BomItemGroupFpo bomItemGroupFpo : bomItemGroupFpoList){
            BOMItemGroup bomItemGroup = getBomItemGroup(bomItemGroupFpo);
            bomItemGroupList.add(bomItemGroup);
        }
        bom.setItemGroups(bomItemGroupList);
        List<BomItemFpo> bomItemFpoList = getBomItemRepository().findAllByBomId(bomFpo.getId());
        //Cache uoms for bom items
        List<BOMItem> bomItemList = new ArrayList<>();
        for(BomItemFpo bomItemFpo : bomItemFpoList){
            // Each item is built without its default pick locations. loadBomItemData adds those
            // when a caller needs them.
            bomItemList.add(getBomItem(bomItemFpo, uomMap));
        }
        bom.setItems(bomItemList);
        bom.setMemoList(getMemos(bom));
        bom.setCustomFieldMap(bomFpo.getCustomFieldMap());
        return bom;
    }

    @FbReadOnlyTransactional
    public BOMItemGroup getBomItemGroup(int bomItemGroupId){
        BomItemGroupFpo bomItemGroupFpo = getBomItemGroupRepository().findById(bomItemGroupId);
        return getBomItemGroup(bomItemGroupFpo);
    }

    /**
     * Copies id, name, prompt and sort order only. The items of the group are found through their
     * group id on the BOM's item list.
     */
    public BOMItemGroup getBomItemGroup(BomItemGroupFpo bomItemGroupFpo) {
        BOMItemGroup bomItemGroup = new BOMItemGroupImpl();
        bomItemGroup.setID(bomItemGroupFpo.getId());
        bomItemGroup.setName(bomItemGroupFpo.getName());
        bomItemGroup.setPrompt(bomItemGroupFpo.getPrompt());
        bomItemGroup.setSortOrder(bomItemGroupFpo.getSortOrder());
        return bomItemGroup;
    }

    /**
     * Uses a fresh UOM cache, so only repeated UOMs inside this one item would benefit, and an
     * item has just one.
     */
    public BOMItem getBomItem(BomItemFpo bomItemFpo) {
        return getBomItem(bomItemFpo, new HashMap<>());
    }
        
    private BOMItem getBomItem(BomItemFpo bomItemFpo, Map<Integer, UOM> uomMap) {
        // A UOM id of 0 or less leaves the item without a UOM. The stage BOM is looked up only for
        // a positive stage id, and its id, number and description are copied only when the record
        // exists.
        int uomId;
        int bomItemId = bomItemFpo.getId();
        BOMItem bomItem = new BOMItemImpl();
        bomItem.setAddToService(bomItemFpo.isAddToService());
        bomItem.setBomID(bomItemFpo.getBomId());
        bomItem.setDescription(bomItemFpo.getDescription());
        bomItem.setGroupDefault(bomItemFpo.isGroupDefault());
        bomItem.setGroupID(bomItemFpo.getBomItemGroupId());
        bomItem.setID(bomItemId);
        bomItem.setQtyMax(bomItemFpo.getMaxQty());
        bomItem.setQtyMin(bomItemFpo.getMinQty());
        bomItem.setOneTimeItem(bomItemFpo.isOneTimeItem());
        bomItem.setPriceAdjustment(bomItemFpo.getPriceAdjustment());
        bomItem.setQty(bomItemFpo.getQuantity());
        bomItem.setSortIDConfig(bomItemFpo.getSortIdConfig());
        bomItem.setStage(bomItemFpo.isStage());
        bomItem.setType(BOMItemTypeConst.getConst(bomItemFpo.getTypeId()));
        bomItem.setVariableQty(bomItemFpo.isVariableQty());
        bomItem.setUseItemLocation(bomItemFpo.isUseItemLocation());
        bomItem.setCustomFieldMap(bomItemFpo.getCustomFieldMap());
        uomId = bomItemFpo.getUomId();
        // The caller's map caches UOMs by id. Ten items in the same UOM resolve it once and share
        // one UOM object.
        if (uomId > 0) {
            if(!uomMap.containsKey(uomId)){
                UOM uom = UOMUtil.getUom(uomId, true);
                uomMap.put(uomId, uom);
            }
            bomItem.setUOM(uomMap.get(uomId));
        }
        bomItem.setPartId(bomItemFpo.getPartId());
        bomItem.setProductID(bomItemFpo.getProductId());
        // A stage BOM that no longer exists leaves the stage fields unset without an error.
        if (bomItemFpo.getStageBomId() > 0) {
            BomFpo stageBom = getBomRepository().findById(bomItemFpo.getStageBomId());
            if (stageBom != null) {
                bomItem.setStageBOMID(stageBom.getId());
                bomItem.setStageBOMNum(stageBom.getNum());
                bomItem.setStageBOMDescription(stageBom.getDescription());
            }
        }
        return bomItem;
    }
    
    /**
     * Returns the BOM item's locations in the order of the link records, reusing and filling the
     * caller's map. A removed location throws LOCATION_NOT_FOUND.
     */
    public List<Location> getDefaultPickLocations(Map<Integer, Location> locationMap, int bomItemId) throws FbiException {
        List<BomItemToLocationFpo> bomItemLocationFpoList = getBomItemToLocationRepository().findAllByBomItemId(bomItemId);
        List<Location> bomItemLocationList = new ArrayList<>();
        for (BomItemToLocationFpo bomItemLocationFpo : bomItemLocationFpoList) {
            int locationId = bomItemLocationFpo.getLocationId();
            if (!locationMap.containsKey(locationId)) {
                Location bomItemLoc = getLocationOld(locationId);
                locationMap.put(locationId, bomItemLoc);
            }
            bomItemLocationList.add(locationMap.get(locationId));
        }
        return bomItemLocationList;
    }

    /**
     * All four MO lookups throw MO_NOT_FOUND on a miss and share one builder.
     */
    @FbReadOnlyTransactional
    public MO getMo(String moNumber) throws FbiException {
        ManufactureOrderFpo moFpo = getManufactureOrderRepository().findByNum(moNumber);
        if(moFpo == null){
            throw new FbiException(FbiMessage.MO_NOT_FOUND);
        }
        return getMo(moFpo);
    }

    @FbReadOnlyTransactional
    public MO getMo(int moId) throws FbiException {
        ManufactureOrderFpo moFpo = getManufactureOrderRepository().findById(moId);
        if(moFpo == null){
            throw new FbiException(FbiMessage.MO_NOT_FOUND);
        }
        return getMo(moFpo);
    }

    @FbReadOnlyTransactional
    public MO getMoByWoNum(String woNum) throws FbiException {
        ManufactureOrderFpo moFpo = getManufactureOrderRepository().findByWONum(woNum);
        if(moFpo == null){
            throw new FbiException(FbiMessage.MO_NOT_FOUND);
        }
        return getMo(moFpo);
    }

    @FbReadOnlyTransactional
    public MO getMoByWoId(int woId) throws FbiException {
        ManufactureOrderFpo moFpo = getManufactureOrderRepository().findByWOId(woId);
        if(moFpo == null){
            throw new FbiException(FbiMessage.MO_NOT_FOUND);
        }
        return getMo(moFpo);
    }

    /**
     * Loads the header, the location group in strict form, the QB class and the user, then the
     * items and the work orders. The built item list is handed to each work order, which reuses
     * the matching items instead of reloading them. Percent complete is computed last because it
     * reads the work orders' status.
     */
    private MO getMo(ManufactureOrderFpo moFpo) throws FbiException {
        MO mo = new MOImpl();
        mo.setDateCompleted(moFpo.getDateCompleted());
        mo.setDateCreated(moFpo.getDateCreated());
        mo.setDateIssued(moFpo.getDateIssued());
        mo.setDateLastModified(moFpo.getDateLastModified());
        mo.setDateScheduled(moFpo.getDateScheduled());
        mo.setID(moFpo.getId());
        mo.setLocGroup(getLocationGroup(moFpo.getLocationGroupId()));
        mo.setNote(moFpo.getNote());
        mo.setNum(moFpo.getNum());
        mo.setRevision(moFpo.getRevision());
        mo.setStatus(MOStatusConst.getConst(moFpo.getStatusId()));
        mo.setSOID(moFpo.getSoId());
        mo.setUrl(moFpo.getUrl());
        // With no matching QB class in the cache, the MO shows "None" with id 1.
        QBClassSearch qbClass = CacheListType.QB_CLASS.getFbData(moFpo.getQbClassId());
        if (qbClass != null) {
            mo.setQbClassID(qbClass.getId());
            mo.setQbClass(qbClass.getName());
        } else {
            mo.setQbClass("None");
            mo.setQbClassID(1);
        }
        SysUserFpo sysUserFpo = CacheListType.USER.getFbData(moFpo.getUserId());
        if (sysUserFpo != null) {
            mo.setUserName(sysUserFpo.getUserName());
        }
        // Created once per MO and shared by all its items, so each BOM and each UOM is built once
        // for the whole MO.
        Map<Integer, UOM> uomMap = new HashMap<>();
        Map<Integer, BOM> bomMap = new HashMap<>();
        List<ManufactureOrderItemFpo> moItemFpoList = getManufactureOrderItemRepository().findAllByMOId(moFpo.getId());
        List<MOItem> moItems = new ArrayList<>();
        for (ManufactureOrderItemFpo moItemFpo : moItemFpoList) {
            moItems.add(getMoItem(moItemFpo, false, uomMap, bomMap));
        }
        mo.setItems(moItems);
        // getSo returns null when there is no sales order, so callers must expect a null SO on the
        // MO.
        mo.setSO(getSo(mo.getSOID()));

        // Work Orders
        List<WorkOrderFpo> woFpoList = getWorkOrderRepository().findAllByMoId(moFpo.getId());
        List<WO> woList = new ArrayList<>();
        for(WorkOrderFpo woFpo : woFpoList){
            // Only the UOM cache is shared with the work orders. Each WO builds its own BOM cache
            // for the MO items it has to load itself.
            WO wo = getWo(woFpo, moItems, uomMap);
            woList.add(wo);
        }
        mo.setWorkOrders(woList);
        
        // Memos
        mo.setMemoList(getMemos(mo));
        
        // Custom Fields
        mo.setCustomFieldMap(moFpo.getCustomFieldMap());
        
        // Calculate Percent Complete
        mo.setPercentComplete(calculatePercentageComplete(mo));
        return mo;
    }

    /**
     * Entered or VOID gives 0, and fulfilled or CLOSED_SHORT gives 1, whatever the work orders
     * say. Otherwise the result is the share of WOs whose status is FULFILLED: 1 of 3 gives about
     * 0.333, and no WOs or none finished gives 0.
     */
    private double calculatePercentageComplete(MO mo) {
        // set percentage to 0 if on status entered or void
        if(mo.getStatus().isEntered() || mo.getStatus() == MOStatusConst.VOID){
            return 0;
        }
        // set percentage to 1 if fulfilled or closed short
        if(mo.getStatus().isFulfilled() || mo.getStatus() == MOStatusConst.CLOSED_SHORT){
            return 1;
        }
        List<WO> woList = mo.getWorkOrders();
        int totalWoCount = woList.size();
        //if there are no work orders, set percentage to 0
        if(totalWoCount == 0){
            return 0;
        }
        //Calculate count of all finished child work orders
        int finishedWoCount = 0;
        for(WO wo : woList){
            if(wo.getStatus() == WOStatusConst.FULFILLED) {
                finishedWoCount++;
            }
        }
        //Return the ratio of finished work orders
        if(finishedWoCount == 0){
            return 0;
        }
        return (double)finishedWoCount/(double)totalWoCount;
    }

    /**
     * Returns a light SalesOrder for the MO header, or null for an id below 1 or no record. Only
     * number, note, dates, status, customer and id are filled.
     */
    private SalesOrder getSo(int soId) {
        if (soId < 1) {
            return null;
        }
        SalesOrderFpo soFpo = getSoRepository().findById(soId);
        if (soFpo == null || soFpo.getId() < 1) {
            return null;
        }
        SalesOrder so = new SalesOrderImpl();
        so.setNumber(soFpo.getNum());
        so.setNote(soFpo.getNote());
        so.setDateIssued(soFpo.getDateIssued());
        so.setDateFistShip(soFpo.getDateFirstShip());
        so.setStatus(soFpo.getStatusId());
        // Customer name and id come from the customer cache.
        CustomerSearchImpl customerSearch = CacheListType.CUSTOMER.getFbData(soFpo.getCustomerId());
        so.setCustomerName(customerSearch.getName());
        so.setCustomerID(customerSearch.getId());
        so.setID(soFpo.getId());
        return so;
    }

    /**
     * Uses a fresh UOM cache but the caller's BOM cache, so a BOM found here is shared with the
     * other items of the same WO.
     */
    private MOItem getMoItem(int moItemId, Map<Integer, BOM> bomMap) throws FbiException {
        // This was created for the Work Order which only has Mo Item Id
        ManufactureOrderItemFpo moItemFpo = getManufactureOrderItemRepository().findById(moItemId);
        if(moItemFpo == null){
            return null;
        }
        return getMoItem(moItemFpo, false, new HashMap<>(), bomMap);
    }

    /**
     * Uses fresh caches. getWoItem calls it for a stage child, so that child's BOM is built again
     * every time.
     */
    private MOItem getMoItem(ManufactureOrderItemFpo moItemFpo) throws FbiException{
        return getMoItem(moItemFpo, false, new HashMap<>(), new HashMap<>());
    }

    /**
     * @param forceHasSo - Optional value to 'force' the has SO attribute to true
     */
    public MOItem getMoItem(ManufactureOrderItemFpo moItemFpo, boolean forceHasSo, Map<Integer, BOM> bomMap) throws FbiException {
        // Public entry with a fresh UOM cache and the caller's BOM cache.
        return getMoItem(moItemFpo, forceHasSo, new HashMap<>(), bomMap);
    }

    /**
     * Copies the item fields, then links its BOM, BOM item and part. BOMs are cached in bomMap by
     * id and built with the shared uomMap.
     */
    private MOItem getMoItem(ManufactureOrderItemFpo moItemFpo, boolean forceHasSo, Map<Integer, UOM> uomMap, Map<Integer, BOM> bomMap) throws FbiException {
        MOItem moItem = new MOItem();
        moItem.setAddToService(moItemFpo.isAddToService());
        moItem.setDescription(moItemFpo.getDescription());
        moItem.setID(moItemFpo.getId());
        moItem.setOneTimeItem(moItemFpo.isOneTimeItem());
        moItem.setParentItemID(moItemFpo.getParentId());
        moItem.setQtyToFulfill(moItemFpo.getQtyToFulfill());
        moItem.setQtyFulfilled(moItemFpo.getQtyFulfilled());
        moItem.setStage(moItemFpo.isStage());
        moItem.setStatus(MOItemStatusConst.getConst(moItemFpo.getStatusId()));
        moItem.setType(BOMItemTypeConst.getConst(moItemFpo.getTypeId()));
        moItem.setDateScheduled(moItemFpo.getDateScheduled());
        moItem.setDateScheduledToStart(moItemFpo.getDateScheduledToStart());
        moItem.setInstructionNote(moItemFpo.getInstructionNote());
        moItem.setSortID(moItemFpo.getSortIdInstruct());
        moItem.setPriceAdjustment(moItemFpo.getPriceAdjustment());
        moItem.setPriorityID(moItemFpo.getPriorityId());
        int uomId = moItemFpo.getUomId();
        if (uomId > 0) {
            // computeIfAbsent resolves each UOM id once per shared map.
            UOM uom = uomMap.computeIfAbsent(uomId, uomId1 -> UOMUtil.getUom(uomId1, true));
            moItem.setUOM(uom);
        }
        /*
         * If the MO item's BOM id is greater than 0 then we will add the BOM Data
         */
        int bomId = moItemFpo.getBomId();
        if (bomId > 0) {
            if (!bomMap.containsKey(bomId)) {
                BOM bom = getBom(bomId, uomMap);
                bomMap.put(bomId, bom);
            }
            moItem.setBom(bomMap.get(bomId));
        }
        // The BOM item is first looked for among the BOM's own items, so it is the same object the
        // BOM holds. It is loaded from the repository only when it is not found there.
        if (moItemFpo.getBomItemId() > 0) {
            // Try to pull the BomItem data from the BOM items
            if (moItem.getBom() != null) {
                for (BOMItem bomItem : moItem.getBom().getItems()) {
                    if (bomItem.getID() == moItemFpo.getBomItemId()) {
                        moItem.setBomItem(bomItem);
                        break;
                    }
                }
            }
            // If it wasn't found in the BOM, load the BOM Item directly
            if (moItem.getBomItem() == null) {
                BomItemFpo bomItemFpo = getBomItemRepository().findById(moItemFpo.getBomItemId());
                moItem.setBomItem(getBomItem(bomItemFpo, uomMap));
            }
        }
        if (moItemFpo.getPartId() > 0) {
            // If the BOM item's part id equals moItem's part id there no need to create a part record object
            if ((moItem.getBomItem() == null) || (moItem.getBomItem().getID() <= 0)
                    || (moItemFpo.getPartId() != moItem.getBomItem().getPartId())) {
                moItem.setPartId(moItemFpo.getPartId());
            } else {
                moItem.setPartId(moItem.getBomItem().getPartId());
            }
        }
        moItem.setStageLevel(moItemFpo.getStageLevel());
        moItem.setMOId(moItemFpo.getMoId());
        // The QB class is set only when found in the cache. Unlike the MO header, there is no
        // "None" default here.
        QBClassSearch qbClass = CacheListType.QB_CLASS.getFbData(moItemFpo.getQbClassId());
        if(qbClass != null){
            moItem.setQbClassID(qbClass.getId());
            moItem.setQbClass(qbClass.getName());
        }
        
        // Check to see if the MO item has an SO
        if (forceHasSo) {
            moItem.setHasSO(true);
        } else {
            // One query per MO item, which is skipped when forceHasSo is set. hasSO is true when
            // any SO item links to this MO item.
            List<SoItemToMoItemFpo> soItemList = getSoItemToMoItemRepository().findAllByMoItemId(moItem.getID());
            moItem.setHasSO(!soItemList.isEmpty());
        }
        return moItem;
    }

    /**
     * Builds the WO with no MO items to reuse, so each WO item loads its own MO item and BOM.
     */
    @FbReadOnlyTransactional
    public WO getWo(int woId) throws FbiException {
        WorkOrderFpo woFpo = getWorkOrderRepository().findById(woId);
        if(woFpo == null){
            throw new FbiException(FbiMessage.WO_NOT_FOUND);
        }
        return getWo(woFpo, null);
    }

    @FbReadOnlyTransactional
    public WO getWo(String woNum) throws FbiException {
        WorkOrderFpo woFpo = getWorkOrderRepository().findByNum(woNum);
        if(woFpo == null){
            throw new FbiException(FbiMessage.WO_NOT_FOUND);
        }
        return getWo(woFpo, null);
    }

    /**
     * One UOM cache is shared across the MO's work orders, but each WO still builds its own BOM
     * cache.
     */
    public List<WO> getWoByMoId(int moId) throws FbiException {
        List<WorkOrderFpo> woFpoList = getWorkOrderRepository().findAllByMoId(moId);
        List<WO> woList = new ArrayList<>();
        Map<Integer, UOM> uomMap = new HashMap<>();
        for(WorkOrderFpo woFpo : woFpoList){
            woList.add(getWo(woFpo, null, uomMap));
        }
        return woList;
    }

    private WO getWo(WorkOrderFpo woFPO, List<MOItem> moItems) throws FbiException {
        return getWo(woFPO, moItems, new HashMap<>());
    }

    /**
     * Copies the header fields, then links location, QB class, users, items and memos. Each WO
     * item is matched to a passed MO item by MO item id, and without a match getWoItem loads the
     * MO item itself.
     */
    private WO getWo(WorkOrderFpo woFpo, List<MOItem> moItemList, Map<Integer, UOM> uomMap) throws FbiException {
        if(moItemList == null){
            moItemList = new ArrayList<>();
        }
        WO wo = new WOImpl();
        wo.setCost(woFpo.getCost());
        wo.setDateCreated(woFpo.getDateCreated());
        wo.setDateFinished(woFpo.getDateFinished());
        wo.setDateScheduled(woFpo.getDateScheduled());
        wo.setDateScheduledToStart(woFpo.getDateScheduledToStart());
        wo.setDateStarted(woFpo.getDateStarted());
        wo.setDateLastModified(woFpo.getDateLastModified());
        wo.setID(woFpo.getId());
        // Strict lookups: a missing location throws LOCATION_NOT_FOUND and a missing owning user
        // throws USER_NOT_FOUND, so the WO cannot be built without them.
        wo.setLocation(getLocationOld(woFpo.getLocationId()));
        wo.setMoItemID(woFpo.getMoItemId());
        wo.setNote(woFpo.getNote());
        wo.setNum(woFpo.getNum());
        wo.setQtyOrdered(woFpo.getQtyOrdered());
        wo.setQtyScrapped(woFpo.getQtyScrapped());
        wo.setQtyTarget(woFpo.getQtyTarget());
        wo.setStatus(WOStatusConst.getConst(woFpo.getStatusId()));
        wo.setCustomerID(woFpo.getCustomerId());
        wo.setPriorityID(woFpo.getPriorityId());
        wo.setCalCategoryId(woFpo.getCalCategoryId());
        QBClassSearch qbClass = CacheListType.QB_CLASS.getFbData(woFpo.getQbClassId());
        if(qbClass != null){
            wo.setQbClassID(qbClass.getId());
            wo.setQbClass(qbClass.getName());
        }
        wo.setUser(getUser(woFpo.getUserId()));
        // Add in Assigned Users
        List<User> assignedUserList = getAssignedUserList(woFpo.getId());
        wo.setAssignedUsers(assignedUserList);

        // Get WO Items List
        List<WorkOrderItemFpo> woItemFpoList = getWoItemRepository().findAllByWorkOrderId(woFpo.getId());
        // One BOM cache per WO, shared by all of its items whose MO item has to be loaded here.
        Map<Integer, BOM> bomMap = new HashMap<>();
        List<WOItem> woItemList = new ArrayList<>();
        for (WorkOrderItemFpo woItemFpo : woItemFpoList) {
            MOItem moItem = null;
            // Check MO Item list for matching item
            for (MOItem moItemTest : moItemList) {
                // Linear search, so a WO with n items against an MO with m items costs up to n
                // times m comparisons.
                if (moItemTest.getID() == woItemFpo.getMoItemId()) {
                    moItem = moItemTest;
                    break;
                }
            }
            // Create new WO Item source and add it to Work Order
            WOItem woItem = getWoItem(woItemFpo, moItem, uomMap, bomMap);
            // Every item takes the WO's scheduled date, which replaces any date the item had.
            woItem.setDateScheduled(wo.getDateScheduled());
            woItemList.add(woItem);
        }
        wo.setItems(woItemList);
        //Add the memos to the record
        wo.setMemoList(getMemos(wo));

        return wo;
    }

    /**
     * Every assigned user must be in the user cache. One missing user aborts the list with
     * USER_NOT_FOUND.
     */
    public List<User> getAssignedUserList(int woId) throws FbiException {
        List<WorkOrderAssignedUsersFpo> assignedUsersFpoList = getWorkOrderAssignedUsersRepository().findAllByWoId(woId);
        List<User> assignedUserList = new ArrayList<>();
        for(WorkOrderAssignedUsersFpo assignedUser : assignedUsersFpoList){
            User user = getUser(assignedUser.getUserId());
            assignedUserList.add(user);
        }
        return assignedUserList;
    }

    /**
     * Public entry with fresh caches, so nothing loaded here is shared with other items.
     */
    public WOItem getWoItem(WorkOrderItemFpo woItemFpo, MOItem moItem) throws FbiException {
        return getWoItem(woItemFpo, moItem, new HashMap<>(), new HashMap<>());
    }

    /**
     * A null moItem is first loaded by the record's MO item id.
     */
    private WOItem getWoItem(WorkOrderItemFpo woItemFpo, MOItem moItem, Map<Integer, UOM> uomMap, Map<Integer, BOM> bomMap) throws FbiException{
        if(moItem == null){
            moItem = getMoItem(woItemFpo.getMoItemId(), bomMap);
        }
        // An MO item that was neither passed nor found becomes an empty MOItem, so the BOM and
        // stage checks below never read from null.
        if (moItem == null) {
            moItem = new MOItem();
        }
        WOItem woItem = new WOItemImpl();
        woItem.setCost(woItemFpo.getCost());
        woItem.setDescription(woItemFpo.getDescription());
        woItem.setID(woItemFpo.getId());
        woItem.setMoItemID(woItemFpo.getMoItemId());
        woItem.setOneTimeItem(woItemFpo.isOneTimeItem());
        woItem.setPartId(woItemFpo.getPartId());
        int uomId = woItemFpo.getUomId();
        if (uomId > 0) {
            UOM uom = uomMap.computeIfAbsent(uomId, uomId1 -> UOMUtil.getUom(uomId1, true));
            woItem.setUOM(uom);
        }
        woItem.setQtyScrapped(woItemFpo.getQtyScrapped());
        // The target and the original quantity to fulfil both start at the record's target
        // quantity, so callers can later compare a changed target against it.
        woItem.setQtyToFulfill(woItemFpo.getQtyTarget());
        woItem.setOriginalQtyToFulfill(woItemFpo.getQtyTarget());
        woItem.setQtyUsed(woItemFpo.getQtyUsed());
        woItem.setType(BOMItemTypeConst.getConst(woItemFpo.getTypeId()));
        // Tracking is read from the WO item record through the record-based getTracking, so serial
        // boxes found there carry id 0.
        woItem.setTracking(getTracking(RecordTypeConst.WO_ITEM, woItem.getID()));
        woItem.setSortID(woItemFpo.getSortId());
        // Pick type rule: an item with no part, or with a part that is not pickable, is NONE.
        // Other items start NORMAL and become PFL when the MO item's BOM picks from location. A
        // stage item with exactly one child whose BOM is BUILD_TO_ORDER becomes BTO, which
        // overrides PFL.
        woItem.setPickItemType(PickItemTypeConst.NORMAL);
        if(woItem.getPartId() > 0 && woItem.getPartSearch().isPickable()){
            if(moItem.getBom() != null && moItem.getBom().isPickFromLocation()){
                woItem.setPickItemType(PickItemTypeConst.PFL);
            }
            // Check if this is a stage level bom
            if (moItem.isStage()) {
                // Get all mo items that have the current mo item as a parent. If exactly one is found and its BOM is
                // build to order, the item is picked as BTO; otherwise it stays normal
                List<ManufactureOrderItemFpo> moItemFpoList = getManufactureOrderItemRepository().findAllByParentId(woItem.getMoItemID());
                // Example: a stage item with two child MO items keeps NORMAL or PFL, and so does
                // one with no children.
                if (moItemFpoList.size() == 1) {
                    MOItem child = getMoItem(moItemFpoList.get(0));
                    if (child.getBom().getAutoCreateType() == BOMAutoCreateTypeConst.BUILD_TO_ORDER) {
                        woItem.setPickItemType(PickItemTypeConst.BTO);
                    }
                }
            }
        } else {
            woItem.setPickItemType(PickItemTypeConst.NONE);
        }
        return woItem;
    }
    
    /**
     * Works for any record that reports its table id and id, such as a BOM, MO, WO or transfer
     * order. The two nulls are passed to the repository as they are.
     */
    public List<Memo> getMemos(Memos memos) {
        List<Memo> memoList = new ArrayList<>();
        List<MemoFpo> memoFpoList = getMemoRepository().findAllByTableIdAndRecordId(memos.getTableID(), memos.getID(), null, null);
        for (MemoFpo memoFpo : memoFpoList) {
            Memo memo = new MemoImpl();
            memo.setID(memoFpo.getId());
            memo.setMemo(memoFpo.getMemo());
            memo.setUserName(memoFpo.getUserName());
            memo.setDateCreated(memoFpo.getDateCreated());
            memoList.add(memo);
        }
        return memoList;
    }

    /**
     * Builds the history entries of an order. Each linked record is checked to still exist in the
     * table the entry names, which must be the PO, SO, WO, XO, pick, receipt or ship table. If it
     * is gone, or the table is none of those, the table and record ids are reset to 0 and saved at
     * once. This read therefore also writes, and the entry shows no link from then on.
     */
    private List<OrderHistory> getOrderHistory(int orderTypeId, int orderId) {
        List<OrderHistory> historyList = new ArrayList<>();
        List<OrderHistoryFpo> historyFpoList = getOrderHistoryRepository().findAllByOrder(orderTypeId, orderId);
        for(OrderHistoryFpo orderHistoryFpo : historyFpoList){
            OrderHistory orderHistory = new OrderHistoryImpl();
            orderHistory.setComment(orderHistoryFpo.getComment());
            orderHistory.setDateCreated(orderHistoryFpo.getDateCreated());
            orderHistory.setID(orderHistoryFpo.getId());
            // An entry whose record id is 0 or below shows no link and costs no lookup.
            if(orderHistoryFpo.getRecordId() > 0){
                FbEntity fbEntity = null;
                if(orderHistoryFpo.getTableId() == RecordTypeConst.PO.getId()){
                    fbEntity = getPoRepository().findById(orderHistoryFpo.getRecordId());
                } else if(orderHistoryFpo.getTableId() == RecordTypeConst.SO.getId()){
                    fbEntity = getSoRepository().findById(orderHistoryFpo.getRecordId());
                } else if(orderHistoryFpo.getTableId() == RecordTypeConst.WO.getId()){
                    fbEntity = getWorkOrderRepository().findById(orderHistoryFpo.getRecordId());
                } else if(orderHistoryFpo.getTableId() == RecordTypeConst.XO.getId()){
                    fbEntity = getXoRepository().findById(orderHistoryFpo.getRecordId());
                } else if(orderHistoryFpo.getTableId() == RecordTypeConst.PICK.getId()){
                    fbEntity = getPickRepository().findById(orderHistoryFpo.getRecordId());
                } else if(orderHistoryFpo.getTableId() == RecordTypeConst.RECEIPT.getId()){
                    fbEntity = getReceiptRepository().findById(orderHistoryFpo.getRecordId());
                } else if(orderHistoryFpo.getTableId() == RecordTypeConst.SHIP.getId()){
                    fbEntity = getShipRepository().findById(orderHistoryFpo.getRecordId());
                }
                // The saved record replaces orderHistoryFpo, and its zero ids are then copied to
                // the entry.
                if(fbEntity == null){
                    orderHistoryFpo.setTableId(0);
                    orderHistoryFpo.setRecordId(0);
                    orderHistoryFpo = getOrderHistoryRepository().save(orderHistoryFpo);
                }
                orderHistory.setRecordID(orderHistoryFpo.getRecordId());
                orderHistory.setTableID(orderHistoryFpo.getTableId());
            } else {
                orderHistory.setRecordID(0);
                orderHistory.setTableID(0);
            }
            // The user name comes from the user cache by the entry's user id.
            SysUserFpo sysUserFpo = CacheListType.USER.getFbData(orderHistoryFpo.getUserId());
            orderHistory.setUserName(sysUserFpo.getUserName());
            historyList.add(orderHistory);
        }
        return historyList;
    }

    /**
     * All fields of the table are read. When activeOnly is set, inactive ones are skipped here
     * rather than in the query.
     */
    public List<CustomField> getCustomFields(int tableId, boolean activeOnly) {
        List<CustomField> customFieldList = new ArrayList<>();
        List<CustomFieldFpo> customFieldFpoList = getCustomFieldRepository().findByTableId(tableId);
        for (CustomFieldFpo customFieldFpo : customFieldFpoList) {
            if(activeOnly && !customFieldFpo.isActiveFlag()){
                continue;
            }
            CustomField customField = new CustomFieldImpl();
            customField.setID(customFieldFpo.getId());
            customField.setName(customFieldFpo.getName());
            customField.setDescription(customFieldFpo.getDescription());
            customField.setTypeID(customFieldFpo.getCustomFieldTypeId());
            customField.setSortOrder(customFieldFpo.getSortOrder());
            customField.setRequired(customFieldFpo.isRequired());
            customField.setActive(customFieldFpo.isActiveFlag());
            customField.setAccessRight(customFieldFpo.isAccessRight());
            // A field tied to a list gets that list and its items loaded again for that field, so
            // two fields on one list load it twice.
            if (customFieldFpo.getListId() > 0) {
                CustomList customList = getCustomList(customFieldFpo.getListId());
                customField.setCustomList(customList);
            }
            customFieldList.add(customField);
        }
        return customFieldList;
    }
    
    /**
     * Copies the list and all of its items in the order the repository returns them.
     */
    private CustomList getCustomList(int listId) {
        CustomListFpo customListFpo = getCustomListRepository().findById(listId);
        CustomList customList = new CustomListImpl();
        customList.setID(customListFpo.getId());
        customList.setName(customListFpo.getName());
        customList.setDescription(customListFpo.getDescription());
        ArrayList<CustomListItem> customItemList = new ArrayList<CustomListItem>();
        List<CustomListItemFpo> customItemFpoList = getCustomListItemRepository().findAllByListId(customListFpo.getId());
        for (CustomListItemFpo customItemFpo : customItemFpoList) {
            CustomListItem customListItem = new CustomListItemImpl();
            customListItem.setID(customItemFpo.getId());
            customListItem.setName(customItemFpo.getName());
            customListItem.setDescription(customItemFpo.getDescription());
            customItemList.add(customListItem);
        }
        customList.setCustomListItems(customItemList);
        return customList;
    }

    /**
     * Returns every cost rule of the vendor across all parts. Each rule keeps its part id so the
     * caller can filter it.
     */
    @FbReadOnlyTransactional
    public ArrayList<VendorCostRule> getVendorCostRules(int vendorId) {
        ArrayList<VendorCostRule> vendorCostRuleList = new ArrayList<>();
        List<VendorCostRuleFpo> vendorCostRuleFpoList = getVendorCostRuleRepository().findAllByVendorId(vendorId);
        for(VendorCostRuleFpo vendorCostRuleFpo : vendorCostRuleFpoList){
            VendorCostRule vendorCostRule = getVendorCostRule(vendorCostRuleFpo);
            vendorCostRuleList.add(vendorCostRule);
        }
        return vendorCostRuleList;
    }

    private VendorCostRule getVendorCostRule(VendorCostRuleFpo vendorCostRuleFpo){
        VendorCostRule vendorCostRule = new VendorCostRuleImpl();
        vendorCostRule.setDesc(vendorCostRuleFpo.getDescription());
        vendorCostRule.setId(vendorCostRuleFpo.getId());
        vendorCostRule.setName(vendorCostRuleFpo.getName());
        vendorCostRule.setQty(vendorCostRuleFpo.getQty());
        vendorCostRule.setUnitCost(vendorCostRuleFpo.getUnitCost());
        vendorCostRule.setVendorID(vendorCostRuleFpo.getVendorId());
        vendorCostRule.setPartId(vendorCostRuleFpo.getPartId());
        return vendorCostRule;
    }

    /**
     * Resolves the part by number through LogicPart, then the vendor part marked as default for
     * it. It returns that vendor's name from the vendor cache, or null when the part has no
     * default vendor part.
     */
    public String getVendorForPart(String partNumber) throws FbiException {
        PartSearchImpl partSearch = LogicPart.getPart(partNumber);
        if (partSearch == null) {
            throw new FbiException(FbiMessage.PART_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.PART_NOT_FOUND, partNumber));
        }
        VendorPartFpo vendorPartFpo = getVendorPartRepository().findDefaultForPartId(partSearch.getId());
        if (vendorPartFpo != null) {
            VendorSearch vendorSearch = CacheListType.VENDOR.getFbData(vendorPartFpo.getVendorId());
            return vendorSearch.getName();
        }
        return null;
    }

    /**
     * Builds a receive item from a receipt item record. When originalItem is given, its suggested
     * location, tracking, quantity and item type replace the record's values. The original
     * quantity keeps the record's value, so the caller can compare the two.
     */
    public ReceiveItem getReceivingItem(ReceiveItem originalItem, ReceiptItemFpo itemFpo) throws FbiException{
        ReceiveItem item = new ReceiveItemImpl();

        // Tax lines get a tax rate looked up by the record's part id. Other lines get their part,
        // or an empty PartImpl for a part id of 0 or less.
        if (itemFpo.getPartTypeId() != PartTypeConst.TAX.getId()) {
            if (itemFpo.getPartId() > 0) {
                item.setPart(getPart(itemFpo.getPartId()));
            } else {
                item.setPart(new PartImpl());
            }
        } else {
            TaxRate tax = getTaxRate(itemFpo.getPartId());
            item.setTaxRate(tax);
        }

        Quantity quantity = itemFpo.getQty();
        item.setQuantity(quantity);
        item.setOriginalQuantity(quantity);
        item.setCustomerId(itemFpo.getCustomerId());
        item.setBilledTotalCost(itemFpo.getBilledTotalCost());
        item.setLandedTotalCost(itemFpo.getLandedTotalCost());
        item.setMcBilledTotalCost(itemFpo.getMcBilledTotalCost());
        item.setMcLandedTotalCost(itemFpo.getMcLandedTotalCost());
        item.setCarrierId(itemFpo.getCarrierId());
        item.setCarrierServiceId(itemFpo.getCarrierServiceId());
        item.setDateReceived(itemFpo.getDateReceived());
        item.setDateReconciled(itemFpo.getDateReconciled());
        item.setDateLastModified(itemFpo.getDateLastModified());
        item.setDeliverTo(itemFpo.getDeliverTo());
        item.setID(itemFpo.getId());
        item.setItemStatus(itemFpo.getStatusId());
        item.setItemType(itemFpo.getTypeId());
        item.setPackageCount(itemFpo.getPackageCount());
        item.setShipItemId(itemFpo.getShipItemId());
        item.setTrackingNum(itemFpo.getTrackingNum());
        item.setOriginalUnitCost(itemFpo.getUnitCost());
        item.setMcOriginalTotalCost(itemFpo.getMcBilledTotalCost());
        item.setPartTypeId(itemFpo.getPartTypeId());
        item.setUomId(itemFpo.getUomId());
        item.setOrderTypeId(itemFpo.getOrderTypeId());
        item.setPoItemId(itemFpo.getPoItemId());
        item.setRefNo(itemFpo.getRefNo());
        item.setSuggestedLocationId(itemFpo.getLocationId());

        // Applied last, so these fields of originalItem win over the values just copied from the
        // record.
        if (originalItem != null) {
            item.setSuggestedLocationId(originalItem.getSuggestedLocationId());
            item.setTracking(originalItem.getTracking());
            item.setQuantity(originalItem.getQuantity());
            item.setItemType(originalItem.getItemType());
        }

        return item;
    }

    @Deprecated
    public TaxRate getTaxRate(String name) {
        return logicTaxRate.getTaxRate(name);
    }
    
    /**
     * Returns the raw tax rate record for a code, checked against the order type. A missing rate
     * throws FBException naming the code.
     */
    public TaxRateFpo getTaxRate(String taxCode, OrderTypeConst orderType) throws FBException {
        TaxRateFpo taxRate = null;
        // When PropertyUtil reports a CA or international setup, the code is first tried as a tax
        // rate name. Otherwise, or after a miss, it is matched by code and order type.
        if(PropertyUtil.isCaOrInternational()){
            taxRate = getTaxRateRepository().findByName(taxCode);
        }
        if(taxRate == null){
            taxRate = getTaxRateRepository().findByCodeAndType(taxCode, orderType);
        }
        if(taxRate == null){
            throw new FBException("The tax code \"" + taxCode + "\" was not found.");
        }

        // A rate bound to PO is refused for an SO, and one bound to SO is refused for a PO. Other
        // order types accept any rate that was found.
        if(orderType == OrderTypeConst.SO){
            if(taxRate.getOrderTypeId() == OrderTypeConst.PO.getId()){
                throw new FBException("Tax Code '" + taxCode + "' is invalid for sales.");
            }
        } else if(orderType == OrderTypeConst.PO){
            if(taxRate.getOrderTypeId() == OrderTypeConst.SO.getId()){
                throw new FBException("Tax Code '" + taxCode + "' is invalid for purchases.");
            }
        }
        return taxRate;
    }

    /**
     * Retrieve a tax rate by its code
     */
    public TaxRate getTaxRateByCode(String code) {
        // Returns null instead of throwing when no rate has the code, and converts through
        // taxRateConverter rather than logicTaxRate.
        TaxRateFpo taxRateFpo = getTaxRateRepository().findByCode(code);
        if (taxRateFpo == null) {
            return null;
        }
        return taxRateConverter.toObject(taxRateFpo);
    }
    
    @Deprecated
    public TaxRate getTaxRate(int taxRateId) {
        return logicTaxRate.getTaxRate(taxRateId);
    }
    
    /**
     * Returns null for an unknown id instead of throwing.
     */
    public Discount getDiscount(int discountId) {
        DiscountFpo discountFpo = getDiscountRepository().findById(discountId);
        if (discountFpo == null) {
            return null;
        }
        return getDiscount(discountFpo);
    }

    /**
     * Returns the raw record rather than a Discount. Null means no discount has that name.
     */
    public DiscountFpo getDiscount(String name){
        DiscountFpo discountFpo = getDiscountRepository().findByName(name);
        if (discountFpo == null) {
            return null;
        }
        return discountFpo;
    }
    
    public Discount getDiscount(DiscountFpo discountFpo) {
        Discount discount = new DiscountImpl();
        discount.setAmount(discountFpo.getAmount());
        discount.setDescription(discountFpo.getDescription());
        discount.setID(discountFpo.getId());
        discount.setName(discountFpo.getName());
        discount.setPercentage(discountFpo.getPercentage());
        discount.setTaxableFlag(discountFpo.getTaxableFlag());
        // The type name is taken from ItemAdjustTypeConst for the type id, and both the name and
        // the id are kept.
        discount.setType(ItemAdjustTypeConst.getConstant(discountFpo.getTypeId()).getName());
        discount.setTypeID(discountFpo.getTypeId());
        return discount;
    }
    
    public List<Discount> getDiscounts() {
        List<Discount> discountList = new ArrayList<>();
        List<DiscountFpo> discountFpoList = getDiscountRepository().findAll();
        for (DiscountFpo discountFpo : discountFpoList) {
            discountList.add(getDiscount(discountFpo));
        }
        return discountList;
    }

    /**
     * Lists the parts as light parts, only those changed after lastUpdate when it is given, the way
     * getLocationList does for locations.
     */
    @FbReadOnlyTransactional
    public List<LightPart> getLightPartList(Date lastUpdate) {
        // Reads every part and filters in memory. With a date, only parts modified strictly after
        // it are kept; null keeps all parts.
        List<LightPart> lightPartList = new ArrayList<>();
        for (PartFpo partFpo : getPartRepository().findAll()) {
            // Tracking definitions are loaded only for tracked parts, with one query per part.
            if (lastUpdate == null || partFpo.getDateLastModified().after(lastUpdate)) {
                LightPart lightPart = new LightPartImpl();
                if (partFpo.isTrackingFlag()) {
                    lightPart.setPartTracking(logicPartTracking.getPartTracking(partFpo.getId(), false));
                }
                lightPart.setID(partFpo.getId());
                lightPart.setNum(partFpo.getNum());
                lightPart.setDescription(partFpo.getDescription());
                lightPart.setUomID(partFpo.getUomId());
                lightPart.setUPC(partFpo.getUpc());
                lightPart.setActiveFlag(partFpo.isActiveFlag());
                lightPartList.add(lightPart);
            }
        }
        return lightPartList;
    }

    /**
     * Creates a light part from the transformer
     */
    public LightPart getLightPart(PartSearchTransformer partTransformer) {
        // Fills the same fields as getLightPartList from a search row, so no part record is read.
        // Tracking definitions are still queried for tracked parts.
        LightPart lightPart = new LightPartImpl();
        if(partTransformer.isTrackingFlag()){
            lightPart.setPartTracking(logicPartTracking.getPartTracking(partTransformer.getPartId(), false));
        }
        lightPart.setID(partTransformer.getPartId());
        lightPart.setNum(partTransformer.getPartNumber());
        lightPart.setDescription(partTransformer.getPartDescription());
        lightPart.setUomID(partTransformer.getUomId());
        lightPart.setUPC(partTransformer.getUpc());
        lightPart.setActiveFlag(partTransformer.isActiveFlag());
        return lightPart;
    }

    /**
     * Builds a single line of "name: value" pairs for the record's active custom fields
     */
    public String getCustomFieldInfo(RecordTypeConst recordType, Integer recordId, boolean includeBlankValues) {
        // An unsupported record type or a missing record gives an empty string. Each pair ends
        // with three spaces, including the last one, for example "Color: Red   Cost: $5.00   ".
        CustomFieldEntityInt<?> customFieldEntity = getCustomFieldEntity(recordType, recordId);
        if(customFieldEntity == null){
            return "";
        }
        StringBuilder infoValue = new StringBuilder();
        // The label comes from the record's stored custom field entry, not from the field
        // definition's name.
        for(CustomFieldFpo customFieldFpo : getCustomFieldRepository().findByTableId(recordType.getId(), true)){
            JsonCustomField customField = customFieldEntity.getCustomField(customFieldFpo.getId());
            String value = customField.getValue();
            if(Util.isEmpty(value) && !includeBlankValues){
                continue;
            }
            // Money values get a dollar sign in front of the stored text. Dates are parsed and
            // formatted again, and a value that fails to parse becomes empty text.
            if(customFieldFpo.getCustomFieldTypeId() == CustomFieldTypeConst.MONEY.getId()){
                value = "$" + value;
            } else if(customFieldFpo.getCustomFieldTypeId() == CustomFieldTypeConst.DATE.getId()){
                try {
                    Date date = Util.parse(value, 4);
                    value = Util.format(date);
                } catch (ParseException e){
                    value = "";
                }
            }
            infoValue.append(customField.getName()).append(": ").append(value).append("   ");
        }
        return infoValue.toString();
    }

    /**
     * Maps the record type to its repository and loads the record by id. Any type not listed, such
     * as PICK, gives null, which getCustomFieldInfo turns into an empty string.
     */
    public CustomFieldEntityInt<?> getCustomFieldEntity(RecordTypeConst recordType, Integer recordId){
        CustomFieldEntityInt<?> customFieldEntity = null;
        switch(recordType){
            case BOM :
                customFieldEntity = getBomRepository().findById(recordId);
                break;
            case COMPANY :
                customFieldEntity = getCompanyRepository().findById(recordId);
                break;
            case CUSTOMER :
                customFieldEntity = getCustomerRepository().findById(recordId);
                break;
            case MO :
                customFieldEntity = getManufactureOrderRepository().findById(recordId);
                break;
            case WO :
                customFieldEntity = getWorkOrderRepository().findById(recordId);
                break;
            case PART :
                customFieldEntity = getPartRepository().findById(recordId);
                break;
            case PRODUCT :
                customFieldEntity = getProductRepository().findById(recordId);
                break;
            case PO :
                customFieldEntity = getPoRepository().findById(recordId);
                break;
            case PO_ITEM :
                customFieldEntity = getPoItemRepository().findById(recordId);
                break;
            case RMA :
                customFieldEntity = getRmaRepository().findById(recordId);
                break;
            case SO :
                customFieldEntity = getSoRepository().findById(recordId);
                break;
            case SO_ITEM :
                customFieldEntity = getSoItemRepository().findById(recordId);
                break;
            case SHIP :
                customFieldEntity = getShipRepository().findById(recordId);
                break;
            case XO :
                customFieldEntity = getXoRepository().findById(recordId);
                break;
            case VENDOR:
                customFieldEntity = getVendorRepository().findById(recordId);
                break;
            case SYS_USER:
                customFieldEntity = getSysUserRepository().findById(recordId);
                break;
        }
        return customFieldEntity;
    }
}
