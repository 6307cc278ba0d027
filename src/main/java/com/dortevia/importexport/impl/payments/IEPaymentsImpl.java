/*
 * Imports and exports payment transactions that are tied to sales orders. doImport reads rows
 * under either a supplied header or the default one and checks each row against the sales order,
 * payment method and deposit account repositories. It then builds a PosTransactionFpo and saves it
 * through LogicPayment.saveAndFire, committing per row when asked and once more after the last
 * row. doExport lists every stored transaction, resolving the sales order number, deposit account
 * name and payment method name from their ids. A row that fails a check throws FBException, which
 * ends the import at that row.
 */
package com.dortevia.importexport.impl.payments;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.CurrencyModule;
import com.peldatec.eve.modules.logic.accounting.LogicPayment;
import com.peldatec.util.Money;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounting.AsAccountFPO;
import com.dortevia.fbdata.accounting.PaymentMethod;
import com.dortevia.fbdata.sales.POSTransactionFPO;
import com.dortevia.fbdata.sales.PosTransactionFpo;
import com.dortevia.fbdata.sales.SalesOrderFPO;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.sdk.constants.payment.CreditCardType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Imports and exports payment transactions.
 */
@FishbowlImport(name = "ImportPaymentData")
@FishbowlExport(name = "ExportPaymentData")
public class IEPaymentsImpl extends IEBaseImpl {


	/**
	 * Column names serve as header cells and as the keys for reading and writing row values.
	 */
	public static final String COL_DATE = "Date";
	public static final String COL_SO_NUM = "SONum";
	public static final String COL_PAYMENT_METHOD = "PaymentMethod";
	public static final String COL_REFERENCE = "Reference";
	public static final String COL_CONFIRMATION = "Confirmation";
	public static final String COL_EXPIRATION_DATE = "ExpirationDate";
	public static final String COL_DEPOSIT_ACCOUNT = "DepositAccount";
	public static final String COL_AMOUNT = "Amount";
	public static final String COL_CURRENCY_RATE = "CurrencyRate";
	public static final String COL_TRANSACTION_ID = "TransactionID";
	public static final String COL_AUTH_CODE = "AuthCode";
	public static final String COL_MERCHANT_ACT_NUM = "MerchantActNum";
	public static final String COL_INFO = "Info";

	/**
	 * Array of default header.
	 */
	public static final String[] defaultHeader = new String[]{
			COL_DATE,
			COL_SO_NUM,
			COL_PAYMENT_METHOD,
			COL_REFERENCE,
			COL_CONFIRMATION,
			COL_EXPIRATION_DATE,
			COL_DEPOSIT_ACCOUNT,
			COL_AMOUNT,
			COL_CURRENCY_RATE,
			COL_TRANSACTION_ID,
			COL_AUTH_CODE,
			COL_MERCHANT_ACT_NUM,
			COL_INFO,
	};


    /**
     * The constructor passes these to the base class as file name, export and import descriptions,
     * and instructions page.
     */
    private static final String defaultFilename = "Payments.csv";
    private static final String exportDescription = "Export Payment information.";
    private static final String importDescription = "Import Payment information.";
    private static final String instructionFilename = "/importexport/payments/importPayments.html";

    public IEPaymentsImpl() {
        super(defaultFilename, exportDescription, importDescription, instructionFilename);
    }

    /**
     * Injected by Spring and used through getPaymentLogic to save each imported transaction.
     */
    @Autowired
    private LogicPayment paymentLogic;

    public LogicPayment getPaymentLogic() {
        return paymentLogic;
    }

