/*
 * Reads and writes discounts as CSV rows, one row per discount, keyed by the discount name.
 * doImport hands the rows to the base class together with the header array and the injected self,
 * and each row arrives in importRow. importRow finds or creates the discount by name, copies every
 * column onto it, resolves the type and the two account names to ids, saves it through
 * LogicDiscount and then puts it in the server cache. doExport writes the header row, then one
 * positional row for each active discount in the same column order, turning type and account ids
 * back into names.
 */
package com.dortevia.importexport.impl.discount;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.sales.LogicDiscount;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounting.AsAccountFpo;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.sales.DiscountFpo;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.sdk.constants.ItemAdjustTypeConst;
import com.dortevia.util.annotation.transactional.FbNewTransactional;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@FishbowlImport(name="ImportDiscounts")
@FishbowlExport(name="ExportDiscounts")
public class IEDiscountImpl extends IEBaseImpl {
    public static final String COL_NAME = "Name";
    public static final String COL_DESCRIPTION = "Description";
    public static final String COL_TYPE = "Type";
    public static final String COL_AMOUNT = "Amount";
    public static final String COL_PERCENTAGE = "Percentage";
    public static final String COL_TAXABLE = "Taxable";
    public static final String COL_INCOME_ACCOUNT = "IncomeAccount";
    public static final String COL_EXPENSE_ACCOUNT = "ExpenseAccount";
    public static final String COL_ACTIVE = "Active";

    private final static String defaultFilename = "Discounts.csv";
    private static final String exportDescription = "Export Discounts.";
    private static final String importDescription = "Import Discounts.";
    private static final String instructionFilename = "/importexport/discount/importDiscounts.html";

    public IEDiscountImpl() {
        super(defaultFilename, exportDescription, importDescription, instructionFilename);
    }

    /**
     * The order here must match the order in which doExport adds values to rowData, because export
     * rows are built by position, not by column name.
     */
    private String[] defaultHeader = {COL_NAME, COL_DESCRIPTION, COL_TYPE, COL_AMOUNT,
            COL_PERCENTAGE, COL_TAXABLE, COL_INCOME_ACCOUNT, COL_EXPENSE_ACCOUNT, COL_ACTIVE};

    @Autowired
    private LogicDiscount discountLogic;

    public LogicDiscount getDiscountLogic() {
        return discountLogic;
    }

    @Autowired
    private ObjectManager objectManager;

    public ObjectManager getObjectManager() {
        return objectManager;
    }

    /**
     * The container injects this instance of the class, and it is passed to doImport in place of
     * this, so row imports reach importRow through the container-managed bean.
     */
    @Autowired
    private IEDiscountImpl self;

    @Override
    public boolean doImport(Object data, Map args, Integer[] locationGroupIds, boolean commitEachLine) throws FBException {
        return doImport(data, args, COL_NAME, defaultHeader, self, null,commitEachLine);
    }

