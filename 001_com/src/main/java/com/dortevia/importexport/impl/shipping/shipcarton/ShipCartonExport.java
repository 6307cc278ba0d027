/*
 * Builds the export rows for one shipment. Each ship item in each of the shipment's cartons gets
 * one row holding shipment, carton, part, order line, quantity, unit and non-serial tracking
 * values. A serialized part's row is followed by a serial header row and one row per serial box.
 * Item rows share one header that IEUtil builds from the default header plus tracking columns.
 * Repositories come from the inherited ImplController getters, and tracking comes from the
 * injected ObjectManager.
 */
package com.dortevia.importexport.impl.shipping.shipcarton;

import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.inventory.XoItemFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderItemFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbdata.shipping.ShipCartonFpo;
import com.dortevia.fbdata.shipping.ShipFpo;
import com.dortevia.fbdata.shipping.ShipItemFpo;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.tracking.SerialNum;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.fbo.tracking.TrackingItem;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.importexport.impl.shipping.IEShipCartonImpl;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.UOMConst;
import com.dortevia.sdk.constants.tracking.PartTrackingTypeConst;
import com.dortevia.util.PropertyUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service so the ObjectManager field below is injected before any export
 * method runs.
 */
@Service
public class ShipCartonExport extends ImplController {

    @Autowired
    private ObjectManager objectManager;

    public ObjectManager getObjectManager() {
        return objectManager;
    }
    /**
     * Cartons are read by shipment id and items by carton id, so output is grouped carton by
     * carton. Item rows are set by column name against the shared header. Serial rows are appended
     * straight after their item row, so item rows and serial blocks alternate in the returned
     * list.
     */
    public List<StringRowData> buildExportForShipment(ShipFpo shipFpo) {
        List<StringRowData> exportedData = new ArrayList<>();
        StringRowData header = IEUtil.getHeaderWithTracking(getObjectManager(), IEShipCartonImpl.defaultHeader);
        List<ShipCartonFpo> shipCartonList = getShipCartonRepository().findAllByShipId(shipFpo.getId());
        for (ShipCartonFpo shipCartonFpo : shipCartonList) {
            List<ShipItemFpo> shipItemList = getShipItemRepository().findAllByShipCartonId(shipCartonFpo.getId());
            for (ShipItemFpo shipItem : shipItemList) {
                StringRowData row = new StringRowData(header.size());
                row.setColumnNames(header);
                row.set("ShipNumber", shipFpo.getNum());
                row.set("CartonNumber", Integer.toString(shipCartonFpo.getCartonNum()));
                row.set("CartonTrackingNumber", shipCartonFpo.getTrackingNum());
                row.set("CartonWeight", shipCartonFpo.getFreightWeight().toString());
                row.set("CartonLength", shipCartonFpo.getLen().toString());
                row.set("CartonWidth", shipCartonFpo.getWidth().toString());
                row.set("CartonHeight", shipCartonFpo.getHeight().toString());
                String cartonUomCode;
                // A carton with an empty size unit falls back by locale: inch when the US property
                // is set, centimeter otherwise.
                if (Util.isEmpty(shipCartonFpo.getSizeUOM())) {
                    if (PropertyUtil.isUs()) {
                        cartonUomCode = UOMConst.INCH.getCode();
                    } else {
                        cartonUomCode = UOMConst.CENTIMETER.getCode();
                    }
                } else {
                    cartonUomCode = shipCartonFpo.getSizeUOM();
                }
                row.set("CartonSizeUom", cartonUomCode);
                row.set("CartonCost", shipCartonFpo.getFreightAmount().toString());
                row.set("CartonDeclaredValue", shipCartonFpo.getInsuredValue().toString());
                // The part stays null when the item's order type is not PO, SO or TO. The part
                // columns are then left unset, and the serial export below does nothing.
                PartFpo partFpo = getShipItemPart(shipItem);
                if (partFpo != null) {
                    row.set("PartNumber", partFpo.getNum());
                    row.set("PartDescription", partFpo.getDescription());
                }
                // The line number is looked up from the ship item id together with its order type,
                // since the item can belong to different kinds of orders.
                Integer orderLineNum = getShipItemRepository().getOrderLineNumber(shipItem.getId(), shipItem.getOrderTypeId());
                    row.set("OrderLineNumber", orderLineNum.toString());
                row.set("ShipItemQty", shipItem.getQtyShipped().toString());
                // When the unit lookup returns null, the row records the code for each.
                UOM uom = UOMUtil.getUom(shipItem.getUomId(), true);
                if (uom == null) {
                    row.set("ShipItemUom", UOMConst.EACH.getCode());
                } else {
                    row.set("ShipItemUom", uom.getCode());
                }
                // The tracking fetched here is passed on to the serial export, so each ship item's
                // tracking is loaded only once.
                Tracking tracking = handleExportTracking(shipItem, row);
                exportedData.add(row);
                //Adding the serial number header row and serial numbers after the shipment row
                handleExportSerialNumbers(exportedData, partFpo, tracking);
            }
        }
        return exportedData;
    }

