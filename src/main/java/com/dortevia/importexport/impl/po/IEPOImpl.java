/*
 * Imports and exports purchase orders as flat rows, where each order is a "PO" row followed by its
 * "Item" rows. The column set depends on the region: outside the US a TaxCode column is added to
 * both row kinds. Multicurrency systems add currency columns, and active custom fields add columns
 * prefixed CF- (order) and CFI- (item). doImport builds the headers and hands the rows to the base
 * iterator together with the injected self reference, and importRow then handles one order at a
 * time. importRow calls setPoFields before reading any item row, because setPoFields fills the
 * vendorFpo and isHomeCurrency fields that item pricing and vendor part lookups depend on.
 * doExport walks stored orders and their items and writes rows in the same layout, so an export
 * can be read back by the import.
 */
package com.dortevia.importexport.impl.po;

import com.peldatec.common.CacheListType;
import com.peldatec.common.data.po.PO;
import com.peldatec.common.data.poitem.POItem;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.OrderManager;
import com.peldatec.eve.modules.logic.accounting.LogicAccounting;
import com.peldatec.eve.modules.logic.accounting.LogicTaxRate;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;
import com.peldatec.eve.modules.logic.accounts.UtilAddress;
import com.peldatec.eve.modules.logic.purchasing.LogicPurchaseOrder;
import com.peldatec.eve.modules.logic.setup.LogicSysProperties;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounting.QBClassSearch;
import com.dortevia.fbdata.accounting.QbClassFpo;
import com.dortevia.fbdata.accounts.AccountFpo;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.AddressInformationFpo;
import com.dortevia.fbdata.accounts.CountryFpo;
import com.dortevia.fbdata.accounts.StateFpo;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.misc.UomConversionFpo;
import com.dortevia.fbdata.misc.UomFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.purchases.VendorSearchImpl;
import com.dortevia.fbdata.purchasing.PurchaseOrderFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderItemFpo;
import com.dortevia.fbdata.sales.CustomerSearchImpl;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.fbdata.setup.PaymentTermsFpo;
import com.dortevia.fbdata.setup.ShipTermFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.setup.TaxRateFpo;
import com.dortevia.fbdata.shipping.CarrierFpo;
import com.dortevia.fbdata.shipping.CarrierServiceFpo;
import com.dortevia.fbdata.shipping.FobPointFpo;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.fbdata.vendor.VendorPartFpo;
import com.dortevia.fbo.TaxRate;
import com.dortevia.fbo.UOM;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.POItemStatusConst;
import com.dortevia.sdk.constants.POItemTypeConst;
import com.dortevia.sdk.constants.POStatusConst;
import com.dortevia.sdk.constants.POTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.ShippingTermsConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Registered both as the purchase order importer and as the purchase order exporter, so one class
 * owns both directions and their shared column names.
 */
@FishbowlImport(name = "ImportPurchaseOrder")
@FishbowlExport(name = "ExportPurchaseOrder")
public class IEPOImpl extends IEBaseImpl {
    /**
     * First column of every row; "PO" starts an order and "Item" adds a line to the order above
     * it, compared case-insensitively on import.
     */
    public static final String COL_FLAG = "Flag";
    public static final String COL_FULFILLMENT_DATE = "FulfillmentDate";
    public static final String COL_NOTE = "Note";
    public static final String COL_QB_CLASS = "QuickBooksClassName";

    public static final String COL_ORDER_NUMBER = "PONum";
    public static final String COL_ORDER_STATUS = "Status";
    public static final String COL_ORDER_VENDOR_NAME = "VendorName";
    public static final String COL_ORDER_VENDOR_CONTACT = "VendorContact";
    public static final String COL_ORDER_REMIT_TO_NAME = "RemitToName";
    public static final String COL_ORDER_REMIT_TO_ADDRESS = "RemitToAddress";
    public static final String COL_ORDER_REMIT_TO_CITY = "RemitToCity";
    public static final String COL_ORDER_REMIT_TO_STATE = "RemitToState";
    public static final String COL_ORDER_REMIT_TO_ZIP = "RemitToZip";
    public static final String COL_ORDER_REMIT_TO_COUNTRY = "RemitToCountry";
    public static final String COL_ORDER_SHIP_TO_NAME = "ShipToName";
    public static final String COL_ORDER_DELIVER_TO_NAME = "DeliverToName";
    public static final String COL_ORDER_SHIP_TO_ADDRESS = "ShipToAddress";
    public static final String COL_ORDER_SHIP_TO_CITY = "ShipToCity";
    public static final String COL_ORDER_SHIP_TO_STATE = "ShipToState";
    public static final String COL_ORDER_SHIP_TO_ZIP = "ShipToZip";
    public static final String COL_ORDER_SHIP_TO_COUNTRY = "ShipToCountry";
    public static final String COL_ORDER_CARRIER_NAME = "CarrierName";
    public static final String COL_ORDER_CARRIER_SERVICE = "CarrierService";
    /**
     * Holds the same text, "TaxCode", as COL_ITEM_TAX_CODE, so setTaxCode reading an item row by
     * this name gets the item's own TaxCode cell.
     */
    public static final String COL_ORDER_TAX_CODE = "TaxCode";
    public static final String COL_ORDER_VENDOR_SO_NUM = "VendorSONum";
    public static final String COL_ORDER_CUSTOMER_SO_NUM = "CustomerSONum";
    public static final String COL_ORDER_CREATED_DATE = "CreatedDate";
    public static final String COL_ORDER_COMPLETED_DATE = "CompletedDate";
    public static final String COL_ORDER_CONFIRMED_DATE = "ConfirmedDate";
    public static final String COL_ORDER_ISSUED_DATE = "IssuedDate";
    public static final String COL_ORDER_BUYER = "Buyer";
    public static final String COL_ORDER_SHIPPING_TERMS = "ShippingTerms";
    public static final String COL_ORDER_PAYMENT_TERMS = "PaymentTerms";
    public static final String COL_ORDER_FOB = "FOB";
    public static final String COL_ORDER_LG_NAME = "LocationGroupName";
    public static final String COL_URL = "URL";
    public static final String COL_EMAIL = "Email";
    public static final String COL_PHONE = "Phone";
    public static final String COL_ORDER_CURRENCY_NAME = "CurrencyName";
    public static final String COL_ORDER_CURRENCY_RATE = "CurrencyRate";

    public static final String COL_ITEM_TYPE_ID = "POItemTypeID";
    public static final String COL_ITEM_PART_NUMBER = "PartNumber";
    public static final String COL_ITEM_VENDOR_PART_NUMBER = "VendorPartNumber";
    public static final String COL_ITEM_PART_QUANTITY = "PartQuantity";
    public static final String COL_ITEM_FULFILLED_QUANTITY = "FulfilledQuantity";
    public static final String COL_ITEM_PICKED_QUANTITY = "PickedQuantity";
    public static final String COL_ITEM_UOM = "UOM";
    public static final String COL_ITEM_PART_PRICE = "PartPrice";
    public static final String COL_ITEM_TAX_CODE = "TaxCode";
    public static final String COL_ITEM_LAST_FULFILLMENT_DATE = "LastFulfillmentDate";
    public static final String COL_ITEM_REVISION_LEVEL = "RevisionLevel";
    public static final String COL_ITEM_CUSTOMER_JOB = "CustomerJob";

    /**
     * Appended after the regular order columns by getOrderHeader only when multicurrency is on, so
     * CurrencyName and CurrencyRate are always the last fixed order columns.
     */
    public static final String[] DEFAULT_ORDER_HEADER_MULTICURRENCY = new String[] {COL_ORDER_CURRENCY_NAME, COL_ORDER_CURRENCY_RATE};
    /**
     * Order columns for US systems; this layout has no TaxCode column, because order and item tax
     * codes are only handled outside the US.
     */
    public static final String[] DEFAULT_ORDER_HEADER = new String[]{COL_FLAG, COL_ORDER_NUMBER, COL_ORDER_STATUS,
            COL_ORDER_VENDOR_NAME, COL_ORDER_VENDOR_CONTACT, COL_ORDER_REMIT_TO_NAME, COL_ORDER_REMIT_TO_ADDRESS, COL_ORDER_REMIT_TO_CITY,
            COL_ORDER_REMIT_TO_STATE, COL_ORDER_REMIT_TO_ZIP, COL_ORDER_REMIT_TO_COUNTRY, COL_ORDER_SHIP_TO_NAME, COL_ORDER_DELIVER_TO_NAME,
            COL_ORDER_SHIP_TO_ADDRESS, COL_ORDER_SHIP_TO_CITY, COL_ORDER_SHIP_TO_STATE, COL_ORDER_SHIP_TO_ZIP, COL_ORDER_SHIP_TO_COUNTRY,
            COL_ORDER_CARRIER_NAME, COL_ORDER_CARRIER_SERVICE, COL_ORDER_VENDOR_SO_NUM, COL_ORDER_CUSTOMER_SO_NUM, COL_ORDER_CREATED_DATE,
            COL_ORDER_COMPLETED_DATE, COL_ORDER_CONFIRMED_DATE, COL_FULFILLMENT_DATE, COL_ORDER_ISSUED_DATE, COL_ORDER_BUYER,
            COL_ORDER_SHIPPING_TERMS, COL_ORDER_PAYMENT_TERMS, COL_ORDER_FOB, COL_NOTE, COL_QB_CLASS, COL_ORDER_LG_NAME, COL_URL, COL_PHONE,
            COL_EMAIL};

