/*
 * Queries vendor part rows, each linking a vendor, a part and a unit of measure, through
 * BaseRepository's find, findFirst, count and execute helpers. Lists that serve a part put the
 * default vendor part first by sorting on defaultFlag descending. Some queries join VendorFpo to
 * keep active vendors only. Other methods count the vendor parts that depend on a unit or a unit
 * conversion, and the bulk deletes remove all rows of a part or of a vendor.
 */
package com.dortevia.entity.vendor;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.vendor.VendorPartFpo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the vendor parts (vendorparts): how each vendor sells a part.
 */
@Repository
public class VendorPartRepository extends BaseRepository<VendorPartFpo> {

    public VendorPartRepository() {
        super(VendorPartFpo.class);
    }

    /**
     * @return the part's vendor parts, the default first
     */
    public List<VendorPartFpo> findByPartId(int partId) {
        // Sorting defaultFlag descending puts true before false; rows with the same flag,
        // including several defaults, fall back to id order.
        return find("SELECT v FROM VendorPartFpo v WHERE v.partId = ?1 ORDER BY v.defaultFlag DESC, v.id", partId);
    }

    /**
     * @return the part's vendor parts from active vendors, the default first
     */
    public List<VendorPartFpo> findActiveByPartId(int partId) {
        // The join to VendorFpo drops vendor parts whose vendor is inactive, and also any whose
        // vendor row is missing.
        return find("SELECT v FROM VendorPartFpo v, VendorFpo d WHERE d.id = v.vendorId AND v.partId = ?1 AND d.activeFlag = true"
                + " ORDER BY v.defaultFlag DESC, v.id", partId);
    }

    public List<VendorPartFpo> findByVendorId(int vendorId) {
        return find("SELECT v FROM VendorPartFpo v WHERE v.vendorId = ?1 ORDER BY v.id", vendorId);
    }

    /**
     * @return all vendor parts by part id, each part's default first
     */
    public Map<Integer, List<VendorPartFpo>> findAllGroupByPart() {
        Map<Integer, List<VendorPartFpo>> map = new LinkedHashMap<>();
        // One query sorted by part id, then default, then id fills the map. LinkedHashMap keeps
        // the parts in ascending id order, and each list keeps the default-first order of its
        // rows. Parts without vendor parts get no key.
        for (VendorPartFpo vendorPart : find("SELECT v FROM VendorPartFpo v ORDER BY v.partId, v.defaultFlag DESC, v.id")) {
            map.computeIfAbsent(vendorPart.getPartId(), partId -> new ArrayList<>()).add(vendorPart);
        }
        return map;
    }

    /**
     * @return the vendor's vendor part of the part in the unit of measure, or null
     */
    public VendorPartFpo findByVendorPartIdAndUOM(int vendorId, int partId, int uomId) {
        // Matches on vendorId, partId and uomId only; when several rows match, the lowest id is
        // returned.
        return findFirst("SELECT v FROM VendorPartFpo v WHERE v.vendorId = ?1 AND v.partId = ?2 AND v.uomId = ?3 ORDER BY v.id",
                vendorId, partId, uomId);
    }

    public List<VendorPartFpo> findByVendorPartNumber(String vendorPartNumber) {
        return find("SELECT v FROM VendorPartFpo v WHERE v.vendorPartNumber = ?1 ORDER BY v.id", vendorPartNumber);
    }

    public List<VendorPartFpo> findByVendorPartNumberAndVendorId(String vendorPartNumber, int vendorId) {
        return find("SELECT v FROM VendorPartFpo v WHERE v.vendorPartNumber = ?1 AND v.vendorId = ?2 ORDER BY v.id",
                vendorPartNumber, vendorId);
    }

    /**
     * @return the vendor's first vendor part with the vendor part number in the unit of measure, or
     *         null
     */
    public VendorPartFpo findByVendorPartNumberAndUOM(int vendorId, String vendorPartNumber, int uomId) {
        // Returns only the lowest-id match, or null when none matches.
        return findFirst("SELECT v FROM VendorPartFpo v WHERE v.vendorId = ?1 AND v.vendorPartNumber = ?2 AND v.uomId = ?3 ORDER BY v.id",
                vendorId, vendorPartNumber, uomId);
    }

