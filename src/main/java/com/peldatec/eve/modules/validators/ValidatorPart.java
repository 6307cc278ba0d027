package com.peldatec.eve.modules.validators;

import com.peldatec.common.AccessRights;
import com.peldatec.common.exceptions.FBRestException;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.extra.LogicMemo;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.sdk.constants.RecordTypeConst;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Validates access to parts and to the memos attached to them.
 */
@Service
public class ValidatorPart extends ImplController {

    private final LogicMemo logicMemo;

    @Autowired
    public ValidatorPart(LogicMemo logicMemo) {
        this.logicMemo = logicMemo;
    }

    // Central method to validate access, retrieve a part, and return a PartFpo object
    public PartFpo validatePartAccess(int id, AccessRights accessRight) throws FBRestException {
        // Validate access rights
        validateAccess(accessRight);

        // Retrieve the part from the repository
        PartFpo partFpo = getPartRepository().findById(id);

        // Handle the case where the part is not found
        if (partFpo == null) {
            throw new FBRestException(HttpStatus.NOT_FOUND, "Could not find the part.", "PART ID: " + id);
        }

        return partFpo;
    }

    /**
     * The memo must match on both the record id and the PART table id, so a memo with the same id
     * number on a product or another record type is rejected.
     */
    public MemoFpo validateMemo(int pId, int memoId, AccessRights accessRight) throws FBRestException {
        // Validate part access first
        validatePartAccess(pId, accessRight);

        // Retrieve the memo
        MemoFpo memoFpo = logicMemo.getMemo(memoId);

        // Handle the case where the memo is not found
        if (memoFpo == null) {
            throw new FBRestException(HttpStatus.NOT_FOUND, "Memo not found.", "Memo ID: " + memoId);
        }

        // Validate that the memo belongs to the part and is of type PART
        if (memoFpo.getRecordId() == pId && memoFpo.getTableId() == RecordTypeConst.PART.getId()) {
            return memoFpo;
        } else {
            throw new FBRestException("The memo does not belong to the part.");
        }
    }

}