    /**
     * Same as the US order layout with TaxCode inserted after CarrierService; used whenever the
     * system is not US.
     */
    public static final String[] DEFAULT_ORDER_HEADER_INTERNATIONAL = new String[]{COL_FLAG, COL_ORDER_NUMBER, COL_ORDER_STATUS,
            COL_ORDER_VENDOR_NAME, COL_ORDER_VENDOR_CONTACT, COL_ORDER_REMIT_TO_NAME, COL_ORDER_REMIT_TO_ADDRESS, COL_ORDER_REMIT_TO_CITY,
            COL_ORDER_REMIT_TO_STATE, COL_ORDER_REMIT_TO_ZIP, COL_ORDER_REMIT_TO_COUNTRY, COL_ORDER_SHIP_TO_NAME, COL_ORDER_DELIVER_TO_NAME,
            COL_ORDER_SHIP_TO_ADDRESS, COL_ORDER_SHIP_TO_CITY, COL_ORDER_SHIP_TO_STATE, COL_ORDER_SHIP_TO_ZIP, COL_ORDER_SHIP_TO_COUNTRY,
            COL_ORDER_CARRIER_NAME, COL_ORDER_CARRIER_SERVICE, COL_ORDER_TAX_CODE, COL_ORDER_VENDOR_SO_NUM, COL_ORDER_CUSTOMER_SO_NUM,
            COL_ORDER_CREATED_DATE, COL_ORDER_COMPLETED_DATE, COL_ORDER_CONFIRMED_DATE, COL_FULFILLMENT_DATE, COL_ORDER_ISSUED_DATE,
            COL_ORDER_BUYER, COL_ORDER_SHIPPING_TERMS, COL_ORDER_PAYMENT_TERMS, COL_ORDER_FOB, COL_NOTE, COL_QB_CLASS, COL_ORDER_LG_NAME,
            COL_URL, COL_PHONE, COL_EMAIL};

    /**
     * Item columns for US systems, without a tax code column.
     */
    public static final String[] DEFAULT_ITEM_HEADER = new String[]{COL_FLAG, COL_ITEM_TYPE_ID, COL_ITEM_PART_NUMBER,
            COL_ITEM_VENDOR_PART_NUMBER, COL_ITEM_PART_QUANTITY, COL_ITEM_FULFILLED_QUANTITY, COL_ITEM_PICKED_QUANTITY, COL_ITEM_UOM,
            COL_ITEM_PART_PRICE, COL_FULFILLMENT_DATE, COL_ITEM_LAST_FULFILLMENT_DATE, COL_ITEM_REVISION_LEVEL, COL_NOTE, COL_QB_CLASS,
            COL_ITEM_CUSTOMER_JOB};

    /**
     * International item layout: TaxCode sits between PartPrice and FulfillmentDate.
     */
    public static final String[] DEFAULT_ITEM_HEADER_INTERNATIONAL = new String[]{COL_FLAG, COL_ITEM_TYPE_ID, COL_ITEM_PART_NUMBER,
            COL_ITEM_VENDOR_PART_NUMBER, COL_ITEM_PART_QUANTITY, COL_ITEM_FULFILLED_QUANTITY, COL_ITEM_PICKED_QUANTITY, COL_ITEM_UOM,
            COL_ITEM_PART_PRICE, COL_ITEM_TAX_CODE,COL_FULFILLMENT_DATE, COL_ITEM_LAST_FULFILLMENT_DATE, COL_ITEM_REVISION_LEVEL, COL_NOTE, COL_QB_CLASS,
            COL_ITEM_CUSTOMER_JOB};

    /**
     * Instruction resource paths; getInstructions picks the international one whenever the system
     * is not US.
     */
    protected static final String INSTRUCTION_FILE = "/importexport/po/importPurchaseOrder.html";
    protected static final String INSTRUCTION_FILE_INTERNATIONAL = "/importexport/po/importPurchaseOrderInternational.html";

    private static final String DEFAULT_EXPORT_FILENAME = "PurchaseOrder.csv";

    private static final String EXPORT_DESCRIPTION = "Export a Purchase Order.";
    private static final String IMPORT_DESCRIPTION = "Import Purchase Orders.";

    /**
     * Class name written on export when the stored class id has no cached entry.
     */
    private static final String QBCLASS_DEFAULT = "None";

    /**
     * Key under which doImport places the PO item custom field list in args, so importRow can read
     * it back for every item row.
     */
    private static final String KEY_ITEM_CUSTOM_FIELD_LIST = "keyItemCustomFieldList";

    /**
     * Spring injects these collaborators; every import and export path below reads from or saves
     * through them.
     */
    @Autowired
    private LogicAccounting logicAccounting;
    @Autowired
    private LogicAddress logicAddress;
    @Autowired
    private LogicPurchaseOrder logicPurchaseOrder;
    @Autowired
    private LogicSysProperties logicSysProperties;
    @Autowired
    private ObjectManager objectManager;
    @Autowired
    private OrderManager orderManager;
    /**
     * Reference to this bean as Spring provides it. doImport hands it to the import iterator, so
     * importRow is reached through the container and not by a plain internal call.
     */
    @Autowired
    private IEPOImpl self;

    /**
     * True when the current order's vendor currency is the home currency. It is reset per import
     * and assigned only in the multicurrency branch of setPoFields. Item prices are converted to
     * home currency when it is false and multicurrency is on.
     */
    private boolean isHomeCurrency;
    /**
     * Vendor of the order currently being imported. setPoFields sets it, and importRow reads its
     * id for vendor part number lookups on the following item rows.
     */
    private VendorFpo vendorFpo;

    /**
     * The US instruction file is passed to the base class; the two getters below still choose by
     * region at call time.
     */
    public IEPOImpl() {
        super(DEFAULT_EXPORT_FILENAME, EXPORT_DESCRIPTION, IMPORT_DESCRIPTION, INSTRUCTION_FILE);
    }

    /**
     * Builds the header lists and runs the row iterator. Each PO row is expected to reach
     * importRow, which consumes that order's item rows.
     */
    @Override
    public boolean doImport(Object data, Map args, Integer[] locationGroupIds,
                            boolean commitEachLine) throws FBException {
        // Clears state left over from a previous import, since this bean keeps per-order state in
        // fields.
        vendorFpo = null;
        isHomeCurrency = false;
        List<String> poHeaderArray = getOrderHeader();

        // Each active PO custom field becomes an extra order column; a field named "Region" is
        // matched against the column "CF-Region".
        List<CustomFieldFpo> customFieldFpoList = getCustomFieldRepository()
                .findByTableId(RecordTypeConst.PO.getId(), true);
        for (CustomFieldFpo customFieldFpo : customFieldFpoList) {
            poHeaderArray.add("CF-" + customFieldFpo.getName());
        }

        List<String> poItemHeaderArray = getItemHeader();
        List<CustomFieldFpo> itemCustomFieldFpoList = getCustomFieldRepository()
                .findByTableId(RecordTypeConst.PO_ITEM.getId(), true);
        for (CustomFieldFpo customFieldFpo : itemCustomFieldFpoList) {
            poItemHeaderArray.add("CFI-" + customFieldFpo.getName());
        }
        // The item field list is not passed as a parameter of importRow, so it travels in args
        // under this key.
        args.put(KEY_ITEM_CUSTOM_FIELD_LIST, itemCustomFieldFpoList);

        // COL_FLAG tells the iterator which column marks row kinds; the order and item headers are
        // passed as arrays in the same column order used to read rows.
        return doImportIterator(data, args, COL_FLAG,
                poHeaderArray.toArray(new String[0]), poItemHeaderArray.toArray(new String[0]),
                self, customFieldFpoList, commitEachLine);
    }

