/*
 * Gates REST work-order and memo operations. Each public validator checks rights, loads the work
 * order and throws FBRestException with NOT_FOUND, FORBIDDEN or CONFLICT on failure, otherwise
 * returning the loaded record. Edit variants add the fulfilled-status check to the view path. Memo
 * validators then call validateLocationGroupAccess and confirm the memo is attached to that work
 * order.
 */
package com.peldatec.eve.modules.validators;

import com.peldatec.common.AccessRights;
import com.peldatec.common.exceptions.FBRestException;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.extra.LogicMemo;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.manufacturing.WorkOrderFpo;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.wo.WOStatusConst;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class ValidatorWorkOrder extends ImplController
{
  private final LogicMemo logicMemo;

  @Autowired
  public ValidatorWorkOrder(LogicMemo logicMemo)
  {
    this.logicMemo = logicMemo;
  }

  /**
   * The rights check runs before the lookup, and the assignment check needs the loaded record's
   * ID.
   */
  public WorkOrderFpo validateWoAccess(int id, AccessRights accessRight) throws FBRestException
  {
    validateAccess(accessRight);
    WorkOrderFpo woFpo = getWorkOrderRepository().findById(id);
    if (woFpo == null)
      throw new FBRestException(HttpStatus.NOT_FOUND, "Could not find the work order.", "WO ID: " + id);

    validateWoAssignment(woFpo);
    return woFpo;
  }

  /**
   * Holders of WO_VIEW_ALL_ASSIGNED skip the lookup. Anyone else needs an assignment row for their
   * user ID and this work order, or the call fails with FORBIDDEN.
   */
  private void validateWoAssignment(WorkOrderFpo woFpo) throws FBRestException
  {
    if (!hasAccess(AccessRights.WO_VIEW_ALL_ASSIGNED)
        && getWorkOrderAssignedUsersRepository().findByUserAndWo(getUserID(), woFpo.getId()) == null)
      throw new FBRestException(HttpStatus.FORBIDDEN, "Access denied. User is not assigned to this work order.",
          "WO ID: " + woFpo.getId());
  }

  public WorkOrderFpo validateWoEditable(int id, AccessRights accessRight) throws FBRestException
  {
    WorkOrderFpo woFpo = validateWoAccess(id, accessRight);
    validateWoNotFulfilled(woFpo);
    return woFpo;
  }

  public void validateWoNotFulfilled(WorkOrderFpo woFpo) throws FBRestException
  {
    // Only FULFILLED blocks, and any other status passes. The message always names memos, whatever
    // the caller is editing.
    if (woFpo.getStatusId() == WOStatusConst.FULFILLED.getId())
      throw new FBRestException(HttpStatus.CONFLICT,
          "Cannot create, update, or delete memos for a fulfilled work order.", "WO ID: " + woFpo.getId());
  }

  /**
   * The view path passes true to validateLocationGroupAccess, while validateMemoForEdit passes
   * false.
   */
  public MemoFpo validateMemo(int woId, int memoId, AccessRights accessRight) throws FBRestException
  {
    WorkOrderFpo woFpo = validateWoAccess(woId, accessRight);
    validateLocationGroupAccess(woFpo.getLocationGroupId(), true);
    return validateMemoBelongsToWo(woFpo, memoId);
  }

  public MemoFpo validateMemoForEdit(int woId, int memoId, AccessRights accessRight) throws FBRestException
  {
    WorkOrderFpo woFpo = validateWoEditable(woId, accessRight);
    validateLocationGroupAccess(woFpo.getLocationGroupId(), false);
    return validateMemoBelongsToWo(woFpo, memoId);
  }

  private MemoFpo validateMemoBelongsToWo(WorkOrderFpo woFpo, int memoId) throws FBRestException
  {
    MemoFpo memoFpo = logicMemo.getMemo(memoId);
    if (memoFpo == null)
      throw new FBRestException(HttpStatus.NOT_FOUND, "Memo not found.", "Memo ID: " + memoId);

    // Record ID and table ID must both match. A memo with record ID 5 on another record type fails
    // even for work order 5. This throw sets no HTTP status.
    if (memoFpo.getRecordId() != woFpo.getId() || memoFpo.getTableId() != RecordTypeConst.WO.getId())
      throw new FBRestException("The memo does not belong to the work order.");

    return memoFpo;
  }
}
