/*
 * Exports the steps of each work order in the open statuses as one CSV row per step, and imports
 * edited steps back by grouping consecutive rows that share a work order number. During import,
 * importRow gathers one work order's rows through addWoInstruction, which checks each row's step
 * numbering and quantities and fills in an existing or new step record. importInstructions then
 * validates the whole chain of steps, saves them, deletes stored steps past the last imported one
 * and may mark the work order started. The collected step list and the running step number live
 * only for one importRow call, so each work order group is validated as a unit.
 */
package com.dortevia.importexport.impl.manufacturing;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.manufacturing.WoInstructionFpo;
import com.dortevia.fbdata.manufacturing.WorkOrderFpo;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.sdk.constants.wo.WOStatusConst;
import com.dortevia.util.annotation.transactional.FbNewTransactional;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * A work order can have a series of steps (instructions) that can be marked
 * ready when parts have been gathered and made available for an operation, and
 * completed when the operation has been performed.
 */
@FishbowlImport(name = "ImportWorkOrderSteps")
@FishbowlExport(name = "ExportWorkOrderSteps")
public class IEWoSteps extends IEBaseImpl{

    private static final String defaultFilename = "WoSteps.csv";
    private static final String exportDescription = "Export Work Order Steps.";
    private static final String importDescription = "Import Work Order Steps.";
    private static final String instructionFilename = "/importexport/manufacturing/exportWoSteps.html";

    public static final String COL_WO_NUM = "Work Order Number";
    public static final String COL_STEP_NUM = "Step Number";
    public static final String COL_NAME = "Name";
    public static final String COL_DESCRIPTION = "Description";
    public static final String COL_DETAILS = "Details";
    public static final String COL_URL = "URL";
    public static final String COL_READY_QTY = "Ready Quantity";
    public static final String COL_COMPLETED_QTY = "Completed Quantity";

    /**
     * Column order for export rows and the expected import header; the work order number column is
     * also the key column handed to the import iterator.
     */
    public static final String[] defaultHeader = new String[]{
            COL_WO_NUM,
            COL_STEP_NUM,
            COL_NAME,
            COL_DESCRIPTION,
            COL_DETAILS,
            COL_URL,
            COL_READY_QTY,
            COL_COMPLETED_QTY};

    /**
     * Injected reference to this bean, passed to the base import loop so importRow is called
     * through the Spring bean rather than directly on this instance.
     */
    @Autowired
    private IEWoSteps self;

    public IEWoSteps(){
        super(defaultFilename, exportDescription, importDescription, instructionFilename);
    }

    @Override
    public List<StringRowData> doExport(Map args, Integer[] locationGroupIds){
        List<StringRowData> exportedData = new ArrayList<>();
        StringRowData header = new StringRowData(defaultHeader);
        exportedData.add(header);
        // Each step becomes a row whose step number is its sort order, which import later reads
        // back as the step number.
        for (WorkOrderFpo workOrderFpo : getWorkOrderRepository().findAllByStatus(WOStatusConst.ALL_OPEN)) {
            for (WoInstructionFpo instruction : getWorkOrderInstructionRepository().findAllByWoId(workOrderFpo.getId())) {
                StringRowData row = new StringRowData(header.size());
                row.setColumnNames(header);
                row.set(COL_WO_NUM, workOrderFpo.getNum());
                row.set(COL_STEP_NUM, instruction.getSortOrder() + "");
                row.set(COL_NAME, instruction.getName());
                row.set(COL_DESCRIPTION, instruction.getDescription());
                row.set(COL_DETAILS, instruction.getDetails());
                row.set(COL_URL, instruction.getUrl());
                row.set(COL_READY_QTY, instruction.getQtyReady() + "");
                row.set(COL_COMPLETED_QTY, instruction.getQtyFulfilled() + "");
                exportedData.add(row);
            }
        }
        return exportedData;
    }

    @Override
    public boolean doImport(Object data, Map args, Integer[] locationGroupIds, boolean commitEachLine) throws FBException{
        // Uses the iterator-based import so one importRow call can consume several rows belonging
        // to the same work order.
        return doImportIterator(data, args, COL_WO_NUM, defaultHeader, self, null, commitEachLine);
    }