    @FbNewTransactional
    @Override
    public void importRow(ListIterator<StringRowData> iterator, StringRowData rowData, Map args, StringRowData header,
                          List<CustomFieldFpo> customFieldFpoList) throws FBException {
        // The iterator must hand in a PO row here; an item row without an order above it fails at
        // this point.
        if (!"PO".equalsIgnoreCase(rowData.get(COL_FLAG))) {
            throw new FBException("Expected flag 'PO', but found '" + rowData.get(COL_FLAG) + "'");
        }

        // An empty order number is replaced with the next auto number; a null result means
        // auto-numbering is off, and the row cannot be imported.
        String orderNum = rowData.get(COL_ORDER_NUMBER).trim();
        if (Util.isEmpty(orderNum)) {
            orderNum = logicSysProperties.getIncProperty(SystemPropertyConst.PO_AUTO_NUMBER.getName());
            if (orderNum == null)
                throw new FBException("PO does not have a PO Number.  Please turn on the auto-assign PO Number option in the Purchase Order Module Options or modify the import file.");

        }
        // Matching is by order number, so a file row with an existing number updates that order
        // instead of creating a new one.
        PurchaseOrderFpo poFpo = getPoRepository().findByNum(orderNum);
        boolean existingOrder = poFpo != null;
        if (existingOrder) {
            // The file may not change an existing order's status. For example, a stored status
            // equal to ISSUED with a different Status value in the row is rejected.
            if (rowData.getInteger(COL_ORDER_STATUS) != poFpo.getStatusId()) {
                throw new FBException("Cannot update the status of an existing order");
            }
            // Status ids are compared by size here, so any status id above ISSUED is treated as in
            // progress and cannot be edited.
            if (poFpo.getStatusId() > POStatusConst.ISSUED.getId()) {
                throw new FBException("Can only update orders that are not in progress.");
            }
            // An issued order is unissued before editing. updatePo later passes true as its second
            // argument when the imported status is ISSUED.
            if (poFpo.getStatusId() == POStatusConst.ISSUED.getId()) {
                try {
                    logicPurchaseOrder.unissuePo(poFpo.getId());
                } catch (FBException | FbiException e) {
                    throw new FBException("Cannot edit this order. " + e.getMessage());
                }
            }
            if (poFpo.getTypeId() == POTypeConst.DROP_SHIP.getId()) {
                throw new FBException("Cannot update drop ship purchase orders created from a sales order.");
            }
        }

        // The second argument is true only when no order with this number exists yet.
        PO po = orderManager.loadExistingPo(orderNum, !existingOrder);
        if (existingOrder) {
            // remove old items
            po.getPoItems().clear();
            getPoItemRepository().deleteByPoId(po.getID());
        }
        // setPoFields saves the header and returns the PO with the saved record, so item rows
        // below can take its id.
        po = setPoFields(rowData, po, customFieldFpoList);

        // Counts this order's item rows from 1 and becomes each line's PO line item number.
        int lineNum = 0;
        while (iterator.hasNext()) {
            StringRowData itemRow = iterator.next();
            // Item rows are read by the item header's column names, not the order header's.
            itemRow.setColumnNames(header);

            // a new PO row ends this order; step back so it is imported next
            if ("PO".equalsIgnoreCase(itemRow.get(COL_FLAG))) {
                logicPurchaseOrder.updatePo(po, po.getStatusID() == POStatusConst.ISSUED.getId());
                iterator.previous();
                return;
            }

            // Any flag other than PO or Item stops the import of this order with an error.
            if (!"Item".equalsIgnoreCase(itemRow.get(COL_FLAG))) {
                throw new FBException("Unknown Flag Type: " + itemRow.get(0));
            }

            lineNumber++;
            POItem poItem = po.createPOItem();
            lineNum++;

            // set the line item type
            if (itemRow.get(COL_ITEM_TYPE_ID).trim().isEmpty()) {
                poItem.getPoItemFPO().setTypeId(POItemTypeConst.PURCHASE.getId());
            } else {
                poItem.getPoItemFPO().setTypeId(itemRow.getInteger(COL_ITEM_TYPE_ID));
            }

            // set the part information
            PartFpo partFpo = null;
            // Part-based types need an existing part, misc types keep the row's number as free
            // text, and shipping lines use the part but store the shipping type name as the part
            // number.
            switch (POItemTypeConst.getConstant(poItem.getPoItemFPO().getTypeId())) {
                case CREDIT_RETURN:
                case OUT_SOURCED:
                case PURCHASE:
                    partFpo = getPartRepository().findByNum(itemRow.get(COL_ITEM_PART_NUMBER));
                    if (partFpo == null) {
                        throw new FBException("Unknown Part Number: " + itemRow.get(COL_ITEM_PART_NUMBER));
                    }
                    poItem.getPoItemFPO().setPartId(partFpo.getId());
                    poItem.setPartFpo(partFpo);

                    poItem.setPartNum(itemRow.get(COL_ITEM_PART_NUMBER));
                    poItem.getPoItemFPO().setDescription(partFpo.getDescription());

                    // Outsourced lines take the part's default outsourced return item from the
                    // cached part list as their outsourced part.
                    if (poItem.getType() == POItemTypeConst.OUT_SOURCED) {
                        poItem.getPoItemFPO().setOutsourcedPartId(partFpo.getDefaultOutsourcedReturnItemId());
                        PartSearchImpl partSearch = CacheListType.PART.getFbData(partFpo.getDefaultOutsourcedReturnItemId());
                        poItem.getPoItemFPO().setOutsourcedPartNumber(partSearch.getNumber());
                        poItem.getPoItemFPO().setOutsourcedPartDescription(partSearch.getDescription());
                    }
                    break;
                case MISC_CREDIT:
                case MISC_PURCHASE:
                    poItem.setPartNum(itemRow.get(COL_ITEM_PART_NUMBER));
                    break;
                case SHIPPING:
                    partFpo = getPartRepository().findByNum(itemRow.get(COL_ITEM_PART_NUMBER));
                    if (partFpo == null) {
                        throw new FBException("Unknown Shipping Part Number: "
                                + itemRow.get(COL_ITEM_PART_NUMBER));
                    }
                    poItem.getPoItemFPO().setPartId(partFpo.getId());
                    poItem.setPartFpo(partFpo);
                    poItem.getPoItemFPO().setDescription(partFpo.getDescription());

                    poItem.setPartNum(POItemTypeConst.SHIPPING.getName());
                    // Shipping lines always have quantity one and the part's own UOM; the quantity
                    // and UOM columns below are skipped for them.
                    poItem.getPoItemFPO().setQtyToFulfill(Quantity.ONE);

                    poItem.setUomId(partFpo.getUomId());

                    break;
                default:
                    break;
            }

            // set the part quantity
            if (itemRow.get(COL_ITEM_PART_QUANTITY) != null
                    && poItem.getPoItemFPO().getTypeId() != POItemTypeConst.SHIPPING.getId()) {
                if (itemRow.getQuantity(COL_ITEM_PART_QUANTITY).lessThanOrEqualTo(Quantity.ZERO)) {
                    throw new FBException("Can only create line items with a positive quantity to fulfill.");
                }
                poItem.getPoItemFPO().setQtyToFulfill(itemRow.getQuantity(COL_ITEM_PART_QUANTITY));
            }

            // set the note
            poItem.getPoItemFPO().setNote(itemRow.get(COL_NOTE));

            // validate the UOM
            UomFpo uomFPO = getUomRepository().findByCode(itemRow.get(COL_ITEM_UOM));
            if (uomFPO == null) {
                throw new FBException("Unknown UOM: " + itemRow.get(COL_ITEM_UOM));
            }
            if (!uomFPO.isActiveFlag()) {
                throw new ExceptionMainFree(CodeObjectConst.PURCHASE_ORDER_ITEM, CodeErrorConst.UOM_INACTIVE,
                        new Object[]{poItem.getPoItemFPO().getPartNum(), uomFPO.getCode()});
            }
            // The row UOM must equal the part's default UOM or have a conversion to it; the part's
            // default UOM must itself be active.
            if (partFpo != null) {
                UOM partDefaultUOM = UOMUtil.getUom(partFpo.getUomId(), true);
                if (!partDefaultUOM.isActive()) {
                    throw new ExceptionMainFree(CodeObjectConst.PURCHASE_ORDER_ITEM, CodeErrorConst.UOM_INACTIVE,
                            new Object[]{poItem.getPoItemFPO().getPartNum(), partDefaultUOM.getCode()});
                }
                UomConversionFpo uomConversionFpo = getUomConversionRepository().findConversion(uomFPO.getId(), partDefaultUOM.getUomId());
                if (uomFPO.getId() != partDefaultUOM.getUomId() && uomConversionFpo == null) {
                    throw new FBException("Incompatible UOM: " + itemRow.get(COL_ITEM_UOM));
                }
            }
            // Integral UOMs refuse fractions; for example, 2.5 of an integral UOM is rejected,
            // while 3 passes.
            if (uomFPO.isIntegral() && !poItem.getPoItemFPO().getQtyToFulfill().isIntegral()) {
                throw new FBException("Integer UOM cannot have non-Integer Quantity: "
                        + itemRow.getQuantity(COL_ITEM_PART_QUANTITY));
            }

            // also store this in the poitem
            if (poItem.getPoItemFPO().getTypeId() != POItemTypeConst.SHIPPING.getId()) {
                poItem.setUomId(uomFPO.getId());
            }

            // grabbing the VendorPartNumber if it exists or grabbing the part's PO -> Vendor Part Number
            String rowVendorPartNumber = itemRow.get(COL_ITEM_VENDOR_PART_NUMBER);
            String rowPartNumber = itemRow.get(COL_ITEM_PART_NUMBER);
            String vendorPartNum = handleVendorPartNumbers(rowVendorPartNumber, rowPartNumber, vendorFpo.getId(), poItem, partFpo);

            poItem.getPoItemFPO().setVendorPartNum(vendorPartNum);

            // outsourced items carry no cost
            if (poItem.getType() == POItemTypeConst.OUT_SOURCED) {
                poItem.getPoItemFPO().updateCosts(Money.ZERO);
            } else {
                // set the part cost
                Money unitCost = itemRow.getMoney(COL_ITEM_PART_PRICE);
                Money totalCost = unitCost.multiply(poItem.getQuantity());
                poItem.getPoItemFPO().setMcTotalCost(totalCost);
                if (UtilCurrency.isMultiCurrency() && !isHomeCurrency) {
                    // If this import is in a foreign currency then we need
                    // to convert to home currency for the home price.
                    totalCost = UtilCurrency.convertToHomeCurrency(totalCost, po.getCurrencyRate());
                }
                // With no PartPrice, the part's standard cost times quantity is used; misc lines
                // have no part, so for them the price is required.
                if (!Util.isEmpty(itemRow.get(COL_ITEM_PART_PRICE))) {
                    poItem.getPoItemFPO().updateCosts(totalCost);
                } else {
                    if (partFpo == null)
                        throw new FBException("PartPrice is a required column for Misc. Parts and Shipping items.");

                    // The part already found for this line supplies the standard cost.
                    PartFpo tempPR = partFpo;
                    poItem.getPoItemFPO().updateCosts(tempPR.getStdCost().multiply(poItem.getQuantity()));
                }
            }
            // Item tax is resolved after the part is attached, because setTaxCode can fall back to
            // the part's tax rate.
            setTaxCode(itemRow, poItem, po);
            // An unknown class name creates a new class record; an empty column assigns class id
            // 1.
            if (!Util.isEmpty(itemRow.get(COL_QB_CLASS))) {
                QbClassFpo qbClassFpo = getQbClassRepository().findByName(itemRow.get(COL_QB_CLASS));
                if (qbClassFpo == null) {
                    qbClassFpo = new QbClassFpo();
                    qbClassFpo.setDefaultValues();
                    qbClassFpo.setName(itemRow.get(COL_QB_CLASS));
                    qbClassFpo.setDateCreated(new Date());
                    qbClassFpo = getQbClassRepository().save(qbClassFpo);
                }
                poItem.getPoItemFPO().setQbClassId(qbClassFpo.getId());
            } else {
                poItem.getPoItemFPO().setQbClassId(1);
            }

            // RevisionLevel is copied only when the column exists in the row.
            if (itemRow.get(COL_ITEM_REVISION_LEVEL) != null) {
                poItem.getPoItemFPO().setRevLevel(itemRow.get(COL_ITEM_REVISION_LEVEL));
            }

            // get the customer job if exists
            String customerJob = itemRow.get(COL_ITEM_CUSTOMER_JOB);
            if (!Util.isEmpty(customerJob)) {
                CustomerFpo customerFpo = getCustomerRepository().findByName(customerJob);
                if (customerFpo == null) {
                    throw new FBException("Customer/Job does not exist.");
                }
                poItem.getPoItemFPO().setCustomerId(customerFpo.getId());
            }

            poItem.getPoItemFPO().setPoId(po.getPoFpo().getId());

            // An empty FulfillmentDate means today; LastFulfillmentDate is optional. Date text
            // that cannot be parsed fails the order.
            try {
                if (itemRow.get(COL_FULFILLMENT_DATE).trim().length() > 0) {
                    poItem.getPoItemFPO().setDateScheduledFulfillment(Util.parse(itemRow.get(COL_FULFILLMENT_DATE)));
                } else {
                    poItem.getPoItemFPO().setDateScheduledFulfillment(new Date());
                }
                if (itemRow.get(COL_ITEM_LAST_FULFILLMENT_DATE).trim().length() > 0) {
                    poItem.getPoItemFPO().setDateLastFulfillment(Util.parse(itemRow.get(COL_ITEM_LAST_FULFILLMENT_DATE)));
                }
            } catch (ParseException e) {
                throw new FBException(e);
            }

            // The PO id is taken from the saved order, and the line number is this order's running
            // count.
            poItem.getPoItemFPO().setPoId(po.getID());
            poItem.getPoItemFPO().setPoLineItem(lineNum);

            // Now set custom field
            poItem.getPoItemFPO().setCustomFieldMap(IEUtil.getCustomFields("CFI-", (List<CustomFieldFpo>)args.get(KEY_ITEM_CUSTOM_FIELD_LIST), itemRow,
                    poItem.getPoItemFPO().getCustomFieldMap()));

            po.addItem(poItem);
            // Items of a historical order are marked historical as well.
            if (po.getStatus() == POStatusConst.HISTORICAL.getId()) {
                poItem.setStatus(POItemStatusConst.HISTORICAL);
            }
        }

        // Reached when the file ends inside this order's items, so the last order is saved here
        // instead of at the next PO row.
        logicPurchaseOrder.updatePo(po, po.getStatusID() == POStatusConst.ISSUED.getId());
    }

