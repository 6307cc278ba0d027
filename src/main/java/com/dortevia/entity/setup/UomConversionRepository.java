/*
 * Reads one-way conversions between units of measure: those leaving a unit, those reaching a unit,
 * or the one linking a given pair. Since each row goes one way, a conversion stored from A to B is
 * not found by findConversion(B, A).
 */
package com.dortevia.entity.setup;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.misc.UomConversionFpo;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Stores the conversions between units of measure (uomconversion). Each conversion goes one way.
 */
@Repository
public class UomConversionRepository extends BaseRepository<UomConversionFpo> {

    public UomConversionRepository() {
        super(UomConversionFpo.class);
    }

    /**
     * @return the conversions from the unit to other units
     */
    public List<UomConversionFpo> findAllByFromUOMId(int fromUomId) {
        return find("SELECT c FROM UomConversionFpo c WHERE c.fromUomId = ?1 ORDER BY c.id", fromUomId);
    }

    /**
     * @return the conversions from other units to the unit
     */
    public List<UomConversionFpo> findAllByToUOMId(int toUomId) {
        return find("SELECT c FROM UomConversionFpo c WHERE c.toUomId = ?1 ORDER BY c.id", toUomId);
    }

    /**
     * @return the conversion from the one unit to the other, or null
     */
    public UomConversionFpo findConversion(int fromUomId, int toUomId) {
        // The ORDER BY on id fixes which row comes back when a pair is stored more than once.
        return findFirst("SELECT c FROM UomConversionFpo c WHERE c.fromUomId = ?1 AND c.toUomId = ?2 ORDER BY c.id",
                fromUomId, toUomId);
    }
}