    @Override
    @FbNewTransactional
    public void importRow(StringRowData row, Map args, List<CustomFieldFpo> customFieldFpoList) throws FBException {
        String name = row.getString(COL_NAME);

        // Looking the discount up by name makes a re-imported row update the existing discount
        // instead of adding a second one. A name with no match starts a new DiscountFpo, and the
        // setters below then overwrite each field from the row, including Active.
        DiscountFpo discount = getObjectManager().getDiscount(name);

        if(discount==null) {
            discount = new DiscountFpo();
        }
        discount.setName(name);
        discount.setActive(row.getBoolean(COL_ACTIVE));
        discount.setAmount(row.getMoney(COL_AMOUNT));
        discount.setDescription(row.getString(COL_DESCRIPTION));
        discount.setPercentage(row.getPercent(COL_PERCENTAGE));
        discount.setTaxableFlag(row.getBoolean(COL_TAXABLE));

        // discount type
        String type = row.getString(COL_TYPE);
        // An empty Type fails the row with an exception. Nothing has been saved for this row at
        // that point, so only the in-memory object has changed.
        if(Util.isEmpty(type)){
            throw new FBException("Type is required.");
        }
        ItemAdjustTypeConst discountType = ItemAdjustTypeConst.getConstant(type);
        discount.setTypeId(discountType.getId());

        // Income account
        if(row.getString(COL_INCOME_ACCOUNT)!=null) {
            AsAccountFpo asAccountFpo = getAsAccountRepository().findByName(row.getString(COL_INCOME_ACCOUNT));
            if (asAccountFpo == null) {
                throw new FBException("Unknown account reference:  " + COL_INCOME_ACCOUNT + " = " + row.getString(COL_INCOME_ACCOUNT));
            }
            discount.setIncomeAsAccountId(asAccountFpo.getId());
        }

        // Expense account
        if(row.getString(COL_EXPENSE_ACCOUNT)!=null) {
            AsAccountFpo asAccountFpo = getAsAccountRepository().findByName(row.getString(COL_EXPENSE_ACCOUNT));
            if (asAccountFpo == null) {
                throw new FBException("Unknown account reference:  " + COL_EXPENSE_ACCOUNT + " = " + row.getString(COL_EXPENSE_ACCOUNT));
            }
            discount.setExpenseAsAccountId(asAccountFpo.getId());
        }

        // use the logic object to save this discount.
        getDiscountLogic().saveDiscount(discount);

        // tell the server cache about the discount.
        ServerCache.addCacheObject(CacheListType.DISCOUNT, discount);
    }


    @Override
    public List<StringRowData> doExport(Map args, Integer[] locationGroupIds) {

        List<StringRowData> exportedData = new ArrayList<>();
        StringRowData header = new StringRowData(defaultHeader);
        exportedData.add(header);


        List<DiscountFpo> discountFpos = getDiscountRepository().findAll();
        for (DiscountFpo discountFpo : discountFpos) {
            // Inactive discounts are skipped, so every exported row carries "true" in the Active
            // column.
            if(!discountFpo.isActive()){
                continue;
            }

            ArrayList<String> rowData = new ArrayList<>();
            rowData.add(discountFpo.getName());
            rowData.add(discountFpo.getDescription());
            rowData.add(ItemAdjustTypeConst.getConstant(discountFpo.getTypeId()).getName());
            rowData.add(String.valueOf(discountFpo.getAmount()));
            rowData.add(String.valueOf(discountFpo.getPercentage()));
            rowData.add(String.valueOf(discountFpo.isTaxable()));

            // accountName is reset to an empty string before each account column. An id of zero or
            // less is treated as no account and written as an empty cell.
            String accountName = "";
            int incomeAccountId = discountFpo.getIncomeAsAccountId();
            if(incomeAccountId>0){
                AsAccountFpo asAccountFpo = getAsAccountRepository().findById(incomeAccountId);
                accountName = asAccountFpo.getName();
            }
            rowData.add(accountName);
            accountName = "";
            int expenseAccountId = discountFpo.getExpenseAsAccountId();
            if(expenseAccountId>0){
                AsAccountFpo asAccountFpo = getAsAccountRepository().findById(expenseAccountId);
                accountName = asAccountFpo.getName();
            }
            rowData.add(accountName);
            rowData.add(Boolean.toString(discountFpo.isActive()));

            // The row is made from the values in list order without setColumnNames, so only their
            // position ties each value to its header column.
            StringRowData row = new StringRowData(rowData.toArray());
            exportedData.add(row);
        }

        return exportedData;
    }

    @Override
    public List<StringRowData> getDefaultHeader(boolean isImport) {
        // Returns one header row holding the nine columns of defaultHeader, the same row doExport
        // writes first.
        List<StringRowData> headerList = new ArrayList<>();
        headerList.add(new StringRowData(defaultHeader));
        return headerList;
    }

}