    /**
     * Copies order-level columns into the PO, resolves or creates related records (vendor, class),
     * and saves the header. It sets vendorFpo and, for multicurrency vendors, isHomeCurrency. The
     * saved PO is returned for item import.
     */
    private PO setPoFields(StringRowData row, PO po, List<CustomFieldFpo> customFieldFpoList) throws FBException {
        // The importing user is recorded as the order's username, separate from the optional Buyer
        // column.
        SysUserFpo sysUserFpo = CacheListType.USER.getFbData(getEveModule().getUserID());
        po.getPoFpo().setUsername(sysUserFpo.getUserName());

        // Buyer must match an existing user name exactly after trimming; an empty Buyer leaves the
        // buyer unchanged.
        if (!Util.isEmpty(row.get(COL_ORDER_BUYER))) {
            String buyerName = row.get(COL_ORDER_BUYER).trim();
            SysUserFpo user = CacheListType.USER.getByProperty(buyerName, SysUserFpo::getUserName);
            if (user == null)
                throw new FBException("Buyer " + buyerName + " is not a Fishbowl user.");

            po.getPoFpo().setBuyer(user.getUserName(), user.getId());
        }

        // Only bid request, issued and historical statuses are accepted. Choosing issued stamps
        // today as the issue date, which an IssuedDate column further down can overwrite. An empty
        // Status means bid request.
        if (row.get(COL_ORDER_STATUS) != null && row.get(COL_ORDER_STATUS).trim().length() != 0) {
            int status = row.getInteger(COL_ORDER_STATUS);
            if (status != POStatusConst.BID_REQUEST.getId() && status != POStatusConst.ISSUED.getId()
                    && status != POStatusConst.HISTORICAL.getId()) {
                throw new FBException("Unknown Status Number: " + row.get(COL_ORDER_STATUS));
            }
            po.getPoFpo().setStatusId(status);
            if (status == POStatusConst.ISSUED.getId()) {
                po.getPoFpo().setDateIssued(new Date());
            }
        } else {
            po.getPoFpo().setStatusId(POStatusConst.BID_REQUEST.getId());
        }
        // URL is always copied, even when empty; phone and email are set only when present, so an
        // existing order keeps its values.
        po.getPoFpo().setUrl(row.get(COL_URL));
        if(!Util.isEmpty(row.getString(COL_PHONE))){
            po.getPoFpo().setPhone(row.getString(COL_PHONE));
        }
        if(!Util.isEmpty(row.getString(COL_EMAIL))){
            po.getPoFpo().setEmail(row.getString(COL_EMAIL));
        }

        // Both addresses are validated and copied before the vendor is looked up, because
        // createNewVendor reads the remit-to fields already on the PO.
        AddressFpo remitTo = getAddress("RemitTo", row);
        setRemitTo(po.getPoFpo(), remitTo);

        AddressFpo shipTo = getAddress("ShipTo", row);
        setShipTo(po.getPoFpo(), shipTo);

        po.getPoFpo().setDeliverTo(row.get(COL_ORDER_DELIVER_TO_NAME));

        // The carrier is required. The carrier service is optional, but a named service must
        // belong to that carrier.
        CarrierFpo carrier = getCarrierRepository().findByName(row.get(COL_ORDER_CARRIER_NAME));
        if (carrier == null) {
            throw new FBException("Unknown Carrier " + row.get(COL_ORDER_CARRIER_NAME));
        }
        po.getPoFpo().setCarrierId(carrier.getId());
        CarrierServiceFpo carrierService = getCarrierServiceRepository()
                .findByName(carrier.getId(), row.get(COL_ORDER_CARRIER_SERVICE));
        if (carrierService == null && !Util.isEmpty(row.get(COL_ORDER_CARRIER_SERVICE))) {
            throw new FBException("Unknown carrier service for carrier: "
                    + row.get(COL_ORDER_CARRIER_SERVICE));
        }
        if (carrierService != null) {
            po.getPoFpo().setCarrierServiceId(carrierService.getId());
        }
        // Outside the US an order tax code is looked up for PO use; a code whose rate is for sales
        // orders is rejected.
        if (!PropertyUtil.isUs()) {
            String taxCode = row.getIfExists(COL_ORDER_TAX_CODE);
            if (taxCode != null && !taxCode.isEmpty()) {
                TaxRateFpo taxRate = getTaxRateRepository().findByCodeAndType(taxCode, OrderTypeConst.PO);
                if(taxRate == null)
                    throw new FBException("Unknown Tax Code " + taxCode);
                if(taxRate.getOrderTypeId() == OrderTypeConst.SO.getId()) {
                    throw new FBException("Tax Code '" + taxCode+"' is invalid for purchasing.");
                }
                po.getPoFpo().setTaxRateId(taxRate.getId());
            }
        }
        // An empty CreatedDate and an empty FulfillmentDate each default to now; CompletedDate,
        // ConfirmedDate and IssuedDate are set only when given.
        try {
            if (!Util.isEmpty(row.get(COL_ORDER_CREATED_DATE))) {
                po.getPoFpo().setDateCreated(Util.parse(row.get(COL_ORDER_CREATED_DATE)));
            } else {
                po.getPoFpo().setDateCreated(new Date());
            }
            if (!Util.isEmpty(row.get(COL_ORDER_COMPLETED_DATE))) {
                po.getPoFpo().setDateCompleted(Util.parse(row.get(COL_ORDER_COMPLETED_DATE)));
            }
            if (!Util.isEmpty(row.get(COL_ORDER_CONFIRMED_DATE))) {
                po.getPoFpo().setDateConfirmed(Util.parse(row.get(COL_ORDER_CONFIRMED_DATE)));
            }
            if (!Util.isEmpty(row.get(COL_FULFILLMENT_DATE))) {
                po.getPoFpo().setDateFirstShip(Util.parse(row.get(COL_FULFILLMENT_DATE)));
            } else {
                po.getPoFpo().setDateFirstShip(new Date());
            }
            if (!Util.isEmpty(row.get(COL_ORDER_ISSUED_DATE))) {
                po.getPoFpo().setDateIssued(Util.parse(row.get(COL_ORDER_ISSUED_DATE)));
            }
        } catch (ParseException e) {
            throw new FBException(e);
        }

        // Unknown or empty ship terms fall back to prepaid billed, and unknown payment terms to id
        // 1; an unknown FOB leaves the FOB point unchanged.
        ShipTermFpo shipTermFpo = getShipTermRepository().findByName(row.get(COL_ORDER_SHIPPING_TERMS));
        if (shipTermFpo == null) {
            po.getPoFpo().setShipTermsId(ShippingTermsConst.PREPAID_BILLED.getId());
        } else {
            po.getPoFpo().setShipTermsId(shipTermFpo.getId());
        }

        PaymentTermsFpo paymentTermsFpo = getPaymentTermsRepository().findByName(row.get(COL_ORDER_PAYMENT_TERMS));
        if (paymentTermsFpo == null) {
            po.getPoFpo().setPaymentTermsId(1);
        } else {
            po.getPoFpo().setPaymentTermsId(paymentTermsFpo.getId());
        }
        FobPointFpo fobPointFpo = getFobPointRepository().findByName(row.get(COL_ORDER_FOB));
        if (fobPointFpo != null) {
            po.getPoFpo().setFobPointId(fobPointFpo.getId());
        }
        po.getPoFpo().setNote(row.get(COL_NOTE));
        po.getPoFpo().setVendorContact(row.get(COL_ORDER_VENDOR_CONTACT));

        // get the vendor
        String vendorName = row.get(COL_ORDER_VENDOR_NAME);
        if (Util.isEmpty(vendorName)) {
            throw new FBException("Cannot create a purchase order without a vendor name.");
        }

        vendorFpo = getVendorRepository().findByName(vendorName);

        if (vendorFpo == null) {
            vendorFpo = createNewVendor(row, po, remitTo, carrier.getId());
        }
        po.getPoFpo().setVendorId(vendorFpo.getId());

        // Same rule as for item rows: a missing class is created by name, and an empty column
        // means class id 1.
        if (!Util.isEmpty(row.get(COL_QB_CLASS))) {
            QbClassFpo qbClassFpo = getQbClassRepository().findByName(row.get(COL_QB_CLASS));
            if (qbClassFpo == null) {
                qbClassFpo = new QbClassFpo();
                qbClassFpo.setDefaultValues();
                qbClassFpo.setName(row.get(COL_QB_CLASS));
                qbClassFpo.setDateCreated(new Date());
                qbClassFpo = getQbClassRepository().save(qbClassFpo);
            }
            po.getPoFpo().setQbClassId(qbClassFpo.getId());
        } else {
            po.getPoFpo().setQbClassId(1);
        }

        // A named location group must exist; otherwise the current user's default group is used.
        if (!Util.isEmpty(row.get(COL_ORDER_LG_NAME))) {
            LocationGroupFpo locationGroupFpo = getLocationGroupRepository().findByName(row.get(COL_ORDER_LG_NAME));
            if (locationGroupFpo == null) {
                throw new FBException("Unknown Location Group: " + row.get(COL_ORDER_LG_NAME));
            }
            po.getPoFpo().setLocationGroupId(locationGroupFpo.getId());
        } else {
            int defaultLGID = getUserToLgRepository().findLocationGroupIdByUserId(getEveModule().getUserID());
            po.getPoFpo().setLocationGroupId(defaultLGID);
        }
        // Imported orders are always standard type; drop ship orders were rejected earlier when
        // they already existed.
        po.getPoFpo().setTypeId(POTypeConst.STANDARD.getId());
        if (!Util.isEmpty(row.get(COL_ORDER_VENDOR_SO_NUM))) {
            po.getPoFpo().setVendorSO(row.get(COL_ORDER_VENDOR_SO_NUM));
        }
        if (!Util.isEmpty(row.get(COL_ORDER_CUSTOMER_SO_NUM))) {
            po.getPoFpo().setCustomerSO(row.get(COL_ORDER_CUSTOMER_SO_NUM));
        }

        // Vendors without a currency get rate 1.0.
        if (vendorFpo.getCurrencyId() == 0) {
            po.getPoFpo().setCurrencyRate(1.0);
        }
        // In multicurrency mode the rate comes from CurrencyRate, then the vendor's own rate, then
        // the currency's stored rate. For example, with an empty column, a vendor rate of 0 and a
        // currency rate of 1.35, the order gets 1.35. A non-numeric or non-positive column value
        // is rejected.
        if (UtilCurrency.isMultiCurrency() && vendorFpo.getCurrencyId() > 0) {
            po.getPoFpo().setCurrencyId(vendorFpo.getCurrencyId());

            Double currencyRate;
            try {
                currencyRate = row.getDouble(COL_ORDER_CURRENCY_RATE);
            } catch (NumberFormatException e) {
                throw new FBException(
                        "Currency rate must be a numeric value: " + row.get(COL_ORDER_CURRENCY_RATE));
            }
            if (currencyRate != null) {
                if (currencyRate <= 0.0) {
                    throw new FBException("Currency rate must be greater than zero.");
                }
                po.getPoFpo().setCurrencyRate(currencyRate);
            } else {
                if (vendorFpo.getCurrencyRate() > 0.0) {
                    po.getPoFpo().setCurrencyRate(vendorFpo.getCurrencyRate());
                } else {
                    CurrencyFpo currency = CacheListType.CURRENCY
                            .getFbData(vendorFpo.getCurrencyId());
                    po.getPoFpo().setCurrencyRate(currency.getRate());
                }
            }
            // Decides whether importRow converts item prices: a vendor in the home currency needs
            // no conversion.
            CurrencyFpo homeCurrency = UtilCurrency.getHomeCurrency();
            isHomeCurrency = homeCurrency.getId() == vendorFpo.getCurrencyId();
        }

        // CF- columns are merged into the order's custom fields. The saved record replaces the
        // PO's copy, so its id is available to the item rows.
        PurchaseOrderFpo poFpo = po.getPoFpo();
        poFpo.setCustomFieldMap(IEUtil.getCustomFields(customFieldFpoList, row,
                poFpo.getCustomFieldMap()));
        poFpo = logicPurchaseOrder.saveAndFireEvent(poFpo);
        po.setPoFpo(poFpo);

        return po;
    }

