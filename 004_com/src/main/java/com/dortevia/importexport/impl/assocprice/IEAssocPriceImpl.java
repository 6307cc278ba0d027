/*
 * Moves associated-price records between lists of CSV-style rows and storage, keyed by product
 * number and associated price type name. Import walks the rows and resolves both names to record
 * IDs through the IEUtil managers. It then updates the matching price record or creates one, saves
 * it and commits. Export reads every price record and turns each into a row with the same three
 * columns. Both directions call init first, so the IEUtil managers refer to the given module
 * before any lookup.
 */
package com.dortevia.importexport.impl.assocprice;

import com.peldatec.common.tables.assocprice.AssocPriceRecord;
import com.peldatec.common.tables.assocpricetype.AssocPriceTypeRecord;
import com.peldatec.common.tables.product.ProductRecord;
import com.peldatec.eve.event.InvalidTypeException;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.fb.util.FBException;
import com.peldatec.util.StringRowData;
import com.dortevia.importexport.IExport;
import com.dortevia.importexport.IImport;
import com.dortevia.importexport.impl.IEUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements the import and export interfaces directly rather than extending IEBaseImpl, so it
 * carries its own init, line counting and error wrapping.
 */
public class IEAssocPriceImpl
    implements IImport, IExport 
{
    private static final String defaultExportFilename = "AssocPricing.csv";
    private static final String exportDescription = "Export Associated Pricing information.";
    private static final String importDescription = "Import Associated Pricing information.";
    private static final String exportInstructionFile =
            "/com/dortevia/importexport/impl/assocprice/importAssocPricing.html";
    private static final String importInstructionFile =
            "/com/dortevia/importexport/impl/assocprice/importAssocPricing.html";

    private final transient Log log = LogFactory.getLog(getClass());

    /**
     * Column order assumed when the first row is not a header: a headerless row "A100,Retail,9.95"
     * is read as ProductNum A100, AssocPriceType Retail, Price 9.95; export writes this array as
     * its first row.
     */
    public static final String[] defaultHeader =
            new String[]{"ProductNum", "AssocPriceType", "Price"};

    public boolean importData(EVEModule eveModule, Object data, HashMap args,
        Object[] locGrpIDs, boolean commitEachLine) throws FBException 
    {
        init(eveModule);
        // Counts every row read, header included, so the number in error messages is the row's
        // 1-based position in the list; the second data row after a header reports 3.
        int lineNumber = 0;
		
        try {
        	StringRowData header = null;
            if (data instanceof List) {
            	List<StringRowData> rows	= (List) data;
                for (StringRowData row1 : rows) {
                    // Only the first row is checked for a header, by a case-insensitive match of
                    // its first column against ProductNum; a matching row becomes the column map
                    // and is not imported.
                    if (++lineNumber == 1 && row1.get(0).equalsIgnoreCase("ProductNum")) {
                        header = row1;
                        continue;
                    }
                    if (header == null) {
                        header = new StringRowData(defaultHeader);
                    }
                    // Binds the named lookups below to this row's columns, using either the file's
                    // header or defaultHeader.
                    row1.setColumnNames(header);

                    final ProductRecord productRecord = IEUtil.productManager.findByNumber(row1.get("ProductNum"));
                    // An unknown product rolls back and throws an FBException that neither catch
                    // below handles, so it reaches the caller without the line-number message.
                    if (productRecord == null) {
                        eveModule.rollback();
                        throw new FBException("Unknown Product Number: " + row1.get("ProductNum"));
                    }

                    final AssocPriceTypeRecord aptRecord = IEUtil.assocPriceTypeManager.findByName(row1.get("AssocPriceType"));
                    if (aptRecord == null) {
                        eveModule.rollback();
                        throw new FBException("Unknown Associated Product Type: "+row1.get("AssocPriceType"));
                    }

                    // An existing record for this product and type pair is updated in place, so
                    // importing the same pair twice leaves one record holding the last row's
                    // price.
                    AssocPriceRecord apRecord = IEUtil.assocPriceManager.findByProductIDTypeID(
                        productRecord.getID(), aptRecord.getID());
                    if (apRecord == null) {
                        apRecord = IEUtil.assocPriceManager.getNewRecord();
                        apRecord.setDefaultValues();
                    }
                    apRecord.setProductID(productRecord.getID());
                    apRecord.setAssocPriceTypeID(aptRecord.getID());
                    apRecord.setPrice(row1.getMoney("Price"));
                    eveModule.save(apRecord);
                    // With commitEachLine each saved row is committed at once; the commit after
                    // the loop runs either way, and an empty list just commits and returns true.
                    if (commitEachLine) eveModule.commit();
                }
                eveModule.commit();
            } else {
                // Non-list data is refused; this FBException is also outside the two catches and
                // propagates as is.
                throw new FBException(1505);
            }
            return true;
        } catch (SQLException e) {
            eveModule.rollback();
            FBException fbe = new FBException(e, log);
            fbe.setMessage("The following lines of the CSV import do not have the correct format or contain " +
                "incompatible data. Due to these errors, no information was imported. Please make the appropriate changes " +
                "to these lines and re-import the file.\n\n" + e.getMessage() + "\nline Number: " + lineNumber);
            throw fbe;
        } catch (InvalidTypeException e) {
            eveModule.rollback();
            FBException fbe = new FBException(e, log);
            fbe.setMessage("The following lines of the CSV import do not have the correct format or contain " +
                "incompatible data. Due to these errors, no information was imported. Please make the appropriate changes " +
                "to these lines and re-import the file.\n\n" + e.getMessage() + "\nline Number: " + lineNumber);
            throw fbe;
        }
    }


    public List exportData(EVEModule eveModule, HashMap args, Object [] locGrpIDs)
    {
        init(eveModule);
        ArrayList<StringRowData> exportedData = new ArrayList<StringRowData>();
        try {
            // The header is always the first element of the result, even when no records exist.
            StringRowData header = new StringRowData(defaultHeader);
            exportedData.add(header);
            Collection<AssocPriceRecord> list = IEUtil.assocPriceManager.findAll();

            for (AssocPriceRecord apRecord : list) {
                final AssocPriceTypeRecord aptRecord = IEUtil.assocPriceTypeManager.findByID(apRecord.getAssocPriceTypeID());
                final ProductRecord productRecord = IEUtil.cachedLookup.getProduct(apRecord.getProductID());
                final StringRowData row = new StringRowData(header.size());
                row.setColumnNames(header);
                row.set( "ProductNum" , productRecord.getNum());
                row.set("AssocPriceType", aptRecord.getName());
                row.set("Price", apRecord.getPrice().toStringNoSymbolNoGrouping());
                exportedData.add(row);
            }
        } catch (SQLException e) {
            log.error(e.getMessage());
        }

        return exportedData;
    }


    public String getDefaultExportFilename() {
        return defaultExportFilename;
    }


    public String getExportDescription() {
        return exportDescription;
    }


    public String getImportDescription() {
        return importDescription;
    }


    public String getExportInstructionFile() {
        return exportInstructionFile;
    }


    public String getImportInstructionFile() {
        return importInstructionFile;
    }

    /**
     * Points the shared IEUtil managers at this module; import and export both call it before any
     * lookup.
     */
    private void init(EVEModule eveModule) {
        IEUtil.init(eveModule);
    }

}
