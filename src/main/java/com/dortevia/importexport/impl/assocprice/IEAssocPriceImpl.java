/*
 * Imports and exports associated prices as rows of product number, price type name and price. On
 * import, each row resolves its product by number and its type by name, reuses the stored price
 * for that product and type pair or creates one, then sets the price and saves it. On export, a
 * header row is written, then one row per stored price, with the product number and type name
 * looked up by ID. importRow is marked @FbNewTransactional and is handed to the inherited doImport
 * through the injected self reference.
 */
package com.dortevia.importexport.impl.assocprice;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.util.StringRowData;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.sales.AssocPriceFpo;
import com.dortevia.fbdata.sales.AssocPriceTypeFpo;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.util.annotation.transactional.FbNewTransactional;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@FishbowlImport(name = "ImportAssociatedPricing")
@FishbowlExport(name = "ExportAssociatedPricing")
public class IEAssocPriceImpl extends IEBaseImpl {
    /**
     * These four values are passed only to the base constructor.
     */
    private static final String defaultFilename = "AssocPricing.csv";
    private static final String exportDescription = "Export Associated Pricing information.";
    private static final String importDescription = "Import Associated Pricing information.";
    private static final String instructionFilename = "/importexport/assocprice/importAssocPricing.html";
	
	public static final String COL_PRODUCT_NUM = "ProductNum";
	public static final String COL_ASSOC_PRICE_TYPE = "AssocPriceType";
	public static final String COL_PRICE = "Price";
	/**
	 * Sets the column order for the export header, the import call and getDefaultHeader alike.
	 */
	public static final String[] defaultHeader = new String[] {
		COL_PRODUCT_NUM, COL_ASSOC_PRICE_TYPE, COL_PRICE
    };
	
	/**
	 * Injected reference to this bean, passed to doImport in place of this as the row handler.
	 */
	@Autowired
	private IEAssocPriceImpl self;
	
	public IEAssocPriceImpl() {
		super(defaultFilename, exportDescription, importDescription, instructionFilename);
	}

    @Override
    protected boolean doImport(Object data, Map args, Integer[] locationGroupIds, boolean commitEachLine) throws FBException {
        // Product number is the column passed as this import's key.
        return doImport(data, args, COL_PRODUCT_NUM, defaultHeader, self, null, commitEachLine);
    }

    @Override
    @FbNewTransactional
	public void importRow(StringRowData row, Map args, List<CustomFieldFpo> customFieldFpoList) throws FBException {
        // A product number with no match throws, so that row is not saved.
        ProductFpo productFpo = getProductRepository().findByNumber(row.get(COL_PRODUCT_NUM));
        if (productFpo == null)
            throw new FBException("Unknown Product Number: " + row.get(COL_PRODUCT_NUM));
        AssocPriceTypeFpo aptFpo = getAssocPriceTypeRepository().findByName(row.get(COL_ASSOC_PRICE_TYPE));
        if (aptFpo == null)
            throw new FBException("Unknown Associated Product Type: " + row.get(COL_ASSOC_PRICE_TYPE));
        // There is at most one price per product and type pair: importing "W100,Retail,12.50" and
        // then "W100,Retail,13.00" updates the same record to 13.00.
        AssocPriceFpo assocPriceFpo = getAssocPriceRepository().findByProductIdTypeId(productFpo.getId(), aptFpo.getId());
        if (assocPriceFpo == null)
            assocPriceFpo = new AssocPriceFpo();
        // Both IDs are set on every path, giving a new record its keys and rewriting the same
        // values on an existing one.
        assocPriceFpo.setProductId(productFpo.getId());
        assocPriceFpo.setAssocPriceTypeId(aptFpo.getId());
        // The Price cell is read with getMoney, the counterpart of the export's formatting below.
        assocPriceFpo.setPrice(row.getMoney(COL_PRICE));
        getAssocPriceRepository().save(assocPriceFpo);
    }

    @Override
    protected List<StringRowData> doExport(Map args, Integer[] locationGroupIds) {
        List<StringRowData> exportedData = new ArrayList<StringRowData>();
        StringRowData header = new StringRowData(defaultHeader);
        exportedData.add(header);
        List<AssocPriceFpo> assocPriceFpoList = getAssocPriceRepository().findAll();
        for (AssocPriceFpo assocPriceFpo : assocPriceFpoList) {
            // Each price costs two more lookups, one for its type name and one for its product
            // number.
            AssocPriceTypeFpo aptFPO = getAssocPriceTypeRepository().findById(assocPriceFpo.getAssocPriceTypeId());
            ProductFpo productFpo = getProductRepository().findById(assocPriceFpo.getProductId());
            StringRowData row = new StringRowData(header.size());
            row.setColumnNames(header);
            row.set(COL_PRODUCT_NUM, productFpo.getNum());
            row.set(COL_ASSOC_PRICE_TYPE, aptFPO.getName());
            // The price is written with toStringNoSymbolNoGrouping.
            row.set(COL_PRICE, assocPriceFpo.getPrice().toStringNoSymbolNoGrouping());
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