    /**
     * Creates and saves a vendor for an unknown VendorName. Its account is built from the remit-to
     * address, its main office address is filled from the PO's remit fields plus any phone and
     * email, and the vendor is added to the cache.
     */
    private VendorFpo createNewVendor(StringRowData row, PO po, AddressFpo remitTo, int carrierId) {
        VendorFpo vendorFpo = new VendorFpo();
        vendorFpo.setName(row.get(COL_ORDER_VENDOR_NAME));
        vendorFpo.setDefaultPaymentTermsId(1);
        vendorFpo.setDefaultShipTermsId(ShippingTermsConst.PREPAID.getId());
        // Fixed status id for new vendors; payment terms id 1 and prepaid ship terms are the
        // defaults.
        vendorFpo.setStatusId(10);
        vendorFpo.setDefaultCarrierId(carrierId);

        // The account must exist before the vendor, because the vendor stores its account id.
        AccountFpo accountFpo = createAccountAndAddress(remitTo, vendorFpo.getName());

        vendorFpo.setAccountId(accountFpo.getId());

        // The first address found for the account is reused; a fresh main office address is built
        // only when the lookup and the list give nothing.
        List<AddressFpo> addressList = getAddressRepository().findAllByAccountId(accountFpo.getId());
        AddressFpo address = UtilAddress.getDefaultAddressesByType(addressList, AddressTypeConst.MAIN_OFFICE,
                AddressTypeConst.MAIN_OFFICE);
        if(!Util.isEmpty(addressList)) {
            address = addressList.get(0);
        }
        if(address == null) {
            address = new AddressFpo();
            address.setType(AddressTypeConst.MAIN_OFFICE);
        }
        // The address is renamed "Main Office" and takes its street, city, state, zip and country
        // from the PO remit fields set earlier by setRemitTo.
        address.setAccountFPO(accountFpo);
        address.setName("Main Office");
        address.setAttn(vendorFpo.getName());
        address.setStreet(po.getPoFpo().getRemitAddress());
        address.setCity(po.getPoFpo().getRemitCity());
        StateFpo mainState = CacheListType.STATE.getFbData(po.getPoFpo().getRemitStateId());
        address.setState(mainState);
        address.setZip(po.getPoFpo().getRemitZip());
        CountryFpo mainCountry = CacheListType.COUNTRY.getFbData(po.getPoFpo().getRemitCountryId());
        address.setCountry(mainCountry);

        // Phone and email entries are added only when present, each as a default entry; copies of
        // them are stored on the address.
        AddressInformationFpo phone = null;
        if (!Util.isEmpty(row.get(COL_PHONE))) {
            phone = new AddressInformationFpo();
            phone.setAccountFPO(accountFpo);
            phone.setName(vendorFpo.getName());
            phone.setData(row.get(COL_PHONE));
            phone.setType(AddressInformationTypeConst.MAIN);
            phone.setDefaultFlag(true);
        }

        AddressInformationFpo email = null;
        if (!Util.isEmpty(row.get(COL_EMAIL))) {
            email = new AddressInformationFpo();
            email.setAccountFPO(accountFpo);
            email.setName(vendorFpo.getName());
            email.setData(row.get(COL_EMAIL));
            email.setType(AddressInformationTypeConst.EMAIL);
            email.setDefaultFlag(true);
        }

        if (phone != null || email != null) {
            List<AddressInformationFpo> addressInformationList = new ArrayList<>();
            if (phone != null) {
                addressInformationList.add(phone.clone());
            }
            if (email != null) {
                addressInformationList.add(email.clone());
            }
            address.setAddressInformationList(addressInformationList);
        }
        // The vendor is saved and cached before its address is saved and the change record is
        // written, so later rows in the same import find it by name.
        vendorFpo = getVendorRepository().save(vendorFpo);
        ServerCache.addCacheObject(CacheListType.VENDOR, new VendorSearchImpl(vendorFpo));
        logicAddress.saveAddress(address, accountFpo.getId());
        logicAccounting.createVendorChangeRecord(vendorFpo.getId());

        return vendorFpo;
    }