    /**
     * Writes every non-serial tracking value into the column named "Tracking-" plus the tracking's
     * name; for example, a tracking named Lot fills "Tracking-Lot". Serial numbers are skipped
     * because handleExportSerialNumbers writes them as separate rows.
     */
    private Tracking handleExportTracking(ShipItemFpo shipItem, StringRowData row) {
        Tracking tracking = getObjectManager().getTracking(RecordTypeConst.SHIP_ITEM, shipItem.getId());
        for (TrackingItem trackingItem : tracking.getTrackingItemList()) {
            if (trackingItem.getPartTrackingType() == PartTrackingTypeConst.SERIAL_NUM) {
                continue;
            }
            if (trackingItem.getPartTrackingType() == PartTrackingTypeConst.DATE || trackingItem.getPartTrackingType() == PartTrackingTypeConst.DATE_EXPIRE) {
                // Date and expiration-date tracking values are cast to Date and formatted with
                // Util.format, while other types use their tracking string.
                Date date = (Date) trackingItem.getTracking();
                row.set("Tracking-" + trackingItem.getPartTracking().getName(), Util.format(date));
            } else {
                row.set("Tracking-" + trackingItem.getPartTracking().getName(), trackingItem.getTrackingString());
            }
        }
        return tracking;
    }

    /**
     * Does nothing when the part is unknown or not serialized. Otherwise it writes one header row
     * made of the tracking names from the first serial box, then one row per box. The first box
     * fixes the column order for every box, and an empty serial list writes no rows.
     */
    private void handleExportSerialNumbers(List<StringRowData> exportedData, PartFpo partFpo, Tracking tracking) {
        if (partFpo == null || !partFpo.isSerializedFlag()) {
            return;
        }
        List<String> serialHeader = new ArrayList<>();
        List<SerialBox> serialBoxList = tracking.getSerialList();
        if (serialBoxList.isEmpty()) {
            return;
        }
        for (SerialNum serialNum : serialBoxList.get(0).getSerialList()) {
            serialHeader.add(serialNum.getPartTracking().getName());
        }
        // Serial rows are built from bare arrays with no column names, so their width is the
        // number of serial tracking types. For example, two serial trackings and three boxes give
        // one header row plus three rows of two values each.
        exportedData.add(new StringRowData(serialHeader.toArray()));
        for (SerialBox serialBox : serialBoxList) {
            List<String> serialList = new ArrayList<>();
            for (SerialNum serialNum : serialBox.getSerialList()) {
                serialList.add(serialNum.getSerialNum());
            }
            exportedData.add(new StringRowData(serialList.toArray()));
        }
    }

    /**
     * Resolves the part behind a ship item according to its order type, each path going through
     * findById lookups with casts. A PO item and a TO item (read through the XoItem repository)
     * both carry a part id directly. Any other order type returns null.
     */
    private PartFpo getShipItemPart(ShipItemFpo shipItem) {
        PartFpo partFpo = null;
        PurchaseOrderItemFpo poItem;
        SalesOrderItemFpo soItem;
        XoItemFpo toItem;
        switch (OrderTypeConst.getConstant(shipItem.getOrderTypeId())) {
            case PO:
                poItem = (PurchaseOrderItemFpo) getPoItemRepository().findById(shipItem.getPoItemId());
                partFpo = (PartFpo) getPartRepository().findById(poItem.getPartId());
                break;
            case SO:
                soItem = (SalesOrderItemFpo) getSoItemRepository().findById(shipItem.getSoItemId());
                // The sales order path takes an extra step because a sales order item refers to a
                // product, and only the product holds the part id.
                ProductFpo product = (ProductFpo) getProductRepository().findById(soItem.getProductId());
                partFpo = (PartFpo) getPartRepository().findById(product.getPartId());
                break;
            case TO:
                toItem = (XoItemFpo) getXoItemRepository().findById(shipItem.getXoItemId());
                partFpo = (PartFpo) getPartRepository().findById(toItem.getPartId());
                break;
            default:
                break;
        }
        return partFpo;
    }

}
