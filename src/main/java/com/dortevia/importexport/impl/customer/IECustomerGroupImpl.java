/*
 * Imports and exports links between customers and customer groups as two-column CSV rows of
 * customer name and group name. doImport hands the data to the inherited doImport together with
 * the header and the injected self reference. importRow checks both names, requires an existing
 * customer, finds or creates the group, then finds or creates the relation between them. doExport
 * turns every stored relation into a row, using the same header that getDefaultHeader returns.
 */
package com.dortevia.importexport.impl.customer;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.logic.customer.LogicCustomer;
import com.peldatec.util.CSVUtil;
import com.peldatec.util.StringRowData;
import com.dortevia.fbdata.accounts.AccountFpo;
import com.dortevia.fbdata.accounts.AccountGroupFpo;
import com.dortevia.fbdata.accounts.AccountGroupRelationFpo;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.util.annotation.transactional.FbNewTransactional;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@FishbowlImport(name = "ImportCustomerGroupRelations")
@FishbowlExport(name = "ExportCustomerGroupRelations")
public class IECustomerGroupImpl extends IEBaseImpl {

    public static final String COL_CUSTOMER_NAME = "CustomerName";
    public static final String COL_CUSTOMER_GROUP_NAME = "CustomerGroupName";

    /**
     * Column order is customer name, then group name; the export header and getDefaultHeader both
     * use this array.
     */
    public static final String[] defaultHeader = new String[] { COL_CUSTOMER_NAME, COL_CUSTOMER_GROUP_NAME };

    private static final String defaultFilename = "CustomerGroupRelations.csv";
    private static final String exportDescription = "Export All Customer to Customer Group Relationships.";
    private static final String importDescription = "Import a List of Customers to Link to Customer Groups.";
    private static final String instructionFilename = "/importexport/customer/importCustomerGroupRelations.html";
    @Autowired
    private IECustomerGroupImpl self;

    public IECustomerGroupImpl() {
        super(defaultFilename, exportDescription, importDescription, instructionFilename);
    }

    @Override
    public boolean doImport(Object data, Map args, Integer[] locationGroupIds, boolean commitEachLine) throws FBException {
        return doImport(data, args, COL_CUSTOMER_NAME, defaultHeader, self, null, commitEachLine);
    }

    @Override
    @FbNewTransactional
    public void importRow(StringRowData rowData, Map importMapMap, List<CustomFieldFpo> ignored) throws FBException {
        // A missing or blank customer name fails the row before any lookup is made.
        String customerName = CSVUtil.unwrap(rowData.get(COL_CUSTOMER_NAME));

        if (customerName == null || customerName.length() <= 0) { throw new FBException("Unusable Customer Name!"); }

        // The same variable is reused only to run the non-empty check on the group name.
        customerName = CSVUtil.unwrap(rowData.get(COL_CUSTOMER_GROUP_NAME));

        if (customerName == null || customerName.length() <= 0) { throw new FBException("Unusable Customer Group Name!"); }

        // An unknown customer fails the row, so customers are never created here, unlike groups
        // below.
        CustomerFpo customerFpo = getCustomerRepository().findByName(rowData.get(COL_CUSTOMER_NAME));

        if (customerFpo == null) { throw new FBException("Unknown Customer Name."); }

        // A missing group is created and saved, and the saved instance is added to ServerCache so
        // later lookups see it. For example, a row "Acme, Wholesale" with no Wholesale group
        // creates that group first and then links Acme to it.
        AccountGroupFpo accountGroupFpo = getAccountGroupRepository().findByNameInsensitive(rowData.get(COL_CUSTOMER_GROUP_NAME));

        if (accountGroupFpo == null) {
            accountGroupFpo = new AccountGroupFpo();
            accountGroupFpo.setName(rowData.get(COL_CUSTOMER_GROUP_NAME));
            accountGroupFpo = getAccountGroupRepository().save(accountGroupFpo);
            ServerCache.addCacheObject(CacheListType.CUSTOMER_GROUP, accountGroupFpo);
        }
        // Find-or-create keeps a repeated customer and group pair from producing a second
        // relation; an existing one is saved again with the same ids.
        AccountGroupRelationFpo acctGrpRelFpo = getAccountGroupRelationRepository().findByAccountAndGroupId(customerFpo.getAccountId(), accountGroupFpo.getId());
        if (acctGrpRelFpo == null) {
            acctGrpRelFpo = new AccountGroupRelationFpo();
        }
        acctGrpRelFpo.setAccountId(customerFpo.getAccountId());
        acctGrpRelFpo.setGroupId(accountGroupFpo.getId());
        getAccountGroupRelationRepository().save(acctGrpRelFpo);
    }

    @Override
    public List<StringRowData> doExport(Map importMapMap, Integer[] locationGroupIds) {
        List<StringRowData> exportedData = new ArrayList<>();

        StringRowData header = new StringRowData(defaultHeader);
        // The header is the first element, so data rows start at index 1.
        exportedData.add(header);

        // Every relation is exported; args and locationGroupIds do not filter the result.
        List<AccountGroupRelationFpo> accountGroupRelationList = getAccountGroupRelationRepository().findAll();
        for (AccountGroupRelationFpo acctGrpRelFPO : accountGroupRelationList) {
            AccountGroupFpo accountGroupFpo = getAccountGroupRepository().findById(acctGrpRelFPO.getGroupId());
            AccountFpo accountFpo = getAccountRepository().findById(acctGrpRelFPO.getAccountId());
            // The customer is reached through the relation's account id, and its full name is
            // built from its name and parent id.
            CustomerFpo customerFpo = getCustomerRepository().findByAccountId(accountFpo.getId());
            String fullName = LogicCustomer.getCustomerFullName(customerFpo.getName(), customerFpo.getParentId());

            // Setting the column names lets the values below be placed by column name rather than
            // by index.
            StringRowData row = new StringRowData(header.size());
            row.setColumnNames(header);
            row.set(COL_CUSTOMER_NAME, fullName);
            row.set(COL_CUSTOMER_GROUP_NAME, accountGroupFpo.getName());
            exportedData.add(row);
        }

        return exportedData;
    }

    @Override
    public List<StringRowData> getDefaultHeader(boolean isImport) {
        // The same single header row is returned whether isImport is true or false.
        List<StringRowData> headerList = new ArrayList<>();
        headerList.add(new StringRowData(defaultHeader));

        return headerList;
    }
}