    @Override
    public boolean doImport(Object data, Map args, Integer[] locGrpIDs, boolean commitEachLine) throws FBException {

        List<StringRowData> rows = getRowList(data);
        lineNumber = 0;
        // Starts from the default column order, which is replaced only if the first row is a
        // header.
        StringRowData header = new StringRowData(defaultHeader);
        for (StringRowData row : rows) {
            lineNumber++;

            // Only the first row can be a header, and it is recognised by a first cell equal to
            // Date, ignoring case.
            if (lineNumber == 1 && row.get(0).equalsIgnoreCase(COL_DATE)) {
                header = row;
            } else {
                row.setColumnNames(header);

                Money amount = row.getMoney(COL_AMOUNT);
                // Rows without an amount are skipped rather than rejected.
                if (amount == null) continue;

                PosTransactionFpo posTransactionFPO = new PosTransactionFpo();
                posTransactionFPO.setAmount(amount);
                // Each payment is recorded against the user id reported by getEveModule.
                posTransactionFPO.setUserId(getEveModule().getUserID());

                Date paymentDate = row.getDate(COL_DATE);
                // A missing date falls back to the current time.
                if (paymentDate == null) {
                    paymentDate = new Date();
                }
                posTransactionFPO.setDateTime(paymentDate);

                String soNum = row.getString(COL_SO_NUM);
                if (Util.isEmpty(soNum)) {
                    throw new FBException("Sales Order Number is required.");
                }
                else {
                    SalesOrderFPO soFpo = getSoRepository().findByNum(soNum);
                    // A non-positive id is treated the same as no match.
                    if(soFpo == null || soFpo.getId() <= 0) {
                        throw new FBException("Sales Order Number not found: " + soNum);
                    }
                    else {
                        posTransactionFPO.setSoId(soFpo.getId());

                        // Currency
                        if(CurrencyModule.isMultiCurrency() && soFpo.getCurrencyId() > 0) {
                            double currencyRate = row.getDouble(COL_CURRENCY_RATE);
                            // The rate is read only when the system is multi-currency and the
                            // order has a currency. A zero or negative rate becomes 1; for
                            // example, CurrencyRate 0 saves 1.0, which is also what every order
                            // without a currency gets.
                            if(currencyRate <= 0) {
                                currencyRate = 1;
                            }
                            posTransactionFPO.setCurrencyRate(currencyRate);
                        } else {
                            posTransactionFPO.setCurrencyRate(1.0);
                        }

                        String paymentMethodName = row.getString(COL_PAYMENT_METHOD);
                        if (Util.isEmpty(paymentMethodName)) {
                            throw new FBException("PaymentMethod is required.");
                        } else {
                            PaymentMethod paymentMethod = getPaymentMethodRepository().findByName(paymentMethodName);
                            if (paymentMethod != null) {
                                posTransactionFPO.setPaymentMethodId(paymentMethod.getId());
                                String ref = row.getString(COL_REFERENCE);
                                if (!Util.isEmpty(ref)) {
                                    // For credit-card methods, only the detected card type and the
                                    // last four characters of the reference are kept. For example,
                                    // a reference ending 1111 becomes the type name followed by "
                                    // - 1111". Other methods keep the reference as it is.
                                    if (paymentMethod.isCreditCardType()) {
                                        String ccNum = CreditCardType.detect(ref).getName() + " - " + ref.substring(ref.length() - 4);
                                        posTransactionFPO.setInfo(ccNum);
                                    } else {
                                        posTransactionFPO.setInfo(ref);
                                    }
                                }
                            } else {
                                throw new FBException("PaymentMethod not found: " + paymentMethodName);
                            }
                        }

                        String confirmation = row.getString(COL_CONFIRMATION);
                        if (!Util.isEmpty(confirmation)) {
                            posTransactionFPO.setConfirmation(confirmation);
                        }

                        Date expirationDate = row.getDate(COL_EXPIRATION_DATE);
                        if (expirationDate != null) {
                            posTransactionFPO.setExpDate(expirationDate);
                        }

                        String depositAccountName = row.get(COL_DEPOSIT_ACCOUNT);
                        // DepositAccount is optional, but a name that is given must match an
                        // account, or the import stops.
                        if (depositAccountName != null && depositAccountName.length() > 0) {
                            AsAccountFPO asAccountFPO = getAsAccountRepository().findByName(depositAccountName);
                            if (asAccountFPO == null) {
                                throw new FBException("Unknown DepositAccount name: " + depositAccountName);
                            }
                            posTransactionFPO.setDepositToAccountId(asAccountFPO.getId());
                        }

                        String transID = row.getString(COL_TRANSACTION_ID);
                        if (!Util.isEmpty(transID)) {
                            posTransactionFPO.setTransactionId(transID);
                        }

                        String authCode = row.getString(COL_AUTH_CODE);
                        if (!Util.isEmpty(authCode)) {
                            posTransactionFPO.setAuthCode(authCode);
                        }

                        String merchantAccount = row.getString(COL_MERCHANT_ACT_NUM);
                        if (!Util.isEmpty(merchantAccount)) {
                            posTransactionFPO.setMerchantActNum(merchantAccount);
                        }

                        // This runs after the reference is handled, so a non-empty Info cell
                        // replaces the text built from Reference.
                        String info = row.getString(COL_INFO);
                        if (!Util.isEmpty(info)) {
                            posTransactionFPO.setInfo(info);
                        }

                        getPaymentLogic().saveAndFire(posTransactionFPO);

                        // With commitEachLine, each saved row is committed at once, so rows saved
                        // before a later failing row are already committed.
                        if (commitEachLine) {
                            getTransactionRepository().commit();
                        }
                    }
                }
            }
        }

        getTransactionRepository().commit();//commit outside of the loop
        return true;
    }

