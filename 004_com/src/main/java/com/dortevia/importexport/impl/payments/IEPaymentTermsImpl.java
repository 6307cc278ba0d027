package com.dortevia.importexport.impl.payments;

import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.TermsModule;
import com.peldatec.fb.util.FBException;
import com.peldatec.util.StringRowData;
import com.dortevia.factory.FactorySetup;
import com.dortevia.fbdata.setup.PaymentTerms;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.repo.RepositorySetup;
import com.dortevia.sdk.constants.PaymentTermsTypeConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class IEPaymentTermsImpl extends IEBaseImpl {

	protected static final String COL_NAME = "TermsName";
	protected static final String COL_TYPE = "TermsType";
	protected static final String COL_NET_DAYS = "NetDays";
	protected static final String COL_DISCOUNT = "Discount";
	protected static final String COL_DISCOUNT_DAYS = "DiscountDays";
	protected static final String COL_DUE_DATE = "DueDate";
	protected static final String COL_NEXT_MONTH = "NextMonth";
	protected static final String COL_DISCOUNT_DATE = "DiscountDate";
	protected static final String COL_DEFAULT = "Default";
	protected static final String COL_ACTIVE = "Active";

	/**
	 * Column order of the default header; rows without a header line are read by position against
	 * this order, so reordering it changes how headerless import files are interpreted.
	 */
	protected static final String[] defaultHeader =	{ COL_NAME, 				// NAME
													  COL_TYPE, 				// TERMSTYPEID (net, month)
													  COL_NET_DAYS,			// NETDAYS
													  COL_DISCOUNT,			// DISCOUNT
													  COL_DISCOUNT_DAYS,		// DISCOUNTDAYS
													  COL_DUE_DATE,			// NETDAYS
													  COL_NEXT_MONTH,			// NEXTMONTH (qualifier: next)
													  COL_DISCOUNT_DATE,		// DISCOUNTDAYS
													  COL_DEFAULT,			// DEFAULTTERM
													  COL_ACTIVE,				// ACTIVE: Enabled
													 };

	/**
	 * Constructor
	 */
	public IEPaymentTermsImpl() {
		super( "PaymentTerms.csv", "Export Payment Terms.", "Create or update Payment Terms.", "/com/dortevia/importexport/impl/payments/iePaymentTerms.html" ); //$NON-NLS-1$
	}
	
	/**
	 * Export all payment terms
	 * @return List of StringRowData rows, the header row first
	 */
	@Override
	protected List doExport( EVEModule eveModule, HashMap args, Object[] locGrpIDs ) {
        RepositorySetup setupRepo = (RepositorySetup) eveModule.getInstance(RepositorySetup.class);
        List<PaymentTerms> termsList = setupRepo.getAllPaymentTerms();
		return getExportList( termsList );
	}

	/**
	 * @param termsList payment terms to export
	 * @return List of StringRowData rows, the header row first
	 */
	protected List<StringRowData> getExportList( List<PaymentTerms> termsList ) {
		List<StringRowData> exportedData = new ArrayList<StringRowData>();
		StringRowData header = new StringRowData( defaultHeader );
		exportedData.add( header );
		for (Iterator<PaymentTerms> i = termsList.iterator(); i.hasNext();) {
			PaymentTerms paymentTerm = i.next();
			PaymentTermsTypeConst termsType = paymentTerm.getType();
			StringRowData row = new StringRowData( header.size() );
			row.setColumnNames(header);
			row.set( COL_NAME, 			   paymentTerm.getName());
			row.set( COL_TYPE, 			   paymentTerm.getType().getName());
			row.set( COL_DEFAULT,  		   paymentTerm.isDefaultTerm().toString());
			row.set( COL_ACTIVE,   		   paymentTerm.isActiveFlag().toString());
			// Only NET and MONTH fill type-specific columns; any other type leaves those cells
			// unset in the row.
			if (termsType == PaymentTermsTypeConst.NET) {
				// if NET
				row.set( COL_NET_DAYS, 	   paymentTerm.getNetDays().toString());
				row.set( COL_DISCOUNT_DAYS,paymentTerm.getDiscountDays().toString());
				row.set( COL_DISCOUNT, 	   paymentTerm.getDiscount().toString());
			} else 	if (termsType == PaymentTermsTypeConst.MONTH) {
				// if MONTH
				row.set( COL_DISCOUNT, 	   paymentTerm.getDiscount().toString());
				// MONTH terms keep the due date in the netDays field, so DueDate and NetDays are
				// two views of the same stored value depending on the type.
				row.set( COL_DUE_DATE, 	   paymentTerm.getNetDays().toString()); // /* netDays in DB*/
				// Likewise the MONTH discount date is stored in discountDays; import reads these
				// columns back into the same fields.
				row.set( COL_DISCOUNT_DATE,paymentTerm.getDiscountDays().toString());// /* discountDate in DB*/
				row.set( COL_NEXT_MONTH,   paymentTerm.getNextMonth().toString());
			}
			exportedData.add( row );
		}
		
		return exportedData;
	}

	/**
	 * Imports CSV file data, creating or updating payment terms by name
	 * @param data (List of StringRowData) file data
	 * @param commitEachLine not used here
	 * @return true for successful import
	 * @throws FBException if data is not a List or a term cannot be saved
	 */
	@Override
	protected boolean doImport( EVEModule eveModule, Object data, HashMap args, Object[] locGrpIDs, boolean commitEachLine ) throws FBException {
		RepositorySetup setupRepo = (RepositorySetup) eveModule.getInstance(RepositorySetup.class);
		TermsModule termsModule = (TermsModule) eveModule.getInstance(TermsModule.class);
		if (!(data instanceof List)) {
			throw new FBException(1505);
		}
		List<StringRowData> rows = (List<StringRowData>)data;
		StringRowData header = null;
		lineNumber = 0;
		for (Iterator<StringRowData> iRows = rows.iterator(); iRows.hasNext();) {
			StringRowData row = (StringRowData) iRows.next();
			lineNumber++;
			// if we find the name in the first column of the sting array (i.e., the header in common files) we use the found header
			if (lineNumber == 1 && row.get(0).equalsIgnoreCase( COL_NAME )) {
				header = row; 
				continue;
			} else if (header == null) {
				header = new StringRowData( defaultHeader );
			}
			row.setColumnNames( header );

			PaymentTerms terms = FactorySetup.createPaymentTerms(); // create a new default instance of paymentTerms
			String name = row.get( COL_NAME );
			PaymentTermsTypeConst type = PaymentTermsTypeConst.getConstant(row.get( COL_TYPE )); // net or month
	        // a blank Active column counts as active
			boolean isDefault = row.getBoolean( COL_DEFAULT );
			// Any non-blank Active value that does not parse as true makes the term inactive.
			boolean isActive = 
				row.getBoolean( COL_ACTIVE ) ||
				((row.getString( COL_ACTIVE ) == null) || (row.getString( COL_ACTIVE ).isEmpty()));

			// if payment term with this name already exists, update it
			PaymentTerms existingTerm = setupRepo.getPaymentTermsByName( name );
	        if(existingTerm != null) {
				terms = existingTerm;
			}
	        // Default and active flags are applied even to read-only terms, which otherwise keep
	        // their stored name, type and days.
	        terms.setDefaultTerm( isDefault );
	        terms.setActiveFlag( isActive );

			// An existing term found by name is updated in place; a name that matches nothing
			// produces a new term.
			if(!terms.isReadOnly()) {
				terms.setName( name );
				terms.setType( type );
				// force validation when the type is missing or unknown
				if (terms.getType() == null) {
					terms.validate();
				}
				// store field values according to PaymentTermType (NET or MONTH)
				if (terms.getType() == PaymentTermsTypeConst.NET) {
					// if NET
					terms.setNetDays( row.getInteger( COL_NET_DAYS ));
					terms.setDiscountDays( row.getInteger( COL_DISCOUNT_DAYS ));
					terms.setDiscount( row.getPercent( COL_DISCOUNT ));
			    } else 	if (terms.getType() == PaymentTermsTypeConst.MONTH) {
					// if MONTH
					terms.setDiscount( row.getPercent( COL_DISCOUNT ));
					terms.setNetDays( row.getInteger( COL_DUE_DATE )); /* netDays in DB*/
					terms.setDiscountDays( row.getInteger( COL_DISCOUNT_DATE )); /* discountDate in DB*/
					terms.setNextMonth( row.getInteger( COL_NEXT_MONTH ));
			    }	        	
			}
			// Each row is saved as it is read, so a failure partway through leaves earlier rows
			// already saved.
			try {
				// we now have terms (new or existing) - time to save it!
                termsModule.getTermsLogic().updateTerms(terms);
			} catch (Exception e) {
				throw new ExceptionMainFree(
						CodeObjectConst.PAYMENT_TERM, CodeErrorConst.DB_SAVE, e.getMessage(),e, "", "");  //$NON-NLS-1$//$NON-NLS-2$
			}
		}
		return true;
	}

}
