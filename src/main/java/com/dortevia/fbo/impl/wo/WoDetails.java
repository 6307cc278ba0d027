/*
 * Bundles a stored work order with its item rows, memos, bill name, assigned users and
 * instructions into one serializable value, fixed in the constructor. Every list field is final
 * and never null: a null argument becomes an empty ArrayList, so callers can loop without checks.
 * Lists that are passed in are kept as they are, not copied, so later changes to them show through
 * the getters.
 */
package com.dortevia.fbo.impl.wo;

import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.manufacturing.WoInstructionFpo;
import com.dortevia.fbdata.manufacturing.WorkOrderFpo;
import com.dortevia.fbdata.manufacturing.WorkOrderItemFpo;
import com.dortevia.fbo.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A work order as stored, with its items, memos, bill name, assigned users and instructions, as
 * the work order details screen shows and saves it.
 */
public class WoDetails implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * May be null: unlike the lists, this field gets no default.
     */
    private final WorkOrderFpo woFpo;
    private final List<WorkOrderItemFpo> woItemList;
    private final List<MemoFpo> memoList;
    /**
     * Can also be null; no empty string is put in its place.
     */
    private final String bomName;
    private final List<User> assignedUserList;
    private final List<WoInstructionFpo> instructionList;

    public WoDetails(WorkOrderFpo woFpo, List<WorkOrderItemFpo> woItemList, List<MemoFpo> memoList, String bomName,
                     List<User> assignedUserList, List<WoInstructionFpo> instructionList) {
        this.woFpo = woFpo;
        // Null becomes a fresh empty list, while a non-null list is kept as given; the three lists
        // below follow the same rule.
        this.woItemList = woItemList == null ? new ArrayList<>() : woItemList;
        this.memoList = memoList == null ? new ArrayList<>() : memoList;
        this.bomName = bomName;
        this.assignedUserList = assignedUserList == null ? new ArrayList<>() : assignedUserList;
        this.instructionList = instructionList == null ? new ArrayList<>() : instructionList;
    }

    public WorkOrderFpo getWoFpo() {
        return woFpo;
    }

    public List<WorkOrderItemFpo> getWoItemList() {
        return woItemList;
    }

    public List<MemoFpo> getMemoList() {
        return memoList;
    }

    public String getBomName() {
        return bomName;
    }

    public List<User> getAssignedUserList() {
        return assignedUserList;
    }

    public List<WoInstructionFpo> getInstructionList() {
        return instructionList;
    }

}