    @Override
    public List<StringRowData> doExport(Map args, Integer[] locGrpIDs) {
        List<StringRowData> exportedData = new ArrayList<>();

        List<PosTransactionFpo> paymentList = getPOSTransactionRepository().findAll();

        StringRowData header = new StringRowData(defaultHeader);
        exportedData.add(header);

        for (POSTransactionFPO posTransactionFPO : paymentList) {
            // Orders and accounts are looked up only for positive ids; otherwise their column is
            // left as an empty string.
            String soNum = "";
            if(posTransactionFPO.getSoId() > 0) {
                soNum = getSoRepository().findById(posTransactionFPO.getSoId()).getNum();
            }
            String accountName = "";
            if(posTransactionFPO.getDepositToAccountId() > 0) {
                accountName = getAsAccountRepository().findById(posTransactionFPO.getDepositToAccountId()).getName();
            }
            StringRowData row = new StringRowData(header.size());
            row.setColumnNames(header);
            // Dates go through Util.format and become empty strings when absent.
            row.set(COL_DATE, posTransactionFPO.getDateTime() != null ? Util.format(posTransactionFPO.getDateTime()) : "" );
            row.set(COL_SO_NUM, soNum);

            // The payment method is looked up by id for every exported row.
            PaymentMethod paymentMethod = getPaymentMethodRepository().findById(posTransactionFPO.getPaymentMethodId());
            row.set(COL_PAYMENT_METHOD, paymentMethod.getName());
            row.set(COL_CONFIRMATION, posTransactionFPO.getConfirmation());
            row.set(COL_EXPIRATION_DATE, posTransactionFPO.getExpDate() != null ?  Util.format(posTransactionFPO.getExpDate()) : "");
            row.set(COL_DEPOSIT_ACCOUNT, accountName);
            row.set(COL_AMOUNT, posTransactionFPO.getAmount().toStringNoSymbolNoGrouping());
            row.set(COL_CURRENCY_RATE, Double.toString(posTransactionFPO.getCurrencyRate()));
            row.set(COL_TRANSACTION_ID, posTransactionFPO.getTransactionId());
            row.set(COL_AUTH_CODE, posTransactionFPO.getAuthCode());
            row.set(COL_MERCHANT_ACT_NUM, posTransactionFPO.getMerchantActNum());
            // Info holds the text the import built either from Reference or from the Info column.
            row.set(COL_INFO, posTransactionFPO.getInfo());

            exportedData.add(row);
        }

        return exportedData;
    }

    @Override
	public List<StringRowData> getDefaultHeader(boolean isImport) {
		// Returns the same single header row whether isImport is true or false.
		List<StringRowData> headerList = new ArrayList<>();
		headerList.add(new StringRowData(defaultHeader));

		return headerList;
	}
}
