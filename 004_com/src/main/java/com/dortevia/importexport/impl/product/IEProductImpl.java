package com.dortevia.importexport.impl.product;

import com.peldatec.common.tables.asaccount.ASAccountManager;
import com.peldatec.common.tables.asaccount.ASAccountRecord;
import com.peldatec.common.tables.product.ProductRecord;
import com.peldatec.common.tables.qbclass.QBClassManager;
import com.peldatec.common.tables.qbclass.QBClassRecord;
import com.peldatec.eve.modules.AccountingModule;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.PartModule;
import com.peldatec.eve.modules.ProductModule;
import com.peldatec.eve.modules.QBClassModule;
import com.peldatec.fb.util.FBException;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.FBObjectFactory;
import com.dortevia.fbo.TaxRate;
import com.dortevia.fbo.UOMConversion;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.product.Product;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sapi.ObjectManager;
import com.dortevia.sapi.SapiException;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.sapi.SapiManager;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.UOMTypeConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IEProductImpl extends IEBaseImpl {
	
	
	
	protected static final String COL_PART_NUMBER="PartNumber";
	protected static final String COL_PRODUCT_NUMBER="ProductNumber";
	protected static final String COL_PRODUCT_DESCRIPTION="ProductDescription";
	protected static final String COL_PRODUCT_DETAILS="ProductDetails";
	protected static final String COL_UOM="UOM";
	protected static final String COL_PRICE="Price";
	protected static final String COL_CLASS="Class";
	protected static final String COL_ACTIVE="Active";
	protected static final String COL_TAXABLE="Taxable";
	protected static final String COL_TAX_CODE="TaxCode";
	protected static final String COL_COMBO_BOX="ComboBox";
	protected static final String COL_ALLOW_UOM="AllowUOM";
	
	protected static final String COL_ALERT_NOTE="AlertNote";
	protected static final String COL_PRODUCT_URL="ProductURL";
	protected static final String COL_PRODUCT_PICTURE_URL="ProductPictureURL";
	protected static final String COL_PRODUCT_UPC="ProductUPC";
	protected static final String COL_PRODUCT_SKU="ProductSKU";
	protected static final String COL_PRODUCT_SO_ITEM_TYPE="ProductSOItemType";
	protected static final String COL_INCOME_ACCOUNT="IncomeAccount";
	
	
	protected static final String COL_WEIGHT="Weight";
	protected static final String COL_WEIGHT_UOM="WeightUOM";
	protected static final String COL_WIDTH="Width";
	protected static final String COL_HEIGHT="Height";
	protected static final String COL_LENGTH="Length";
	protected static final String COL_SIZE_UOM="sizeUOM";
	protected static final String COL_DEFAULT="DefaultFlag";
	protected static final String INSTRUCTION_PATH="/com/dortevia/importexport/impl/product/importProduct.html";
	protected static final String INSTRUCTION_PATH_AU="/com/dortevia/importexport/impl/product/importProductAu.html";
	private static Logger logger
    		     	= java.util.logging.Logger.getLogger( IEProductImpl.class.getName() );
	/**
	 * This order sets the exported CSV column order. Import matches by header name through
	 * setupRows.
	 */
	protected static final String[] defaultHeader = {
		COL_PART_NUMBER,
		COL_PRODUCT_NUMBER,
		COL_PRODUCT_DESCRIPTION,
		COL_PRODUCT_DETAILS,
		COL_UOM,
		COL_PRICE,
		COL_CLASS,
		COL_ACTIVE,
		COL_TAXABLE,
		COL_COMBO_BOX,
		COL_ALLOW_UOM,
		COL_PRODUCT_URL,
		COL_PRODUCT_PICTURE_URL,
		COL_PRODUCT_UPC,
		COL_PRODUCT_SKU,
		COL_PRODUCT_SO_ITEM_TYPE,
		COL_INCOME_ACCOUNT,
		COL_WEIGHT,
		COL_WEIGHT_UOM,
		COL_WIDTH,
		COL_HEIGHT,
		COL_LENGTH,
		COL_SIZE_UOM,
		COL_DEFAULT,
		COL_ALERT_NOTE
	};
	
	
	/**
	 * Same as defaultHeader except TaxCode replaces Taxable. getDefaultHeader chooses between them
	 * with AccountingModule.isAu().
	 */
	protected static final String[] defaultHeaderAU = {
		COL_PART_NUMBER,
		COL_PRODUCT_NUMBER,
		COL_PRODUCT_DESCRIPTION,
		COL_PRODUCT_DETAILS,
		COL_UOM,
		COL_PRICE,
		COL_CLASS,
		COL_ACTIVE,
		COL_TAX_CODE,
		COL_COMBO_BOX,
		COL_ALLOW_UOM,
		COL_PRODUCT_URL,
		COL_PRODUCT_PICTURE_URL,
		COL_PRODUCT_UPC,
		COL_PRODUCT_SKU,
		COL_PRODUCT_SO_ITEM_TYPE,
		COL_INCOME_ACCOUNT,
		COL_WEIGHT,
		COL_WEIGHT_UOM,
		COL_WIDTH,
		COL_HEIGHT,
		COL_LENGTH,
		COL_SIZE_UOM,
		COL_DEFAULT,
		COL_ALERT_NOTE
	};
	
	public IEProductImpl() {
		super("Product.csv", "Export Products", "Import Products",
			  IEProductImpl.INSTRUCTION_PATH
			);
		
	}
	
	@Override
	protected List doExport(EVEModule eveModule, HashMap args,
			Object[] locGrpIDs) {
		//Prep the small bits.
		
		ObjectManager objectManager=this.getObjectManager(eveModule);
		List<CustomField> fullCustomFieldList=getCustomFieldList(objectManager);
		List<Product> productList=objectManager.getProductList();
		//Create the export list
		return this.getExportList(productList,fullCustomFieldList,IEUtil.qbClassManager,IEUtil.asAccountManager);
		
	}
	
	/** Create the export rows: a header row followed by one StringRowData row per non-kit product.
	 * @param productList The products to export
	 * @param fullCustomFieldList The custom fields defined for products
	 * @param qbClassManager
	 * @param asAccountManager
	 * @return the header row and the product rows
	 */
	protected List<StringRowData> getExportList(List<Product> productList,List<CustomField> fullCustomFieldList
			,QBClassManager qbClassManager,ASAccountManager asAccountManager) {
		List<StringRowData> exportedData=new ArrayList<StringRowData>();
		
		// The header carries the "CF-" columns, so the custom field values set on each row below
		// line up with it.
		StringRowData header = new StringRowData(this.getDefaultHeader(fullCustomFieldList));
		QBClassModule classModule = (QBClassModule)IEUtil.getEVEModule().getInstance(QBClassModule.class);
		//Add header to the exported data.
		exportedData.add(header);
		
		for (Product product:productList) {
			// Kits are left out of the export, and validate rejects them on import.
			if(!product.isKit()){//kits are not handled.
				Part part=product.getPart();
				StringRowData row = new StringRowData(header.size());
				row.setColumnNames(header);
				row.set(COL_PART_NUMBER, part.getNum());
				row.set(COL_PRODUCT_NUMBER, product.getNumber());
				row.set(COL_PRODUCT_DESCRIPTION, product.getDescription());
				row.set(COL_PRODUCT_DETAILS, product.getDetails());
				row.set(COL_ACTIVE, Boolean.toString(product.isActive()));
				try {
					QBClassRecord qbClass = (QBClassRecord)qbClassManager
							.getRecord(product.getQBClassID());
					
					// A product with no class exports an empty Class, which import treats as leave
					// unchanged.
					if(qbClass != null)
						row.set(COL_CLASS, classModule.getFullClassName(qbClass));
					else
						row.set(COL_CLASS, "");
					
					row.set(COL_INCOME_ACCOUNT,
							((ASAccountRecord)asAccountManager.getRecord(product.getIncomeAccountID())).getName());
				} catch (SQLException e) {
					this.logger.log(Level.SEVERE, e.getMessage(), e);
					throw new ExceptionMainFree(CodeObjectConst.PRODUCT, CodeErrorConst.DB_RETRIEVE, e);
				}
				row.set(COL_COMBO_BOX, Boolean.toString(product.showOnSOCombo()));
				row.set(COL_ALLOW_UOM, Boolean.toString(product.isSellableInOtherUOMs()));
				row.set(COL_HEIGHT, product.getHeight().toString());
				row.set(COL_LENGTH, product.getLength().toString());
				row.set(COL_WEIGHT, product.getWeight().toString());
				row.set(COL_WIDTH, product.getWidth().toString());
				row.set(COL_PRICE, product.getPrice().toString());
				// The picture URL is always exported empty.
				row.set(COL_PRODUCT_PICTURE_URL,"");
				row.set(COL_PRODUCT_SKU, product.getSKU());
				row.set(COL_PRODUCT_SO_ITEM_TYPE, product.getDefaultSOItemType());
				row.set(COL_PRODUCT_UPC, product.getUPC());
				row.set(COL_PRODUCT_URL, product.getURL());
				row.set(COL_SIZE_UOM, product.getSizeUOM().getCode());
				row.set(COL_WEIGHT_UOM, product.getWeightUOM().getCode());
				row.set(COL_UOM, product.getUOM().getCode());
				// The tax column depends on mode and matches the header chosen by
				// getDefaultHeader.
				if (AccountingModule.isAu()){
					TaxRate taxRate = product.getTax();
					if(taxRate != null)
						row.set(COL_TAX_CODE, taxRate.getTaxCode());
				} else{
					row.set(COL_TAXABLE, Boolean.toString(product.isTaxable()));
				}
				// A product is exported as the default when its ID equals the part's default
				// product ID. Importing this column as true sets that link again.
				row.set(COL_DEFAULT, Boolean.toString(part.getDefaultProductID() == product.getID()));
				row.set(COL_ALERT_NOTE, product.getAlertNote());
				ArrayList<CustomField> customFieldList=product.getCustomFieldList();
				for (CustomField customField:customFieldList){
					row.set("CF-"+customField.getName(), customField.getInfo());
				}
				exportedData.add(row);
			}
		}
		return exportedData;
	}



	/* (non-Javadoc)
	 * @see com.dortevia.importexport.impl.IEBaseImpl#postCommit(com.peldatec.eve.modules.EVEModule)
	 */
	@Override
	protected void postCommit(EVEModule eveModule) {
		ProductModule productModule = (ProductModule)eveModule.getInstance(ProductModule.class);
		// Runs after commit so that product lists reflect the imported rows.
		productModule.listProductsBigRefresh();
	}

	@Override
	protected boolean doImport(EVEModule eveModule, Object data, HashMap args,
			Object[] locGrpIDs, boolean commitEachLine) throws FBException {
		ObjectManager objectManager = this.getObjectManager(eveModule);
		 List<StringRowData> rows =this.setupRows(data, COL_PART_NUMBER, this.getDefaultHeader(this.getCustomFieldList(objectManager)));
		/*
		 * setupRows returns the list with header at element 0 and the data rows contained in the rest
		 * of the list.
		 */
		 StringRowData header = rows.remove(0);
		
		
		/*
		 * For each row get its information, validate it and save the product
		 */
		for (StringRowData row : rows) {
			// Incremented before the row is processed so that errors raised below refer to this
			// row.
			this.lineNumber++;
			row.setColumnNames(header);
			
			Product product = this.importRow(row,objectManager);
			this.validate(product);
			try {
				objectManager.saveProduct(product);
				setDefaultProduct(row,product,product.getPart());
				// Without commitEachLine all rows are left to the caller's transaction. The first
				// failing row then stops the import with an FBException.
				if(commitEachLine)
					eveModule.getTransactionManager().commit();
			} catch (SapiException e) {
				throw new FBException("Unable to save product " + product.getNumber() + ".\n" + e.getMessage());
			}
		}
		return true;
	}
	
	/**Save a part.
	 * @param part A part
	 * @throws FBException 
	 * 
	 */
	protected void savePart(Part part) throws FBException{
		PartModule partModule=(PartModule)IEUtil.getEVEModule().getInstance(PartModule.class);
		try {
			partModule.updatePart(part);
		} catch (Exception e) {
			throw new FBException(e);
		}
	}
	/**Return true if the SOItemTYpe is permitted for products
	 * @param type SOItemType 
	 * @return true if the SOItemTYpe is permitted for products
	 */
	protected static boolean isRightType(SOItemTypeConst type){
		// A null type, for example from an ID that matches no constant, counts as not permitted.
		if(type==null){return false;}
		// Only these four item types may be a product's default. All others are refused by
		// validate.
		switch(type){
		case SALE:
		case DROP_SHIP:
		case CREDIT_RETURN:
		case SHIPPING: return true; 
		default: return false;
		}
	}
	
	/**Ensure the data is in order.
	 * @param product the product for which data should be validated
	 */
	protected void validate(Product product){

		Part part=product.getPart();
		if(product.isKit()){
			throw new ExceptionMainFree(CodeObjectConst.KIT, CodeErrorConst.WRONG_IMPORT
					, product.getNumber());
		}

		// Lookup of a conversion from the product UOM to the part UOM. It is needed only when the
		// two UOM IDs differ.
		UOMConversion conversion=product.getUOM().getConversionTo(part.getUomID());
		// Equal UOM IDs pass without a conversion. Different IDs need one, or the row is rejected.
		if(part.getUOM().getUOMID()!=product.getUOM().getUOMID()&&(conversion ==null)){
			throw new ExceptionMainFree(CodeObjectConst.PRODUCT, CodeErrorConst.UOM_CONV_MISSING_TO_AND_FROM, product.getNumber(),product.getUOM().getName(),part.getUOM().getName());
		}
		int defaultSOItemTypeID=product.getDefaultSOItemTypeID();
		// An ID of 0 means the import left the type unset. Any other ID must map to one of the
		// types accepted by isRightType.
		if(defaultSOItemTypeID==0){//The SOItemType was not set.Default to sale
			product.setDefaultSOItemType(SOItemTypeConst.SALE);
		}else {
			if(!isRightType(SOItemTypeConst.getConstant(defaultSOItemTypeID))){
				throw new ExceptionMainFree(CodeObjectConst.PRODUCT,CodeErrorConst.MISSING_INFORMATION_LISTED,product.getNumber(),"default sales order item type");
			}
		}
		// Negative dimensions are rejected, while zero is allowed.
		if(product.getWeight().lessThan(0)){
			throw new ExceptionMainFree(CodeObjectConst.PRODUCT,CodeErrorConst.NUMBER_TOO_SMALL,"Weight","0");
		}
		if(product.getHeight().lessThan(0)){
			throw new ExceptionMainFree(CodeObjectConst.PRODUCT,CodeErrorConst.NUMBER_TOO_SMALL,"Height","0");
		}
		if(product.getLength().lessThan(0)){
			throw new ExceptionMainFree(CodeObjectConst.PRODUCT,CodeErrorConst.NUMBER_TOO_SMALL,"Length","0");
		}
		if(product.getWidth().lessThan(0)){
			throw new ExceptionMainFree(CodeObjectConst.PRODUCT,CodeErrorConst.NUMBER_TOO_SMALL,"Width","0");
		}
		// Whitespace-only descriptions count as missing.
		if(product.getDescription()==null||product.getDescription().trim().isEmpty()){
			throw new ExceptionMainFree(CodeObjectConst.PRODUCT,CodeErrorConst.MISSING_INFORMATION_LISTED,product.getNumber(),"description");
		}
		if(product.getWeightUOM().getType()!=UOMTypeConst.WEIGHT){
			throw new ExceptionMainFree(CodeObjectConst.PRODUCT,CodeErrorConst.UOM_WRONG,product.getNumber(),"weight");
		}
		if(product.getSizeUOM().getType()!=UOMTypeConst.LENGTH){
			throw new ExceptionMainFree(CodeObjectConst.PRODUCT,CodeErrorConst.UOM_WRONG,product.getNumber(),"size");
		}

	}

	
	/**Given a row and object manager return a product.
	 * A product is created from its part if it does not exist.
	 * @param row The row from a csv file
	 * @param objectManager The objectManger
	 * @return the product specified in the row, or null if the row is empty
	 * @throws FBException 
	 */
	protected Product importRow(
			StringRowData row,ObjectManager objectManager) throws FBException{
		if(row.size()==0){
			return null;//The row is empty.
		}
		// The part must be resolved first because getProduct copies defaults from it. Every setter
		// after getProduct works on the product it returns.
		Part part = this.getPart(row, objectManager);
		Product product = this.getProduct(row, objectManager, part);
		this.setDescription(row, product);
		this.setDetails(row, product);
		this.setUOM(row, objectManager, part, product);
		this.setPrice(row, product);
		this.setQBClass(row, product);
		this.setActive(row, product);
		this.setTaxable(row, product);
		this.setTaxCode(row, objectManager, product);
		this.setComboBox(row, product);
		this.setAllowUom(row, product);
		this.setProductURL(row, product);
		this.setPictureURL(row, product);
		this.setUPC(row, product);
		this.setSKU(row, product);
		this.setSOItemType(row, product);
		this.setIncomeAccount(row, product);
		this.setWeight(row, product);
		this.setWeightUOM(row, objectManager, product);
		this.setWidth(row, product);
		this.setHeight(row, product);
		this.setLength(row, product);
		this.setSizeUOM(row, objectManager, product);
		this.setCustomFields(row, objectManager,product);
		setAlertNote(row, product);
		return product;


	}
	
	/**If the DefaultFlag is set to true then this product 
	 * is made the default product of its part and the part is saved.
	 * @param row A StringRowData to be read
	 * @param product A product to be manipulated.
	 * @param part The part associated with product
	 * @throws FBException 
	 */
	protected void setDefaultProduct(StringRowData row,Product product, Part part) throws FBException{
		Boolean defaultProduct=row.getBoolean(COL_DEFAULT);
		// Read as a Boolean and unboxed. Only true changes the part; false leaves its default
		// product as is.
		if(defaultProduct){
			part.setDefaultProduct(product);
			savePart(part);
		}
		
	}

	
	/**Get the price from the StringRowData row and set it
	 * on the product.  If the price is missing set it to 0
	 * @param row row A StringRowData to be read
	 * @param product a product to be manipulated
	 */
	protected void setPrice(StringRowData row, Product product) {
		// Unlike most setters, a blank price overwrites the existing price with zero.
		Money price=row.getMoney(COL_PRICE);
		//If no price is specified then make it 0.
		if(price==null){
			price=Money.moneyZero;
		}
		product.setPrice(price);
	}
	/**Get the QBClass from the StringRowData row and set it
	 * on the product.  If the QBClass is missing do nothing
	 * @param row A StringRowData to be read
	 * @param product a product to be manipulated
	 * @throws FBException 
	 */
	protected void setQBClass(StringRowData row, Product product) throws FBException {
		String qbClass=row.get(COL_CLASS);
		// A blank class leaves the product's class unchanged.
		if(!qbClass.isEmpty()){
			QBClassModule classModule = (QBClassModule)IEUtil.getEVEModule().getInstance(QBClassModule.class);
			QBClassRecord qbClassRecord=classModule.getQBClassByFullName(qbClass,1,true);
			product.setQBClassID(qbClassRecord.getID()); 
		}
	}

	
	
	/**Set the product's custom fields using the info stored in the row.
	 * @param row StringRowData which can possibly contain CustomFieldInfo
	 * @param objectManager The object manager
	 * @param product The product to be manipulated
	 */
	protected void setCustomFields(StringRowData row
			,ObjectManager objectManager,Product product){
		ArrayList<CustomField> customFieldValues=new ArrayList<CustomField>();
		for (CustomField customField:getCustomFieldList(objectManager)){
			// The "CF-" prefix must match the header built by getDefaultHeader and the export in
			// getExportList.
			String columnName="CF-"+customField.getName();
			// A custom field is set only when the row gives a value for its "CF-" column. The
			// product's list is replaced as a whole, so it holds only the fields found in this
			// row.
			if(row.getString(columnName)!=null){
				String columnValue=row.getString(columnName);
				customField.setInfo(columnValue);
				customFieldValues.add(customField);
			}
		}
		product.setCustomFieldList(customFieldValues);
	}
	
	/**Get the sizeUOM from the StringRowData row and set it
	 * on the product.  If the sizeUOM is missing do nothing;
	 * if it cannot be found use ft.
	 * @param row A StringRowData to be read
	 * @param objectManager The object manager
	 * @param product a product to be manipulated
	 * @throws FBException 
	 */
	protected void setSizeUOM(
			StringRowData row,
			ObjectManager objectManager,
			Product product) throws FBException{
		// Blank or absent means keep the current size UOM, which is the part's for a new product.
		// An unknown code falls back to "ft".
		String sizeUOM=row.getIfExists(COL_SIZE_UOM);
		if (sizeUOM!=null&&!sizeUOM.isEmpty()){
			try {
				product.setSizeUOM(objectManager.getUOM(sizeUOM));
			} catch (Exception e) {
				//if the UOM WAS NOT FOUND THEN SET IT TO feet
				try {
					// If even "ft" cannot be found, the error is only logged and the size UOM
					// stays unchanged. validate then checks that it is a length UOM.
					product.setSizeUOM(objectManager.getUOM("ft"));
				} catch (SapiException e1) {
					this.logger.log(Level.SEVERE, e1.getMessage(), e1);
				}
			}
		}
		
	}
	
	/**Get the length from the StringRowData row and set it
	 * on the product.  If there is no column named Length do 
	 * nothing.
	 * @param row StringRowData from which length is to be extracted.
	 * @param product the product whose length should be set
	 **/
	protected void setLength(StringRowData row, Product product) {
		if(row.hasColumn(COL_LENGTH)){
			Quantity length=row.getQuantity(COL_LENGTH);
			if(length!=null){
				product.setLength(length);
			}
		}		
	}
	
	/**Get the height from the StringRowData row and set it
	 * on the product.  If there is no column named Height do 
	 * nothing.
	 * @param row StringRowData from which height is to be extracted.
	 * @param product the product whose height should be set
	 **/
	protected void setHeight(StringRowData row, Product product) {
		if(row.hasColumn(COL_HEIGHT)){
			Quantity height=row.getQuantity(COL_HEIGHT);
			if(height!=null){
				product.setHeight(height);
			}
		}		
	}
	
	/**Get the width from the StringRowData row and set it
	 * on the product.  If there is no column named Width do 
	 * nothing.
	 * @param row StringRowData from which width is to be extracted.
	 * @param product the product whose width should be set
	 **/
	protected void setWidth(StringRowData row, Product product) {
		if(row.hasColumn(COL_WIDTH)){
			Quantity width=row.getQuantity(COL_WIDTH);
			if(width!=null){
				product.setWidth(width);
			}
		}		
	}
	
	/**Get the weightUOM from the StringRowData row and set it
	 * on the product.  If the weightUOM is missing do nothing;
	 * if it cannot be found use lbs.
	 * @param row A StringRowData to be read
	 * @param objectManager The object manager
	 * @param product the product to be manipulated
	 * @throws FBException 
	 */
	protected void setWeightUOM(StringRowData row, ObjectManager objectManager, Product product) throws FBException{
		// Same rule as setSizeUOM: blank keeps the current value and an unknown code falls back to
		// "lbs". validate then requires a weight UOM.
		String weightUOM=row.getIfExists(COL_WEIGHT_UOM);
		if (weightUOM!=null&&!weightUOM.isEmpty()){
			try {
				product.setWeightUOM(objectManager.getUOM(weightUOM));
			} catch (Exception e) {
				//if the UOM WAS NOT FOUND THEN SET IT TO pounds
				try {
					product.setWeightUOM(objectManager.getUOM("lbs"));
				} catch (SapiException e1) {
					this.logger.log(Level.SEVERE, e1.getMessage(), e1);
				}
			}
		}
		
	}
	/**Get the weight from the StringRowData row and set it
	 * on the product.  If there is no column named Weight do 
	 * nothing.
	 * @param row StringRowData from which weight is to be extracted.
	 * @param product the product whose weight should be set
	 **/
	protected void setWeight(StringRowData row, Product product) {
		if(row.hasColumn(COL_WEIGHT)){
			Quantity weight=row.getQuantity(COL_WEIGHT);
			if(weight!=null){
				product.setWeight(weight);
			}
		}
		
	}
	/**Get the income account from the StringRowData row and set it
	 * on the product.  If the account is not found by name the account
	 * with ID 0 is used.
	 * 
	 * @param row A StringRowData to be read
	 * @param product the product to be manipulated
	 * 
	 * @throws FBException if the account lookup fails.
	 */
	protected void setIncomeAccount(StringRowData row, Product product) throws FBException{
		// An absent column leaves the account unchanged. A name that matches no account falls back
		// to the record with ID 0 rather than failing the row.
		String incomeAccount=row.getIfExists(COL_INCOME_ACCOUNT);
		if(incomeAccount!=null){
			ASAccountRecord asAccountRecord;
			try {
				asAccountRecord = IEUtil.getASAccountManager().findByName(incomeAccount);
				/*
				 * If and only if the account was not found then try to get the default
				*/
				if (asAccountRecord==null){
					asAccountRecord = IEUtil.getASAccountManager().findByID(0);
				}
			} catch (SQLException e) {
				//The account lookup failed throw an exception
				throw new FBException("Unable to find the account: "+incomeAccount);
			}
			product.setIncomeAccountID(asAccountRecord.getID());
		}
		
	}
	
	
	
	/**Get the sales order item type from the StringRowData row and set it
	 * on the product.  If the sales order item type is missing or blank
	 * do nothing.
	 * @param row A StringRowData to be read
	 * @param product the product to be manipulated
	 */
	protected void setSOItemType(StringRowData row, Product product) {
		String soItemType = row.getIfExists(COL_PRODUCT_SO_ITEM_TYPE);
		if (soItemType != null && !soItemType.trim().isEmpty()) {

			product.setDefaultSOItemType(soItemType);
		}
	}
	
	/**Get the SKU from the StringRowData row and set it
	 * on the product.  If the string is null then there is no action
	 * 
	 * @param row A StringRowData to be read
	 * @param product the product to be manipulated
	 */
	protected void setSKU(StringRowData row, Product product) {
		String sku=row.getIfExists(COL_PRODUCT_SKU);
		if(sku!=null){
			product.setSKU(sku);
		}
		
	}
	
	/**Get the UPC from the StringRowData row and set it
	 * on the product.  If the string is null then there is no action
	 * 
	 * @param row A StringRowData to be read
	 * @param product the product to be manipulated
	 */
	protected void setUPC(StringRowData row, Product product) {
		String upc=row.getIfExists(COL_PRODUCT_UPC);
		if(upc!=null){
			product.setUPC(upc);
		}
		
	}
	/**Get the alert note from the StringRowData row and set it
	 * on the product.  If the string is null then there is no action
	 * @param row A StringRowData to be read
	 * @param product the product to be manipulated
	 */
	protected void setAlertNote(StringRowData row, Product product) {
		String alertNote=row.getIfExists(COL_ALERT_NOTE);
		if(alertNote!=null){
			product.setAlertNote(alertNote);
		}
		
	}
	/**Get the picture URL from the StringRowData row and set it
	 * as the product image.  If the string is null then there is no action
	 * @param row A StringRowData to be read
	 * @param product the product to be manipulated
	 */
	protected void setPictureURL(StringRowData row, Product product) {
		String upc=row.getIfExists(COL_PRODUCT_PICTURE_URL);
		if(upc!=null&&!upc.isEmpty()){
			product.setImage(upc);
		}
	}
	/**Get the product URL from the StringRowData row and set it
	 * on the product.  If the string is null then there is no action
	 * @param row A StringRowData to be read
	 * @param product the product to be manipulated
	 */
	protected void setProductURL(StringRowData row, Product product) {
		String upc=row.getIfExists(COL_PRODUCT_URL);
		if(upc!=null){
			product.setURL(upc);
		}
		
	}
	
	/**Get the allow uom raw data from the StringRowData row and set it
	 * on the product.  If the allow uom column does not exist skip.
	 * @param row A StringRowData to be read
	 * @param product the product to be manipulated
	 */
	protected void setAllowUom(StringRowData row, Product product) {
		if(row.hasColumn(COL_ALLOW_UOM)){
			// A missing column leaves the flag unchanged. The value is read with true passed as
			// getBoolean's fallback argument.
			product.setSellableInOtherUOMs(row.getBoolean(COL_ALLOW_UOM,true));
		}
		
	}
	
	/**Get the combo box raw data from the StringRowData row and set it
	 * on the product.  If the combo box column does not exist skip.
	 * @param row A StringRowData to be read
	 * @param product the product to be manipulated
	 */
	protected void setComboBox(StringRowData row, Product product) {
		if(row.hasColumn(COL_COMBO_BOX)){
			// Same rule as setAllowUom: a missing column is skipped and true is passed as the
			// fallback.
			product.setShowOnSOComboFlag(row.getBoolean(COL_COMBO_BOX,true));
		}
		
	}
	/**Set the taxable flag on the specified product.  
	 * @param row	  StringRowData which contains the values the customer wishes to use to set the data from.
	 * @param product The product to be set
	 */
	protected void setTaxable(StringRowData row, Product product) {
		// Both a Taxable column and non-AU mode are needed, so in AU mode this column is ignored
		// even if present.
		if(row.hasColumn(COL_TAXABLE)&&!AccountingModule.isAu()){
			product.setTaxableFlag(row.getBoolean(COL_TAXABLE,true));
		}
		
	}
	/**Get the tax code from the StringRowData row and set the matching
	 * tax rate on the product (AU only).  If the taxCode column does not
	 * exist skip; if the tax code is blank the product gets no tax rate.
	 * 
	 * @param row StringRowData which contains the values the customer wishes to use to set the data from.
	 * @param objectManager The object manager
	 * @param product The product to be set
	 */

	protected void setTaxCode(StringRowData row,
			ObjectManager objectManager, Product product) {
			// The tax code is read in every mode but used only when AccountingModule.isAu() is
			// true. Non-AU files use the Taxable column instead.
			String taxCode=row.getIfExists(COL_TAX_CODE);
		if(AccountingModule.isAu()){
			if(taxCode != null){//If the column is missing do nothing.
				// An empty tax code clears the product's tax rate, while an absent column leaves
				// it unchanged.
				if(!taxCode.isEmpty()){
					TaxRate taxRate=objectManager.getTaxRateByCode(taxCode);
					product.setTax(taxRate);
				}else{
					product.setTax(null);
				}
			}
		}
	}

	
	/**Set the active flag on the specified product
	 * This setter does nothing if the active flag column is missing.
	 * @param	row	  StringRowData which contains the values the customer wishes to use to set the data from.
	 * @param product The product whose data ultimately is to be set.
	 */
	protected void setActive(StringRowData row, Product product) {
		if(row.hasColumn(COL_ACTIVE)){
			// A missing Active column keeps the current flag. Otherwise the value is read with
			// true as the fallback.
			product.setActiveFlag(row.getBoolean(COL_ACTIVE,true));
		}
		
	}

	
	/**Set the UOM on the product from the UOM column.  If the column
	 * is missing or blank do nothing.  If no UOM matches the code
	 * then set the UOM to the part UOM.
	 * 
	 * @param row StringRowData which contains the values the customer wishes to use to set the data from.
	 * @param objectManager The object manager
	 * @param part The part of the product
	 * @param product The product to be manipulated
	 */
	protected void setUOM(StringRowData row, ObjectManager objectManager, Part part, Product product) {
		String uomCode=row.getIfExists(COL_UOM);
		if (uomCode!=null&&!uomCode.isEmpty()){
			try {
				product.setUOM(objectManager.getUOM(uomCode));
			} catch (Exception e) {
				// Any failure to look up the code falls back to the part's UOM, which passes the
				// conversion check in validate.
				product.setUOM(part.getUOM());
			}
		}
	}

	/**If the product details column is not blank
	 * then set the product's details to the value in the row
	 * @param row
	 * @param product The product to be edited
	 */
	protected void setDetails(StringRowData row, Product product) {
		String details=row.getIfExists(COL_PRODUCT_DETAILS);
		// Details are not trimmed, so whitespace-only details are stored as given.
		if (details!=null&&!details.isEmpty()){
			product.setDetails(details);
		}
	}

	

	/**If the description column is not blank then use set
	 * the product description to the product description
	 * @param row
	 * @param product
	 */
	protected void setDescription(StringRowData row, Product product) {
		String description = row.getIfExists(COL_PRODUCT_DESCRIPTION);
		// A blank or whitespace-only description keeps the current one. For a new product that is
		// the part's description, which validate then requires to be non-blank.
		if (description != null && !description.trim().isEmpty()) {
			product.setDescription(description);
		}
	}

	/**Given a row of data and a parameter for the part to be set get the value.  
	 * @param row
	 * @param objectManager The object manager
	 * @param part The part 
	 * @return the existing product, or a new one based on the part
	 */
	protected Product getProduct(StringRowData row, ObjectManager objectManager, Part part) {
		Product product;
		// Unlike the part number, the product number is not trimmed before lookup or use.
		String productNumber = row.get(COL_PRODUCT_NUMBER);
		if (productNumber.isEmpty()) {
			throw new ExceptionMainFree(CodeObjectConst.PRODUCT, CodeErrorConst.DB_RETRIEVE
					,"The part or product number is missing."
					,new Exception()
					,"Ensure that all lines of the import have a valid part number and product number");
		}
		//Get the product for the number if it exists
		try {
			product = objectManager.getProduct(productNumber, false);
			//If the part is not the same as the one specified keep the product's own part
			if(product.getPart().getID() != part.getID()) {
				part = product.getPart();
			}
			
		} catch (SapiException e) {
			// A new product starts from its part's description, details, UOM, dimensions and UOM
			// codes. Setters that skip blank or missing columns then leave these part values in
			// place.
			product = FBObjectFactory.createProduct();
			product.setNumber(productNumber);
			product.setDescription(part.getDescription());
			product.setDetails(part.getDetails());
			product.setUOM(part.getUOM());
			
			product.setWeight(part.getWeight());
			product.setWeightUOM(part.getWeightUOM());
			product.setWidth(part.getWidth());
			product.setHeight(part.getHeight());
			product.setLength(part.getLength());
			product.setSizeUOM(part.getSizeUOM());
		}
		product.setPart(part);
		return product;
	}

	/**Get the part whose number is stored in the row.
	 * @param row The row from csv file
	 * @param objectManager The object manager.
	 * @throws FBException an exception will be thrown if the part does not yet exist.
	 * @return a part
	 */
	protected Part getPart(StringRowData row, ObjectManager objectManager)
			throws FBException {
		// Trimmed so that surrounding spaces in the file still find the part.
		String partNumber = row.get(COL_PART_NUMBER).trim();
		if (partNumber.isEmpty()) {
			throw new ExceptionMainFree(CodeObjectConst.PRODUCT, CodeErrorConst.DB_RETRIEVE
					,"The part number is missing."
					,new Exception()
					,"Ensure that all lines of the import have a valid part number");
		}
		//Get the part for the number if it exists
		try {
			return objectManager.getPart(partNumber);
		} catch (SapiException e) {
			// Products are never created for unknown parts. The part must already exist.
			throw new FBException("Part '" + partNumber + "' does not exist. Make sure all parts exist before creating products for them.");
		}
	}
	
	/**In one place return the custom field list for this object.
	 * @param objectManager The object manager for this operation
	 * @return The list of custom fields associated with the product record
	 */
	protected List<CustomField> getCustomFieldList(ObjectManager objectManager){
		List<CustomField>fullCustomFieldList;
		try {
			fullCustomFieldList = objectManager.getCustomFields(ProductRecord.RECORD_TYPE, true);
			return fullCustomFieldList;
		} catch (SapiException e) {	
			this.logger.log(Level.SEVERE, e.getMessage(), e);
			throw new ExceptionMainFree();
		}
	}
	
	/**Get the headers of the default file.
	 * @param fullCustomFieldList
	 * @return An String[] of header strings.
	 */
	protected String[] getDefaultHeader(List<CustomField>fullCustomFieldList){
		List<String>headerList;
		if(AccountingModule.isAu()){
			// Copied into an ArrayList because the list from Arrays.asList has a fixed size and
			// the add below would throw.
			headerList= new ArrayList<String>(Arrays.asList(IEProductImpl.defaultHeaderAU));
		}else{
			headerList= new ArrayList<String>(Arrays.asList(IEProductImpl.defaultHeader));
		}
		// The custom field columns always follow the fixed columns, in the order returned by
		// getCustomFieldList.
		for(CustomField customField:fullCustomFieldList){
			headerList.add("CF-"+customField.getName());
		}
		return headerList.toArray(new String[headerList.size()]);
		
	}

	protected ObjectManager getObjectManager(EVEModule eveModule) {
		try {
			SapiManager manager =
					SapiFactory.createSapiCreator(eveModule);
			ObjectManager objectManager =
						manager.createObjectManager();
			return objectManager;
		} catch (SapiException e) {
			this.logger.log(Level.SEVERE, e.getMessage(), e);
			throw new ExceptionMainFree();
		}

	}
	
	@Override
	public String getImportInstructionFile() {
		return getInstructionFile();
	}

	@Override
	public String getExportInstructionFile() {
		return getInstructionFile();
	}

	private String getInstructionFile(){
		if(AccountingModule.isAu()){
			return IEProductImpl.INSTRUCTION_PATH_AU;
		}else{
			return IEProductImpl.INSTRUCTION_PATH;
		}
	}

}
