/*
 * Holds the unit-of-measure record being edited and two conversion maps, one keyed by target UOM
 * id and one by source UOM id, and moves them in and out of an EVEvent through load and store.
 * Callers add conversions, call getToConversions or getFromConversions to build sorted display
 * rows, then delete by the index of a shown row. The delete methods read the rows those getters
 * cache, so a getter must run first. Deleting a conversion with a positive id only sets its UOM id
 * to -1, which hides it from the rows but keeps it in the map that store writes.
 */
package com.peldatec.common.data;

import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.ArrayElementComparator;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.misc.UomConversionFpo;
import com.dortevia.fbdata.misc.UomFpo;
import com.dortevia.fbdata.transformers.uom.UomComboTransformer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class UOMBase
{
    // Constants
    public static final int
        INDEX_DESC      = 0,
        INDEX_CODE      = 1,
        INDEX_FACTOR    = 2,
        INDEX_MULTIPLY = 3,
        INDEX_REFERENCE = 4;

    /**
     * makeList relies on this comparator placing null rows (hidden conversions) before all real
     * rows, since it drops only the leading nulls.
     */
    private static final Comparator compare = new ArrayElementComparator(0, false);

    // data members
    private UomFpo uomFPO = new UomFpo();

    // key = uom id, conversion to selected
    private Map<Integer, UomConversionFpo> fromConversions = new HashMap<>();

    // key = uom id, conversion from selected
    private Map<Integer, UomConversionFpo> toConversions = new HashMap<>();

    /**
     * Rows from the last getToConversions and getFromConversions calls, in the order those calls
     * returned them; null until then and again after clear.
     */
    private Object[] toList = null;
    private Object[] fromList = null;
    /**
     * Combo entries by id, which makeList uses for each row's code name; clear leaves this map and
     * uomComboList unchanged.
     */
    private Map<Integer, UomComboTransformer> uomMap = new HashMap<>();
    private List<UomComboTransformer> uomComboList = new ArrayList<>();

    public UOMBase()
    {
    }

    public void load(EVEvent evEvent)
    {
        // An event without uomFPO leaves every field as it was.
        if (!evEvent.contains("uomFPO"))
            return;

        uomFPO = evEvent.getObject("uomFPO", UomFpo.class);
        fromConversions = getConversions(evEvent, KeyConst.CONVERT_FROM_LIST);
        toConversions = getConversions(evEvent, KeyConst.CONVERT_TO_LIST);
        uomComboList = evEvent.getList("uomComboData", UomComboTransformer.class);
        // Collectors.toMap throws IllegalStateException if two combo entries share an id.
        uomMap = uomComboList.stream().collect(Collectors.toMap(UomComboTransformer::getId, Function.identity()));
    }

    public void store(EVEvent evEvent)
    {
        evEvent.add("uomID", uomFPO.getId());
        evEvent.addObject("uomFPO", uomFPO);
        // add puts a copy of the map into the event, so later puts and removes here do not reach
        // it, but the UomConversionFpo objects are shared.
        add(evEvent, KeyConst.CONVERT_FROM_LIST, fromConversions);
        add(evEvent, KeyConst.CONVERT_TO_LIST, toConversions);
    }

    public void clear()
    {
        toConversions = new HashMap<>();
        fromConversions = new HashMap<>();
        uomFPO = new UomFpo();

        toList = null;
        fromList = null;
    }

    public List<UomComboTransformer> getComboList()
    {
        return uomComboList;
    }

    public final ArrayList<Object> getToConversions()
    {
        ArrayList<Object> list = new ArrayList<>();
        toList = makeList(toConversions, list, true);
        return list;
    }

    public final ArrayList<Object> getFromConversions()
    {
        ArrayList<Object> list = new ArrayList<>();
        fromList = makeList(fromConversions,list,false);
        return list;
    }

    public void deleteToConversion(int selectedRow, boolean deleteInverse)
    {
        // An index past the cached rows is ignored; toList must already be built by
        // getToConversions.
        if (toList.length <= selectedRow)
            return;

        Object[] row = (Object[]) toList[selectedRow];
        Integer id = (Integer) row[row.length - 1];  // key is always the last element

        deleteToConversionById(id);

        // Uses the same UOM id in the from list.
        if (deleteInverse)
            deleteFromConversionById(id);
    }

    public void deleteFromConversion(int selectedRow, boolean deleteInverse)
    {
        if (fromList.length <= selectedRow)
            return;

        Object[] row = (Object[]) fromList[selectedRow];
        Integer id = (Integer) row[row.length - 1];  // key is always the last element

        deleteFromConversionById(id);

        // With deleteInverse the same UOM id is also looked up in the to map, which drops the
        // opposite-direction conversion for that unit if there is one.
        if (deleteInverse)
            deleteToConversionById(id);
    }

    private void deleteToConversionById(Integer id)
    {
        UomConversionFpo conversion = toConversions.get(id);
        if (conversion == null)
            return;
        // A positive id keeps the entry but sets its to UOM id to -1, so makeList skips it while
        // store still sends it; any other id removes the entry. Example: id 7 becomes to UOM id
        // -1, and id 0 is removed.
        if (conversion.getId() > 0)
            conversion.setToUomId(-1);
        else
            toConversions.remove(id);
    }

    private void deleteFromConversionById(Integer id)
    {
        UomConversionFpo conversion = fromConversions.get(id);
        if (conversion == null)
            return;
        // Same rule on the from side, using from UOM id -1.
        if (conversion.getId() > 0)
            conversion.setFromUomId(-1);
        else
            fromConversions.remove(id);
    }

    /**
     * Returns false only when a conversion to this UOM already exists and update is false. An
     * update keeps the stored ids and changes only factor, multiply and description. A deleted
     * conversion to this UOM gets its to UOM id back.
     */
    public boolean addToConversion(int toUomID, double multiply,
                                   double factor, String desc,
                                   boolean update)
    {
        UomConversionFpo conversion = toConversions.get(toUomID);
        if (conversion == null)
        {
            conversion = new UomConversionFpo();
            conversion.setToUomId(toUomID);
            conversion.setFromUomId(0);
            conversion.setFactor(factor);
            conversion.setMultiply(multiply);
            conversion.setDescription(desc);

            // The key equals the stored to UOM id. deleteToConversion depends on this, because it
            // reads the id from a row and uses it as the key.
            toConversions.put(toUomID, conversion);
        }
        else
        {
            // A negative to UOM id marks a deleted entry, so the entry is revived here even when
            // update is false.
            if (conversion.getToUomId() < 0)
                conversion.setToUomId(toUomID);
            else if (!update)
                return false;

            conversion.setFactor(factor);
            conversion.setMultiply(multiply);
            conversion.setDescription(desc);
        }
        return true;
    }

    /**
     * Mirror of addToConversion, keyed by the from UOM id. A deleted conversion from this UOM gets
     * its from UOM id back.
     */
    public boolean addFromConversion(int fromUomID, double multiply,
                                     double factor, String desc,
                                     boolean update)
    {
        UomConversionFpo conversion = fromConversions.get(fromUomID);
        if (conversion == null)
        {
            conversion = new UomConversionFpo();
            conversion.setToUomId(0);
            conversion.setFromUomId(fromUomID);
            conversion.setFactor(factor);
            conversion.setMultiply(multiply);
            conversion.setDescription(desc);

            fromConversions.put(fromUomID, conversion);
        }
        else
        {
            if (conversion.getFromUomId() < 0)
                conversion.setFromUomId(fromUomID);
            else if (!update)
                return false;

            conversion.setFactor(factor);
            conversion.setMultiply(multiply);
            conversion.setDescription(desc);
        }
        return true;
    }

    private void add(EVEvent evEvent, KeyConst key, Map<Integer, UomConversionFpo> value)
    {
        Map<Integer, UomConversionFpo> cloneValue = new HashMap<>(value);

        evEvent.addMap(key, cloneValue);
    }

    private Map<Integer, UomConversionFpo> getConversions(EVEvent evEvent, KeyConst key)
    {
        Map<Integer, UomConversionFpo> list = evEvent.getMap(key, Integer.class, UomConversionFpo.class);
        // A missing map becomes an empty one, so later get, put and iteration need no null check.
        if (list == null)
            return new HashMap<>();
        return list;
    }

    private Object[] makeList(Map<Integer, UomConversionFpo> src, List<Object> dest, boolean to)
    {
        int size = src.size();
        Object [] array = new Object[size];

        // The cast needs dest to be an ArrayList; both getters pass a new one.
        dest.clear();
        ((ArrayList<Object>) dest).ensureCapacity(size);

        int i = 0;
        Iterator<Map.Entry<Integer, UomConversionFpo>> it = src.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<Integer, UomConversionFpo> entry = it.next();
            UomConversionFpo uomConversionFpo = entry.getValue();

            // A negative UOM id marks a deleted conversion and leaves a null slot, which the sort
            // moves to the front.
            int uomId = to ? uomConversionFpo.getToUomId() : uomConversionFpo.getFromUomId();
            if (uomId < 0)
                array[i] = null;
            else
            {
                UomComboTransformer uom = this.uomMap.get(uomId);
                // The row layout follows the INDEX_ constants: description, code name, factor,
                // multiply, then the UOM id at INDEX_REFERENCE, which the delete methods read as
                // the last element.
                Object[] row = {uomConversionFpo.getDescription(), uom.getCodeName(), uomConversionFpo.getFactor(), uomConversionFpo.getMultiply(), uomId};
                array[i] = row;
            }
            i++;
        }

        // sort out the invalid/blank (array[j] == null) items once and copy it over to temp
        Arrays.sort(array, compare);

        int j;

        // j ends as the count of leading nulls. Example: four entries with one marked deleted give
        // size 4, j 1 and a three-row result.
        for (j = 0; j < size; j++)
        {
            if (array[j] != null)
                break;
        }

        // create a real result list to sort out the blank stuff at the top
        Object[] result = new Object[size - j];
        System.arraycopy(array, j, result, 0, size - j);

        // dest and the returned array hold the same rows in the same order, so a row index in the
        // displayed list matches an index into toList or fromList.
        dest.addAll(Arrays.asList(result));
        return result;
    }

    public UomFpo getFPO()
    {
        return uomFPO;
    }
}
