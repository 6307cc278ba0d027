/*
 * Checks incoming UOM data and copies it onto UomFpo objects, and checks a unit conversion request
 * before looking up its target UOM. Create and update both go through validateUom, so the edit
 * right is checked before any field is read. Create starts from a new object, while update loads
 * the stored one by id and changes it in place. Conversion checks run in a set order: first the
 * factor's signs and the one-rule, then whether a target is given, the cache lookup, and finally
 * integrality against the loaded target.
 */
package com.peldatec.eve.modules.validators;

import com.peldatec.common.AccessRights;
import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBRestException;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.fbdata.misc.UomFpo;
import com.dortevia.rest.data.common.ReferenceObjectAbbreviationRest;
import com.dortevia.rest.data.uom.UomConversionRest;
import com.dortevia.rest.data.uom.UomRest;
import com.dortevia.sdk.constants.UOMTypeConst;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class ValidatorUom extends ImplController {

    /**
     * Type is checked only on create; updates keep the stored type.
     */
    public UomFpo createUom(UomRest uomRest) throws FBRestException {
        UomFpo uomFpo = new UomFpo();
        // Shared validation runs before the type check, so a missing edit right, name or
        // abbreviation is reported ahead of a missing type.
        validateUom(uomRest, uomFpo);

        if (Util.isEmpty(uomRest.getType()))
            throw new FBRestException("Type is required.");

        // An unrecognised type string gives null here, and the rejected value is sent back as the
        // error detail.
        UOMTypeConst uomType = UOMTypeConst.getConstant(uomRest.getType());
        if (uomType == null)
            throw new FBRestException("Invalid UOM type.", "Type: " + uomRest.getType());

        // The constant's numeric id is stored, not the raw string from the request.
        uomFpo.setUomType(uomType.getId());

        return uomFpo;
    }

    /**
     * Shared by create and update: checks the edit right, then requires name and abbreviation and
     * overwrites all editable fields.
     */
    private void validateUom(UomRest uomRest, UomFpo uomFpo) throws FBRestException {
        validateAccess(AccessRights.UOM_EDIT);

        // Name
        if (Util.isEmpty(uomRest.getName()))
            throw new FBRestException("Name is required.");

        uomFpo.setName(uomRest.getName());

        // Abbreviation
        if (Util.isEmpty(uomRest.getAbbreviation()))
            throw new FBRestException("Abbreviation is required.");

        uomFpo.setCode(uomRest.getAbbreviation());

        // Description
        uomFpo.setDescription(uomRest.getDescription());

        // Read only
        uomFpo.setReadOnly(uomRest.isReadOnly());

        // Active
        uomFpo.setActiveFlag(uomRest.isActive());
    }

    public UomFpo updateUom(int id, UomRest uomRest) throws FBRestException {
        // The repository is used here, while conversion targets come from the UOM cache list.
        UomFpo uomFpo = getUomRepository().findById(id);
        if (uomFpo == null) {
            throw new FBRestException(HttpStatus.NOT_FOUND, "Could not find the uom.", "UOM ID: " + id);
        }

        // Fields are written onto the loaded instance as each check passes. A later failure, such
        // as a blank abbreviation, leaves the earlier name already replaced on it.
        validateUom(uomRest, uomFpo);

        return uomFpo;
    }

    /**
     * Returns the target UOM after checking the factor. Both parts must be positive and at least
     * one must be exactly one, e.g. 12/1 or 1/12 pass while 3/4 fails.
     */
    public UomFpo validateConversion(UomConversionRest conversionRest) throws FBRestException {
        // Zero and negative values both fail, so a multiplier of 0 is rejected before the divisor
        // is checked.
        if (conversionRest.getMultiplier().lessThanOrEqualTo(Quantity.ZERO))
            throw new FBRestException("Invalid conversion. The multiplier must have a value greater than zero.");

        if (conversionRest.getDivisor().lessThanOrEqualTo(Quantity.ZERO))
            throw new FBRestException("Invalid conversion. The divisor must have a value greater than zero.");

        // Either side equal to one is enough, so 1/1 passes, while 2/0.5 fails because neither
        // part is one.
        if (!conversionRest.getMultiplier().equals(Quantity.ONE) && !conversionRest.getDivisor().equals(Quantity.ONE)) {
            throw new FBRestException("Invalid conversion. The multiplier or the divisor must have a value of one.");
        }

        ReferenceObjectAbbreviationRest targetUomRef = conversionRest.getTargetUom();
        if (targetUomRef == null) {
            throw new FBRestException("Target UOM is required.");
        }

        // The target is found by its reference id alone; the abbreviation in the reference is not
        // used.
        UomFpo targetUomFpo = CacheListType.UOM.getFbData(targetUomRef.getId());
        if (targetUomFpo == null)
            throw new FBRestException(HttpStatus.NOT_FOUND, "Could not find the UOM.", "UOM ID: " + targetUomRef.getId());

        // An integral target UOM needs whole-number parts, so 1/2.5 is refused.
        if (targetUomFpo.isIntegral() &&
                (!conversionRest.getDivisor().isIntegral()
                        || !conversionRest.getMultiplier().isIntegral()))
            throw new FBRestException("The conversion factor must be a whole number when converting to an integral UOM.");

        // The caller gets the loaded target, so it does not need to look it up again.
        return targetUomFpo;
    }

}
