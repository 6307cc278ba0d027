/*
 * Moves sales-order payments between CSV rows and POS transaction records. Import takes the first
 * row as the header if it matches the "Date" test below, otherwise it uses defaultHeader. Each
 * later row that has an amount becomes a new POS transaction record, after the sales order number,
 * payment method and deposit account are checked. Each record is saved through the module, with
 * optional commits per line and at the end; any exception triggers a rollback and a rethrow that
 * carries the line number. Export reads transactions through the shared manager and writes one row
 * per record under defaultHeader. Both paths call init first, so the static IEUtil managers and
 * cached lookup are ready for the given module.
 */
package com.dortevia.importexport.impl.payments;

import com.peldatec.common.data.util.CachedLookup;
import com.peldatec.common.tables.asaccount.ASAccountRecord;
import com.peldatec.common.tables.postransaction.POSTransactionManager;
import com.peldatec.common.tables.postransaction.POSTransactionRecord;
import com.peldatec.common.tables.so.SORecord;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.fb.util.FBException;
import com.peldatec.security.Encryptor;
import com.peldatec.util.Money;
import com.peldatec.util.StringRowData;
import com.dortevia.importexport.IExport;
import com.dortevia.importexport.IImport;
import com.dortevia.importexport.IImportWoCommit;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.importexport.impl.uom.IEUomImpl;
import com.dortevia.sdk.constants.PaymentMethodConst;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IEPaymentsImpl implements IImport, IExport, IImportWoCommit {

	private static final String defaultExportFilename = "Payments.csv"; //$NON-NLS-1$
	private static final String exportDescription     = "Export Payment information.";     //$NON-NLS-1$
	private static final String importDescription     = "Import Payment information.";     //$NON-NLS-1$
	private static final String exportInstructionFile = "/com/dortevia/importexport/impl/payments/importPayments.html"; //$NON-NLS-1$
	private static final String importInstructionFile = "/com/dortevia/importexport/impl/payments/importPayments.html"; //$NON-NLS-1$
	
    /**
     * This column order is used for export and for import files without a header; the names must
     * match the keys passed to row.get and row.set below.
     */
    public static final String[] defaultHeader =		{"Date",
														 "SONum",
														 "PaymentMethod",
														 "Reference",
														 "Confirmation",
														 "ExpirationDate",
														 "DepositAccount",
														 "Amount",
														 "TransactionID",
														 "AuthCode",
														 "MerchantActNum",
														 "MiscCreditCard"
														};
    
    /**
     * Messages from this class are logged under the IEUomImpl logger category.
     */
    private static final transient Log log = LogFactory.getLog(IEUomImpl.class);
    
	/* (non-Javadoc)
	 * @see com.dortevia.importexport.IImport#importData(com.peldatec.eve.modules.EVEModule, java.lang.Object, java.util.HashMap, java.lang.Object[], boolean)
	 */
	@Override
	public boolean importData(EVEModule eveModule, Object data, HashMap args, Object[] locGrpIDs, boolean commitEachLine) throws FBException {
		// Passes commitFlag as true, so a plain import commits once after all rows have been
		// saved.
		return importData(eveModule, data, args, locGrpIDs, commitEachLine, true);
	}
	
	/* (non-Javadoc)
	 * @see com.dortevia.importexport.IImportWoCommit#importData(com.peldatec.eve.modules.EVEModule, java.lang.Object, java.util.HashMap, java.lang.Object[], boolean, boolean)
	 */
	@Override
	public boolean importData(EVEModule eveModule, Object data, HashMap args, Object[] locGrpIDs, boolean commitEachLine, boolean commitFlag)
			throws FBException {
		// This must run before any row is handled, because the IEUtil managers used below are
		// static and are set up from this module.
		init( eveModule );
		int lineNumber = 0;
		try {
			// One encryptor instance is reused for the Reference value of every row.
			Encryptor encryptor = Encryptor.getInstance( 24, 11 );
			StringRowData header = new StringRowData( defaultHeader );
			if (!(data instanceof List)) {
				throw new FBException( 1505 );
			} else { // Process the import data
				List<StringRowData> rows = (List<StringRowData>)data;
				for (Iterator<StringRowData> iRows = rows.iterator(); iRows.hasNext();) {
					StringRowData row = iRows.next();
					lineNumber++;
				    // if we find the name in the first column of the sting array (i.e., the header in common files) we use the found header
					if (lineNumber == 1 && (row.toString().indexOf("Date") > 0)) {//$NON-NLS-1$
						header = row;
					} else {
						row.setColumnNames(header);
						// lines without an amount are skipped
						Money amount = row.getMoney("Amount");//$NON-NLS-1$
						// A row whose Amount is blank or cannot be read is skipped without an
						// error and is not saved.
						if(amount == null) {
							continue;
						}

						POSTransactionRecord posTransactionRecord = IEUtil.posTransactionManager.getNewRecord(); 
						// Defaults are applied first so the setters below overwrite them with the
						// file's values.
						posTransactionRecord.setDefaultValues();
						posTransactionRecord.setAmount( amount );
						posTransactionRecord.setUserID(eveModule.getUserID());

						Date paymentDate = row.getDate("Date");//$NON-NLS-1$
						// A missing or unreadable Date falls back to the moment of import.
						if (paymentDate==null){
							paymentDate = new Date();
						}
			    		posTransactionRecord.setDateTime( paymentDate );

						String soNum = row.getString("SONum");//$NON-NLS-1$
						// A blank or all-space SONum aborts the whole import through the catch
						// block below.
						if(soNum==null || soNum.trim().length()<=0) {
				    		throw new FBException("Sales Order Number is required.");
						}
			    		SORecord soRecord = IEUtil.soManager.findByNum( soNum );
			    		// An order ID of zero or less is treated the same as a missing order.
			    		if (soRecord == null || soRecord.getID() <= 0) {
				    		throw new FBException("Sales Order Number not found: "+soNum);
						}			    		
						
						posTransactionRecord.setSoID( soRecord.getID() );						
						int paymentMethodID = 0;
						String paymentMethod = row.getString("PaymentMethod");//$NON-NLS-1$
						if(paymentMethod==null || paymentMethod.trim().length()<=0) {
				    		throw new FBException("PaymentMethod is required.");
						}
						paymentMethodID = PaymentMethodConst.getConstant(paymentMethod).getId();
						// Only a positive ID is accepted; any other value ends the import with a
						// "not found" message.
						if (paymentMethodID>0){
							posTransactionRecord.setPaymentMethodID(paymentMethodID);
						} else {
				    		throw new FBException("PaymentMethod not found: "+paymentMethod);
						}
						
						String ref = row.getString("Reference");//$NON-NLS-1$
						if(ref!=null && ref.length() > 0) {
							// The Reference is stored only in encrypted form. A value made only of
							// spaces is still encrypted, because this check does not trim.
							ref = encryptor.encrypt( ref );
							posTransactionRecord.setReference(ref);
						}
						
						String confirmation = row.getString("Confirmation");//$NON-NLS-1$
						// The confirmation is kept only when the method's ID is below CHECK's ID;
						// for CHECK and any method with a higher ID it is dropped without an
						// error.
						if(confirmation!=null && confirmation.trim().length()>0 && paymentMethodID < PaymentMethodConst.CHECK.getId()) {
				    		posTransactionRecord.setConfirmation(confirmation);
						}
						
						Date expirationDate = row.getDate("ExpirationDate");//$NON-NLS-1$
						if(expirationDate!=null) {
				    		posTransactionRecord.setExpDate(expirationDate);
						}
						
						String depositAccountName = row.get("DepositAccount");//$NON-NLS-1$ 
						if (depositAccountName != null && depositAccountName.length() > 0) {
				    		// The account is looked up by exact name, and an unknown name aborts
				    		// the import. A blank column leaves the record's default deposit
				    		// account in place.
				    		ASAccountRecord asAccountRecord = IEUtil.asAccountManager.findByName( depositAccountName );
				    		if (asAccountRecord == null) {
				    			throw new FBException("Unknown DepositAccount name: "+depositAccountName);
				    		}
				    		posTransactionRecord.setDepositToAccountID(asAccountRecord.getID());
						}
											
						String transID = row.getString("TransactionID");//$NON-NLS-1$ 
						if(transID!=null && transID.trim().length()>0) {
				    		posTransactionRecord.setTransactionID(transID);
						}

						String authCode = row.getString("AuthCode");//$NON-NLS-1$ 
						if(authCode!=null && authCode.trim().length()>0) {
				    		posTransactionRecord.setAuthCode(authCode);
						}
						
						String merchantAccount = row.getString("MerchantActNum");//$NON-NLS-1$ 
						if(merchantAccount!=null && merchantAccount.trim().length()>0) {
				    		posTransactionRecord.setMerchantActNum(merchantAccount);
						}
						
						String miscCC = row.getString("MiscCreditCard");//$NON-NLS-1$ 
						if(miscCC!=null && miscCC.trim().length()>0) {
				    		posTransactionRecord.setMiscCreditCard(miscCC);
						}
						
						eveModule.save(posTransactionRecord);
						// With commitEachLine set, each row is committed as soon as it is saved
						// instead of waiting for the end of the file.
						if (commitEachLine) {
						    eveModule.commit();
						}
					}
				}
			}
			// When commitFlag is false, nothing is committed here, and the caller decides whether
			// to commit or roll back.
			if (commitFlag) {
				eveModule.commit();
			}
		} catch (Exception e) {
		    // Every failure, including the FBExceptions thrown above, is rolled back and rewrapped
		    // with a message for the user plus the counter from the failing row.
		    eveModule.rollback();
		    FBException fbe = new FBException( e, log );
		    fbe.setMessage("The following lines of the CSV import do not have the correct format or contain incompatible data. Due to these errors, no information was imported. Please make the appropriate changes to these lines and re-import the file.\n\n" + e.getMessage() + "\nline Number: " + lineNumber); //$NON-NLS-1$ //$NON-NLS-2$
		    throw fbe;
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see com.dortevia.importexport.IExport#exportData(com.peldatec.eve.modules.EVEModule, java.util.HashMap, java.lang.Object[])
	 */
	@Override
	public List exportData(EVEModule eveModule, HashMap args, Object[] locGrpIDs) {
	   	// Sets up the same shared IEUtil state as import before the manager and lookup are read.
	   	init( eveModule );
		CachedLookup cachedLookup = IEUtil.cachedLookup;
		ArrayList<StringRowData> exportedData = new ArrayList<StringRowData>();
		// Dates are written in the short style of the JVM's default locale.
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT); 
		try {
			POSTransactionManager posTransactionManager = IEUtil.posTransactionManager;
			ArrayList<POSTransactionRecord> paymentList = posTransactionManager.findAllInDateRange(null, null);
			StringRowData header = new StringRowData( defaultHeader );
			exportedData.add(header);
			for (Iterator<POSTransactionRecord> i = paymentList.iterator(); i.hasNext();) {
			    POSTransactionRecord posTransactionRecord = i.next();
			    
			    String soNum = "";
	    		// An order ID of zero or less leaves SONum empty; otherwise the cached lookup
	    		// supplies the order number.
	    		if (posTransactionRecord.getSoID()>0) {
					soNum = cachedLookup.getSO(posTransactionRecord.getSoID()).getNum();	    		
			    }
			    
			    String accountName = "";
			    // As with SONum, an account ID of zero or less leaves DepositAccount empty instead
			    // of calling the lookup.
			    if (posTransactionRecord.getDepositToAccountID()>0) {
					accountName = cachedLookup.getASAccount(posTransactionRecord.getDepositToAccountID()).getName();
			    }
			    
				StringRowData row = new StringRowData( header.size() );
				row.setColumnNames(header);
				// A null date becomes an empty cell instead of being formatted.
				row.set("Date", posTransactionRecord.getDateTime() != null ? df.format(posTransactionRecord.getDateTime()) : "");//$NON-NLS-1$ //$NON-NLS-2$
				row.set("SONum",soNum);//$NON-NLS-1$
				row.set("PaymentMethod",PaymentMethodConst.getConstant(posTransactionRecord.getPaymentMethodID()).getName());//$NON-NLS-1$
				row.set("Confirmation",posTransactionRecord.getConfirmation());//$NON-NLS-1$
				row.set("ExpirationDate",posTransactionRecord.getExpDate() != null ? df.format(posTransactionRecord.getExpDate()) : "");//$NON-NLS-1$ //$NON-NLS-2$
				row.set("DepositAccount", accountName );//$NON-NLS-1$
				// The amount is written as a plain number, with no currency symbol and no grouping
				// separators.
				row.set("Amount", posTransactionRecord.getAmount().toStringNoSymbolNoGrouping());//$NON-NLS-1$
				row.set("TransactionID", posTransactionRecord.getTransactionID());//$NON-NLS-1$
				row.set("AuthCode", posTransactionRecord.getAuthCode());//$NON-NLS-1$
				row.set("MerchantActNum", posTransactionRecord.getMerchantActNum());//$NON-NLS-1$
				row.set("MiscCreditCard", posTransactionRecord.getMiscCreditCard());//$NON-NLS-1$
				exportedData.add(row);
			}
		} catch (Exception e) {
			// Any exception is logged and the result is replaced by an empty list, which drops the
			// header and any rows already built, so the caller gets no partial export.
			log.error( "The Export of Pricing failed.  " + e.getMessage() ); //$NON-NLS-1$
			exportedData = new ArrayList<StringRowData>();
		}
		return exportedData;
	}

	/* (non-Javadoc)
	 * @see com.dortevia.importexport.IExport#getDefaultExportFilename()
	 */
	@Override
	public String getDefaultExportFilename() {
		return defaultExportFilename;
	}

	/* (non-Javadoc)
	 * @see com.dortevia.importexport.IExport#getExportDescription()
	 */
	@Override
	public String getExportDescription() {
		return exportDescription;
	}

	/* (non-Javadoc)
	 * @see com.dortevia.importexport.IImport#getImportDescription()
	 */
	@Override
		public String getImportDescription() {
		return importDescription;
	}

	/* (non-Javadoc)
	 * @see com.dortevia.importexport.IExport#getExportInstructionFile()
	 */
	@Override
	public String getExportInstructionFile() {
		// Export and import point to the same instruction page.
		return exportInstructionFile;
	}

	/* (non-Javadoc)
	 * @see com.dortevia.importexport.IImport#getImportInstructionFile()
	 */
	@Override
	public String getImportInstructionFile() {
		return importInstructionFile;
	}
	
	/**
	 * Both importData and exportData call this first, so the IEUtil managers used in this class
	 * are bound to the current module.
	 */
	private void init(EVEModule eveModule) {
		IEUtil.init( eveModule );
	}
}
