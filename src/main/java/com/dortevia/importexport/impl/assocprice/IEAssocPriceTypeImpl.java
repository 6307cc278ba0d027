/*
 * Imports and exports associated price types as rows of name, description and account name. On
 * import, the name is checked for being empty, then matched against an existing type or used for a
 * new one; defaults are applied, then name and description are set, and a non-empty account name
 * must match an existing account, whose ID is stored. On export, each type becomes one row, with
 * its account ID turned back into an account name, or an empty cell when none is found. importRow
 * is marked @FbNewTransactional and is passed to the inherited doImport through the injected self
 * reference.
 */
package com.dortevia.importexport.impl.assocprice;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.util.CSVUtil;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounting.AsAccountFpo;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.sales.AssocPriceTypeFpo;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.annotation.transactional.FbNewTransactional;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@FishbowlImport(name = "ImportAssociatedPricingType")
@FishbowlExport(name = "ExportAssociatedPricingType")
public class IEAssocPriceTypeImpl extends IEBaseImpl {

    /**
     * These four values are passed only to the base constructor.
     */
    private static final String defaultFilename = "AssocPricingType.csv";
    private static final String exportDescription = "Export Associated Pricing Types.";
    private static final String importDescription = "Import Associated Pricing Types.";
    private static final String instructionFilename = "/importexport/assocprice/importAssocPricingType.html";

    public static final String COL_ASSOC_PRICE_TYPE = "AssocPriceType";
    public static final String COL_DESCRIPTION = "Description";
    public static final String COL_ACCOUNT = "Account";
    /**
     * Sets the column order shared by the export header, the import call and getDefaultHeader.
     */
    public static final String[] defaultHeader = new String[] {
            COL_ASSOC_PRICE_TYPE, COL_DESCRIPTION, COL_ACCOUNT
    };

    /**
     * Injected reference to this bean, passed to doImport in place of this as the row handler.
     */
    @Autowired
    private IEAssocPriceTypeImpl self;

    public IEAssocPriceTypeImpl() {
        super(defaultFilename, exportDescription, importDescription, instructionFilename);
    }

    @Override
    protected boolean doImport(Object data, Map args, Integer[] locationGroupIds, boolean commitEachLine) throws FBException {
        // The type name column is passed as this import's key.
        return doImport(data, args, COL_ASSOC_PRICE_TYPE, defaultHeader, self, null, commitEachLine);
    }

    @Override
    @FbNewTransactional
    public void importRow(StringRowData row, Map args, List<CustomFieldFpo> customFieldFpoList) throws FBException {
        // The name is unwrapped before the lookup and emptiness check, and stored unwrapped.
        String name = CSVUtil.unwrap(row.get(COL_ASSOC_PRICE_TYPE));
        // A name that is empty after unwrapping fails the row before any lookup.
        if (Util.isEmpty(name))
            throw new FBException("Unusable Associated Price Type Name!");
        // Types are matched by exact name, so re-importing a name updates that type rather than
        // adding a second one.
        AssocPriceTypeFpo aptFpo = getAssocPriceTypeRepository().findByName(name);
        if (aptFpo == null)
            aptFpo = new AssocPriceTypeFpo();
        // setDefaultValues runs on found records too; name, description and account are applied
        // after it, so row values take precedence over whatever it sets.
        aptFpo.setDefaultValues();
        aptFpo.setName(name);
        // The description is stored as read, without the unwrapping done to the name.
        aptFpo.setDescription(row.get(COL_DESCRIPTION));
        String account = row.get(COL_ACCOUNT);
        // An empty Account cell skips the lookup and leaves the account ID as it stands after the
        // defaults; a non-empty one must name an existing account, or the row fails with a message
        // that begins with the accounting display name.
        if (!account.isEmpty()) {
            AsAccountFpo asAccountFpo = getAsAccountRepository().findByName(account);
            if (asAccountFpo == null)
                throw new FBException(PropertyUtil.getAccountingDisplayName() + " Account does not exist: " + account);
            aptFpo.setAccountId(asAccountFpo.getId());
        }
        getAssocPriceTypeRepository().save(aptFpo);
    }

    @Override
    protected List<StringRowData> doExport(Map args, Integer[] locationGroupIds) {
        List<StringRowData> exportedData = new ArrayList<StringRowData>();
        StringRowData header = new StringRowData(defaultHeader);
        exportedData.add(header);
        List<AssocPriceTypeFpo> list = getAssocPriceTypeRepository().findAll();
        for (AssocPriceTypeFpo aptFpo : list) {
            StringRowData row = new StringRowData(header.size());
            row.setColumnNames(header);
            // The name is exported as stored; on import, unwrapping is applied before it is
            // stored.
            row.set(COL_ASSOC_PRICE_TYPE, aptFpo.getName());
            row.set(COL_DESCRIPTION, aptFpo.getDescription());
            // An empty Account cell is written when no account is found, and on import an empty
            // cell skips the account lookup.
            AsAccountFpo asAccount = getAsAccountRepository().findById(aptFpo.getAccountId());
            if (asAccount != null)
                row.set(COL_ACCOUNT, asAccount.getName());
            else
                row.set(COL_ACCOUNT, "");
            exportedData.add(row);
        }
        return exportedData;
    }

    @Override
    public List<StringRowData> getDefaultHeader(boolean isImport) {
        List<StringRowData> headerList = new ArrayList<StringRowData>();
        headerList.add(new StringRowData(defaultHeader));
        return headerList;
    }

}
