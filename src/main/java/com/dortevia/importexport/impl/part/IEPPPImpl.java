/*
 * Imports and exports one CSV layout that puts a part, one of its products and one vendor part on
 * each row, matched by PartNumber. On import, doImport loads the part and product custom field
 * definitions and the full part tracking list into the shared args map once. It then sends every
 * row to importRow through the injected self bean. importRow creates or updates the part, then
 * possibly a product, then possibly a vendor part, and finally refreshes the part and product
 * server caches. The protected modified field is state that importRow and the set* helpers share
 * to decide whether each record is saved. On export, doExport writes a header row and then one row
 * per product of each selected part, with the vendor columns taken from one chosen vendor part.
 */
package com.dortevia.importexport.impl.part;

import com.peldatec.common.CacheListType;
import com.peldatec.common.data.part.PartProductPricingRowData;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.TransportUtil;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.extra.LogicImage;
import com.peldatec.eve.modules.logic.inventory.LogicPart;
import com.peldatec.eve.modules.logic.inventory.LogicPartTracking;
import com.peldatec.eve.modules.logic.inventory.LogicProduct;
import com.peldatec.eve.modules.logic.shipping.LogicShipping;
import com.peldatec.fb.util.TrackingUtil;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.JsonCustomField;
import com.dortevia.fbdata.accounting.AsAccountFpo;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.inventory.PartToTrackingFpo;
import com.dortevia.fbdata.inventory.ProductSearchImpl;
import com.dortevia.fbdata.inventory.TagFpo;
import com.dortevia.fbdata.misc.UomConversionFpo;
import com.dortevia.fbdata.misc.UomFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.purchases.VendorSearch;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.setup.TaxRateFpo;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.fbdata.vendor.VendorPartFpo;
import com.dortevia.fbo.TaxRate;
import com.dortevia.fbo.tracking.PartTracking;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.TableConst;
import com.dortevia.sdk.constants.UOMTypeConst;
import com.dortevia.sdk.constants.tracking.PartTrackingTypeConst;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;
import com.jdc.components.DefaultListItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Import and export share one column layout. PartProductPricingRowData.getHeader builds the first
 * export row, and getDefaultHeader(true) supplies the header that doImport expects in the file.
 */
@FishbowlImport(name = "ImportPartProductAndVendorPricing")
@FishbowlExport(name = "ExportPartProductAndVendorPricing")
public class IEPPPImpl extends IEBaseImpl {
    /**
     * These values go to the base class constructor, which receives only the US instruction files.
     * getExportInstructionFile and getImportInstructionFile choose the international files at run
     * time.
     */
    private static final String DEFAULT_FILENAME = "PPVendorPricing.csv";
    private static final String EXPORT_DESCRIPTION = "Export Part, Product and Vendor Pricing information.";
    private static final String IMPORT_DESCRIPTION = "Import (Update) Part, Product and Vendor Pricing information.";
    private static final String EXPORT_INSTRUCTION_FILE = "/importexport/part/exportPPP.html";
    private static final String EXPORT_INSTRUCTION_FILE_INTERNATIONAL = "/importexport/part/exportPPPInternational.html";
    private static final String IMPORT_INSTRUCTION_FILE = "/importexport/part/updatePPP.html";
    private static final String IMPORT_INSTRUCTION_FILE_INTERNATIONAL = "/importexport/part/updatePPPInternational.html";
    /**
     * doImport stores the first three keys in args so that importRow reads the lookups for every
     * row without querying again. KEY_VENDOR_SEARCH is written by importRow itself and holds the
     * last vendor it resolved.
     */
    private static final String KEY_PART_CUSTOM_FIELD_LIST = "keyPartCustomFieldList";
    private static final String KEY_PRODUCT_CUSTOM_FIELD_LIST = "keyProductCustomFieldList";
    private static final String KEY_PART_TRACKING_LIST = "keyPartTrackingList";
    private static final String KEY_VENDOR_SEARCH = "keyVendorSearch";

    /**
     * Shared by importRow and the set* helpers, which set it to true whenever they change a field.
     * importRow resets it to false at the start of each row and again before the vendor part
     * section, so its meaning differs between the part, product and vendor stages.
     */
    protected boolean modified;

    @Autowired
    private ObjectManager objectManager;

    @Autowired
    private LogicImage logicImage;

    @Autowired
    private LogicPart logicPart;

    @Autowired
    private LogicPartTracking logicPartTracking;

    @Autowired
    private LogicProduct logicProduct;

    /**
     * doImport passes this injected reference to the row loop instead of this. Calls to importRow
     * then go through the container-managed bean, and the annotation on importRow can apply to
     * each row; a direct this-call would bypass any proxy.
     */
    @Autowired
    private IEPPPImpl self;

    public IEPPPImpl() {
        super(DEFAULT_FILENAME, EXPORT_DESCRIPTION, IMPORT_DESCRIPTION,
                EXPORT_INSTRUCTION_FILE, IMPORT_INSTRUCTION_FILE);
    }

    /**
     * Replaces the injected ObjectManager. The tax code helpers, tax rate lookups during export
     * and the tracking list in getDefaultHeader all use this field.
     */
    public void setObjectManager(ObjectManager objectManager) {
        this.objectManager = objectManager;
    }

    /**
     * The custom field lists and tracking types are fetched once here and stored in args before
     * any row is read, because importRow casts them back out of args on every row. "PartNumber" is
     * named as the key column, and the first header row gives the expected column names.
     */
    @Override
    public boolean doImport(Object data, Map args, Integer[] locationGroupIds, boolean commitEachLine) throws FBException {
        List<CustomFieldFpo> partCustomFieldFpoList = getCustomFieldRepository().findByTableId(RecordTypeConst.PART.getId(), true);
        List<CustomFieldFpo> productCustomFieldFpoList = getCustomFieldRepository().findByTableId(RecordTypeConst.PRODUCT.getId(), true);
        List<PartTracking> fullPartTrackingList = logicPart.getPartTracking(false);
        args.put(KEY_PART_CUSTOM_FIELD_LIST, partCustomFieldFpoList);
        args.put(KEY_PRODUCT_CUSTOM_FIELD_LIST, productCustomFieldFpoList);
        args.put(KEY_PART_TRACKING_LIST, fullPartTrackingList);

        return doImport(data, args, "PartNumber", getDefaultHeader(true).get(0).toArray(), self, null, commitEachLine);
    }

    /**
     * Processes one CSV row in three stages in a fixed order: part, product, vendor part. The part
     * is saved before the product so that a new product can take the part's id, and the vendor
     * part lookup also uses that id. Any ExceptionMainFree raised by the stages or helpers is
     * rethrown as FBException with the same message.
     */
    @Override
    @FbNewTransactional
    public void importRow(StringRowData row, Map args, List<CustomFieldFpo> customFieldFpoList) throws FBException {
        // PART
        String partNumber = row.getString("PartNumber");
        // A row without a part number is skipped silently rather than rejected, so blank lines in
        // the file do not fail the import.
        if (Util.isEmpty(partNumber)) {
            return;
        }

        try {
            // Values longer than 70 characters are rejected before any lookup. A 71-character
            // number fails here, while a 70-character number passes on to the UOM check.
            if (partNumber.length() > 70) {
                throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.INFORMATION_TOO_LONG, "PartNumber", 70);
            }
            // Find the UOM first to check that it is active; it is only applied to new parts.
            UomFpo uomFpo = IEUtil.findUOMFromImportStr(getUomRepository(), row.getString("UOM"), UOMTypeConst.NONE);
            if (!uomFpo.isActiveFlag()) {
                throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.UOM_INACTIVE, partNumber, uomFpo.getNameAndCode());
            }