    /**
     * Reads one address from columns named prefix plus a suffix; for example, prefix "ShipTo"
     * reads ShipToName, ShipToAddress, ShipToCity, ShipToZip, ShipToState and ShipToCountry. Name,
     * street, city and zip are required.
     */
    private AddressFpo getAddress(String prefix, StringRowData row) throws FBException {
       String type = "Ship To";
       if(prefix.equals("RemitTo")) {
           type = "Remit To";
       }
       AddressFpo address = new AddressFpo();
       address.setName(row.get(prefix + "Name"));
       address.setStreet(row.get(prefix + "Address"));
       address.setCity(row.get(prefix + "City"));
       address.setZip(row.get(prefix + "Zip"));

       if (Util.isEmpty(address.getName())) {
           throw new FBException("Unknown " + type + " Name: " + address.getName());
       }
       if (Util.isEmpty(address.getStreet())) {
           throw new FBException("Unknown " + type + " Address: " + address.getStreet());
       }
       if (Util.isEmpty(address.getCity())) {
           throw new FBException("Unknown " + type + " City: " + address.getCity());
       }
       if (Util.isEmpty(address.getZip())) {
           throw new FBException("Unknown " + type + " Zip Code: " + address.getZip());
       }

       // Attempt to grab the country.
       CountryFpo country = getCountryRepository().findByCodeOrName(row.get(prefix + "Country"));
       StateFpo state;
       // If the country is valid, check for the state.
       if(country != null) {
           address.setCountry(country);

           // With a known country, a non-empty state must belong to it; for example, a state valid
           // only for another country fails here.
           state = getStateRepository().findByCodeOrName(row.get(prefix + "State"), country.getId());
           if (state == null && !Util.isEmpty(row.get(prefix + "State"))) {
               throw new FBException("Unknown state: "
                       + row.get(prefix + "State")
                       + " For country: " + row.get(prefix + "Country") + ".");
           }

       // If the country is not valid, try and grab the state without a country code.
       } else {
           // Without a country the state is searched by code or name alone, and an unmatched state
           // is left null without an error.
           state = getStateRepository().findByCodeOrName(row.get(prefix + "State"));
       }

      address.setState(state);

      return address;
   }

   /**
    * Copies the remit-to fields onto the order; state and country ids change only when found, so
    * an update keeps the stored ids otherwise.
    */
   private void setRemitTo(PurchaseOrderFpo poFpo, AddressFpo remitTo) {
       poFpo.setRemitToName(remitTo.getName());
       poFpo.setRemitAddress(remitTo.getStreet());
       poFpo.setRemitCity(remitTo.getCity());
       poFpo.setRemitZip(remitTo.getZip());
       if (remitTo.getState() != null) {
           poFpo.setRemitStateId(remitTo.getState().getId());
       }
       if (remitTo.getCountry() != null) {
           poFpo.setRemitCountryId(remitTo.getCountry().getId());
       }

   }

   /**
    * Same copy for the ship-to fields, with the same rule for missing state or country.
    */
   private void setShipTo(PurchaseOrderFpo poFpo, AddressFpo shipTo) {
       poFpo.setShipToName(shipTo.getName());
       poFpo.setShipToAddress(shipTo.getStreet());
       poFpo.setShipToCity(shipTo.getCity());
       poFpo.setShipToZip(shipTo.getZip());
       if (shipTo.getState() != null) {
           poFpo.setShipToStateId(shipTo.getState().getId());
       }
       if (shipTo.getCountry() != null) {
           poFpo.setShipToCountryId(shipTo.getCountry().getId());
       }

   }

    /**
     * Saves a new account with a fixed type id, then stores the remit-to as its default main
     * office address named and addressed to the vendor. The renaming happens after setRemitTo, so
     * the PO keeps the name from the file.
     */
    private AccountFpo createAccountAndAddress(AddressFpo remitToAddress, String addressName) {
        AccountFpo accountFpo = new AccountFpo();
        accountFpo.setTypeId(10);

        accountFpo = getAccountRepository().save(accountFpo);

        remitToAddress.setAccountFPO(accountFpo);
        remitToAddress.setType(AddressTypeConst.MAIN_OFFICE);
        remitToAddress.setDefaultFlag(true);
        remitToAddress.setName(addressName);
        remitToAddress.setAttn(addressName);
        logicAddress.saveAddress(remitToAddress, accountFpo.getId());

        return accountFpo;
    }

