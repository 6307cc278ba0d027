/*
 * Imports and exports memos as three-column rows holding a module name, a key for the record the
 * memo belongs to, and the memo text. On import, doImport passes the injected self bean to the
 * base class, which hands each row to importRow. importRow maps the module name to a record type,
 * finds the record in the matching repository and saves a new memo stamped with the current user
 * and time. Export reads every memo from LogicMemo and reverses that mapping, turning each memo's
 * table id and record id back into a module name and record key. Import, export and the default
 * header all use the same three-column header.
 */
package com.dortevia.importexport.impl.misc;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.logic.extra.LogicMemo;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.FBData;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.dortevia.util.exception.ExceptionMainFree;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The import/export class for memos attached to records of the supported modules.
 */
@FishbowlImport(name = "ImportMemoData")
@FishbowlExport(name = "ExportMemoData")
public class IEMemoData extends IEBaseImpl {

    /**
     * Column names double as the keys for reading and writing cells in StringRowData, so they must
     * match the header entries exactly.
     */
    public static final String COL_MODULE_NAME = "ModuleName";
    public static final String COL_RECORD_DATA = "RecordData";
    public static final String COL_MEMO = "Memo";

    /**
     * The order here fixes the column order of exported files and of the default header.
     */
    private static final String[] DEFAULT_HEADER = {
        COL_MODULE_NAME,
        COL_RECORD_DATA,
        COL_MEMO
    };

    private static final String DEFAULT_FILENAME = "MemoData.csv";

    private static final String EXPORT_DESCRIPTION = "Export the memo data information.";
    private static final String IMPORT_DESCRIPTION = "Import memo data information.";

    private static final String INSTRUCTION_FILENAME = "/importexport/misc/importMemoData.html";

    @Autowired
    private LogicMemo logicMemo;

    /**
     * Injected bean of this same class; it is handed to doImport so that rows are imported through
     * the container-managed instance rather than through this.
     */
    @Autowired
    private IEMemoData self;


    public IEMemoData() {
        super(DEFAULT_FILENAME, EXPORT_DESCRIPTION, IMPORT_DESCRIPTION, INSTRUCTION_FILENAME);
    }

    @Override
    protected boolean doImport(Object data, Map args, Integer locationGroupIds[], boolean rollBack) throws FBException {
        // The module-name column, the shared header and the self bean go to the base import, which
        // calls importRow once per data row.
        return doImport(data, args, COL_MODULE_NAME, DEFAULT_HEADER, self, null, rollBack);
    }

    @Override
    @FbNewTransactional
    public void importRow(StringRowData row, Map argMap, List<CustomFieldFpo> customFieldFpoList) {
        String module = row.getString(COL_MODULE_NAME);
        // Only module names that support memos map to a record type; any other name gives null,
        // and the row is rejected here before any lookup.
        RecordTypeConst rtc = RecordTypeConst.getRecordTypeForMemo(module);
        if (rtc == null) {
            throw new ExceptionMainFree("The specified module does not support memos: " + module);
        }

        // The memo text is checked before the record lookup, so a row with both a bad record and
        // an empty memo reports the empty memo.
        if (Util.isEmpty(row.get(COL_MEMO))) {
            throw new ExceptionMainFree("Memo must have a value.");
        }

        String recordData = row.getString(COL_RECORD_DATA);
        Object fBData;
        // Most types are found by number, while carrier, customer, vendor and user group are found
        // by name and system users by username; for example, a PART row with RecordData "P100"
        // calls findByNum("P100").
        switch (rtc) {
            case BOM:
                fBData = getBomRepository().findByNum(recordData);
                break;
            case CARRIER:
                fBData = getCarrierRepository().findByName(recordData);
                break;
            case COMPANY:
                // Company memos always attach to the default company, so the RecordData value is
                // ignored for this type.
                fBData = getCompanyRepository().getDefaultCompany();
                break;
            case CUSTOMER:
                fBData = getCustomerRepository().findByName(recordData);
                break;
            case MO:
                fBData = getManufactureOrderRepository().findByNum(recordData);
                break;
            case PART:
                fBData = getPartRepository().findByNum(recordData);
                break;
            case PRODUCT:
                fBData = getProductRepository().findByNumber(recordData);
                break;
            case PICK:
                fBData = getPickRepository().findByNum(recordData);
                break;
            case PO:
                fBData = getPoRepository().findByNum(recordData);
                break;
            case RMA:
                fBData = getRmaRepository().findByNum(recordData);
                break;
            case SO:
                fBData = getSoRepository().findByNum(recordData);
                break;
            case XO:
                fBData = getXoRepository().findByNum(recordData);
                break;
            case VENDOR:
                fBData = getVendorRepository().findByName(recordData);
                break;
            case SYS_USER:
                fBData = getSysUserRepository().findByUsername(recordData);
                break;
            case USER_GROUP:
                fBData = getUserGroupRepository().findByName(recordData);
                break;
            default:
                // A record type without a case here ends up with no record and fails the not-found
                // check below.
                fBData = null;
        }

        // A missing record stops this row with an error instead of saving a memo with no record to
        // link it to.
        if (fBData == null) {
            throw new ExceptionMainFree("Unable to find the specified record data: " + recordData);
        }

        MemoFpo memo = new MemoFpo();
        // The memo is linked by the record type's table id and the found record's id, the same
        // pair that doExport later resolves back to a module and key.
        memo.setTableId(rtc.getId());
        memo.setRecordId(((FBData) fBData).getId());
        memo.setMemo(row.get(COL_MEMO));
        memo.setDateCreated(new Date());

        // The author is the user running the import, looked up in the user cache by id, not a
        // value from the file.
        SysUserFpo userFpo = CacheListType.USER.getFbData(getUserID());
        memo.setUserName(userFpo.getUserName());

        getMemoRepository().save(memo);
    }