            // uomId keeps the id of the UOM in the row's UOM column for the rest of the row. The
            // later weight, size and vendor branches reuse the uomFpo variable, so they do not
            // change uomId. The vendor conversion check later compares against this value, even
            // for an existing part whose stored UOM is left unchanged.
            int uomId = uomFpo.getId();
            boolean thereIsInventory = false;
            modified = false;
            // thereIsInventory records whether the existing part has tag records. It later blocks
            // any change to tracking. New parts never have tags, so this check never applies to
            // them.
            PartFpo partFpo = getPartRepository().findByNum(partNumber);
            if (partFpo == null) {
                partFpo = new PartFpo();
                partFpo.setNum(partNumber);
                partFpo.setTypeId(PartTypeConst.INVENTORY.getId());
                modified = true; // Save the new part even if no values are set.
            } else {
                List<TagFpo> tagList = getTagRepository().findAllByPartId(partFpo.getId());
                if (!tagList.isEmpty()) {
                    thereIsInventory = true;
                }
            }
            // The description, details and type are applied before the UOM check, because the
            // check reads the part type, which setPartTypeID may have just taken from the row. A
            // new part with no PartTypeID column stays INVENTORY and passes the UOM check.
            setPartDescription(partNumber, row, partFpo);
            setPartDetails(row, partFpo);
            setPartTypeID(row, partFpo);
            // An id of zero or less means the part has not been saved yet. Only then is the row's
            // UOM checked against the part type and applied. An existing part keeps its stored UOM
            // whatever the UOM column says.
            if (partFpo.getId() <= 0) {
                // The UOM of an existing part is not changed.
                PartTypeConst partType = PartTypeConst.getConstant(partFpo.getTypeId());
                if (!checkUOMForPartType(partType, uomFpo)) {
                    throw new FBException("You cannot set a part of type '" +
                            partType.getName() +
                            "' to use uom '" + uomFpo.getCode() + "'.");
                }
                partFpo.setUomId(uomId);
            }
            // setPartActiveFlag always returns true. So from this point modified is true for every
            // row, whatever the earlier helpers did, and the part save block below always runs.
            modified = setPartActiveFlag(row, partFpo);
            setPartUPC(row, partFpo);
            // Part tax codes apply only outside the US. setPartTaxCode also checks this itself and
            // returns early.
            if (!PropertyUtil.isUs()) {
                setPartTaxCode(row, partFpo);
            }
            setPartStandardCost(row, partFpo);

            // Get current part tracking
            List<PartTracking> partTrackingListOld = logicPartTracking.getPartTracking(partFpo.getId(), false);
            ArrayList<PartTracking> partTrackingListNew = new ArrayList<>();

            // Tracking
            if (partFpo.getTypeId() == PartTypeConst.INVENTORY.getId()) {
                // Each tracking type is read from a column named "Tracks-" followed by its name,
                // for example "Tracks-Lot Number". Only inventory parts are checked, so other part
                // types end up with an empty new list.
                for (PartTracking partTracking : (List<PartTracking>) args.get(KEY_PART_TRACKING_LIST)) {
                    boolean tracks = row.getBoolean("Tracks-" + partTracking.getName());

                    // Serial numbers need a whole-number UOM. Asking for serial tracking on a part
                    // whose row UOM is not integral fails the whole row.
                    if (partTracking.getTrackingType() == PartTrackingTypeConst.SERIAL_NUM && tracks && !uomFpo.isIntegral()) {
                        throw new FBException(partNumber + " cannot be tracked by serial numbers.");
                    }
                    // When tag records exist, the tracking in the row must equal the current
                    // tracking exactly. This check catches a type being turned off, and the next
                    // one catches a type being turned on.
                    if (thereIsInventory && !tracks && partTrackingListOld.contains(partTracking)) {
                        throw new FBException("You cannot change whether a part tracks " + partTracking.getName() + " when there is existing inventory.");
                    }
                    if (thereIsInventory && tracks && !partTrackingListOld.contains(partTracking)) {
                        throw new FBException("You cannot change whether a part tracks " + partTracking.getName() + " when there is existing inventory.");
                    }

                    // Adding a type to the new list counts as a change even if the part already
                    // tracks it. The list replaces the whole set of links after the save.
                    if (tracks) {
                        partTrackingListNew.add(partTracking);
                        modified = true;
                    }
                }
            }