    /**
     * Import steps by iterating over the work order steps until the work order number is different, then
     * step the iterator back and return so the caller continues importing from that row.
     * lineNumber is incremented for each further row of the same work order consumed here.
     */
    @Override
    @FbNewTransactional
    public void importRow(ListIterator<StringRowData> iterator, StringRowData row, Map args, StringRowData header, List<CustomFieldFpo> customFieldFpoList) throws FBException{
        // Steps must arrive as 1, 2, 3 and so on with no gaps, so starting at 0 makes the first
        // expected step 0 + 1 = 1.
        int previousStepNum = 0;
        List<WoInstructionFpo> woInstructionFpoList = new ArrayList<>();

        String woNum = row.get(COL_WO_NUM);
        if(Util.isEmpty(woNum)){
            throw new FBException("Work order number is required.");
        }
        WorkOrderFpo woFpo = getWorkOrderRepository().findByNum(woNum);
        if(woFpo == null){
            throw new FBException("Cannot find work order number: " + woNum);
        }

        // The caller has already read the group's first row, so it is handled before the loop
        // pulls any further rows.
        previousStepNum = addWoInstruction(row, previousStepNum, woInstructionFpoList, woNum, woFpo);

        while(iterator.hasNext()){
            StringRowData itemRow = iterator.next();
            // Later rows get the header's column names so get by column name resolves against the
            // import header.
            itemRow.setColumnNames(header);
            // Work order numbers match case-insensitively; the first mismatch ends this group, its
            // steps are imported, and previous() rewinds one row so that row starts the next
            // importRow call.
            if(!woNum.equalsIgnoreCase(itemRow.get(COL_WO_NUM))){
                if(!Util.isEmpty(woInstructionFpoList)){
                    importInstructions(woFpo, woInstructionFpoList);
                }
                iterator.previous();
                return;
            }
            lineNumber++;
            previousStepNum = addWoInstruction(itemRow, previousStepNum, woInstructionFpoList, woNum, woFpo);
        }

        // no more rows: import the steps collected for this work order
        if(!Util.isEmpty(woInstructionFpoList)){
            importInstructions(woFpo, woInstructionFpoList);
        }
    }

    /**
     * Validates one row and appends its step to the list, returning the updated previous step
     * number; any failure throws, so importInstructions is never reached for the group.
     */
    private int addWoInstruction(StringRowData row, int previousStepNum, List<WoInstructionFpo> woInstructionFpoList, String woNum, WorkOrderFpo woFpo) throws FBException{
        // Checked on every row, so a work order in the fulfilled status rejects its whole group.
        if(woFpo.getStatusId() == WOStatusConst.FULFILLED.getId()){
            throw new FBException("Work Order is already fulfilled: " + woNum);
        }
        Integer stepNum = row.getInteger(COL_STEP_NUM);
        // A missing, zero or negative step number falls through to the else branch at the end and
        // is rejected.
        if(stepNum != null && stepNum > 0){
            // Ensure steps are processed in order.
            if(previousStepNum + 1 != stepNum){
                throw new FBException("Expected step number " + (previousStepNum + 1) + " found " + stepNum + ".");
            }
            previousStepNum = stepNum;

            // An existing step with this sort order is updated in place; otherwise a new step is
            // created for the work order at that position.
            WoInstructionFpo woInstructionFpo = getWorkOrderInstructionRepository().findByWoIdAndSortOrder(woFpo.getId(), stepNum);
            if(woInstructionFpo == null){
                woInstructionFpo = new WoInstructionFpo();
                woInstructionFpo.setWoId(woFpo.getId());
                woInstructionFpo.setSortOrder(stepNum);
            }

            String stepName = row.get(COL_NAME);
            if(Util.isEmpty(stepName)){
                throw new FBException("Step name is required.");
            }
            woInstructionFpo.setName(stepName);
            woInstructionFpo.setDescription(row.get(COL_DESCRIPTION));
            woInstructionFpo.setDetails(row.get(COL_DETAILS));
            woInstructionFpo.setUrl(row.get(COL_URL));

            Integer qtyReady = row.getInteger(COL_READY_QTY, 0);
            validateQuantity(woFpo.getQtyOrdered(), qtyReady, "ready");
            Integer qtyCompleted = row.getInteger(COL_COMPLETED_QTY, 0);
            validateQuantity(woFpo.getQtyOrdered(), qtyCompleted, "completed");
            // Runs before setQtyReady, so getQtyReady() still holds the stored amount: the
            // first-ready date is set to now when readiness goes from 0 to above 0 or when
            // completions appear with no date yet, and cleared when both quantities are 0.
            if((qtyCompleted > 0 && woInstructionFpo.getDateFirstReady() == null) || (woInstructionFpo.getQtyReady() == 0 && qtyReady > 0)){
                woInstructionFpo.setDateFirstReady(new Date());
            } else if(qtyCompleted == 0 && qtyReady == 0){
                woInstructionFpo.setDateFirstReady(null);
            }
            woInstructionFpo.setQtyReady(qtyReady);

            // The last-fulfilled date changes only when the completed quantity differs from the
            // stored one: set to now for a positive amount, cleared for 0.
            if(woInstructionFpo.getQtyFulfilled() != qtyCompleted){
                if(qtyCompleted > 0){
                    woInstructionFpo.setDateLastFulfilled(new Date());
                } else{
                    woInstructionFpo.setDateLastFulfilled(null);
                }
            }
            woInstructionFpo.setQtyFulfilled(qtyCompleted);

            // Each quantity alone may pass validateQuantity while their sum does not: with 10
            // ordered, ready 6 and completed 5 both pass but 6 + 5 = 11 is rejected.
            if(qtyReady + qtyCompleted > woFpo.getQtyOrdered()){
                throw new FBException("Sum of quantities cannot be greater than the quantity ordered (" + woFpo.getQtyOrdered() + ").");
            }
            woInstructionFpoList.add(woInstructionFpo);
        } else{
            throw new FBException("Step number must be greater than zero.");
        }
        return previousStepNum;
    }