    @Override
    protected List<StringRowData> doExport(Map argMap, Integer[] locationGroupIds) {
        StringRowData row;
        StringRowData header = new StringRowData(DEFAULT_HEADER);

        List<StringRowData> exportedData = new ArrayList<StringRowData>();
        exportedData.add(header);

        // Each memo gives at most one row; its table id decides which repository resolves the
        // record key.
        for (MemoFpo memo : logicMemo.getAllMemos()) {
            row = new StringRowData(header.size());
            row.setColumnNames(header);

            RecordTypeConst rtc = RecordTypeConst.getConst(memo.getTableId());
            // Memos whose table id maps to no record type are left out of the export entirely.
            if (rtc != null) {
                row.set(COL_MODULE_NAME, rtc.getModuleName());
                String recordData;
                switch (rtc) {
                    case BOM:
                        recordData = getBomRepository().findById(memo.getRecordId()).getNum();
                        break;
                    case CARRIER:
                        recordData = getCarrierRepository().findById(memo.getRecordId()).getName();
                        break;
                    case COMPANY:
                        // Writes a fixed label, which import accepts because a COMPANY row ignores
                        // RecordData and uses the default company.
                        recordData = "Company";
                        break;
                    case CUSTOMER:
                        recordData = getCustomerRepository().findById(memo.getRecordId()).getName();
                        break;
                    case MO:
                        recordData = getManufactureOrderRepository().findById(memo.getRecordId()).getNum();
                        break;
                    case PART:
                        recordData = getPartRepository().findById(memo.getRecordId()).getNum();
                        break;
                    case PRODUCT:
                        recordData = getProductRepository().findById(memo.getRecordId()).getNum();
                        break;
                    case PICK:
                        recordData = getPickRepository().findById(memo.getRecordId()).getNum();
                        break;
                    case PO:
                        recordData = getPoRepository().findById(memo.getRecordId()).getNum();
                        break;
                    case RMA:
                        recordData = getRmaRepository().findById(memo.getRecordId()).getNum();
                        break;
                    case SO:
                        recordData = getSoRepository().findById(memo.getRecordId()).getNum();
                        break;
                    case XO:
                        recordData = getXoRepository().findById(memo.getRecordId()).getNum();
                        break;
                    case VENDOR:
                        recordData = getVendorRepository().findById(memo.getRecordId()).getName();
                        break;
                    case SYS_USER:
                        recordData = getSysUserRepository().findById(memo.getRecordId()).getUserName();
                        break;
                    case USER_GROUP:
                        recordData = getUserGroupRepository().findById(memo.getRecordId()).getName();
                        break;
                    default:
                        // With no matching case the RecordData cell is set to null while the
                        // module name and memo are still written.
                        recordData = null;
                }
                row.set(COL_RECORD_DATA, recordData);
                row.set(COL_MEMO, memo.getMemo());

                exportedData.add(row);
            }
        }

        return exportedData;
    }

    @Override
    public List<StringRowData> getDefaultHeader(boolean forImport) {
        List<StringRowData> headerList = new ArrayList<StringRowData>();

        headerList.add(new StringRowData(DEFAULT_HEADER));

        return headerList;
    }

}