    /**
     * Picks the line's vendor part number. A non-empty row value wins; next comes the vendor's
     * record for this part in the line's UOM, then in the part's default UOM; last is the row's
     * part number. For a misc line with no vendor part value, the part number is returned.
     */
    private String handleVendorPartNumbers(String vendorPartNumber, String partNumber, int vendorId,
                                           POItem poItem, PartFpo partFpo) {
        String number = null;

        if (!Util.isEmpty(vendorPartNumber)) {
            number = vendorPartNumber;
        } else if (partFpo != null) {
            // Here we grab the part linked to this vendor.
            VendorPartFpo vendorPartFpo = getVendorPartRepository()
                    .findByVendorPartIdAndUOM(vendorId, partFpo.getId(), poItem.getPoItemFPO().getUomId());
            if (vendorPartFpo == null) {
                vendorPartFpo = getVendorPartRepository()
                        .findByVendorPartIdAndUOM(vendorId, partFpo.getId(), partFpo.getUomId());
            }

            if (vendorPartFpo != null) {
                number = vendorPartFpo.getVendorPartNumber();
            }
        }
        if (Util.isEmpty(number)) {
            // if the number is null or empty, set it to the part number
            return partNumber;
        } else {
            return number;
        }
    }

    /**
     * Outside the US, sets an item's tax rate. The rate comes from the row's TaxCode first, then
     * from a zero-rate part tax when the Canada/international always-use-item-tax property is on,
     * then from the order's tax rate. A rate for sales orders is rejected.
     */
    protected void setTaxCode(StringRowData row, POItem poItem, PO po) throws FBException {
        if (PropertyUtil.isUs())
            return;

        // attempt to get the tax code
        String taxCode = row.getIfExists(COL_ORDER_TAX_CODE);
        TaxRateFpo taxRate = null;

        // find the tax code on the row
        if (taxCode != null && !taxCode.isEmpty()) {
            taxRate = getTaxRateRepository().findByCodeAndType(taxCode, OrderTypeConst.PO);
        } else {
            PartFpo partFpo = poItem.getPartFpo();
            // part specific tax logic for Canadian or International systems
            if (PropertyUtil.isCaOrInternational()
                    && SystemPropertyConst.TAX_RATE_CA_ALWAYS_USE_ITEM_TAX_WHEN_ZERO.getBoolean()) {
                // If the part has a tax rate whose rate is 0.0 then set that one.
                if (null != partFpo && partFpo.getTaxId() > 0) {
                    TaxRateFpo partTax = getTaxRateRepository().findById(partFpo.getTaxId());
                    if (partTax.getRate() == 0.0) {
                        taxRate = partTax;
                    }
                }
            }

            // set the tax rate based on the PO, if it exists/set
            if (taxRate == null) {
                // An order without a tax rate (id below 1) leaves the item's tax unset.
                if (po == null || po.getPoFpo().getTaxRateId() < 1) {
                    return;
                }

                taxRate = getTaxRateRepository().findById(po.getPoFpo().getTaxRateId());
            }
        }

        if (taxRate != null) {
            if(taxRate.getOrderTypeId() == OrderTypeConst.SO.getId()) {
                throw new FBException("Tax Code '" + taxCode+"' is invalid for purchasing.");
            }
            poItem.setTaxRate(LogicTaxRate.getTaxRateSearch(taxRate));
        }
    }

    /**
     * Writes the order header row and the item header row first, then one PO row per order
     * followed by that order's Item rows. A "po ID" int array in args limits the orders; otherwise
     * all are exported. INCLUDE_CUSTOM_FIELDS must be present in args.
     */
    @Override
    public List<StringRowData> doExport(Map args, Integer[] locationGroupIds) {
        boolean includeCustomFields = (Boolean)args.get(KeyConst.INCLUDE_CUSTOM_FIELDS.getString());

        List<String> poHeaderData = getOrderHeader();
        List<String> poItemHeaderData = getItemHeader();

        if (includeCustomFields) {
            List<CustomFieldFpo> customFieldFpoList = getCustomFieldRepository()
                    .findByTableId(RecordTypeConst.PO.getId(), true);
            for (CustomFieldFpo customFieldFpo : customFieldFpoList) {
                poHeaderData.add("CF-" + customFieldFpo.getName());
            }

            List<CustomFieldFpo> itemCustomFieldList = getCustomFieldRepository()
                    .findByTableId(RecordTypeConst.PO_ITEM.getId(), true);
            for (CustomFieldFpo customField : itemCustomFieldList) {
                poItemHeaderData.add("CFI-" + customField.getName());
            }
        }

        StringRowData poHeader = new StringRowData(poHeaderData.toArray());
        StringRowData poItemHeader = new StringRowData(poItemHeaderData.toArray());
        List<StringRowData> exportedData = new ArrayList<>();
        exportedData.add(poHeader);
        exportedData.add(poItemHeader);

        int[] poIDs;
        // Without ids in args, every stored order is exported in repository order.
        if (!args.containsKey("po ID")) {
            List<PurchaseOrderFpo> poList = getPoRepository().findAll();
            if (Util.isEmpty(poList)) {
                poIDs = new int[0];
            } else {
                poIDs = new int[poList.size()];
                int i = 0;
                for (PurchaseOrderFpo po : poList) {
                    poIDs[i++] = po.getId();
                }
            }
        } else {
            poIDs = (int[]) args.get("po ID");
        }

        for (int poId : poIDs) {
            PurchaseOrderFpo poFpo = getPoRepository().findById(poId);
            if (poFpo == null) {
                return exportedData;
            }

            String poNumber = poFpo.getNum();
            VendorFpo vendorFpo = getVendorRepository().findById(poFpo.getVendorId());
            String vendorName = vendorFpo.getName();
            String contactName = poFpo.getVendorContact();

            // Each row gets the header's column names, so cells are set by name and any unset cell
            // keeps its default.
            StringRowData row = new StringRowData(poHeader.size());
            row.setColumnNames(poHeader);
            row.set(COL_FLAG, "PO");
            row.set(COL_ORDER_NUMBER, poNumber);
            row.set(COL_ORDER_STATUS, poFpo.getStatusId() + "");
            row.set(COL_ORDER_VENDOR_NAME, vendorName);
            row.set(COL_ORDER_VENDOR_CONTACT, contactName);
            row.set(COL_ORDER_REMIT_TO_NAME, poFpo.getRemitToName());
            row.set(COL_ORDER_REMIT_TO_ADDRESS, poFpo.getRemitAddress());
            row.set(COL_ORDER_REMIT_TO_CITY, poFpo.getRemitCity());
            row.set(COL_ORDER_REMIT_TO_STATE, IEUtil.getStateCode(logicAddress, poFpo.getRemitStateId()));
            row.set(COL_ORDER_REMIT_TO_ZIP, poFpo.getRemitZip());
            row.set(COL_ORDER_REMIT_TO_COUNTRY, IEUtil.getCountry(logicAddress, poFpo.getRemitCountryId()));
            row.set(COL_ORDER_SHIP_TO_NAME, poFpo.getShipToName());
            row.set(COL_ORDER_DELIVER_TO_NAME, poFpo.getDeliverTo());
            row.set(COL_ORDER_SHIP_TO_ADDRESS, poFpo.getShipToAddress());
            row.set(COL_ORDER_SHIP_TO_CITY, poFpo.getShipToCity());
            row.set(COL_ORDER_SHIP_TO_STATE, IEUtil.getStateCode(logicAddress, poFpo.getShipToStateId()));
            row.set(COL_ORDER_SHIP_TO_ZIP, poFpo.getShipToZip());
            row.set(COL_ORDER_SHIP_TO_COUNTRY, IEUtil.getCountry(logicAddress, poFpo.getShipToCountryId()));
            row.set(COL_ORDER_CARRIER_NAME, IEUtil.getCarrier(poFpo.getCarrierId()));
            // Carrier service is written only when one is set (id above 0).
            if (poFpo.getCarrierServiceId() > 0) {
                row.set(COL_ORDER_CARRIER_SERVICE,
                        getCarrierServiceRepository().findById(poFpo.getCarrierServiceId()).getName());
            }
            // Outside the US the order's tax code is written so an international import can read
            // it back.
            if(!PropertyUtil.isUs()) {
                TaxRateFpo taxRate = getTaxRateRepository().findById(poFpo.getTaxRateId());
                if(taxRate != null) {
                    row.set(COL_ORDER_TAX_CODE, taxRate.getCode());
                }
            }
            row.set(COL_ORDER_VENDOR_SO_NUM, poFpo.getVendorSO());
            row.set(COL_ORDER_CUSTOMER_SO_NUM, poFpo.getCustomerSO());
            // Missing dates export as empty text, which the import treats as "use the default"
            // again.
            row.set(COL_ORDER_CREATED_DATE, poFpo.getDateCreated() == null ? "" : Util.format(poFpo.getDateCreated()));
            row.set(COL_ORDER_COMPLETED_DATE,
                    poFpo.getDateCompleted() == null ? "" : Util.format(poFpo.getDateCompleted()));
            row.set(COL_ORDER_CONFIRMED_DATE,
                    poFpo.getDateConfirmed() == null ? "" : Util.format(poFpo.getDateConfirmed()));
            row.set(COL_FULFILLMENT_DATE,
                    poFpo.getDateFirstShip() == null ? "" : Util.format(poFpo.getDateFirstShip()));
            row.set(COL_ORDER_ISSUED_DATE, poFpo.getDateIssued() == null ? "" : Util.format(poFpo.getDateIssued()));
            row.set(COL_ORDER_BUYER, poFpo.getBuyer());
            row.set(COL_ORDER_SHIPPING_TERMS, getShipTermRepository().findById(poFpo.getShipTermsId()).getName());

            // Missing payment terms export as empty, which the import maps back to id 1.
            PaymentTermsFpo paymentTermsFpo = getPaymentTermsRepository().findById(poFpo.getPaymentTermsId());
            if (paymentTermsFpo == null) {
                row.set(COL_ORDER_PAYMENT_TERMS, "");
            } else {
                row.set(COL_ORDER_PAYMENT_TERMS, paymentTermsFpo.getName());
            }

            row.set(COL_ORDER_FOB, IEUtil.getFOB(poFpo.getFobPointId()));
            row.set(COL_NOTE, poFpo.getNote());
            // The class name comes from the cache and falls back to "None".
            QBClassSearch poQbClass = CacheListType.QB_CLASS.getFbData(poFpo.getQbClassId());
            String poQbClassName = QBCLASS_DEFAULT;
            if (poQbClass != null) {poQbClassName = poQbClass.getName();}
            row.set(COL_QB_CLASS, poQbClassName);
            row.set(COL_ORDER_LG_NAME,
                    getLocationGroupRepository().findById(poFpo.getLocationGroupId()).getName());
            row.set(COL_URL, poFpo.getUrl());
            row.set(COL_PHONE, poFpo.getPhone());
            row.set(COL_EMAIL, poFpo.getEmail());
            // Currency columns are filled only in multicurrency mode and only for orders with a
            // currency set.
            if (UtilCurrency.isMultiCurrency() && poFpo.getCurrencyId() > 0) {
                CurrencyFpo currency = getCurrencyRepository()
                        .findById(poFpo.getCurrencyId());
                String currencyName = currency.getName();
                row.set(COL_ORDER_CURRENCY_NAME, currencyName);
                row.set(COL_ORDER_CURRENCY_RATE, String.valueOf(poFpo.getCurrencyRate()));
            }
            row.setColumnNames(new StringRowData(poHeaderData.toArray()));

            if(includeCustomFields) {
                IEUtil.exportCustomFields(row, poFpo.getCustomFieldMap());
            }
            exportedData.add(row);

            List<PurchaseOrderItemFpo> poItems = getPoItemRepository().findAllByPOId(poFpo.getId());

            for (PurchaseOrderItemFpo poItemFpo : poItems) {
                row = new StringRowData(poItemHeader.size());
                row.setColumnNames(poItemHeader);
                row.set(COL_FLAG, "Item");
                row.set(COL_ITEM_TYPE_ID, Integer.toString(poItemFpo.getTypeId()));
                row.set(COL_ITEM_PART_NUMBER, poItemFpo.getPartNum());
                row.set(COL_ITEM_VENDOR_PART_NUMBER, poItemFpo.getVendorPartNum());
                // Quantities are written without grouping so the import can parse them back.
                row.set(COL_ITEM_PART_QUANTITY, poItemFpo.getQtyToFulfill().toStringNoGrouping());
                row.set(COL_ITEM_FULFILLED_QUANTITY, poItemFpo.getQtyFulfilled().toStringNoGrouping());
                row.set(COL_ITEM_PICKED_QUANTITY, poItemFpo.getQtyPicked().toStringNoGrouping());
                row.set(COL_ITEM_UOM, UOMUtil.getUom(poItemFpo.getUomId(), true).getCode());
                // Unit cost is stored in home currency and converted with the order's rate when
                // the order currency differs, so PartPrice matches what the import expects for
                // that vendor.
                row.set(COL_ITEM_PART_PRICE, poItemFpo.getUnitCost().toStringNoSymbolNoGrouping());
                if (poFpo.getCurrencyId() != UtilCurrency.getHomeCurrency().getId()) {
                    row.set(COL_ITEM_PART_PRICE,
                            UtilCurrency.convertFromHomeCurrency(poItemFpo.getUnitCost(), poFpo.getCurrencyRate()).toStringNoSymbolNoGrouping());
                }
                if(!PropertyUtil.isUs()) {
                    // The tax code comes from the item's tax id; nothing is written when no rate
                    // is found.
                    TaxRate taxRate = objectManager.getTaxRate(poItemFpo.getTaxId());
                    if(taxRate != null) {
                        row.set(COL_ITEM_TAX_CODE, taxRate.getTaxCode());
                    }
                }
                row.set(COL_FULFILLMENT_DATE, poItemFpo.getDateScheduledFulfillment() == null ? ""
                        : Util.format(poItemFpo.getDateScheduledFulfillment()));
                row.set(COL_ITEM_LAST_FULFILLMENT_DATE, poItemFpo.getDateLastFulfillment() == null ? ""
                        : Util.format(poItemFpo.getDateLastFulfillment()));
                row.set(COL_ITEM_REVISION_LEVEL, poItemFpo.getRevLevel());
                // Customer/Job is written by full name only when the item has a customer.
                if (poItemFpo.getCustomerId() > 0) {
                    CustomerSearchImpl customerSearch = CacheListType.CUSTOMER
                            .getFbData(poItemFpo.getCustomerId());
                    row.set(COL_ITEM_CUSTOMER_JOB, customerSearch.getFullName());
                }
                row.set(COL_NOTE, poItemFpo.getNote());
                QBClassSearch poItemQbClass = CacheListType.QB_CLASS.getFbData(poItemFpo.getQbClassId());
                String poItemQbClassName = QBCLASS_DEFAULT;
                if (poItemQbClass != null) {poItemQbClassName = poItemQbClass.getName();}
                row.set(COL_QB_CLASS, poItemQbClassName);
                if(includeCustomFields) {
                    // Item custom fields are written under CFI- column names, matching what the
                    // import reads.
                    IEUtil.exportCustomFields("CFI-", row, poItemFpo.getCustomFieldMap());
                }
                exportedData.add(row);
            }
        }

        return exportedData;
    }