    /**
     * Accepts any step quantity from 0 up to the work order quantity, both ends inclusive.
     */
    private void validateQuantity(int woQuantity, int stepQuantity, String quantityName) throws FBException{
        if(stepQuantity < 0){
            throw new FBException("Quantity " + quantityName + " cannot be negative.");
        }
        if(stepQuantity > woQuantity){
            throw new FBException("Quantity " + quantityName + " cannot be greater than " + woQuantity + ".");
        }
    }

    /**
     * Called once per work order group after all its rows have been parsed, and the validation
     * runs before any step is saved.
     */
    private void importInstructions(WorkOrderFpo woFpo, List<WoInstructionFpo> woInstructionFpoList) throws FBException{
        validateInstructionList(woFpo.getQtyOrdered(), woInstructionFpoList);

        for (WoInstructionFpo woInstructionFpo : woInstructionFpoList) {
            getWorkOrderInstructionRepository().save(woInstructionFpo);
        }

        // Because step numbers run 1 to n without gaps, the list size equals the last step number;
        // after importing 3 rows, stored steps 4 and above are deleted.
        getWorkOrderInstructionRepository().deleteGreaterThanSortOrder(woFpo.getId(), woInstructionFpoList.size());

        // When the first step reports completed units and the work order is not already started,
        // it is switched to started with the current time as its start date and saved.
        if(woFpo.getStatusId() != WOStatusConst.STARTED.getId() && woInstructionFpoList.get(0).getQtyFulfilled() > 0){
            woFpo.setStatusId(WOStatusConst.STARTED.getId());
            woFpo.setDateStarted(new Date());
            getWorkOrderRepository().save(woFpo);
        }
    }

    /**
     * Quantities must flow through the chain: the first step's ready plus completed equals the
     * quantity ordered, and each later step's ready plus completed equals the previous step's
     * completed. With 10 ordered, Start 0 ready and 10 completed, step 2 4 and 6, and Finish 6 and
     * 0 pass, since 0+10=10, 4+6=10 and 6+0=6.
     */
    private void validateInstructionList(int qtyOrdered, List<WoInstructionFpo> woInstructionFpoList) throws FBException{
        validateName(woInstructionFpoList.get(0), "Start");
        validateName(woInstructionFpoList.get(woInstructionFpoList.size() - 1), "Finish");

        WoInstructionFpo previousStep = null;
        for (WoInstructionFpo currentStep : woInstructionFpoList) {
            if(previousStep == null){
                if(qtyOrdered != currentStep.getQtyReady() + currentStep.getQtyFulfilled()){
                    throw new FBException("Step 1: The sum of the quantities of the start step must equal the quantity ordered (" + qtyOrdered + ").");
                }
            } else if(previousStep.getQtyFulfilled() != currentStep.getQtyReady() + currentStep.getQtyFulfilled()){
                throw new FBException("Step " + currentStep.getSortOrder() + ": The sum of the quantities must equal the completed quantity of the previous step (" + previousStep.getQtyFulfilled() + ").");
            }
            previousStep = currentStep;
        }
    }

    /**
     * Requires an exact, case-sensitive name match, then clears details, description and URL, so
     * those columns are dropped for the Start and Finish steps.
     */
    private void validateName(WoInstructionFpo woInstructionFpo, String name) throws FBException{
        if(!name.equals(woInstructionFpo.getName())){
            String positionName = "First";
            if("Finish".equals(name)){
                positionName = "Last";
            }
            throw new FBException(positionName + " instruction name must be named '" + name + "'.");
        }
        woInstructionFpo.setDetails(null);
        woInstructionFpo.setDescription(null);
        woInstructionFpo.setUrl(null);
    }

    @Override
    public List<StringRowData> getDefaultHeader(boolean isImport){
        List<StringRowData> headerList = new ArrayList<>();
        headerList.add(new StringRowData(defaultHeader));
        return headerList;
    }
}
