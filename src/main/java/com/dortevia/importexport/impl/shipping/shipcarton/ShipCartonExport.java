/*
 * Builds flat export rows for one shipment. It walks each carton of the shipment and each item in
 * that carton, and writes one row per item with the carton's size, weight, cost and package type,
 * the item's part, order line, quantity and unit, and its non-serial tracking values. Every item
 * row takes its column names from a header that IEUtil builds with tracking columns. For
 * serialized parts, a row of serial field names and then one row per serial box are appended to
 * the same list after the item row. These serial rows do not use the shared column names. How the
 * part is found depends on the item's order type.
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
import com.dortevia.sdk.constants.integration.UPSPackageTypeConst;
import com.dortevia.sdk.constants.tracking.PartTrackingTypeConst;
import com.dortevia.util.PropertyUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ShipCartonExport extends ImplController {
  
  @Autowired
  private ObjectManager objectManager;
  
  public ObjectManager getObjectManager() {
    return objectManager;
  }
  
  /**
   * The returned list holds only data rows. The header is used to name and size each row's
   * columns, but it is never added to the list.
   */
  public List<StringRowData> buildExportForShipment(ShipFpo shipFpo) {
    List<StringRowData> exportedData = new ArrayList<>();

    StringRowData header = IEUtil.getHeaderWithTracking(getObjectManager(), IEShipCartonImpl.defaultHeader);
    
    List<ShipCartonFpo> shipCartonList = getShipCartonRepository().findAllByShipId(shipFpo.getId());
    for (ShipCartonFpo shipCartonFpo : shipCartonList) {
      List<ShipItemFpo> shipItemList = getShipItemRepository().findAllByShipCartonId(shipCartonFpo.getId());
      for (ShipItemFpo shipItem : shipItemList) {
        // Giving each row the header's size and column names lets the set calls address cells by
        // name. Any column not set stays at the row's default.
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
        // When the carton has no size unit, the unit comes from the locale. For example, an empty
        // unit in a US setup exports the inch code, and elsewhere the centimeter code.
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
        row.set("CartonPackageType", UPSPackageTypeConst.getConst(shipCartonFpo.getPackageTypeId()).getName());
        row.set("CartonCost", shipCartonFpo.getFreightAmount().toString());
        row.set("CartonDeclaredValue", shipCartonFpo.getInsuredValue().toString());

        PartFpo partFpo = getShipItemPart(shipItem);
        // The part is null when the order type is none of PO, SO or TO. The part number and
        // description cells are then left unset.
        if (partFpo != null) {
          row.set("PartNumber", partFpo.getNum());
          row.set("PartDescription", partFpo.getDescription());
        }

        Integer orderLineNum = getShipItemRepository().getOrderLineNumber(shipItem.getId(), shipItem.getOrderTypeId());
        row.set("OrderLineNumber", orderLineNum.toString());
        
        row.set("ShipItemQty", shipItem.getQtyShipped().toString());
        UOM uom = UOMUtil.getUom(shipItem.getUomId(), true);
        
        // If no unit is found for the item's unit id, the row falls back to the code for each.
        if (uom == null) {
          row.set("ShipItemUom", UOMConst.EACH.getCode());
        } else {
          row.set("ShipItemUom", uom.getCode());
        }
        
        // The tracking is fetched once here. It is then reused for the serial rows, so both come
        // from the same record.
        Tracking tracking = handleExportTracking(shipItem, row);
        exportedData.add(row);

        // The item row is added first, so its serial block follows it directly in the output.
        handleExportSerialNumbers(exportedData, partFpo, tracking);
      }
    }
    return exportedData;
  }
  
  /**
   * Writes each non-serial tracking value into the column "Tracking-" plus the tracking's name.
   * Serial numbers are skipped because they are exported as separate rows. Date and expiry-date
   * values are formatted with Util.format, and all other types use their tracking string.
   */
  private Tracking handleExportTracking(ShipItemFpo shipItem, StringRowData row) {
    Tracking tracking = getObjectManager().getTracking(RecordTypeConst.SHIP_ITEM, shipItem.getId());
    for (TrackingItem trackingItem : tracking.getTrackingItemList()) {
      if (trackingItem.getPartTrackingType() == PartTrackingTypeConst.SERIAL_NUM) {
        continue;
      }
      
      if (trackingItem.getPartTrackingType() == PartTrackingTypeConst.DATE || 
          trackingItem.getPartTrackingType() == PartTrackingTypeConst.DATE_EXPIRE) {
        Date date = (Date) trackingItem.getTracking();
        row.set("Tracking-" + trackingItem.getPartTracking().getName(), Util.format(date));
      } else {
        row.set("Tracking-" + trackingItem.getPartTracking().getName(), trackingItem.getTrackingString());
      }
    }
    return tracking;
  }
  
  private void handleExportSerialNumbers(List<StringRowData> exportedData, PartFpo partFpo, Tracking tracking) {
    // A missing part or a part that is not serialized adds no serial rows.
    if (partFpo == null || ! partFpo.isSerializedFlag()) {
      return;
    }

    List<String> serialHeader = new ArrayList<>();

    List<SerialBox> serialBoxList = tracking.getSerialList();
    if (serialBoxList.isEmpty()) {
      return;
    }
    // Serial columns are named from the first box only, so every box is assumed to hold the same
    // tracking fields in the same order. An empty box list writes no serial rows.
    for (SerialNum serialNum : serialBoxList.get(0).getSerialList()) {
      serialHeader.add(serialNum.getPartTracking().getName());
    }

    // This row of field names is built from an array, so it does not share the item row's column
    // names.
    exportedData.add(new StringRowData(serialHeader.toArray()));

    for (SerialBox serialBox : serialBoxList) {
      List<String> serialList = new ArrayList<>();
      // Each box becomes one row of serial values, kept in the box's own order.
      for (SerialNum serialNum : serialBox.getSerialList()) {
        serialList.add(serialNum.getSerialNum());
      }
      exportedData.add(new StringRowData(serialList.toArray()));
    }
  }

  /**
   * Resolves the part through the item's order line. A PO item links to its part directly, an SO
   * item goes through its product to the part, and a TO item goes through its xo item. Any other
   * order type returns null.
   */
  private PartFpo getShipItemPart(ShipItemFpo shipItem) {
    PartFpo partFpo = null;
    switch (OrderTypeConst.getConstant(shipItem.getOrderTypeId())) {
      case PO:
        PurchaseOrderItemFpo poItem = getPoItemRepository().findById(shipItem.getPoItemId());
        partFpo = getPartRepository().findById(poItem.getPartId());
        break;
      case SO:
        SalesOrderItemFpo soItem = getSoItemRepository().findById(shipItem.getSoItemId());
        ProductFpo product = getProductRepository().findById(soItem.getProductId());
        partFpo = getPartRepository().findById(product.getPartId());
        break;
      case TO:
        XoItemFpo toItem = getXoItemRepository().findById(shipItem.getXoItemId());
        partFpo = getPartRepository().findById(toItem.getPartId());
        break;
    }
    return partFpo;
  }

}