    /**
     * Export and import share one region-based instruction file.
     */
    @Override
    public String getExportInstructionFile() {
        return getInstructions();
    }

    @Override
    public String getImportInstructionFile() {
        return getInstructions();
    }

    /**
     * Non-US systems get the international instructions, matching the TaxCode columns in their
     * headers.
     */
    private String getInstructions() {
        if(PropertyUtil.isUs()) {
            return INSTRUCTION_FILE;
        }
        return INSTRUCTION_FILE_INTERNATIONAL;
    }

    /**
     * Returns a new mutable copy of the item layout for the region, so callers can append custom
     * field columns without altering the shared arrays.
     */
    protected List<String> getItemHeader() {
        List<String> header;
        if(PropertyUtil.isUs()) {
            header = new ArrayList<>(Arrays.asList(DEFAULT_ITEM_HEADER));
        } else {
            header = new ArrayList<>(Arrays.asList(DEFAULT_ITEM_HEADER_INTERNATIONAL));
        }
        return header;
    }

    /**
     * Returns a new mutable copy of the order layout for the region, with the currency columns
     * appended at the end when multicurrency is on.
     */
    protected List<String> getOrderHeader() {
        List<String> header;
        if(!PropertyUtil.isUs()) {
            header = new ArrayList<>(Arrays.asList(DEFAULT_ORDER_HEADER_INTERNATIONAL));
        } else {
            header = new ArrayList<>(Arrays.asList(DEFAULT_ORDER_HEADER));
        }
        if(UtilCurrency.isMultiCurrency()) {
            header.addAll(Arrays.asList(DEFAULT_ORDER_HEADER_MULTICURRENCY));
        }
        return header;
    }

    /**
     * Returns the two header rows, order first and then item, and always includes the custom field
     * columns, unlike doExport where they are optional.
     */
    @Override
    public List<StringRowData> getDefaultHeader(boolean isImport) {
        List<String> poHeaderData = getOrderHeader();

        List<CustomFieldFpo> customFieldFpoList = getCustomFieldRepository()
                .findByTableId(RecordTypeConst.PO.getId(), true);
        for (CustomFieldFpo customFieldFpo : customFieldFpoList) {
            poHeaderData.add("CF-" + customFieldFpo.getName());
        }

        List<String> poItemHeaderData = getItemHeader();

        List<CustomFieldFpo> itemCustomFieldList = getCustomFieldRepository()
                .findByTableId(RecordTypeConst.PO_ITEM.getId(), true);
        for (CustomFieldFpo customField : itemCustomFieldList) {
            poItemHeaderData.add("CFI-" + customField.getName());
        }

        List<StringRowData> headerList = new ArrayList<>();
        headerList.add(new StringRowData(poHeaderData.toArray()));
        headerList.add(new StringRowData(poItemHeaderData.toArray()));
        return headerList;
    }
}
