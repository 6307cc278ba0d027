package com.peldatec.eve.modules.logic.setup;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.PartModule;
import com.peldatec.eve.modules.logic.inventory.LogicPart;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.manufacturing.BomItemFpo;
import com.dortevia.fbdata.misc.UomConversionFpo;
import com.dortevia.fbdata.misc.UomFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LogicUom extends ImplController {

    @Autowired
    private PartModule partModule;

    @Autowired
    private LogicPart logicPart;

    /**
     * Checks to see if an Uoms Code is unique
     *
     * @param code
     * @return
     */
    @FbReadOnlyTransactional
    public boolean isCodeUnique(String code) {
        // Passing 0 as the id means no record is excluded, which is how a UOM that is not yet
        // saved is checked.
        return getUomRepository().isCodeUnique(0, code);
    }

    /**
     * Checks to see if an Uoms name is unique
     *
     * @param name
     * @return
     */
    @FbReadOnlyTransactional
    public boolean isNameUnique(String name) {
        return getUomRepository().isNameUnique(0, name);
    }

    /**
     * Loads a UOM together with its combo data and its to/from conversions.
     *
     * @param uomId
     * @return
     * @throws FBException
     */
    @FbReadOnlyTransactional
    public Map<String, Object> getUomDetails(int uomId) throws FBException {
        UomFpo fpo = getUomRepository().findById(uomId);
        // Callers get an exception rather than an empty map when the id is unknown.
        if (fpo == null) {
            throw new FBException("UOM not found.");
        }

        Map<String, Object> data = new HashMap<>();
        data.put("uomFPO", fpo);
        data.put("uomComboData", getUomRepository().getComboData());
        data.put(KeyConst.CONVERT_TO_LIST.getString(), getConversions(fpo.getId(), true));
        data.put(KeyConst.CONVERT_FROM_LIST.getString(), getConversions(fpo.getId(), false));
        return data;

    }

    /**
     * Gets to or from the conversions list and places them in a hash map.
     *
     * @param uomId
     * @param to
     * @return
     */
    private Map<Integer, UomConversionFpo> getConversions(int uomId, boolean to) {
        List<UomConversionFpo> list;
        if (to) {
            list = getUomConversionRepository().findAllByFromUOMId(uomId);
        } else {
            list = getUomConversionRepository().findAllByToUOMId(uomId);
        }
        Map<Integer, UomConversionFpo> map = new HashMap<>();
        int id;
        for (UomConversionFpo uomConversionFpo : list) {
            // Keyed by the UOM on the other side of the conversion; a second conversion to the
            // same UOM replaces the first in the map.
            id = to ? uomConversionFpo.getToUomId() : uomConversionFpo.getFromUomId();
            map.put(id, uomConversionFpo);
        }
        return map;
    }

    /**
     * Generates a searchable list of UOMs
     *
     * @param start
     * @param count
     * @param uomName
     * @param uomAbbrev
     * @param uomDesc
     * @param uomType
     * @param active
     */
    @FbReadOnlyTransactional
    public SearchResultsTransformer<UomFpo> getUomSearchList(int start, int count, String uomName, String uomAbbrev, String uomDesc, int uomType, String active) {

        return getUomRepository().getUOMSearchList(start, count, uomName, uomAbbrev, uomDesc, uomType, active);
    }

    @FbTransactional
    public void deleteUom(int uomId) throws FBException {
        UomFpo uomFpo = getUomRepository().findById(uomId);
        if (uomFpo.isReadOnly()) {
            throw new FBException("Cannot delete read-only uoms.");
        }

        // Throws before anything is deleted if any order, part, receipt, shipment or BOM item
        // still uses this UOM.
        fireDeleteUomPre(uomId);

        // Deleting primary keys must delete the foreign keys in order to delete parent records.
        for (UomConversionFpo uomConversionFpo : getUomConversionRepository().findAllByToUOMId(uomId)) {
            attemptConversionDelete(uomConversionFpo);
        }
        // Conversions on both sides must go before the UOM row itself; each delete throws if that
        // conversion is still in use, which stops the whole delete.
        for (UomConversionFpo uomConversionFpo : getUomConversionRepository().findAllByFromUOMId(uomId)) {
            attemptConversionDelete(uomConversionFpo);
        }

        getUomRepository().delete(uomFpo);

        // The cache entry is removed only after the database delete, so a failed delete leaves the
        // cache unchanged.
        ServerCache.removeCacheObject(CacheListType.UOM, uomId);
    }

    @FbTransactional
    public Map<String, Object> updateUom(UomFpo uomFpo, Map<Integer, UomConversionFpo> toUomList, Map<Integer, UomConversionFpo> fromUomList) throws FBException {
        // The UOM's own id is excluded, so keeping its current code or name does not count as a
        // clash.
        if (!getUomRepository().isCodeUnique(uomFpo.getId(), uomFpo.getCode())) {
            throw new FBException("Code is already in use.");
        }

        if (!getUomRepository().isNameUnique(uomFpo.getId(), uomFpo.getName())) {
            throw new FBException("Name is already in use.");
        }

        // A negative id marks a new UOM. It is saved first so that its conversions get the
        // persisted id, and the returned data holds the saved UOM and its stored conversions.
        if (uomFpo.getId() < 0) {
            Map<String, Object> data = new HashMap<>();

            // new uom
            uomFpo = getUomRepository().save(uomFpo);
            ServerCache.addCacheObject(CacheListType.UOM, uomFpo);
            ServerCache.addCacheList(CacheListType.UOM_CONVERSION, updateConversions(toUomList.values(), uomFpo.getId(), true, "", uomFpo.getName()));
            ServerCache.addCacheList(CacheListType.UOM_CONVERSION, updateConversions(fromUomList.values(), uomFpo.getId(), false, "", uomFpo.getName()));
            data.put("uomFPO", uomFpo);
            data.put("uomComboData", getUomRepository().getComboData());
            data.put(KeyConst.CONVERT_TO_LIST.getString(), getConversions(uomFpo.getId(), true));
            data.put(KeyConst.CONVERT_FROM_LIST.getString(), getConversions(uomFpo.getId(), false));

            return data;
        }

        // The old name stays empty unless an existing record's name changed, which tells
        // updateConversions to skip the description rewrite.
        String oldName = "";
        String newName = uomFpo.getName();
        if (uomFpo.getId() > 0) {
            UomFpo oldRecord = getUomRepository().findById(uomFpo.getId());
            if (!oldRecord.getName().equals(uomFpo.getName())) {
                oldName = oldRecord.getName();
            }
        }
        // Saved before the conversions so that uomId below is the persisted id.
        uomFpo = getUomRepository().save(uomFpo);
        ServerCache.addCacheObject(CacheListType.UOM, uomFpo);

        //DO TO CONVERSIONS
        int uomId = uomFpo.getId();
        List<UomConversionFpo> updatedToList = updateConversions(toUomList.values(), uomId, true, oldName, newName);
        List<UomConversionFpo> updatedFromList = updateConversions(fromUomList.values(), uomId, false, oldName, newName);

        // Only saved conversions are cached; deleted ones were already removed from the cache in
        // attemptConversionDelete.
        ServerCache.addCacheList(CacheListType.UOM_CONVERSION, updatedToList);
        ServerCache.addCacheList(CacheListType.UOM_CONVERSION, updatedFromList);

        Map<String, Object> data = new HashMap<>();

        data.put("uomFPO", uomFpo);
        data.put("uomComboData", getUomRepository().getComboData());
        data.put(KeyConst.CONVERT_TO_LIST.getString(), getConversions(uomId, true));
        data.put(KeyConst.CONVERT_FROM_LIST.getString(), getConversions(uomId, false));
        return data;
    }

    /**
     * Checks whether an existing Qty can be converted to a new UOM as a whole number.
     *
     * @param targetUomId
     * @param sourceUOMName
     * @param quantity
     */
    @FbReadOnlyTransactional
    public Boolean isConversionValid(int targetUomId, String sourceUOMName, Quantity quantity) {
        // Get the UOM from the given name
        UomFpo sourceUom = getUomRepository().findByName(sourceUOMName);

        // Try to convert the quantity to the new UOM
        Quantity convertedQty = UOMUtil.convertQty(quantity, sourceUom.getId(), targetUomId, true);

        // Cannot convert if there is a fractional remainder on the quantity
        return (convertedQty != null && convertedQty.isIntegral());
    }

    /**
     * Finds a list of all UOMs
     *
     * @return all UOMs
     */
    @FbReadOnlyTransactional
    public List<UomFpo> getAllUoms() {
        return getUomRepository().findAll();
    }

    @FbReadOnlyTransactional
    public List<UomConversionFpo> getAllUomConversions() {
        return getUomConversionRepository().findAll();
    }

    /**
     * Updates the list of to/from UOM conversions
     *
     * @param convertList the list to either convert to or convert from
     * @param uomId the ID of the base uom
     * @param to boolean indicator whether this is the to or from list
     * @param oldName the unmodified name to convert from
     * @param newName the new name that is replacing it
     * @throws FBException
     */
    private List<UomConversionFpo> updateConversions(Collection<UomConversionFpo> convertList, int uomId, boolean to, String oldName, String newName) throws FBException {
        List<UomConversionFpo> updateList = new ArrayList<>();

        for (UomConversionFpo uomConversionFpo : convertList) {
            // A rename is passed as a non-empty old name; when the name is unchanged the old name
            // is empty and descriptions are left alone. Every occurrence of the old name is
            // replaced, e.g. "Box" to "Case" turns "1 Box = 12 Each" into "1 Case = 12 Each".
            if (oldName != null && !oldName.isEmpty()) {
                String newDesc = uomConversionFpo.getDescription().replace(oldName, newName);
                uomConversionFpo.setDescription(newDesc);
            }

            // A negative id on the far side of the pair marks the row for removal, so it is
            // deleted instead of saved, even when its description was just rewritten above.
            if ((to && uomConversionFpo.getToUomId() < 0) || (!to && uomConversionFpo.getFromUomId() < 0)) {
                attemptConversionDelete(uomConversionFpo);
            } else {

                // The to list holds conversions from this UOM and the from list holds conversions
                // into it, so the side facing this UOM is set to its id, which a new UOM only gets
                // after saving.
                if (to) {
                    uomConversionFpo.setFromUomId(uomId);
                } else {
                    uomConversionFpo.setToUomId(uomId);
                }

                // A new conversion whose target is UOM id 1 is checked against every Bill of
                // Materials quantity in the source UOM before saving; existing conversions (id 0
                // or above) and other targets skip this check.
                if (uomConversionFpo.getId() < 0 && uomConversionFpo.getToUomId() == 1) {
                    validateUomConversions(uomConversionFpo);
                }
                uomConversionFpo = getUomConversionRepository().save(uomConversionFpo);
                updateList.add(uomConversionFpo);
            }
        }
        return updateList;
    }

    /**
     * Ensures every Bill of Materials quantity in the source UOM converts to a whole number.
     *
     * @param conversion
     * @throws FBException
     */
    private void validateUomConversions(UomConversionFpo conversion) throws FBException {
        List<BomItemFpo> bomItemList = getBomItemRepository().findByUomId(conversion.getFromUomId());
        for (BomItemFpo bomItemFpo : bomItemList) {
            checkConversionToEach(conversion, bomItemFpo.getQuantity());
            checkConversionToEach(conversion, bomItemFpo.getMinQty());
            checkConversionToEach(conversion, bomItemFpo.getMaxQty());
        }
    }

    private void checkConversionToEach(UomConversionFpo conversion, Quantity quantity) throws FBException {
        // Scales the quantity by multiply/factor, e.g. 3 with multiply 12 and factor 1 gives 36,
        // which passes, while 1 with multiply 1 and factor 4 gives 0.25, which throws.
        Quantity qty = quantity.multiply(conversion.getMultiply()).divide(conversion.getFactor());
        if (!qty.isIntegral()) {
            throw new FBException("Cannot create this UOM conversion because a quantity on a Bill of Materials cannot be converted to a whole number.");
        }
    }

    /**
     * Throws if the UOM is still referenced anywhere.
     *
     * @param uomId
     */
    private void fireDeleteUomPre(int uomId) throws FBException {
        int results = getBomItemRepository().getCountByUomId(uomId);
        results += getManufactureOrderItemRepository().findUomDeleteDependenciesCount(uomId);
        results += logicPart.checkUomDeleteDependencies(uomId);
        results += getPoItemRepository().checkUOMDeleteDependencies(uomId);
        results += getReceiptItemRepository().checkUomDeleteDependencies(uomId);
        results += getShipItemRepository().findUomDeleteDependencies(uomId);
        results += getSoItemRepository().checkUomDeleteDependenciesOnSoItem(uomId);
        results += getXoItemRepository().checkUomDeleteDependencies(uomId);
        results += getWoItemRepository().checkWoItemForUomDependecies(uomId);

        // Any non-zero total blocks the delete; the counts are only summed, so the message does
        // not say which table holds the reference.
        if (results != 0) {
            throw new FBException("This UOM is in use and cannot be deleted");
        }
    }

    /**
     * Deletes the conversion unless it is still in use.
     *
     * @param uomConversionFpo
     * @throws FBException
     */
    private void attemptConversionDelete(UomConversionFpo uomConversionFpo) throws FBException {
        // Reloads the stored row so the dependency checks and the delete use persisted ids, not
        // the negated ids the caller may have set.
        uomConversionFpo = getUomConversionRepository().findById(uomConversionFpo.getId());
        // Ids are compared by absolute value, so a conversion whose far side was made negative to
        // request deletion is still matched against its real dependencies.
        int fromUomId = Math.abs(uomConversionFpo.getFromUomId());
        int toUomId = Math.abs(uomConversionFpo.getToUomId());

        int results = getManufactureOrderItemRepository().findUomConversionDependenciesCount(fromUomId, toUomId);
        results += logicPart.checkUomConversionDependencies(fromUomId, toUomId);
        results += getPoItemRepository().checkUOMConversionDependencies(fromUomId, toUomId);
        results += getSoItemRepository().checkUomConversionDeleteDependenciesOnSOItem(fromUomId, toUomId);
        results += getSoItemRepository().checkUomConversionDeleteDependenciesOnRmaItem(fromUomId, toUomId);
        results += getXoItemRepository().checkUomConversionDependencies(fromUomId, toUomId);

        if (results != 0) {
            String to = UOMUtil.getUomName(uomConversionFpo.getToUomId());
            String from = UOMUtil.getUomName(uomConversionFpo.getFromUomId());
            throw new FBException("The conversion factor from '" + from + "' to '" + to + "' is in use and cannot be deleted.  Check for usages on orders, vendor-part entries, Bills of Materials, and Kits.");
        }

        getUomConversionRepository().delete(uomConversionFpo);
        ServerCache.removeCacheObject(CacheListType.UOM_CONVERSION, uomConversionFpo.getId());
    }
}
