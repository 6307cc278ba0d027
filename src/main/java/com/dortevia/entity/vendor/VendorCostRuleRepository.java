/*
 * Reads and deletes vendor cost rules, each tied to a vendor and a part by id, using the JPQL and
 * native query helpers of BaseRepository. Lookups order by name or id so results come back in a
 * stable order. The export method joins the rules to the vendor, part and unit-of-measure tables
 * and turns the raw native columns into Money and Quantity values.
 */
package com.dortevia.entity.vendor;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.transformers.part.VendorCostExportData;
import com.dortevia.fbdata.vendor.VendorCostRuleFpo;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the vendor cost rules (vendorcostrule).
 */
@Repository
public class VendorCostRuleRepository extends BaseRepository<VendorCostRuleFpo> {

    public VendorCostRuleRepository() {
        super(VendorCostRuleFpo.class);
    }

    public List<VendorCostRuleFpo> findAllByVendorId(int vendorId) {
        return find("SELECT r FROM VendorCostRuleFpo r WHERE r.vendorId = ?1 ORDER BY r.name, r.id", vendorId);
    }

    public VendorCostRuleFpo findByNameAndVendorIdAndPartId(String name, int vendorId, int partId) {
        // When several rules share name, vendor and part, only the lowest-id rule is returned.
        return findFirst("SELECT r FROM VendorCostRuleFpo r WHERE r.name = ?1 AND r.vendorId = ?2 AND r.partId = ?3 ORDER BY r.id",
                name, vendorId, partId);
    }

    /**
     * @return true when no other rule of the vendor for the part has the name
     */
    public boolean isRuleUnique(int ruleId, String name, int vendorId, int partId) {
        // Excluding ruleId lets a rule being edited keep its own name. The name must still differ
        // from every other rule with the same vendor and part.
        return count("SELECT COUNT(r) FROM VendorCostRuleFpo r WHERE r.name = ?1 AND r.vendorId = ?2 AND r.partId = ?3 AND r.id <> ?4",
                name, vendorId, partId, ruleId) == 0;
    }

    /**
     * @return the vendor's rules for export: vendor name, part number, rule name, description,
     *         quantity in the part's unit of measure with that unit's code, unit cost and total cost
     *         (unit cost times quantity), by part number and rule name
     */
    public List<VendorCostExportData> getVendorCostRuleList(int vendorId) {
        // The LEFT JOIN keeps rules whose part has no unit of measure, giving a null unit code,
        // while the inner joins drop rules whose vendor or part row is missing. The row indexes
        // read below depend on the order of this select list.
        List<Object[]> rows = findNative("SELECT v.name, p.num, r.name, r.description, r.qty, u.code, r.unitCost"
                + " FROM vendorcostrule r JOIN vendor v ON v.id = r.vendorId JOIN part p ON p.id = r.partId"
                + " LEFT JOIN uom u ON u.id = p.uomId WHERE r.vendorId = ?1 ORDER BY p.num, r.name, r.id", vendorId);
        List<VendorCostExportData> list = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            // Native numeric columns come back as whatever number type the driver picks, so each
            // value goes through its string form into BigDecimal. A null quantity or cost becomes
            // zero, which makes the total zero too; a qty of 3 with a unit cost of 2.50 gives a
            // total of 2.50 times 3.
            Quantity qty = row[4] == null ? Quantity.ZERO : new Quantity(new BigDecimal(row[4].toString()));
            Money unitCost = row[6] == null ? Money.ZERO : new Money(new BigDecimal(row[6].toString()));
            list.add(new VendorCostExportData((String) row[0], (String) row[1], (String) row[2], (String) row[3], qty,
                    (String) row[5], unitCost, unitCost.multiply(qty)));
        }
        return list;
    }

    @Transactional
    public void deleteByPartId(int partId) {
        // Bulk delete of every rule for the part, across all vendors.
        execute("DELETE FROM VendorCostRuleFpo r WHERE r.partId = ?1", partId);
    }
}
