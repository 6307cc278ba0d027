/*
 * Imports and exports product list prices as Product and Price rows. doExport writes a header row
 * and then one row per active product with its number and price. doImport passes the data to the
 * base class, keyed on the Product column, which calls importRow through the self bean for each
 * row. importRow resolves the product by number, then UPC, then SKU, requires a price, saves it
 * and refreshes the product cache entry.
 */
package com.dortevia.importexport.impl.product;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.logic.inventory.LogicProduct;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.inventory.ProductSearchImpl;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.dortevia.util.exception.ExceptionMainFree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@FishbowlImport(name = "ImportProductPricing")
@FishbowlExport(name = "ExportProductPricing")
public class IEProductPricing extends IEBaseImpl {

	public static final String COL_PRODUCT = "Product";
	public static final String COL_PRICE = "Price";

	private static final String DEFAULT_FILENAME = "ProductPricing.csv";
	private static final String EXPORT_DESCRIPTION = "Export the product list price information.";
	private static final String IMPORT_DESCRIPTION = "Import the product list price information.";
	private static final String INSTRUCTION_FILENAME = "/importexport/product/productPricing.html";
	private static final String[] DEFAULT_HEADER = {
			COL_PRODUCT, COL_PRICE
	};

	/**
	 * Rows reach importRow through this Spring-managed reference instead of this, so that its
	 * annotations go through the bean proxy.
	 */
	@Autowired
	private IEProductPricing self;

	@Autowired
	private LogicProduct logicProduct;

	public IEProductPricing() {
		super(DEFAULT_FILENAME, EXPORT_DESCRIPTION, IMPORT_DESCRIPTION, INSTRUCTION_FILENAME);
	}

	@Override
	protected List<StringRowData> doExport(final Map args, final Integer[] locationGroupIds) {

		List<StringRowData> exportedData = new ArrayList<>();

		StringRowData header = new StringRowData(DEFAULT_HEADER);

		// Add header
		exportedData.add(header);

		// Add all active products
		List<ProductFpo> productList = getProductRepository().findAllByActiveStatus(true);
		// Only active products are exported, so an inactive product's price does not appear in the
		// file.
		for (ProductFpo productFpo : productList) {
			StringRowData row = new StringRowData(header.size());

			row.setColumnNames(header);
			row.set(COL_PRODUCT, productFpo.getNum());
			// The price is written without a symbol or grouping, so the same text can be read back
			// by getMoney on import.
			row.set(COL_PRICE, productFpo.getPrice().toFullStringNoSymbolNoGrouping());

			// Adding to the list
			exportedData.add(row);
		}

		return exportedData;
	}

	@Override
	protected boolean doImport(final Object data, final Map args, final Integer[] locationGroupIds, final boolean commitEachLine) throws FBException {
		// The key column is Product, and the row handler is the self bean.
		return doImport(data, args, COL_PRODUCT, DEFAULT_HEADER, self, null, commitEachLine);
	}

	@Override
	@FbNewTransactional
	public void importRow(final StringRowData row, final Map args, final List<CustomFieldFpo> customFieldFpoList) {

		// The value may be a product number, a UPC or a SKU, as resolved by findProduct.
		String productNum = row.get(COL_PRODUCT);

		// Find product
		ProductFpo productFpo = findProduct(productNum);

		// No price specified
		if (Util.isEmpty(row.get(COL_PRICE))) {
			// An empty price fails the row instead of clearing the stored price.
			throw new ExceptionMainFree("A price must be specified for product: " + productNum);
		}

		// Set price
		productFpo.setPrice(row.getMoney(COL_PRICE));

		// The returned entity is kept so that the cache entry is built from the saved product.
		productFpo = getProductRepository().save(productFpo);

		// Update cache
		ProductSearchImpl productSearch = logicProduct.getProductSearch(productFpo);
		// The cached product entry is replaced, so later lookups see the new price without
		// reloading it.
		ServerCache.addCacheObject(CacheListType.PRODUCT, productSearch);
	}

	/**
	 * Find product in DB
	 *
	 * @param productNum product num (code)
	 * @return product
	 */
	private ProductFpo findProduct(String productNum) {

		// An empty product value fails before any repository query.
		if (Util.isEmpty(productNum)) {
			throw new ExceptionMainFree("Unable to find product: " + productNum);
		}

		// Try to lookup by Fishbowl number
		ProductFpo productFpo = getProductRepository().findByNumber(productNum);

		// The number is tried first. For example, if one product's number equals another product's
		// UPC, the row updates the product with that number.
		if (productFpo != null) {
			return productFpo;
		}

		// If not found, look up by UPC
		productFpo = getProductRepository().findByUPC(productNum);

		// UPC is tried before SKU, so a value matching one product's UPC and another's SKU
		// resolves to the UPC match.
		if (productFpo != null) {
			return productFpo;
		}

		// If not found, look up by SKU
		productFpo = getProductRepository().findBySKU(productNum);

		if (productFpo != null) {
			return productFpo;
		}

		// Still not found? Throw an error
		throw new ExceptionMainFree("Unable to find product: " + productNum);
	}

	@Override
	public List<StringRowData> getDefaultHeader(final boolean isImport) {
		// Import and export share this single header row.
		List<StringRowData> headerList = new ArrayList<>();
		headerList.add(new StringRowData(DEFAULT_HEADER));
		return headerList;
	}
}
