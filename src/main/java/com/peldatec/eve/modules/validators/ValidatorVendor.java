/*
 * Checks that the caller holds an access right and that a vendor exists, and resolves a memo only
 * if it is attached to that vendor. validateMemo runs validateVendorAccess first, so the rights
 * and vendor checks happen before any memo lookup.
 */
package com.peldatec.eve.modules.validators;

import com.peldatec.common.AccessRights;
import com.peldatec.common.exceptions.FBRestException;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.extra.LogicMemo;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.sdk.constants.RecordTypeConst;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class ValidatorVendor extends ImplController {

    private final LogicMemo logicMemo;

    @Autowired
    public ValidatorVendor(LogicMemo logicMemo) {
        this.logicMemo = logicMemo;
    }

    public VendorFpo validateVendorAccess(int id, AccessRights accessRight) throws FBRestException {
        validateAccess(accessRight);
        VendorFpo vendorFpo = getVendorRepository().findById(id);
        if (vendorFpo == null)
            throw new FBRestException(HttpStatus.NOT_FOUND, "Could not find the vendor.", "Vendor ID: " + id);
        return vendorFpo;
    }

    public MemoFpo validateMemo(int pId, int memoId, AccessRights accessRight) throws FBRestException {
        validateVendorAccess(pId, accessRight);
        MemoFpo memoFpo = logicMemo.getMemo(memoId);
        if (memoFpo == null)
            throw new FBRestException(HttpStatus.NOT_FOUND, "Memo not found.", "Memo ID: " + memoId);
        // Both the record ID and the vendor table ID must match, so a memo on another record type
        // that has the same ID is rejected.
        if (memoFpo.getRecordId() != pId || memoFpo.getTableId() != RecordTypeConst.VENDOR.getId())
            throw new FBRestException("The memo does not belong to the vendor.");
        return memoFpo;
    }
}