            // Each account column, when present, must name an existing account exactly as
            // findByName resolves it. An unknown name fails the row instead of leaving the account
            // unchanged.
            if (row.getString("AssetAccount") != null) {
                AsAccountFpo assetAccountFpo = getAsAccountRepository().findByName(row.getString("AssetAccount"));
                if (assetAccountFpo == null) {
                    throw new FBException("Unknown account reference:  AssetAccount = " + row.getString("AssetAccount"));
                }
                partFpo.setInventoryAccountId(assetAccountFpo.getId());
                modified = true;
            }
            // The COGS column is ignored for capital parts, even if it names a valid account. The
            // other account columns apply to every part type.
            if (row.getString("COGSAccount") != null && partFpo.getTypeId() != PartTypeConst.CAPITAL.getId()) {
                AsAccountFpo cogsAccountFpo = getAsAccountRepository().findByName(row.getString("COGSAccount"));
                if (cogsAccountFpo == null) {
                    throw new FBException("Unknown account reference:  COGSAccount = " + row.getString("COGSAccount"));
                }
                partFpo.setCogsAccountId(cogsAccountFpo.getId());
                modified = true;
            }
            if (row.getString("AdjustmentAccount") != null) {
                AsAccountFpo adjustmentAccountFpo = getAsAccountRepository().findByName(row.getString("AdjustmentAccount"));
                if (adjustmentAccountFpo == null) {
                    throw new FBException("Unknown account reference:  AdjustmentAccount = " + row.getString("AdjustmentAccount"));
                }
                partFpo.setAdjustmentAccountId(adjustmentAccountFpo.getId());
                modified = true;
            }
            if (row.getString("ScrapAccount") != null) {
                AsAccountFpo scrapAccountFpo = getAsAccountRepository().findByName(row.getString("ScrapAccount"));
                if (scrapAccountFpo == null) {
                    throw new FBException("Unknown account reference:  ScrapAccount = " + row.getString("ScrapAccount"));
                }
                partFpo.setScrapAccountId(scrapAccountFpo.getId());
                modified = true;
            }
            if (row.getString("VarianceAccount") != null) {
                AsAccountFpo varianceAccountFpo = getAsAccountRepository().findByName(row.getString("VarianceAccount"));
                if (varianceAccountFpo == null) {
                    throw new FBException("Unknown account reference:  VarianceAccount = " + row.getString("VarianceAccount"));
                }
                partFpo.setVarianceAccountId(varianceAccountFpo.getId());
                modified = true;
            }
            if (row.getString("ABCCode") != null) {
                partFpo.setAbcCode(row.getString("ABCCode"));
                modified = true;
            }
            // Dimensions are accepted only for these four part types; for other types the weight
            // and size columns are ignored. Negative values are rejected, and zero is allowed.
            if (partFpo.getTypeId() == PartTypeConst.INVENTORY.getId()
                    || partFpo.getTypeId() == PartTypeConst.NON_INVENTORY.getId()
                    || partFpo.getTypeId() == PartTypeConst.INTERNAL_USE.getId()
                    || partFpo.getTypeId() == PartTypeConst.CAPITAL.getId()) {
                if (row.getQuantity("Weight") != null) {
                    Quantity weight = row.getQuantity("Weight");
                    if (weight.lessThan(Quantity.ZERO)) {
                        throw new ExceptionMainFree(CodeObjectConst.WEIGHT, CodeErrorConst.MUST_BE_POSITIVE);
                    }
                    partFpo.setWeight(weight);
                    modified = true;
                }
                // An explicit weight UOM must be an active weight-type UOM. A new part with no
                // WeightUOM column gets the shipping default from LogicShipping, and an existing
                // part keeps its current value.
                if (row.getString("WeightUOM") != null) {
                    uomFpo = IEUtil.findUOMFromImportStr(getUomRepository(), row.getString("WeightUOM"), UOMTypeConst.WEIGHT);
                    if (!uomFpo.isActiveFlag()) {
                        throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.UOM_INACTIVE, partFpo.getNum(), uomFpo.getCode());
                    }
                    partFpo.setWeightUomId(uomFpo.getId());
                    modified = true;
                } else if (partFpo.getId() < 1) {
                    partFpo.setWeightUomId(LogicShipping.getWeightUomId());
                }
                if (row.getQuantity("Width") != null) {
                    Quantity width = row.getQuantity("Width");
                    if (width.lessThan(Quantity.ZERO)) {
                        throw new ExceptionMainFree(CodeObjectConst.WIDTH, CodeErrorConst.MUST_BE_POSITIVE);
                    }
                    partFpo.setWidth(width);
                    modified = true;
                }
                if (row.getQuantity("Height") != null) {
                    Quantity height = row.getQuantity("Height");
                    if (height.lessThan(Quantity.ZERO)) {
                        throw new ExceptionMainFree(CodeObjectConst.HEIGHT, CodeErrorConst.MUST_BE_POSITIVE);
                    }
                    partFpo.setHeight(height);
                    modified = true;
                }
                if (row.getQuantity("Len") != null) {
                    Quantity length = row.getQuantity("Len");
                    if (length.lessThan(Quantity.ZERO)) {
                        throw new ExceptionMainFree(CodeObjectConst.LENGTH, CodeErrorConst.MUST_BE_POSITIVE);
                    }
                    partFpo.setLen(length);
                    modified = true;
                }
                // This follows the same rule as the weight UOM, but uses a length-type UOM and the
                // shipping default size UOM.
                if (row.getString("SizeUOM") != null) {
                    uomFpo = IEUtil.findUOMFromImportStr(getUomRepository(), row.getString("SizeUOM"), UOMTypeConst.LENGTH);
                    if (!uomFpo.isActiveFlag()) {
                        throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.UOM_INACTIVE, partFpo.getNum(), uomFpo.getCode());
                    }
                    partFpo.setSizeUomId(uomFpo.getId());
                    modified = true;
                } else if (partFpo.getId() < 1) {
                    partFpo.setSizeUomId(LogicShipping.getSizeUomId());
                }
            }
            // Custom fields
            List<CustomFieldFpo> partCustomFieldFpoList = (List<CustomFieldFpo>) args.get(KEY_PART_CUSTOM_FIELD_LIST);
            // Columns named "CF-" plus a field name are turned into the part's custom field map.
            // The existing map and the existing-part flag are passed in along with them. An empty
            // result leaves the part's map as it was.
            Map<Integer, JsonCustomField> partCustomFieldMap = IEUtil.getCustomFields("CF-", partFpo.getId() > 0, partCustomFieldFpoList, row, partFpo.getCustomFieldMap());
            if (!Util.isEmpty(partCustomFieldMap)) {
                partFpo.setCustomFieldMap(partCustomFieldMap);
                modified = true;
            }
            // Part URL
            if (row.getString("PartURL") != null) {
                partFpo.setUrl(row.getString("PartURL"));
            }
            // Revision
            partFpo.setRevision(row.get("PartRevision"));
            // A picture URL alone is also enough to save, because the image is attached to the
            // part's id. That id exists only after the save.
            if (modified || row.getString("PartPictureURL") != null) {
                // Both flags are derived from the tracking list built above. A part with no
                // tracked types is saved with both flags false, and serialized is true only when
                // serial number tracking is in the list.
                partFpo.setTrackingFlag(!partTrackingListNew.isEmpty());
                partFpo.setSerializedFlag(TrackingUtil.tracksSerialNumbers(partTrackingListNew));

                // The last-changed user comes from the cached user of the current session. If no
                // user is cached, the field is set to an empty string.
                SysUserFpo currentUser = CacheListType.USER.getFbData(getEveModule().getSession().getUserID());
                if (currentUser != null) {
                    partFpo.setLastChangedUser(currentUser.getUserName());
                } else {
                    partFpo.setLastChangedUser("");
                }
                // The save result is reassigned so that a new part has its generated id before the
                // tracking links, the image and the product refer to it.
                partFpo = getPartRepository().save(partFpo);
                int partID = partFpo.getId();

                if (!Util.isEmpty(partTrackingListNew)) {
                    for (PartTracking partTracking : partTrackingListNew) {
                        // A link is created only when none exists for this part and tracking type,
                        // so repeated imports do not duplicate links. Serial number links are
                        // marked primary.
                        PartToTrackingFpo partToTrackingFpo = getPartToTrackingRepository().findByPartAndTracking(partID, partTracking.getID());
                        if (partToTrackingFpo == null) {
                            partToTrackingFpo = new PartToTrackingFpo();
                            partToTrackingFpo.setPartId(partID);
                            partToTrackingFpo.setPartTrackingId(partTracking.getID());
                            partToTrackingFpo.setPrimaryFlag(partTracking.getTrackingType() == PartTrackingTypeConst.SERIAL_NUM);
                            getPartToTrackingRepository().save(partToTrackingFpo);
                        }
                        // Each kept type is removed from the old list, so the old list ends up
                        // holding only the types the row dropped.
                        partTrackingListOld.remove(partTracking);
                    }
                }

                // Remove any remaining tracking.
                for (PartTracking partTracking : partTrackingListOld) {
                    // Every type left over from the old list loses its link. For example, if the
                    // part tracked Lot and Serial and the row marks only Lot, the Serial link is
                    // deleted here.
                    PartToTrackingFpo partToTrackingFpo = getPartToTrackingRepository().findByPartAndTracking(partID, partTracking.getID());
                    getPartToTrackingRepository().delete(partToTrackingFpo);
                }

                // The image is read fully from the URL that ObjectManager.toImageUrl builds and
                // saved against the part record. A read failure aborts the row with an FBException
                // that includes the URL.
                String partImageUrl = row.getString("PartPictureURL");
                if (partImageUrl != null) {
                    try (final InputStream input = ObjectManager.toImageUrl(partImageUrl).openStream()) {
                        byte[] imageBytes = IOUtils.toByteArray(input);
                        logicImage.saveImage(TableConst.PART.getName(), partFpo.getId(), Util.encodeBytes(imageBytes));
                    } catch (IOException exp) {
                        throw new FBException("File was unable to be converted to a URL: " + partImageUrl, exp);
                    }
                }
            }

            // PRODUCT
            ProductFpo productFpo = null;
            String productNumber = row.getString("ProductNumber");
            // A product is handled only when the row has a ProductNumber and the part type is
            // inventory, non-inventory, service or shipping. The row's PartTypeID takes precedence
            // over the type stored on the part.
            if (isUpdatingProduct(row.getInteger("PartTypeID"), productNumber, partFpo.getTypeId())) {
                if (productNumber.length() > 70) {
                    throw new ExceptionMainFree(CodeObjectConst.PRODUCT, CodeErrorConst.INFORMATION_TOO_LONG, "ProductNumber", 70);
                }
                // Products are matched by number alone. If a number already exists, that product
                // is updated even when it belongs to a different part.
                productFpo = getProductRepository().findByNumber(productNumber);
                if (productFpo == null) {
                    // Product Number
                    productFpo = new ProductFpo();
                    // A new product takes the part's id and UOM. Its description, dimensions and
                    // dimension UOMs default from the part below when their columns are absent.
                    productFpo.setPartId(partFpo.getId());
                    productFpo.setNum(productNumber);
                    productFpo.setUomId(partFpo.getUomId());
                }
                // Kit products cannot be handled by this import. Any matching kit fails the row
                // before any of its fields change.
                if (productFpo.isKitFlag()) {
                    throw new ExceptionMainFree(CodeObjectConst.KIT, CodeErrorConst.WRONG_IMPORT, productFpo.getNum());
                }
                // Product Description
                String productDesc = row.getString("ProductDescription");
                // An empty or absent ProductDescription copies the part description. So a new
                // product always gets a description, and an existing product's description is
                // overwritten with the part's.
                if (productDesc != null && !productDesc.isEmpty()) {
                    productFpo.setDescription(productDesc);
                } else {
                    productFpo.setDescription(partFpo.getDescription());
                }
                // Product Details
                setProductDetails(row, productFpo);

                if (row.getMoney("Price") != null) {
                    productFpo.setPrice(row.getMoney("Price"));
                    modified = true;
                }
                if (row.getString("ProductSKU") != null) {
                    productFpo.setSku(row.getString("ProductSKU"));
                    modified = true;
                }
                if (row.getString("ProductUPC") != null) {
                    productFpo.setUpc(row.getString("ProductUPC"));
                    modified = true;
                }
                // Product Custom fields
                List<CustomFieldFpo> productCustomFieldFpoList = (List<CustomFieldFpo>) args.get(KEY_PRODUCT_CUSTOM_FIELD_LIST);
                Map<Integer, JsonCustomField> productCustomFieldMap = IEUtil.getCustomFields("CFP-", productFpo.getId() > 0, productCustomFieldFpoList, row, productFpo.getCustomFieldMap());
                if (!Util.isEmpty(productCustomFieldMap)) {
                    productFpo.setCustomFieldMap(productCustomFieldMap);
                    modified = true;
                }
                // Product Active
                modified = setProductActiveFlag(row, productFpo);

                // US sites set a taxable flag, and other sites resolve a tax code. Both helpers
                // repeat the region check themselves.
                if (PropertyUtil.isUs()) {
                    setProductTaxable(row, productFpo);
                } else {
                    setProductTaxCode(row, productFpo);
                }

                // The ID must be a known SO item type, and pricing-line types are never allowed.
                // For inventory, service, labor and non-inventory parts, any other type besides
                // credit return, drop ship and sale is changed to sale. For example, a service
                // part given some other allowed ID is stored as sale. Other part types keep the
                // ID, except that drop ship and credit return are rejected for them.
                if (row.getString("ProductSOItemTypeID") != null) {
                    int soItemTypeID = row.getInteger("ProductSOItemTypeID");
                    if (SOItemTypeConst.getName(soItemTypeID) == null) {
                        throw new FBException("Invalid SO Item Type: " + row.getString("ProductSOItemTypeID"));
                    } else if (soItemTypeID == SOItemTypeConst.MISC_SALE.getId()
                            || soItemTypeID == SOItemTypeConst.MISC_CREDIT.getId()
                            || soItemTypeID == SOItemTypeConst.DISCOUNT_AMOUNT.getId()
                            || soItemTypeID == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId()
                            || soItemTypeID == SOItemTypeConst.SUBTOTAL.getId()
                            || soItemTypeID == SOItemTypeConst.ASSOC_PRICE.getId()
                            || soItemTypeID == SOItemTypeConst.TAX.getId()) {
                        throw new FBException("You can not set a product to be a misc sale, misc credit, discount, subtotal, associated price or tax.");
                    } else if (partFpo.getTypeId() == PartTypeConst.INVENTORY.getId()
                            || partFpo.getTypeId() == PartTypeConst.SERVICE.getId()
                            || partFpo.getTypeId() == PartTypeConst.LABOR.getId()
                            || partFpo.getTypeId() == PartTypeConst.NON_INVENTORY.getId()) {
                        if (soItemTypeID != SOItemTypeConst.CREDIT_RETURN.getId() && soItemTypeID != SOItemTypeConst.DROP_SHIP.getId() && soItemTypeID != SOItemTypeConst.SALE.getId()) {
                            soItemTypeID = SOItemTypeConst.SALE.getId();
                        }
                    } else if (soItemTypeID == SOItemTypeConst.DROP_SHIP.getId()) {
                        throw new FBException("Only products associated with Inventory type parts can be set to drop ship.");
                    } else if (soItemTypeID == SOItemTypeConst.CREDIT_RETURN.getId()) {
                        throw new FBException("Only products associated with Inventory type parts can be set to credit return.");
                    }
                    productFpo.setDefaultSoItemType(soItemTypeID);
                    modified = true;
                }
                if (row.getString("IncomeAccount") != null) {
                    AsAccountFpo incomeAccountFpo = getAsAccountRepository().findByName(row.getString("IncomeAccount"));
                    if (incomeAccountFpo == null) {
                        throw new FBException("Unknown account reference:  IncomeAccount = " + row.getString("IncomeAccount"));
                    }
                    productFpo.setIncomeAccountId(incomeAccountFpo.getId());
                    modified = true;
                }
                // Each product dimension follows the same pattern. A present column must be
                // non-negative and sets the value; a new product with the column absent copies the
                // part's value; an existing product keeps its own value.
                if (row.getQuantity("ProductWeight") != null) {
                    Quantity weight = row.getQuantity("ProductWeight");
                    if (weight.lessThan(Quantity.ZERO)) {
                        throw new ExceptionMainFree(CodeObjectConst.WEIGHT, CodeErrorConst.MUST_BE_POSITIVE);
                    }
                    productFpo.setWeight(weight);
                    modified = true;
                } else if (productFpo.getId() < 1) {
                    productFpo.setWeight(partFpo.getWeight());
                }
                // Unlike the part's UOM columns, the product weight and size UOMs are looked up by
                // type, but their active flag is not checked here.
                if (row.getString("ProductWeightUOM") != null) {
                    uomFpo = IEUtil.findUOMFromImportStr(getUomRepository(), row.getString("ProductWeightUOM"), UOMTypeConst.WEIGHT);
                    productFpo.setWeightUomId(uomFpo.getId());
                    modified = true;
                } else if (productFpo.getId() < 1) {
                    productFpo.setWeightUomId(partFpo.getWeightUomId());
                }
                if (row.getQuantity("ProductWidth") != null) {
                    Quantity width = row.getQuantity("ProductWidth");
                    if (width.lessThan(Quantity.ZERO)) {
                        throw new ExceptionMainFree(CodeObjectConst.WIDTH, CodeErrorConst.MUST_BE_POSITIVE);
                    }
                    productFpo.setWidth(width);
                    modified = true;
                } else if (productFpo.getId() < 1) {
                    productFpo.setWidth(partFpo.getWidth());
                }
                if (row.getQuantity("ProductHeight") != null) {
                    Quantity height = row.getQuantity("ProductHeight");
                    if (height.lessThan(Quantity.ZERO)) {
                        throw new ExceptionMainFree(CodeObjectConst.HEIGHT, CodeErrorConst.MUST_BE_POSITIVE);
                    }
                    productFpo.setHeight(height);
                    modified = true;
                } else if (productFpo.getId() < 1) {
                    productFpo.setHeight(partFpo.getHeight());
                }
                if (row.getQuantity("ProductLen") != null) {
                    Quantity length = row.getQuantity("ProductLen");
                    if (length.lessThan(Quantity.ZERO)) {
                        throw new ExceptionMainFree(CodeObjectConst.LENGTH, CodeErrorConst.MUST_BE_POSITIVE);
                    }
                    productFpo.setLen(length);
                    modified = true;
                } else if (productFpo.getId() < 1) {
                    productFpo.setLen(partFpo.getLen());
                }
                if (row.getString("ProductSizeUOM") != null) {
                    uomFpo = IEUtil.findUOMFromImportStr(getUomRepository(), row.getString("ProductSizeUOM"), UOMTypeConst.LENGTH);
                    productFpo.setSizeUomId(uomFpo.getId());
                    modified = true;
                } else if (productFpo.getId() < 1) {
                    productFpo.setSizeUomId(partFpo.getSizeUomId());
                }
                // Product URL
                if (row.getString("PartURL") != null) {
                    productFpo.setUrl(row.getString("PartURL"));
                }
                // The save runs when modified is true, which after the active flag step is always
                // the case here. Either picture column also triggers it.
                if (modified || row.getString("ProductPictureURL") != null
                        || row.getString("PartPictureURL") != null) {
                    productFpo = getProductRepository().save(productFpo);
                    // The first product saved for a part with no default product becomes its
                    // default. The part is saved again so it records the product id.
                    if (partFpo.getDefaultProductId() <= 0) {
                        partFpo.setDefaultProductId(productFpo.getId());
                        partFpo = getPartRepository().save(partFpo);
                    }
                    // Use the product picture URL, falling back to the part picture URL.
                    if (row.getString("ProductPictureURL") != null
                            || row.getString("PartPictureURL") != null) {
                        // Product Image
                        String str;
                        // ProductPictureURL takes precedence. Otherwise the part picture is also
                        // stored as the product image, so one PartPictureURL fills both records.
                        if (row.getString("ProductPictureURL") != null) {
                            str = row.getString("ProductPictureURL");
                        } else {
                            str = row.getString("PartPictureURL");
                        }
                        try (final InputStream input = ObjectManager.toImageUrl(str).openStream()) {
                            byte[] imageBytes = IOUtils.toByteArray(input);
                            logicImage.saveImage(TableConst.PRODUCT.getName(), productFpo.getId(), Util.encodeBytes(imageBytes));
                        } catch (IOException exp) {
                            throw new FBException("File was unable to be converted to a URL: " + str, exp);
                        }
                    }
                }
            }

            // VENDOR PART
            modified = false;
            // Vendor names longer than 41 characters are rejected. A row with no Vendor column
            // skips the whole vendor part section.
            String vendorName = row.getString("Vendor");
            if (vendorName != null) {
                if (vendorName.length() > 41) {
                    throw new ExceptionMainFree(CodeObjectConst.VENDOR, CodeErrorConst.INFORMATION_TOO_LONG, "Vendor", 41);
                }

                // The last resolved vendor is kept in args. Consecutive rows for the same vendor,
                // matched case-insensitively, reuse it instead of searching the vendor cache
                // again, and an unknown vendor name fails the row.
                VendorSearch vendorSearch = (VendorSearch) args.get(KEY_VENDOR_SEARCH);
                if (vendorSearch == null || !vendorSearch.getName().equalsIgnoreCase(vendorName)) {
                    vendorSearch = CacheListType.VENDOR.getByPropertyIgnoreCase(vendorName, VendorSearch::getName);
                    if (vendorSearch == null) {
                        throw new FBException("Unknown Vendor:" + vendorName);
                    }
                    args.put(KEY_VENDOR_SEARCH, vendorSearch);
                }
                VendorPartFpo vendorPartFpo;
                // A vendor part is identified by vendor, part and UOM. With a VendorUOM column,
                // the lookup uses that active UOM; without one, it uses the part's stored UOM.
                if (row.getString("VendorUOM") != null) {
                    uomFpo = IEUtil.findUOMFromImportStr(getUomRepository(), row.getString("VendorUOM"), UOMTypeConst.NONE);
                    if (!uomFpo.isActiveFlag()) {
                        throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.UOM_INACTIVE, partNumber, row.getString("VendorUOM"));
                    }
                    vendorPartFpo = getVendorPartRepository().findByVendorPartIdAndUOM(vendorSearch.getId(), partFpo.getId(), uomFpo.getId());
                } else {
                    vendorPartFpo = getVendorPartRepository().findByVendorPartIdAndUOM(vendorSearch.getId(), partFpo.getId(), partFpo.getUomId());
                }

                // This second lookup of the VendorUOM column supplies the UOM that new vendor
                // parts and the VendorUOM update use. Its active flag is checked again, and the
                // error names the vendor part.
                UomFpo vendorUomFpo = IEUtil.findUOMFromImportStr(getUomRepository(), row.getString("VendorUOM"), UOMTypeConst.NONE);
                if (!vendorUomFpo.isActiveFlag()) {
                    throw new ExceptionMainFree(CodeObjectConst.VENDOR_PART, CodeErrorConst.UOM_INACTIVE, partNumber, vendorUomFpo.getNameAndCode());
                }
                int vendorUomId = vendorUomFpo.getId();

                if (vendorPartFpo == null) {
                    vendorPartFpo = new VendorPartFpo();
                    vendorPartFpo.setPartId(partFpo.getId());
                    vendorPartFpo.setVendorId(vendorSearch.getId());
                    vendorPartFpo.setVendorPartNumber(partNumber);
                    // A new vendor part uses the vendor UOM directly when it equals the row's part
                    // UOM. Otherwise a conversion from the vendor UOM to the part UOM must exist,
                    // and the row fails without one. The vendor part number defaults to the part
                    // number until the VendorPartNumber column replaces it.
                    if (uomId == vendorUomId) {
                        vendorPartFpo.setUomId(vendorUomId);
                    } else {
                        UomConversionFpo vendorUomConversionFpo = getUomConversionRepository().findConversion(vendorUomId, uomId);
                        if (vendorUomConversionFpo == null) {
                            throw new FBException("No UOM conversion between Vendor UOM: " + row.getString("VendorUOM") +
                                    " and Part UOM: " + row.getString("UOM"));
                        }
                        vendorPartFpo.setUomId(vendorUomId);
                    }
                    modified = true;
                }
                // Default Vendor
                if (row.getString("DefaultVendor") != null) {
                    // When this vendor part becomes the default, any other default for the part is
                    // cleared and saved first. This keeps one default vendor part per part. A
                    // false value only clears this record's flag.
                    vendorPartFpo.setDefaultFlag(row.getBoolean("DefaultVendor"));
                    // If this is the new default, get the old one and turn it off.
                    if (vendorPartFpo.isDefaultFlag()) {
                        VendorPartFpo oldDefault = getVendorPartRepository().findDefaultForPartId(partFpo.getId());
                        if (oldDefault != null && oldDefault.getId() != vendorPartFpo.getId()) {
                            oldDefault.setDefaultFlag(false);
                            getVendorPartRepository().save(oldDefault);
                        }
                    }
                    modified = true;
                }
                // Cost
                if (row.getMoney("Cost") != null) {
                    // A cost also stamps the current date as the last cost date. That date is what
                    // the export later reads back as the last cost.
                    vendorPartFpo.setLastCost(row.getMoney("Cost"));
                    vendorPartFpo.setLastDate(new Date());
                    modified = true;
                }
                // Vendor Part Number
                if (row.getString("VendorPartNumber") != null) {
                    vendorPartFpo.setVendorPartNumber(row.getString("VendorPartNumber"));
                    modified = true;
                }
                // Vendor UOM
                if (row.getString("VendorUOM") != null) {
                    // The vendor UOM is reapplied here so that an existing vendor part found by
                    // UOM, or a new one, ends up holding the row's vendor UOM.
                    vendorPartFpo.setUomId(vendorUomFpo.getId());
                    modified = true;
                }
                // A new vendor part always counts as modified. An existing one is saved only if at
                // least one vendor column was present.
                if (modified) {
                    // only save if it was modified
                    getVendorPartRepository().save(vendorPartFpo);
                }
            }
            // The cached search entries are replaced after every row, even if nothing was saved.
            // The product entry is refreshed only when the row handled a product.
            PartSearchImpl partSearch = logicPart.getPartSearch(partFpo);
            ServerCache.addCacheObject(CacheListType.PART, partSearch);
            if (productFpo != null) {
                ProductSearchImpl productSearch = logicProduct.getProductSearch(productFpo, partSearch);
                ServerCache.addCacheObject(CacheListType.PRODUCT, productSearch);
            }
        } catch (ExceptionMainFree exp) {
            // ExceptionMainFree from the length, UOM and helper checks is rethrown as the
            // FBException that importRow declares, with its message kept.
            throw new FBException(exp.getMessage(), exp);
        }
    }

    /**
     * A present PartTypeID may set the type of a new part, or repeat the existing type of a saved
     * part. Changing an existing type, or choosing misc or tax, fails the row.
     */
    protected void setPartTypeID(StringRowData row, PartFpo partFpo) throws FBException {
        if (row.getInteger("PartTypeID") != null) {
            if (partFpo.getId() > 0 && partFpo.getTypeId() != row.getInteger("PartTypeID")) {
                throw new FBException("You cannot change the part type of an existing part.");
            }
            if (row.getInteger("PartTypeID") == PartTypeConst.MISC.getId()) {
                throw new FBException("You cannot set a part type to misc.");
            }
            if (row.getInteger("PartTypeID") == PartTypeConst.TAX.getId()) {
                throw new FBException("You cannot set a part type to tax.");
            }
            partFpo.setTypeId(row.getInteger("PartTypeID"));
            modified = true;
        }
    }

    /**
     * Reads the column with getIfExists, so a file without a description column still works for
     * existing parts. A new part with an empty or missing description fails with a
     * missing-information error.
     */
    protected void setPartDescription(String partNumber, StringRowData row, PartFpo partFpo) {
        String partDesc = row.getIfExists("PartDescription");
        if (Util.isEmpty(partDesc) && partFpo.getId() < 1) {
            throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.MISSING_INFORMATION_LISTED, partNumber,
                    "PartDescription");
        }

        if (!Util.isEmpty(partDesc)) {
            modified = true;
            partFpo.setDescription(row.getString("PartDescription"));
        }
    }

    /**
     * Details, UPC and standard cost follow one rule: a present column overwrites the field and
     * sets modified, and an absent column leaves it alone.
     */
    protected void setPartDetails(StringRowData row, PartFpo partFpo) {
        if (row.getString("PartDetails") != null) {
            partFpo.setDetails(row.getString("PartDetails"));
            modified = true;
        }
    }

    protected void setPartUPC(StringRowData row, PartFpo partFpo) {
        if (row.getString("UPC") != null) {
            partFpo.setUpc(row.getString("UPC"));
            modified = true;
        }
    }

    protected void setPartStandardCost(StringRowData row, PartFpo partFpo) {
        if (row.getString("StdCost") != null) {
            partFpo.setStdCost(row.getMoney("StdCost"));
            modified = true;
        }
    }

    protected void setProductDetails(StringRowData row, ProductFpo productFpo) {
        if (row.getString("ProductDetails") != null) {
            productFpo.setDetails(row.getString("ProductDetails"));
            modified = true;
        }
    }

    /**
     * Any value other than a case-insensitive "false", including a missing column, makes the
     * product active. It always returns true.
     */
    protected boolean setProductActiveFlag(StringRowData row, ProductFpo productFpo) {
        if (row.getString("ProductActive") == null) {
            productFpo.setActiveFlag(true);
        } else if ("false".equalsIgnoreCase(row.getString("ProductActive"))) {
            productFpo.setActiveFlag(false);
        } else {
            productFpo.setActiveFlag(true);
        }
        return true;
    }

    /**
     * The same rule as the product flag. A missing Active column reactivates an inactive existing
     * part, and the method always returns true.
     */
    protected boolean setPartActiveFlag(StringRowData row, PartFpo partFpo) {
        if (row.getString("Active") == null) {
            partFpo.setActiveFlag(true);
        } else if ("false".equalsIgnoreCase(row.getString("Active"))) {
            partFpo.setActiveFlag(false);
        } else {
            partFpo.setActiveFlag(true);
        }
        return true;
    }

    /**
     * A non-empty code is resolved as a purchase-order tax rate, and a lookup failure fails the
     * row. A column that exists but is blank clears the tax id to 0. An absent column leaves the
     * tax id unchanged.
     */
    protected boolean setPartTaxCode(StringRowData row, PartFpo partFpo) {
        if (PropertyUtil.isUs()) {
            return false;
        }
        String taxCode = row.getIfExists("PartTaxCode");
        if (!Util.isEmpty(taxCode)) {
            try {
                TaxRateFpo taxRateFpo = objectManager.getTaxRate(taxCode, OrderTypeConst.PO);
                partFpo.setTaxId(taxRateFpo.getId());
            } catch (FBException exp) {
                throw new ExceptionMainFree(exp.getMessage(), exp);
            }
        } else if (taxCode != null && taxCode.equals("")) {
            partFpo.setTaxId(0);
        }
        return true;
    }

    /**
     * Only a present ProductTaxable column on a US site changes the flag. The local modified
     * shadows the field, and importRow ignores the return value.
     */
    protected boolean setProductTaxable(StringRowData row, ProductFpo product) {
        boolean modified = false;

        if (row.getString("ProductTaxable") != null && PropertyUtil.isUs()) {
            product.setTaxableFlag(row.getBoolean("ProductTaxable"));
            modified = true;
        }
        return modified;
    }

    /**
     * This works like setPartTaxCode, but the code is resolved as a sales-order tax rate and set
     * on the product.
     */
    protected boolean setProductTaxCode(StringRowData row, ProductFpo product) {
        if (PropertyUtil.isUs()) {
            return false;
        }
        String taxCode = row.getIfExists("ProductTaxCode");
        if (!Util.isEmpty(taxCode)) {
            try {
                TaxRateFpo taxRateFpo = objectManager.getTaxRate(taxCode, OrderTypeConst.SO);
                product.setTaxId(taxRateFpo.getId());
            } catch (FBException exp) {
                throw new ExceptionMainFree(exp.getMessage(), exp);
            }
        } else if (taxCode != null && taxCode.equals("")) {
            product.setTaxId(0);
        }
        return true;
    }

    /**
     * The row's type is tried first and the record's type second. Example: a null row type with an
     * inventory record and product number "P1" returns true, while a row type of labor returns
     * false whatever the record holds.
     */
    protected static boolean isUpdatingProduct(Integer partTypeFromRow, String productNumber, int partTypeFromRecord) {
        PartTypeConst partType = PartTypeConst.getConstant(partTypeFromRow);
        if (partType == null) {
            partType = PartTypeConst.getConstant(partTypeFromRecord);
        }
        return (productNumber != null && partType != null && (partType == PartTypeConst.INVENTORY || partType == PartTypeConst.NON_INVENTORY ||
                partType == PartTypeConst.SERVICE || partType == PartTypeConst.SHIPPING));
    }

    /**
     * Labor parts require a time-type UOM, and shipping parts accept only the UOM whose id is 1.
     * Every other part type accepts any UOM.
     */
    public static boolean checkUOMForPartType(PartTypeConst partType, UomFpo uom) {
        switch (partType) {
            case LABOR:
                return UOMTypeConst.getUOMType(uom.getUomType()) == UOMTypeConst.TIME;
            case SHIPPING:
                return uom.getId() == 1;
            default:
                return true;
        }
    }

    /**
     * All three flags are unboxed directly from args, so each must be present. When
     * includeAllParts is false, the vendor list must also be readable, or the export returns an
     * empty list after logging the error.
     */
    @Override
    public List<StringRowData> doExport(Map args, Integer[] locationGroupIds) {
        boolean includeAllParts = (Boolean) args.get(KeyConst.INCLUDE_ALL_PARTS.getString());
        boolean includeCustomFields = (Boolean) args.get(KeyConst.INCLUDE_CUSTOM_FIELDS.getString());
        boolean includeInactiveParts = (Boolean) args.get(KeyConst.INCLUDE_INACTIVE_PARTS.getString());

        ArrayList vendors = null;
        if (!includeAllParts) {
            try {
                vendors = (ArrayList) TransportUtil.getObject(args, KeyConst.VENDOR_LIST.getString());
            } catch (IOException exp) {
                FBLogger.error(exp.getMessage(), exp);
                return new ArrayList<>();
            }
        }

        ArrayList<StringRowData> exportedData = new ArrayList<>();

        // Custom fields to include in the export
        List<CustomFieldFpo> partCustomFields = new ArrayList<>();
        List<CustomFieldFpo> productCustomFields = new ArrayList<>();
        if (includeCustomFields) {
            partCustomFields = getCustomFieldRepository().findByTableId(RecordTypeConst.PART.getId(), true);
            productCustomFields = getCustomFieldRepository().findByTableId(RecordTypeConst.PRODUCT.getId(), true);
        }

        // Every part is loaded, and then filtered by id only when PART_IDS is present and not
        // null. Otherwise all parts go through the per-part checks.
        List<PartFpo> partList = getPartRepository().findAll();
        // If a list of ids were passed use it, otherwise fall through to default of all parts.
        if (args.containsKey(KeyConst.PART_IDS.getString())) {
            int[] ids = (int[]) args.get(KeyConst.PART_IDS.getString());
            if (ids != null) {
                partList = getFilteredPartList(ids, partList);
            }
        }

        try {
            List<PartTracking> fullPartTrackingList = objectManager.getPartTrackingList();
            // The header row is always the first row of the result, with one column per custom
            // field and tracking type. The tracking list order also sets the order of the Tracks-
            // values in each row.
            exportedData.add(PartProductPricingRowData.getHeader(partCustomFields, productCustomFields, fullPartTrackingList));
            // loop through them and convert to strings to return them
            HashMap<Integer, List<ProductFpo>> productMap = getProductRepository().findAllGroupByPart();
            Map<Integer, List<VendorPartFpo>> vendorPartMap = getVendorPartRepository().findAllGroupByPart();
            for (PartFpo part : partList) {
                // Inactive parts are skipped only when all parts are requested without inactive
                // ones. When exporting by vendor, inactive parts are kept.
                if (!includeAllParts || includeInactiveParts || part.isActiveFlag()) {
                    PartProductPricingRowData row = new PartProductPricingRowData();
                    // Number and description
                    row.setPartNumber(part.getNum());
                    row.setPartDescription(part.getDescription());
                    row.setPartDetails(part.getDetails());
                    // UOM
                    UomFpo uom = CacheListType.UOM.getFbData(part.getUomId());
                    row.setUOM(uom.getCode());
                    // Type
                    row.setPartTypeID(Integer.toString(part.getTypeId()));
                    // Active
                    row.setActive(Boolean.toString(part.isActiveFlag()));
                    // Outside the US, Canadian and international sites export the tax rate's name
                    // and other sites export its tax code. So an import there must supply the same
                    // kind of value.
                    if (!PropertyUtil.isUs()) {
                        TaxRate taxRate = objectManager.getTaxRate(part.getTaxId());
                        if (taxRate != null) {
                            if (PropertyUtil.isCaOrInternational()) {
                                row.setPartTaxCode(taxRate.getName());
                            } else {
                                row.setPartTaxCode(taxRate.getTaxCode());
                            }
                        }
                    }
                    // Standard cost is written in full form, and dimensions are written without
                    // grouping separators, so the values can be parsed back by the import.
                    row.setStdCost(part.getStdCost().toFullString());
                    // Tracks-[tracking name] (boolean)
                    List<PartTracking> partTrackingList = logicPartTracking.getPartTracking(part.getId(), false);
                    // One boolean per tracking type, in the same order as the header, records
                    // whether this part tracks it.
                    ArrayList<Boolean> partTracksList = new ArrayList<>();
                    for (PartTracking partTracking : fullPartTrackingList) {
                        partTracksList.add(partTrackingList.contains(partTracking));
                    }
                    row.setPartTracksList(partTracksList);

                    // Account Names
                    if (part.getInventoryAccountId() > 0) {
                        // Each account id greater than zero is written as the account's name. That
                        // matches how the import resolves account columns by name.
                        AsAccountFpo asAccountFpo = getAsAccountRepository().findById(part.getInventoryAccountId());
                        row.setAssetAccount(asAccountFpo.getName());
                    }
                    if (part.getCogsAccountId() > 0) {
                        AsAccountFpo asAccountFpo = getAsAccountRepository().findById(part.getCogsAccountId());
                        row.setCOGSAccount(asAccountFpo.getName());
                    }
                    if (part.getAdjustmentAccountId() > 0) {
                        AsAccountFpo asAccountFpo = getAsAccountRepository().findById(part.getAdjustmentAccountId());
                        row.setAdjustmentAccount(asAccountFpo.getName());
                    }
                    if (part.getScrapAccountId() > 0) {
                        AsAccountFpo asAccountFpo = getAsAccountRepository().findById(part.getScrapAccountId());
                        row.setScrapAccount(asAccountFpo.getName());
                    }
                    if (part.getVarianceAccountId() > 0) {
                        AsAccountFpo asAccountFpo = getAsAccountRepository().findById(part.getVarianceAccountId());
                        row.setVarienceAccount(asAccountFpo.getName());
                    }
                    row.setABCCode(part.getAbcCode());
                    // Shipping parts are exported without weight and size
                    if (part.getTypeId() != PartTypeConst.SHIPPING.getId()) {
                        // Shipping parts get empty dimension and UOM columns. Other types are
                        // written in full, including zero values.
                        row.setWeight(part.getWeight().toStringNoGrouping());
                        uom = CacheListType.UOM.getFbData(part.getWeightUomId());
                        row.setWeightUOM(uom.getCode());
                        row.setWidth(part.getWidth().toStringNoGrouping());
                        row.setHeight(part.getHeight().toStringNoGrouping());
                        row.setLen(part.getLen().toStringNoGrouping());
                        uom = CacheListType.UOM.getFbData(part.getSizeUomId());
                        row.setSizeUOM(uom.getCode());
                    } else {
                        row.setWeight("");
                        row.setWeightUOM("");
                        row.setWidth("");
                        row.setHeight("");
                        row.setLen("");
                        row.setSizeUOM("");
                    }
                    // Part URL
                    row.setPartUrl(part.getUrl());
                    row.setPartRevision(part.getRevision());

                    if (includeCustomFields) {
                        row.setPart(part);
                    }

                    // With a vendor filter, a part with no vendor parts is skipped. With all
                    // parts, it is still exported but with empty vendor columns.
                    List<VendorPartFpo> vendorPartList = vendorPartMap.get(part.getId());
                    if (includeAllParts || !Util.isEmpty(vendorPartList)) {
                        if (!Util.isEmpty(vendorPartList)) {
                            //Vendor part + some vendor related data
                            VendorPartFpo vendorPartFpo = findDefaultForPartID(vendors, vendorPartList);
                            // When no vendor part passes the vendor filter, the part is dropped
                            // from a filtered export. In an unfiltered export, the first vendor
                            // part in the group is used instead.
                            if (vendorPartFpo == null) {
                                if (!includeAllParts) {
                                    continue;
                                }
                                vendorPartFpo = vendorPartList.iterator().next();
                            }
                            row.setCost(vendorPartFpo.getLastCost());
                            row.setVendorPartNumber(vendorPartFpo.getVendorPartNumber());
                            VendorFpo vendorFpo = getVendorRepository().findById(vendorPartFpo.getVendorId());
                            if (vendorFpo != null) {
                                row.setVendor(vendorFpo.getName());
                            }
                            row.setDefaultVendor(vendorPartFpo.isDefaultFlag());
                            uom = CacheListType.UOM.getFbData(vendorPartFpo.getUomId());
                            if (uom != null) {
                                row.setVendorUOM(uom.getCode());
                            }
                        } else {
                            if (!includeAllParts) {
                                continue;
                            }
                        }
                        // UPC
                        row.setUPC(part.getUpc());
                        // The first product fills the row already holding the part and vendor
                        // columns. Each later product works on a copy of that row, so every
                        // product line repeats the part data.
                        boolean firstTime = true;
                        List<ProductFpo> products = productMap.get(part.getId());
                        if (products != null) {
                            // Product Rows (part<->product relationship is 1:M or 1:0.)
                            for (ProductFpo productFpo : products) {
                                if (!firstTime) {
                                    row = new PartProductPricingRowData(row);
                                }
                                row.setProductDescription(productFpo.getDescription());
                                row.setProductDetails(productFpo.getDetails());
                                row.setProductNumber(productFpo.getNum());
                                row.setProductSKU(productFpo.getSku());
                                row.setProductUPC(productFpo.getUpc());
                                row.setPrice(productFpo.getPrice());
                                row.setProductActive(Boolean.toString(productFpo.isActiveFlag()));
                                if (PropertyUtil.isUs()) {
                                    row.setProductTaxable(Boolean.toString(productFpo.isTaxableFlag()));
                                } else {
                                    TaxRate taxRate = objectManager.getTaxRate(productFpo.getTaxId());
                                    if (taxRate != null) {
                                        if (PropertyUtil.isCaOrInternational()) {
                                            row.setProductTaxCode(taxRate.getName());
                                        } else {
                                            row.setProductTaxCode(taxRate.getTaxCode());
                                        }
                                    }
                                }
                                row.setProductSOItemTypeID(Integer.toString(productFpo.getDefaultSoItemType()));
                                if (productFpo.getIncomeAccountId() > 0) {
                                    AsAccountFpo asAccountFpo = getAsAccountRepository().findById(productFpo.getIncomeAccountId());
                                    row.setIncomeAccount(asAccountFpo.getName());
                                }
                                // Shipping parts are exported without weight and size
                                if (part.getTypeId() != PartTypeConst.SHIPPING.getId()) {
                                    row.setProductWeight(productFpo.getWeight().toStringNoGrouping());
                                    uom = CacheListType.UOM.getFbData(productFpo.getWeightUomId());
                                    row.setProductWeightUOM(uom.getCode());
                                    row.setProductWidth(productFpo.getWidth().toStringNoGrouping());
                                    row.setProductHeight(productFpo.getHeight().toStringNoGrouping());
                                    row.setProductLen(productFpo.getLen().toStringNoGrouping());
                                    uom = CacheListType.UOM.getFbData(productFpo.getSizeUomId());
                                    row.setProductSizeUOM(uom.getCode());
                                } else {
                                    row.setProductWeight("");
                                    row.setProductWeightUOM("");
                                    row.setProductWidth("");
                                    row.setProductHeight("");
                                    row.setProductLen("");
                                    row.setProductSizeUOM("");
                                }
                                if (includeCustomFields) {
                                    row.setProduct(productFpo);
                                }
                                // Every product becomes its own output line. A part with three
                                // products therefore produces three rows that share the part and
                                // vendor columns.
                                exportedData.add(row.getRowData());
                                firstTime = false;
                            }
                        }
                        // firstTime is still true only when the part has no products. One row is
                        // then written with empty product columns.
                        if (firstTime) {
                            // No Products
                            exportedData.add(row.getRowData());
                        }
                    }
                }
            }
        } catch (FBException exp) {
            // An FBException stops the loop and is only logged. The rows built so far, header
            // included, are still returned.
            FBLogger.error("Error while getting a part.", exp);
        }
        return exportedData;
    }

    /**
     * Among vendor parts whose vendor passes the filter, the first one flagged default wins;
     * otherwise the first passing one is returned. It returns null when none pass. A null vendor
     * list lets every vendor pass.
     */
    private VendorPartFpo findDefaultForPartID(ArrayList vendors, List<VendorPartFpo> vendorParts) {
        VendorPartFpo secondChoice = null;
        for (VendorPartFpo vendorPart : vendorParts) {
            // If no vendor list was passed then all vendors are acceptable.
            if (vendors == null || isIDInList(vendors, vendorPart.getVendorId())) {
                if (vendorPart.isDefaultFlag()) {
                    return vendorPart;
                }
                if (secondChoice == null) {
                    secondChoice = vendorPart;
                }
            }
        }
        return secondChoice;
    }

    /**
     * Each element is cast to DefaultListItem and compared by ID. An element of any other type
     * would cause a ClassCastException.
     */
    private boolean isIDInList(ArrayList list, int id) {
        if (list == null) {
            return false;
        }
        for (Object aList : list) {
            DefaultListItem defaultListItem = (DefaultListItem) aList;
            if (defaultListItem.getID() == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * US sites get the US instructions, and every other region gets the international file. The
     * same split applies to the import instructions below.
     */
    @Override
    public String getExportInstructionFile() {
        if (PropertyUtil.isUs()) {
            return EXPORT_INSTRUCTION_FILE;
        }
        return EXPORT_INSTRUCTION_FILE_INTERNATIONAL;
    }

    @Override
    public String getImportInstructionFile() {
        if (PropertyUtil.isUs()) {
            return IMPORT_INSTRUCTION_FILE;
        }
        return IMPORT_INSTRUCTION_FILE_INTERNATIONAL;
    }

    /**
     * Built fresh on each call from the current custom fields and tracking types, so the columns
     * follow any setup changes. doImport reads the first entry of this list.
     */
    @Override
    public List<StringRowData> getDefaultHeader(boolean isImport) {
        List<CustomFieldFpo> partCustomFields = getCustomFieldRepository().findByTableId(RecordTypeConst.PART.getId(), true);
        List<CustomFieldFpo> productCustomFields = getCustomFieldRepository().findByTableId(RecordTypeConst.PRODUCT.getId(), true);
        List<PartTracking> fullPartTrackingList = objectManager.getPartTrackingList();

        List<StringRowData> headerList = new ArrayList<>();
        headerList.add(PartProductPricingRowData.getHeader(partCustomFields, productCustomFields, fullPartTrackingList));
        return headerList;
    }

    /**
     * The result keeps the order of partList, not of ids. A part is added once per matching id, so
     * ids {3, 3} include part 3 twice.
     */
    private List<PartFpo> getFilteredPartList(int[] ids, List<PartFpo> partList) {
        List<PartFpo> newList = new ArrayList<>();
        for (PartFpo partFpo : partList) {
            for (int i : ids) {
                if (i == partFpo.getId()) {
                    newList.add(partFpo);
                }
            }
        }
        return newList;
    }

}