    /**
     * Same filter as findByVendorPartNumberAndUOM, but it returns every match, and an empty list
     * when none matches.
     */
    public List<VendorPartFpo> findByVendorPartNumberAndUom(int vendorId, String vendorPartNumber, int uomId) {
        return find("SELECT v FROM VendorPartFpo v WHERE v.vendorId = ?1 AND v.vendorPartNumber = ?2 AND v.uomId = ?3 ORDER BY v.id",
                vendorId, vendorPartNumber, uomId);
    }

    /**
     * @return the part's default vendor part, or null
     */
    public VendorPartFpo findDefaultForPartId(int partId) {
        // Not restricted to active vendors; when more than one row is flagged default, the lowest
        // id wins.
        return findFirst("SELECT v FROM VendorPartFpo v WHERE v.partId = ?1 AND v.defaultFlag = true ORDER BY v.id", partId);
    }

    /**
     * @param activeVendorsOnly true to pass over the vendor parts of inactive vendors
     * @return the part's default vendor part, or null
     */
    public VendorPartFpo findDefaultForPartId(int partId, boolean activeVendorsOnly) {
        // With the flag false this runs the same query as the one-argument overload, so both
        // return the same row.
        if (!activeVendorsOnly) {
            return findDefaultForPartId(partId);
        }
        return findFirst("SELECT v FROM VendorPartFpo v, VendorFpo d WHERE d.id = v.vendorId AND v.partId = ?1 AND v.defaultFlag = true"
                + " AND d.activeFlag = true ORDER BY v.id", partId);
    }

    public int getCountByUomId(int uomId) {
        // The long count is narrowed to int, which holds only while fewer than 2^31 rows match.
        return (int) count("SELECT COUNT(v) FROM VendorPartFpo v WHERE v.uomId = ?1", uomId);
    }

    /**
     * @return how many vendor parts need the conversion between the two units: vendor parts in one
     *         unit whose part is kept in the other
     */
    public int getCountByUomConversion(int fromUomId, int toUomId) {
        // Counts both directions, so swapping fromUomId and toUomId gives the same number. For
        // example, a vendor part in unit 2 whose part is kept in unit 5 is counted by both (2, 5)
        // and (5, 2).
        return (int) count("SELECT COUNT(v) FROM VendorPartFpo v, PartFpo p WHERE p.id = v.partId"
                + " AND ((v.uomId = ?1 AND p.uomId = ?2) OR (v.uomId = ?2 AND p.uomId = ?1))", fromUomId, toUomId);
    }

    /**
     * @return true when a vendor part of the part is sold in a unit that the new unit of the part
     *         does not convert to, so the part's unit cannot change to it
     */
    public boolean onOpenOrders(int partId, int newUomId) {
        // A vendor part already in the new unit is skipped, and so is one whose unit has a
        // conversion from the new unit. For example, with newUomId 3 a vendor part in unit 7
        // counts unless a conversion row from 3 to 7 exists. Only the direction from the new unit
        // to the vendor unit is looked for.
        return count("SELECT COUNT(v) FROM VendorPartFpo v WHERE v.partId = ?1 AND v.uomId <> ?2 AND NOT EXISTS"
                + " (SELECT c FROM UomConversionFpo c WHERE c.fromUomId = ?2 AND c.toUomId = v.uomId)", partId, newUomId) > 0;
    }

    @Transactional
    public void deleteByPartId(int partId) {
        // Removes the part's rows for every vendor and unit.
        execute("DELETE FROM VendorPartFpo v WHERE v.partId = ?1", partId);
    }

    @Transactional
    public void deleteByVendorId(int vendorId) {
        // Removes every row of the vendor, whatever the part or unit.
        execute("DELETE FROM VendorPartFpo v WHERE v.vendorId = ?1", vendorId);
    }
}
