package com.peldatec.eve.modules.logic.integration;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.AccountingModule;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.acctdriver.CompanyInfo;
import com.peldatec.eve.modules.logic.SyncManager;
import com.peldatec.eve.modules.logic.accounting.ImportExportCounter;
import com.peldatec.eve.modules.logic.accounting.LogicAccounting;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.Money;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounting.AccountFBData;
import com.dortevia.fbdata.accounting.AsAccountFpo;
import com.dortevia.fbdata.accounting.PaymentMethodFpo;
import com.dortevia.fbdata.accounting.PostFpo;
import com.dortevia.fbdata.accounting.PostPoFpo;
import com.dortevia.fbdata.accounting.PostPoItemFpo;
import com.dortevia.fbdata.accounting.PostSoFpo;
import com.dortevia.fbdata.accounting.PostSoItemFpo;
import com.dortevia.fbdata.accounting.PostWoFpo;
import com.dortevia.fbdata.accounting.PostWoItemFpo;
import com.dortevia.fbdata.accounting.PostXoFpo;
import com.dortevia.fbdata.accounting.PostXoItemFpo;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.AddressInformationFpo;
import com.dortevia.fbdata.accounts.CompanyFpo;
import com.dortevia.fbdata.accounts.CountryFpo;
import com.dortevia.fbdata.accounts.StateFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.inventory.XoFpo;
import com.dortevia.fbdata.manufacturing.ManufactureOrderItemFpo;
import com.dortevia.fbdata.manufacturing.WorkOrderFpo;
import com.dortevia.fbdata.manufacturing.WorkOrderItemFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderItemFpo;
import com.dortevia.fbdata.receiving.ReceiptItemFpo;
import com.dortevia.fbdata.sales.PosTransactionFpo;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbdata.setup.TaxRateFpo;
import com.dortevia.fbdata.shipping.ShipCartonFpo;
import com.dortevia.fbdata.shipping.ShipFpo;
import com.dortevia.fbdata.shipping.ShipItemFpo;
import com.dortevia.integration.xero.XeroApiException;
import com.dortevia.integration.xero.XeroEndPoints;
import com.dortevia.integration.xero.objects.Account;
import com.dortevia.integration.xero.objects.AccountStatus;
import com.dortevia.integration.xero.objects.AccountType;
import com.dortevia.integration.xero.objects.Address;
import com.dortevia.integration.xero.objects.ArrayOfBankTransaction;
import com.dortevia.integration.xero.objects.ArrayOfLineItem;
import com.dortevia.integration.xero.objects.ArrayOfManualJournalLine;
import com.dortevia.integration.xero.objects.BankTransaction;
import com.dortevia.integration.xero.objects.BankTransactionType;
import com.dortevia.integration.xero.objects.Contact;
import com.dortevia.integration.xero.objects.CreditNote;
import com.dortevia.integration.xero.objects.ExternalLink;
import com.dortevia.integration.xero.objects.Invoice;
import com.dortevia.integration.xero.objects.InvoiceStatus;
import com.dortevia.integration.xero.objects.LineAmountType;
import com.dortevia.integration.xero.objects.LineItem;
import com.dortevia.integration.xero.objects.ManualJournal;
import com.dortevia.integration.xero.objects.ManualJournalLine;
import com.dortevia.integration.xero.objects.ManualJournalStatus;
import com.dortevia.integration.xero.objects.Organisation;
import com.dortevia.integration.xero.objects.Phone;
import com.dortevia.integration.xero.objects.PhoneTypeCodeType;
import com.dortevia.integration.xero.objects.TaxComponent;
import com.dortevia.integration.xero.objects.TaxRate;
import com.dortevia.integration.xero.objects.TaxRateStatus;
import com.dortevia.integration.xero.objects.XeroResponseObject;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.ASAccountTypeConst;
import com.dortevia.sdk.constants.AccountingImportTypes;
import com.dortevia.sdk.constants.CostingMethodConst;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.PaymentTypeConst;
import com.dortevia.sdk.constants.PostOrderStatusConst;
import com.dortevia.sdk.constants.PostStatusConst;
import com.dortevia.sdk.constants.SOStatusConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.TaxRateTypeConst;
import com.dortevia.sdk.constants.XeroTransactionStatusConst;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LogicXero extends ImplController {

    private static final String DELIMITER = "::\u0000::";
    private static final double ZERO_ROUNDING_CUTTOFF = 0.01;

    @Autowired
    private XeroConnectionDriver connectionDriver;

    @Autowired
    private XeroInvoiceBuilder xeroInvoiceBuilder;

    @Autowired
    private LogicAccounting logicAccounting;

    @Autowired
    private SyncManager syncManager;

    @Autowired
    private LogicXero self;

    public LogicXero() {
    }

    public XeroConnectionDriver getConnectionDriver() {
        if(connectionDriver == null) {
            connectionDriver = new XeroConnectionDriver();
        }
        return connectionDriver;
    }

    public String getAuthUrl() {
        return getConnectionDriver().createRequestToken();
    }

    public XeroResponseObject getAccessToken(String authCode) throws XeroApiException {
        return getConnectionDriver().getAccessToken(authCode);
    }

    public void exportAccountingItems() throws FbiException {
        downloadClasses();
        exportReconciledShipItems();

        exportSoInvoices();

        exportMiscellaneous();
        exportPoInvoices();
        exportPayments();
        exportAdjustments();
        exportManufacturingAdjustments();
        exportItemReceipts();
        exportShippingCosts();
    }

    private void downloadClasses() throws FbiException {
        xeroInvoiceBuilder.downloadClasses();
    }

    private void exportReconciledShipItems() {
        try {
            List<PostSoItemFpo> postSoItemList = getPostSoItemRepository().findAllUpdatedSincePost(OrderTypeConst.SO.getId());
            List<PostSoItemFpo> dropShippedPostSoItemList = getPostSoItemRepository().findAllReconciledDropShips();
            ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.RECONCILED_SHIP_ITEMS, (postSoItemList.size() + dropShippedPostSoItemList.size()));

            for(PostSoItemFpo postSoItem : dropShippedPostSoItemList) {
                self.saveReconciledShipItems(postSoItem);
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.RECONCILED_SHIP_ITEMS);
            }

            for(PostSoItemFpo postSoItem : postSoItemList) {
                try {
                    ShipItemFpo shipItem = getShipItemRepository().findById(postSoItem.getShipItemId());

                    Money totalCost = shipItem.getTotalCost();

                    self.updatePostedSoItemJournalEntries(postSoItem, totalCost);
                    ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.RECONCILED_SHIP_ITEMS);
                } catch(FbiException e) {
                    FBLogger.error(e.getMessage(), e);
                    AccountingModule.appendErrorMessage(e.getMessage());
                }

            }
        } catch(ExceptionMainFree e) {
            FBLogger.error(e.getMessage(), e);
            throw e;
        }
    }

    @FbNewTransactional
    public void saveReconciledShipItems(PostSoItemFpo postSoItem) {
        ReceiptItemFpo receiptItem = getReceiptItemRepository().findById(postSoItem.getReceiptItemId());
        postSoItem.setPostedTotalCost(receiptItem.getLandedTotalCost());
        getPostSoItemRepository().save(postSoItem);
    }

    @FbNewTransactional
    public void updatePostedSoItemJournalEntries(PostSoItemFpo postSOItem, Money totalCost) throws FbiException {
        try {
            SalesOrderItemFpo soItem = getSoItemRepository().findById(postSOItem.getSoItemId());
            ProductFpo product = getProductRepository().findById(soItem.getProductId());
            PartFpo part = null;

            if(product.getPartId() > 0) {
                part = getPartRepository().findById(product.getPartId());
            }

            AsAccountFpo cogsAccount = getDefaultAccount(part, true, "Part");
            AsAccountFpo inventoryAssetAccount = getDefaultAccount(part, false, "Part");

            Map<String, Money> journalMap = new HashMap<>();

            Money difference = totalCost.subtract(postSOItem.getPostedTotalCost());
            addAmountToAccount(journalMap, cogsAccount.getAccountNumber(), difference, soItem.getQbClassId());
            addAmountToAccount(journalMap, inventoryAssetAccount.getAccountNumber(), difference.negate(), soItem.getQbClassId());


            SalesOrderFpo salesOrder = getSoRepository().findById(soItem.getSoId());

            sendJournalMapToXero(new Date(), salesOrder.getNum(), journalMap, "Reconcile SO#");

            postSOItem.setPostedTotalCost(totalCost);
            getPostSoItemRepository().save(postSOItem);
        } catch(XeroApiException | FbiException e) {
            FBLogger.error(e.getMessage(), e);
            AccountingModule.appendErrorMessage(e.getMessage());
        }
    }

    public void importAccountingItems(Map<AccountingImportTypes, Integer> imports) throws FBException {
        if(imports.containsKey(AccountingImportTypes.Accounts)) {
            importAccounts();
        }
        ImportExportCounter.setDone(ImportExportCounter.ImportType.ACCOUNTS);

        if(imports.containsKey(AccountingImportTypes.CompanyInformation)) {
            self.importCompany();
            importTaxRates();
        }
        ImportExportCounter.setDone(ImportExportCounter.ImportType.COMPANY);

        if(imports.containsKey(AccountingImportTypes.Currencies)) {
            throw new FBException("Xero does not support importing currencies. Please use the currencies CSV import.");
        }
        ImportExportCounter.setDone(ImportExportCounter.ImportType.CURRENCIES);
    }

    private void importAccounts() throws FBException {
        List<AsAccountFpo> fishbowlAccountList = getAsAccountRepository().findAll();
        Map<String, AsAccountFpo> fishbowlAccountMap = new HashMap<>();

        for(AsAccountFpo account : fishbowlAccountList) {
            fishbowlAccountMap.put(account.getAccountingId(), account);
        }

        try {
            List<Account> xeroAccountList = getConnectionDriver().get(XeroEndPoints.ACCOUNTS).getAccountsAsList();
            for(Account xeroAccount : xeroAccountList) {
                self.importAccount(fishbowlAccountMap, xeroAccount);
            }
        } catch(XeroApiException e) {
            throw new FBException(e);
        }
        syncManager.resetAccountReferences();
    }

    @FbNewTransactional
    public void importAccount(Map<String, AsAccountFpo> fishbowlAccountMap, Account xeroAccount) {
        AsAccountFpo fishbowlAccount = fishbowlAccountMap.get(xeroAccount.getAccountID());
        if(xeroAccount.getStatus() != AccountStatus.ACTIVE) {
            if(fishbowlAccount != null) {
                fishbowlAccount.setActiveFlag(Boolean.FALSE);
                logicAccounting.saveAsAccount(fishbowlAccount);
            }
        } else {
            if(fishbowlAccount == null) {
                for(AsAccountFpo tempAccount : fishbowlAccountMap.values()) {
                    if(tempAccount.getName().equalsIgnoreCase(xeroAccount.getName())) {
                        fishbowlAccount = tempAccount;
                    }
                }

                if(fishbowlAccount == null) {
                    fishbowlAccount = new AsAccountFpo();
                }
            }

            fishbowlAccount.setName(xeroAccount.getName());
            fishbowlAccount.setAccountingId(xeroAccount.getAccountID());

            AccountType accountType = xeroAccount.getType();
            if(accountType == null || accountType == AccountType.INVENTORY) {
                return;
            }

            ASAccountTypeConst xeroType = ASAccountTypeConst.getXeroType(accountType.name());
            if(xeroType != null) {
                fishbowlAccount.setTypeId(xeroType.getId());
            }
            fishbowlAccount.setActiveFlag(xeroAccount.getStatus() == AccountStatus.ACTIVE);
            fishbowlAccount.setAccountNumber(xeroAccount.getCode());

            logicAccounting.saveAsAccount(fishbowlAccount);
        }
    }

    private void importTaxRates() throws FBException {
        try {
            List<TaxRate> xeroTaxRateList = getConnectionDriver().get(XeroEndPoints.TAX_RATES).getTaxRatesAsList();
            for(TaxRate xeroTaxRate : xeroTaxRateList) {
                if(self.importTaxRate(xeroTaxRate)) {
                    ImportExportCounter.incrementNumberDone(ImportExportCounter.ImportType.COMPANY);
                }
            }
        } catch(XeroApiException e) {
            throw new FBException(e);
        }
    }

    @FbNewTransactional
    public boolean importTaxRate(TaxRate xeroTaxRate) {
        TaxRateFpo fishbowlTaxRate = getTaxRateRepository().findByName(xeroTaxRate.getName());
        if(fishbowlTaxRate == null) {
            fishbowlTaxRate = new TaxRateFpo();
        }

        if(xeroTaxRate.getStatus() != TaxRateStatus.ACTIVE && fishbowlTaxRate.getId() > 0) {
            fishbowlTaxRate.setActiveFlag(Boolean.FALSE);
            getTaxRateRepository().save(fishbowlTaxRate);
            return false;
        }

        List<TaxComponent> taxComponentList = xeroTaxRate.getTaxComponents().getTaxComponentList();
        if(!PropertyUtil.isUs() && !Util.isEmpty(taxComponentList)) {
            fishbowlTaxRate.setCode(taxComponentList.get(0).getName());
        }
        fishbowlTaxRate.setName(xeroTaxRate.getName());
        fishbowlTaxRate.setTypeId(TaxRateTypeConst.PERCENTAGE.getId());
        fishbowlTaxRate.setTypeCode(xeroTaxRate.getTaxType());
        if(PropertyUtil.isAu()) {
            fishbowlTaxRate.setOrderTypeId(getOrderTypeId(xeroTaxRate.getTaxType()));
        }
        fishbowlTaxRate.setRate(xeroTaxRate.getEffectiveRate().doubleValue() / 100);

        if(xeroTaxRate.getStatus() == TaxRateStatus.ACTIVE) {
            fishbowlTaxRate.setActiveFlag(true);
        } else {
            fishbowlTaxRate.setActiveFlag(false);
        }

        getTaxRateRepository().save(fishbowlTaxRate);
        return true;
    }

    private int getOrderTypeId(String taxTypeCode) {
        if(Util.isEmpty(taxTypeCode)) {
            return 0;
        }

        switch(taxTypeCode.toUpperCase(Locale.US)) {
            case "EXEMPTEXPORT":
            case "EXEMPTOUTPUT":
            case "OUTPUT":
            case "INPUTTAXED":
            case "OUTPUT2":
                return OrderTypeConst.SO.getId();
            case "EXEMPTCAPITAL":
            case "EXEMPTEXPENSES":
            case "CAPEXINPUT":
            case "GSTONCAPIMPORTS":
            case "INPUT":
            case "GSTONIMPORTS":
            case "INPUT2":
                return OrderTypeConst.PO.getId();
        }

        return 0;
    }

    public String getCompanyName() throws FBException {
        Organisation organisation = getOrganisation();

        return organisation.getName();
    }

    @FbNewTransactional
    public void importCompany() throws FBException {
        CompanyInfo companyInfo = new CompanyInfo(getEveModule());
        Organisation organisation = getOrganisation();

        CompanyFpo company = getCompanyRepository().getDefaultCompany();
        if(!Util.isEmpty(organisation.getName())) {
            company.setName(organisation.getName());
        }
        if(organisation.getPaysTax()) {
            companyInfo.setTrackingSalesTax(Boolean.TRUE);
        } else {
            companyInfo.setTrackingSalesTax(Boolean.FALSE);
        }
        companyInfo.save();
        if(PropertyUtil.isAu()) {
            company.setAbn(organisation.getRegistrationNumber());
        }

        AddressFpo fbAddress = getAddressRepository().findMainDefaultAddressByAccount(company.getId());

        List<Address> addressesAsList = organisation.getAddressesAsList();
        AddressFpo orgAddress = null;
        if(!Util.isEmpty(addressesAsList)) {
            if(!Util.isEmpty(addressesAsList.get(0).getAddressLine1())) {
                orgAddress = getAddress(addressesAsList.get(0), company.getName());
            } else if(addressesAsList.size() > 1 && !Util.isEmpty(addressesAsList.get(1).getAddressLine1())) {
                orgAddress = getAddress(addressesAsList.get(1), company.getName());
            }
        }
        if(orgAddress != null) {
            fbAddress.setAttn(orgAddress.getAttn());
            fbAddress.setName(orgAddress.getName());
            fbAddress.setStreet(orgAddress.getStreet());
            fbAddress.setCity(orgAddress.getCity());
            fbAddress.setZip(orgAddress.getZip());
            fbAddress.setCountry(orgAddress.getCountry());
            fbAddress.setState(orgAddress.getState());
        }
        fbAddress.setTypeID(AddressTypeConst.MAIN_OFFICE.getId());
        fbAddress.setDefaultFlag(true);
        getCompanyRepository().save(company);
        fbAddress = getAddressRepository().save(fbAddress);

        List<AddressInformationFpo> contactList = new ArrayList<>();
        List<Phone> phoneList = organisation.getPhonesAsList();

        for(Phone phone : phoneList) {
            if(phone.getPhoneNumber() == null) {
                continue;
            }

            if(phone.getPhoneType() == PhoneTypeCodeType.DEFAULT) {
                AddressInformationFpo addressInformation = createContact("Phone", getPhoneNumber(phone), AddressInformationTypeConst.MAIN);
                contactList.add(addressInformation);
            } else if(phone.getPhoneType() == PhoneTypeCodeType.DDI) {
                AddressInformationFpo addressInformation = createContact("DDI", getPhoneNumber(phone), AddressInformationTypeConst.MAIN);
                contactList.add(addressInformation);
            } else if(phone.getPhoneType() == PhoneTypeCodeType.MOBILE) {
                AddressInformationFpo addressInformation = createContact("Mobile", getPhoneNumber(phone), AddressInformationTypeConst.MOBILE);
                contactList.add(addressInformation);
            } else if(phone.getPhoneType() == PhoneTypeCodeType.FAX) {
                AddressInformationFpo addressInformation = createContact("Fax", getPhoneNumber(phone), AddressInformationTypeConst.FAX);
                contactList.add(addressInformation);
            }
        }
        List<ExternalLink> externalLinkList = organisation.getExternalLinksAsList();
        for(ExternalLink link : externalLinkList) {
            AddressInformationFpo addressInformation = createContact(link.getLinkType().name(), link.getUrl(), AddressInformationTypeConst.WEB);
            contactList.add(addressInformation);
        }

        for(AddressInformationFpo addressInfo : contactList) {
            List<AddressInformationFpo> addressInformationList = getContactRepository().compareAgainstCompanyAddress(addressInfo.getTypeId(), addressInfo.getName(), fbAddress.getId());
            if(!Util.isEmpty(addressInformationList)) {
                addressInfo.setId(addressInformationList.get(0).getId());
            }

            addressInfo.setAccountId(company.getAccountId());
            addressInfo.setAddressId(fbAddress.getId());
            getContactRepository().save(addressInfo);
        }
        ImportExportCounter.incrementNumberDone(ImportExportCounter.ImportType.COMPANY);
    }

    private Organisation getOrganisation() throws FBException {
        Organisation organisation;
        try {
            organisation = singleResult(getConnectionDriver().get(XeroEndPoints.ORGANISATION).getOrganisationsAsList());
        } catch(XeroApiException e) {
            throw new FBException(e);
        }
        if(organisation == null) {
            throw new FBException("Unable to get Xero organisation.");
        }
        return organisation;
    }

    @FbTransactional
    public AsAccountFpo createAccount(AccountType accountType, String code, String name, String description, String bankAccountNumber, boolean allowPaymentsToAccount) throws XeroApiException {
        Account account = new Account();
        account.setType(accountType);
        account.setCode(code);
        account.setName(name);

        if(accountType == AccountType.BANK) {
            account.setBankAccountNumber(bankAccountNumber);
        } else {
            account.setEnablePaymentsToAccount(allowPaymentsToAccount);
            account.setDescription(description);
        }

        Account xeroAccount = singleResult(getConnectionDriver().put(XeroEndPoints.ACCOUNTS, account).getAccountsAsList());
        if(xeroAccount == null) {
            return null;
        }

        AsAccountFpo fishbowlAccount = new AsAccountFpo();
        fishbowlAccount.setName(xeroAccount.getName());
        fishbowlAccount.setAccountingId(xeroAccount.getAccountID());

        ASAccountTypeConst xeroType = ASAccountTypeConst.getXeroType(xeroAccount.getType().name());
        if(xeroType != null) {
            fishbowlAccount.setTypeId(xeroType.getId());
        }
        fishbowlAccount.setActiveFlag(Boolean.TRUE);
        fishbowlAccount.setAccountNumber(xeroAccount.getCode());

        fishbowlAccount = getAsAccountRepository().save(fishbowlAccount);
        AccountFBData accountFBData = LogicAccounting.getAccountFBDataFromASAcctFPO(fishbowlAccount);
        ServerCache.addCacheObject(CacheListType.AS_ACCOUNT, accountFBData);
        return fishbowlAccount;
    }

    private void exportSoInvoices() throws FbiException {
        try {
            List<PostSoFpo> postSoList = getPostSoRepository().findAllByUnpostedInvoices();
            if(Util.isEmpty(postSoList)) {
                return;
            }
            ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.INVOICES, postSoList.size());

            for(PostSoFpo postSoFpo : postSoList) {
                Money postSoTotalPrice = logicAccounting.calculateInvoice(postSoFpo);

                if(postSoTotalPrice.lessThan(Money.ZERO)) {
                    exportSoCreditNote(new Date(), postSoFpo);
                } else {
                    exportSoInvoice(new Date(), postSoFpo);
                }
            }
        } catch(FbiException | ExceptionMainFree e) {
            FBLogger.error(e.getMessage(), e);
            throw e;
        }
    }

    private void exportSoCreditNote(Date postDate, PostSoFpo postSoFpo) throws FbiException {
        Map<String, Money> journalMap = new HashMap<>();
        CreditNote creditNote = xeroInvoiceBuilder.buildCreditNoteAndJournalEntries(postSoFpo, journalMap);

        try {
            if(postSoFpo.getStatusId() == PostOrderStatusConst.FOR_INVOICE.getId()) {
                postSoFpo = self.exportCreditNote(postSoFpo, postDate, creditNote);
            }
            if(!postSoFpo.isJournalPosted()) {
                self.exportSoJournalEntry(postSoFpo, journalMap);
            }
            ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.INVOICES);
        } catch(XeroApiException e) {
            String message = e.getMessage();
            message = "Sales Order " + creditNote.getCreditNoteNumber() + ":\n" + message;
            FBLogger.error(message, e);
            AccountingModule.appendErrorMessage(message);
        }
    }

    @FbNewTransactional
    public void exportSoJournalEntry(PostSoFpo postSoFpo, Map<String, Money> journalMap) throws XeroApiException {
        SalesOrderFpo so = getSoRepository().findById(postSoFpo.getSoId());

        String journalTxnId = sendJournalMapToXero(postSoFpo.getPostDate(), so.getNum(), journalMap, "SO#");

        postSoFpo.setJournalTxnId(journalTxnId);
        postSoFpo.setJournalPosted(true);

        getPostSoRepository().save(postSoFpo);
    }

    @FbNewTransactional
    public PostSoFpo exportCreditNote(PostSoFpo postSoFpo, Date postDate, CreditNote creditNote) throws XeroApiException {
        List<CreditNote> creditNotesAsList = getConnectionDriver().put(XeroEndPoints.CREDIT_NOTE, creditNote).getCreditNotesAsList();

        CreditNote returnedCreditNote = singleResult(creditNotesAsList);
        if(returnedCreditNote == null) {
            return postSoFpo;
        }

        postSoFpo.setDatePosted(postDate);
        postSoFpo.setExtTxnId(returnedCreditNote.getCreditNoteID());
        postSoFpo.setStatusId(PostOrderStatusConst.INVOICE.getId());

        return getPostSoRepository().save(postSoFpo);
    }

    private void exportSoInvoice(Date postDate, PostSoFpo postSoFpo) throws FbiException {
        Invoice invoice = null;
        try {
            Map<String, Money> journalMap = new HashMap<>();
            invoice = xeroInvoiceBuilder.buildInvoiceAndJournalEntries(postSoFpo, journalMap);

            if(postSoFpo.getStatusId() == PostOrderStatusConst.FOR_INVOICE.getId()) {
                postSoFpo = self.exportSoInvoice(postSoFpo, postDate, invoice);
            }
            if(!postSoFpo.isJournalPosted()) {
                self.exportSoJournalEntry(postSoFpo, journalMap);
            }

            ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.INVOICES);
        } catch(XeroApiException e) {
            String message = e.getMessage();
            if(invoice != null) {
                message = "Sales Order " + invoice.getInvoiceNumber() + ":\n" + message;
            }
            FBLogger.error(message, e);
            AccountingModule.appendErrorMessage(message);
        }
    }

    @FbNewTransactional
    public PostSoFpo exportSoInvoice(PostSoFpo postSoFpo, Date postDate, Invoice invoice) throws XeroApiException {
        List<Invoice> invoicesAsList = getConnectionDriver().put(XeroEndPoints.INVOICES, invoice).getInvoicesAsList();

        Invoice returnedInvoice = singleResult(invoicesAsList);
        if(returnedInvoice == null) {
            return postSoFpo;
        }

        postSoFpo.setDatePosted(postDate);
        postSoFpo.setExtTxnId(returnedInvoice.getInvoiceID());
        postSoFpo.setStatusId(PostOrderStatusConst.INVOICE.getId());

        return getPostSoRepository().save(postSoFpo);
    }

    private void exportPayments() throws FbiException {
        List<PostFpo> postItems = getPostRepository().findAllPaymentsForExport();

        if(Util.isEmpty(postItems)) {
            ImportExportCounter.setDone(ImportExportCounter.ExportType.PAYMENTS);
            return;
        }
        ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.PAYMENTS, postItems.size());

        for(PostFpo postFpo : postItems) {
            try {
                PosTransactionFpo posTransactionFpo = getPOSTransactionRepository().findById(postFpo.getRefId());
                if(posTransactionFpo == null) {
                    self.deleteVoidedPosts(postFpo);
                    ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.PAYMENTS);
                    continue;
                }
                SalesOrderFpo soFpo = getSoRepository().findById(postFpo.getOrderId());

                if(SystemPropertyConst.ACCOUNTING_SEND_PAYMENT_ON_FULFILLED.getBoolean() && soFpo.getStatusId() < SOStatusConst.FULFILLED.getId()) {
                    ImportExportCounter.decrementNumberPossible(ImportExportCounter.ExportType.PAYMENTS);
                    continue;
                }
                self.exportPayment(postFpo, posTransactionFpo, soFpo);
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.PAYMENTS);
            } catch(XeroApiException e) {
                FBLogger.error(e.getMessage(), e);
                AccountingModule.appendErrorMessage(e.getMessage());
            }
        }
        ImportExportCounter.setDone(ImportExportCounter.ExportType.PAYMENTS);
    }

    @FbNewTransactional
    public void exportPayment(PostFpo postFpo, PosTransactionFpo posTransactionFpo, SalesOrderFpo soFpo) throws FbiException, XeroApiException {
        PaymentMethodFpo paymentMethodFpo = getPaymentMethodRepository().findById(posTransactionFpo.getPaymentMethodId());
        StringBuilder note = new StringBuilder();
        note.append("FB: ").append("SO# ").append(soFpo.getNum());
        note.append(" - ").append(PaymentTypeConst.getConstant(paymentMethodFpo.getTypeId()).getName());
        note.append(" - ").append(posTransactionFpo.getInfo());

        BankTransaction transaction = new BankTransaction();
        transaction.setType(BankTransactionType.RECEIVE_PREPAYMENT);
        transaction.setDate(posTransactionFpo.getDateTime());
        transaction.setCurrencyRate(BigDecimal.valueOf(posTransactionFpo.getCurrencyRate()));
        transaction.setReference(note.toString());

        Contact contact = new Contact();
        CustomerFpo customer = getCustomerRepository().findById(soFpo.getCustomerId());
        contact.setName(customer.getName());
        transaction.setContact(contact);

        int depositToId = posTransactionFpo.getDepositToAccountId();
        if(posTransactionFpo.getDepositToAccountId() == 0) {
            depositToId = SystemPropertyConst.ACCOUNT_UNDEPOSITEDFUNDS_ID.getInt();
        }

        Account bankAccount = new Account();
        bankAccount.setCode(getAsAccountRepository().findById(depositToId).getAccountNumber());
        transaction.setBankAccount(bankAccount);

        int prepaymentAccountId = SystemPropertyConst.ACCOUNT_CUSTOMER_PREPAYMENT_ID.getInt();
        if(prepaymentAccountId < 0) {
            throw new FbiException("In order to export, you will need to reconfigure your default accounts in the Integration Wizard so they all point to valid accounts.");
        }
        String prepaymentAccountNum = getAsAccountRepository().findById(prepaymentAccountId).getAccountNumber();

        ArrayOfLineItem arrayOfLineItems = new ArrayOfLineItem();
        List<LineItem> lineItemList = new ArrayList<>();
        LineItem lineItem = new LineItem();
        lineItem.setDescription(note.toString());
        lineItem.setLineAmount(posTransactionFpo.getAmount().bigDecimalValue());

        Account lineAccount = new Account();
        lineAccount.setCode(prepaymentAccountNum);
        lineItem.setAccountCode(lineAccount.getCode());
        lineItem.setTaxType("NONE");
        lineItemList.add(lineItem);
        arrayOfLineItems.setLineItemList(lineItemList);
        transaction.setLineItems(arrayOfLineItems);

        LineAmountType noTax = new LineAmountType();
        noTax.setEnumeration(LineAmountType.Enumeration.NO_TAX);
        transaction.setLineAmountTypes(noTax);

        ArrayOfBankTransaction transactionList = new ArrayOfBankTransaction();
        ArrayList<BankTransaction> bankTransactionList = new ArrayList<>();
        bankTransactionList.add(transaction);
        transactionList.setBankTransactionList(bankTransactionList);

        BankTransaction returnedPayment = singleResult(getConnectionDriver().put(XeroEndPoints.BANK_TRANSACTION, transactionList).getBankTransactionsAsList());
        if(returnedPayment == null) {
            return;
        }

        postFpo.setStatusId(PostStatusConst.POSTED.getId());
        postFpo.setDatePosted(new Date());
        postFpo.setPostedTotalCost(postFpo.getAmount());
        postFpo.setTxnId(returnedPayment.getBankTransactionID());
        getPostRepository().save(postFpo);
    }

    @FbNewTransactional
    public void deleteVoidedPosts(PostFpo postFpo) {
        getPostRepository().delete(postFpo);
    }

    private void exportPoInvoices() throws FbiException {
        try {
            List<PostPoFpo> postPoList = getPostPoRepository().findAllByUnpostedBills();
            if(Util.isEmpty(postPoList)) {
                return;
            }
            ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.BILLS, postPoList.size());
            Date postDate = new Date();

            for(PostPoFpo postPoFpo : postPoList) {
                Money postPoTotalCost = getPostPoItemRepository().getPostPoTotalCost(postPoFpo.getId());
                if(postPoTotalCost.lessThan(Money.ZERO)) {
                    exportPoCreditNote(postPoFpo, postDate);
                } else {
                    exportPoInvoice(postPoFpo, postDate);
                }
            }
        } catch(FbiException | ExceptionMainFree e) {
            FBLogger.error(e.getMessage(), e);
            throw e;
        }
    }

    private void exportPoCreditNote(PostPoFpo postPoFpo, Date postDate) throws FbiException {
        CreditNote creditNote = null;
        try {
            if(!Util.isEmpty(postPoFpo.getExtTxnId())) {
                postPoFpo = self.reverseItemReceipt(postPoFpo);
            }

            Map<String, Money> journalMap = new HashMap<>();
            creditNote = xeroInvoiceBuilder.buildCreditNoteAndJournalEntries(postPoFpo, journalMap);

            if(postPoFpo.getStatusId() == PostOrderStatusConst.FOR_BILL.getId()) {
                postPoFpo = self.exportCreditNote(postPoFpo, postDate, creditNote);
            }
            if(!postPoFpo.isJournalPosted()) {
                self.exportPoLandedCost(postPoFpo, journalMap);
            }

            ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.BILLS);
        } catch(XeroApiException e) {
            String message = e.getMessage();
            if(creditNote != null) {
                message = "Purchase Order " + creditNote.getCreditNoteNumber() + ":\n" + message;
            }
            FBLogger.error(message, e);
            AccountingModule.appendErrorMessage(message);
        }
    }

    @FbNewTransactional
    public void exportPoLandedCost(PostPoFpo postPoFpo, Map<String, Money> journalMap) throws XeroApiException {
        PurchaseOrderFpo po = getPoRepository().findById(postPoFpo.getPoId());
        String journalTxnId = sendJournalMapToXero(postPoFpo.getPostDate(), po.getNum(), journalMap, "Landed Costs for PO#");

        postPoFpo.setJournalPosted(true);
        postPoFpo.setJournalTxnId(journalTxnId);
        getPostPoRepository().save(postPoFpo);
    }

    @FbNewTransactional
    public PostPoFpo exportCreditNote(PostPoFpo postPoFpo, Date postDate, CreditNote creditNote) throws XeroApiException {
        List<CreditNote> creditNotesAsList = getConnectionDriver().put(XeroEndPoints.CREDIT_NOTE, creditNote).getCreditNotesAsList();

        CreditNote returnedCreditNote = singleResult(creditNotesAsList);
        if(returnedCreditNote != null) {
            postPoFpo = updatePostPo(postPoFpo, postDate, returnedCreditNote.getCreditNoteID());
        }
        return postPoFpo;
    }

    @FbNewTransactional
    public PostPoFpo reverseItemReceipt(PostPoFpo postPoFpo) throws FbiException, XeroApiException {
        List<PostPoItemFpo> postedReceiptItems = getPostPoItemRepository().findAllByPostPoId(postPoFpo.getId());
        postedReceiptItems.removeIf(postPoItemFpo -> Util.isEmpty(postPoItemFpo.getExtTxnId()));

        reverseItemReceiptJournalEntries(postPoFpo, postedReceiptItems, "Reconciled PO#");

        for(PostPoItemFpo postPoItemFpo : postedReceiptItems) {
            postPoItemFpo.setExtTxnId(null);
            getPostPoItemRepository().save(postPoItemFpo);
        }

        postPoFpo.setExtTxnId(null);
        postPoFpo = getPostPoRepository().save(postPoFpo);

        return postPoFpo;
    }

    private PostPoFpo updatePostPo(PostPoFpo postPoFpo, Date postDate, String extTxnId) {
        postPoFpo.setDatePosted(postDate);
        postPoFpo.setExtTxnId(extTxnId);
        postPoFpo.setStatusId(PostOrderStatusConst.BILL.getId());

        postPoFpo = getPostPoRepository().save(postPoFpo);
        return postPoFpo;
    }

    private void exportPoInvoice(PostPoFpo postPoFpo, Date postDate) throws FbiException {
        Invoice invoice = null;
        try {
            if(!Util.isEmpty(postPoFpo.getExtTxnId())) {
                postPoFpo = self.reverseItemReceipt(postPoFpo);
            }

            Map<String, Money> journalMap = new HashMap<>();
            invoice = xeroInvoiceBuilder.buildInvoiceAndJournalEntries(postPoFpo, journalMap);

            int postPoStatus = postPoFpo.getStatusId();
            if(postPoStatus == PostOrderStatusConst.FOR_BILL.getId()) {
                postPoFpo = self.exportPoInvoice(postPoFpo, postDate, invoice);
            }
            if(!postPoFpo.isJournalPosted() || (postPoStatus == PostOrderStatusConst.FOR_BILL.getId() && !Util.isEmpty(journalMap))) {
                self.exportPoLandedCost(postPoFpo, journalMap);
            }

            ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.BILLS);
        } catch(XeroApiException e) {
            String message = e.getMessage();
            if(invoice != null) {
                message = "Purchase Order " + invoice.getInvoiceNumber() + ":\n" + message;
            }
            FBLogger.error(message, e);
            AccountingModule.appendErrorMessage(message);
        }
    }

    @FbNewTransactional
    public PostPoFpo exportPoInvoice(PostPoFpo postPoFpo, Date postDate, Invoice invoice) throws XeroApiException {
        Invoice returnedInvoice = singleResult(getConnectionDriver().put(XeroEndPoints.INVOICES, invoice).getInvoicesAsList());
        if(returnedInvoice != null) {
            postPoFpo = updatePostPo(postPoFpo, postDate, returnedInvoice.getInvoiceID());
        }
        return postPoFpo;
    }

    private void reverseItemReceiptJournalEntries(PostPoFpo postPoFpo, List<PostPoItemFpo> postedReceiptItems, String memo) throws FbiException, XeroApiException {
        AsAccountFpo holdingAccount = getDefaultHoldingAccount();

        Map<String, Money> journalAdjustmentMap = buildItemReceiptJournalEntries(holdingAccount, postedReceiptItems, true);
        for(Map.Entry<String, Money> entry : journalAdjustmentMap.entrySet()) {
            entry.setValue(entry.getValue().negate());
        }

        PurchaseOrderFpo po = getPoRepository().findById(postPoFpo.getPoId());
        sendJournalMapToXero(postPoFpo.getPostDate(), po.getNum(), journalAdjustmentMap, memo);
    }

    private void exportShippingCosts() throws FbiException {
        List<PostFpo> postItems = getPostRepository().findAllForExportGroupBy(20, PostStatusConst.ENTERED);

        if(Util.isEmpty(postItems)) {
            return;
        }
        ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.SHIPPING, postItems.size());

        int shippingExpenseAccountId = SystemPropertyConst.ACCOUNT_SHIPPING_EXPENSE_ID.getInt();
        String shippingExpenseAccountNum = getAsAccountRepository().findById(shippingExpenseAccountId).getAccountNumber();
        int shippingAccrualAccountId = SystemPropertyConst.ACCOUNT_SHIPPING_ACCRUAL_ID.getInt();
        String shippingAccrualAccountNum = getAsAccountRepository().findById(shippingAccrualAccountId).getAccountNumber();

        for(PostFpo postFpo : postItems) {
            try {
                ShipFpo shipFpo = getShipRepository().findById(postFpo.getRefId());
                if(shipFpo == null) {
                    self.deleteVoidedPosts(postFpo);
                    ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.SHIPPING);
                    continue;
                }
                self.exportShippingCost(shippingExpenseAccountNum, shippingAccrualAccountNum, postFpo, shipFpo);
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.SHIPPING);
            } catch(FbiException | XeroApiException e) {
                FBLogger.error(e.getMessage(), e);
                AccountingModule.appendErrorMessage(e.getMessage());
            }
        }
    }

    @FbNewTransactional
    public void exportShippingCost(String shippingExpenseAccountNum, String shippingAccrualAccountNum, PostFpo postFpo, ShipFpo shipFpo) throws FbiException, XeroApiException {
        String orderNum;
        switch(OrderTypeConst.getConstant(postFpo.getOrderTypeId())) {
            case SO:
                SalesOrderFpo soFpo = getSoRepository().findById(postFpo.getOrderId());
                orderNum = "SO#" + soFpo.getNum();
                break;
            case PO:
                PurchaseOrderFpo poFpo = getPoRepository().findById(postFpo.getOrderId());
                orderNum = "PO#" + poFpo.getNum();
                break;
            case TO:
                XoFpo toFPO = getXoRepository().findById(postFpo.getOrderId());
                orderNum = "TO#" + toFPO.getNum();
                break;
            default:
                throw new FbiException(FbiMessage.INVALID_TYPE, "Invalid order type: " + postFpo.getOrderTypeId());
        }

        StringBuilder memo = new StringBuilder();
        memo.append("FB: ").append("Shipping costs incurred for ").append(orderNum);
        List<ShipCartonFpo> shipCartons = getShipCartonRepository().findAllByShipId(postFpo.getRefId());
        for(ShipCartonFpo shipCartonFpo : shipCartons) {
            if(!Util.isEmpty(shipCartonFpo.getTrackingNum())) {
                memo.append("\nTracking #").append(shipCartonFpo.getTrackingNum());
            }
        }

        ManualJournal manualJournal = new ManualJournal();
        manualJournal.setStatus(getJournalStatus());
        manualJournal.setDate(shipFpo.getDateShipped());
        manualJournal.setNarration(memo.toString());

        ArrayOfManualJournalLine arrayOfJournalLine = new ArrayOfManualJournalLine();
        manualJournal.setJournalLines(arrayOfJournalLine);
        List<ManualJournalLine> journalLineList = new ArrayList<>();
        arrayOfJournalLine.setJournalLineList(journalLineList);

        Money shippingCosts = postFpo.getAmount();

        ManualJournalLine credit = new ManualJournalLine();
        credit.setAccountCode(shippingAccrualAccountNum);
        credit.setLineAmount(shippingCosts.negate().bigDecimalValue());
        journalLineList.add(credit);

        ManualJournalLine debit = new ManualJournalLine();
        debit.setAccountCode(shippingExpenseAccountNum);
        debit.setLineAmount(shippingCosts.bigDecimalValue());
        journalLineList.add(debit);

        ManualJournal returnedJournal = singleResult(getConnectionDriver().put(XeroEndPoints.MANUAL_JOURNALS, manualJournal).getManualJournalsAsList());
        if(returnedJournal == null) {
            return;
        }

        postFpo.setTxnId(returnedJournal.getManualJournalID());
        postFpo.setStatusId(PostStatusConst.POSTED.getId());
        postFpo.setDatePosted(new Date());
        postFpo.setPostedTotalCost(postFpo.getAmount());
        getPostRepository().save(postFpo);
    }

    private void exportAdjustments() throws FbiException {
        List<PostFpo> postItems = getPostRepository().findAllForExport(50, PostStatusConst.ENTERED);

        if(Util.isEmpty(postItems)) {
            return;
        }
        ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.INVENTORY_ADJUSTMENTS, postItems.size());

        for(PostFpo postFpo : postItems) {
            try {
                PartFpo partFpo = getPartRepository().findById(postFpo.getRefId());

                if(partFpo == null) {
                    throw new FbiException(FbiMessage.GENERAL, "Part id not found: " + postFpo.getRefId());
                }
                if(partFpo.getTypeId() != PartTypeConst.INVENTORY.getId()) {
                    throw new FbiException(FbiMessage.GENERAL, "A non-inventory type part is trying to have the inventory asset account adjusted. PartID = " + partFpo.getId());
                }

                self.exportAdjustment(postFpo, partFpo);
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.INVENTORY_ADJUSTMENTS);
            } catch(FbiException | XeroApiException e) {
                FBLogger.error(e.getMessage(), e);
                AccountingModule.appendErrorMessage(e.getMessage());
            }
        }
    }

    @FbNewTransactional
    public void exportAdjustment(PostFpo postFpo, PartFpo partFpo) throws FbiException, XeroApiException {
        StringBuilder memo = new StringBuilder();

        int adjustAccountId;

        switch(postFpo.getRefItemId()) {
            case 1:
                memo.append("FB: ").append("Initial inventory count for part # ");
                adjustAccountId = getAdjustmentAccountId(partFpo.getAdjustmentAccountId(), SystemPropertyConst.ACCOUNT_INVENTORY_ADJUSTMENT_ID.getName());

                break;
            case 2:
                memo.append("FB: ").append("Scrapping inventory part # ");
                adjustAccountId = getAdjustmentAccountId(partFpo.getScrapAccountId(), SystemPropertyConst.ACCOUNT_SCRAPPED_INVENTORY_ID.getName());

                break;
            case 3:
                memo.append("FB: ").append("Cycle count adjustment for part # ");
                adjustAccountId = getAdjustmentAccountId(partFpo.getAdjustmentAccountId(), SystemPropertyConst.ACCOUNT_INVENTORY_ADJUSTMENT_ID.getName());
                break;
            case 4:
                memo.append("FB: ").append("Inventory adjustment when mfg/repairing/disassembling part # ");
                adjustAccountId = getAdjustmentAccountId(partFpo.getAdjustmentAccountId(), SystemPropertyConst.ACCOUNT_INVENTORY_ADJUSTMENT_ID.getName());
                break;
            case 5:
                if(CostManager.getCostingMethod() == CostingMethodConst.CM_AVG) {
                    memo.append("FB: ").append("COGS adjustment for part # ");
                    adjustAccountId = getAdjustmentAccountId(partFpo.getAdjustmentAccountId(), SystemPropertyConst.ACCOUNT_INVENTORY_ADJUSTMENT_ID.getName());
                } else if(CostManager.getCostingMethod() == CostingMethodConst.CM_STANDARD) {
                    memo.append("FB: ").append("Standard Cost adjustment for part # ");
                    adjustAccountId = getAdjustmentAccountId(partFpo.getVarianceAccountId(), SystemPropertyConst.ACCOUNT_COST_VARIANCE_ID.getName());
                } else {
                    throw new FbiException(FbiMessage.GENERAL, "Invalid COGS change because of the accounting type (" + CostManager.getCostingMethod().getName() + ").");
                }
                break;
            case 6:
                memo.append("FB: ").append("Standard Cost adjustment for part # ");
                adjustAccountId = getAdjustmentAccountId(partFpo.getVarianceAccountId(), SystemPropertyConst.ACCOUNT_COST_VARIANCE_ID.getName());
                break;
            default:
                throw new FbiException(FbiMessage.GENERAL, "An invalid adjustment type is being specified.");
        }

        memo.append(partFpo.getNum()).append(" - ").append(partFpo.getDescription());
        StringBuilder qtyString = new StringBuilder(postFpo.getQuantity().abs().toString());
        if(postFpo.getQuantity().isNegative()) {
            qtyString.insert(0, "(").append(")");
        }
        memo.append(" - Qty ").append(qtyString).append(" ").append(UOMUtil.getUom(partFpo.getUomId(), true).getCode());

        int inventoryAssetAccountId = partFpo.getInventoryAccountId();
        if(inventoryAssetAccountId == 0) {
            inventoryAssetAccountId = SystemPropertyConst.ACCOUNT_INVENTORY_ASSET_ID.getInteger();
        }
        if(partFpo.getTypeId() != PartTypeConst.INVENTORY.getId() && postFpo.getRefItemId() == 4) {
            int temp = inventoryAssetAccountId;
            inventoryAssetAccountId = adjustAccountId;
            adjustAccountId = temp;
        }

        Money postAmount = postFpo.getAmount();
        if(postFpo.getTxnId().length() > 0) {
            postAmount = postFpo.getPostedTotalCost().subtract(postFpo.getAmount()).negate();
        }
        String txnId = createAdjustmentJournalEntry(postFpo.getRefItemId(), postAmount, memo.toString(), postFpo.getDateCreated(),
                getAsAccountRepository().findById(inventoryAssetAccountId),
                getAsAccountRepository().findById(adjustAccountId), postFpo.getOrderId());

        postFpo.setStatusId(PostStatusConst.POSTED.getId());
        postFpo.setDatePosted(new Date());
        postFpo.setPostedTotalCost(postFpo.getAmount());
        postFpo.setTxnId(txnId);

        getPostRepository().save(postFpo);
    }

    private void exportMiscellaneous() throws FbiException {
        List<PostPoFpo> voidItemReceiptList = getPostPoRepository().findAllByStatusId(PostOrderStatusConst.FOR_VOID_ITEM_RECEIPT.getId());
        List<PostPoFpo> voidPoInvoicesList = getPostPoRepository().findAllByStatusId(PostOrderStatusConst.FOR_VOID_BILL.getId());
        List<PostXoFpo> postXoList = getPostXoRepository().findAllByStatusId(PostOrderStatusConst.FOR_JOURNAL_ENTRY.getId());
        List<PostXoFpo> postXoVoidList = getPostXoRepository().findAllByStatusId(PostOrderStatusConst.FOR_VOID_JOURNAL_ENTRY.getId());

        ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.MISCELLANEOUS,
                (voidItemReceiptList.size() + voidPoInvoicesList.size() + postXoList.size() + postXoVoidList.size()));

        voidItemReceipts(voidItemReceiptList);
        voidPoInvoices(voidPoInvoicesList);
        exportTransferOrders(postXoList);
        voidPostXoItems(postXoVoidList);
    }

    private void voidPostXoItems(List<PostXoFpo> postXoList) {
        if(Util.isEmpty(postXoList)) {
            return;
        }

        for(PostXoFpo postXo : postXoList) {
            try {
                self.exportPostXoItem(postXo);
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.MISCELLANEOUS);
            } catch(XeroApiException e) {
                FBLogger.error(e.getMessage(), e);
                AccountingModule.appendErrorMessage(e.getMessage());
            }
        }
    }

    @FbNewTransactional
    public void exportPostXoItem(PostXoFpo postXo) throws XeroApiException {
        if(!Util.isEmpty(postXo.getExtTxnId())) {
            ManualJournal returnedManualJournal = singleResult(getConnectionDriver().get(XeroEndPoints.MANUAL_JOURNALS, postXo.getExtTxnId()).getManualJournalsAsList());
            if(returnedManualJournal != null && returnedManualJournal.getStatus() != ManualJournalStatus.VOIDED) {
                returnedManualJournal.setStatus(ManualJournalStatus.VOIDED);
                getConnectionDriver().post(XeroEndPoints.MANUAL_JOURNALS.toString(), returnedManualJournal);
            }
        }
        getPostXoItemRepository().deleteAllByPostXoId(postXo.getId());
        getPostXoRepository().delete(postXo);
    }

    private void voidPoInvoices(List<PostPoFpo> voidPoInvoicesList) throws FbiException {
        if(voidPoInvoicesList.isEmpty()) {
            return;
        }

        for(PostPoFpo postPoFpo : voidPoInvoicesList) {
            try {
                self.voidPoInvoice(postPoFpo);
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.MISCELLANEOUS);
            } catch(XeroApiException | FbiException e) {
                FBLogger.error(e.getMessage(), e);
                AccountingModule.appendErrorMessage(e.getMessage());
            }
        }
    }

    @FbNewTransactional
    public void voidPoInvoice(PostPoFpo postPoFpo) throws XeroApiException, FbiException {
        if(!Util.isEmpty(postPoFpo.getExtTxnId())) {
            Invoice returnedInvoice = singleResult(getConnectionDriver().get(XeroEndPoints.INVOICES, postPoFpo.getExtTxnId()).getInvoicesAsList());
            if(returnedInvoice == null || returnedInvoice.getStatus() == InvoiceStatus.PAID) {
                throw new FbiException(FbiMessage.ACCOUNTING_EXPORT_ERROR, "PO: Transaction " + postPoFpo.getExtTxnId() + " has an associated payment in Xero and cannot be voided. To resolve this error remove the payment in Xero.");
            }

            if(returnedInvoice.getStatus() != InvoiceStatus.VOIDED) {
                returnedInvoice.setStatus(InvoiceStatus.VOIDED);
                getConnectionDriver().post(XeroEndPoints.INVOICES.toString(), returnedInvoice);
            }
        }

        if(!Util.isEmpty(postPoFpo.getJournalTxnId())) {
            ManualJournal returnedManualJournal = singleResult(getConnectionDriver().get(XeroEndPoints.MANUAL_JOURNALS, postPoFpo.getJournalTxnId()).getManualJournalsAsList());
            if(returnedManualJournal != null && returnedManualJournal.getStatus() != ManualJournalStatus.VOIDED) {
                returnedManualJournal.setStatus(ManualJournalStatus.VOIDED);
                getConnectionDriver().post(XeroEndPoints.MANUAL_JOURNALS.toString(), returnedManualJournal);
            }
        }

        postPoFpo.setStatusId(PostOrderStatusConst.VOID_BILL.getId());
        postPoFpo.setDatePosted(new Date());
        getPostPoRepository().save(postPoFpo);
    }

    private void voidItemReceipts(List<PostPoFpo> voidItemReceiptList) throws FbiException {
        if(voidItemReceiptList.isEmpty()) {
            return;
        }

        for(PostPoFpo postPoFpo : voidItemReceiptList) {
            try {
                self.voidItemReceipt(postPoFpo);
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.MISCELLANEOUS);
            } catch(XeroApiException | FbiException e) {
                FBLogger.error(e.getMessage(), e);
                AccountingModule.appendErrorMessage(e.getMessage());
            }
        }
    }

    @FbNewTransactional
    public void voidItemReceipt(PostPoFpo postPoFpo) throws FbiException, XeroApiException {
        List<PostPoItemFpo> postPoItemList = getPostPoItemRepository().findAllByPostPoId(postPoFpo.getId());
        if(!postPoItemList.isEmpty()) {
            reverseItemReceiptJournalEntries(postPoFpo, postPoItemList, "Voided PO#");
        }
        for(PostPoItemFpo postPOItemFpo : postPoItemList) {
            getPostPoItemRepository().delete(postPOItemFpo);
        }
        getPostPoRepository().delete(postPoFpo);
    }

    private AsAccountFpo getDefaultHoldingAccount() {
        AsAccountFpo holdingAccount = getAsAccountRepository().findById(SystemPropertyConst.ACCOUNT_HOLDING_ID.getInteger());
        if(holdingAccount == null) {
            throw new ExceptionMainFree(CodeObjectConst.ACCOUNTING, CodeErrorConst.FREE_MESSAGE, new Object[]{"Unable to find default holding account. Please go through the Accounting Configuration Wizard and specify an account."});
        }
        return holdingAccount;
    }

    private void exportItemReceipts() throws FbiException {
        List<PostPoFpo> postPoFpoList = getPostPoRepository().findAllByStatusId(PostOrderStatusConst.FOR_ITEM_RECEIPT.getId());

        ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.INVENTORY_RECEIPTS, postPoFpoList.size());
        if(postPoFpoList.isEmpty()) {
            return;
        }

        AsAccountFpo holdingAccount = getDefaultHoldingAccount();

        for(PostPoFpo postPoFpo : postPoFpoList) {
            try {
                self.exportItemReceipt(holdingAccount, postPoFpo);
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.INVENTORY_RECEIPTS);
            } catch(XeroApiException | FbiException e) {
                FBLogger.error(e.getMessage(), e);
                AccountingModule.appendErrorMessage(e.getMessage());
            }
        }
    }

    @FbNewTransactional
    public void exportItemReceipt(AsAccountFpo holdingAccount, PostPoFpo postPoFpo) throws FbiException, XeroApiException {
        List<PostPoItemFpo> postPoItemList = getPostPoItemRepository().findAllByPostPoId(postPoFpo.getId());

        Map<String, Money> journalAdjustmentMap = buildItemReceiptJournalEntries(holdingAccount, postPoItemList, false);
        PurchaseOrderFpo po = getPoRepository().findById(postPoFpo.getPoId());

        String journalTxnId = sendJournalMapToXero(postPoFpo.getPostDate(), po.getNum(), journalAdjustmentMap, "Received PO#");

        postPoFpo.setExtTxnId(journalTxnId);
        postPoFpo.setDatePosted(new Date());
        postPoFpo.setStatusId(PostOrderStatusConst.ITEM_RECEIPT.getId());
        postPoFpo.setJournalPosted(true);
        getPostPoRepository().save(postPoFpo);

        for(PostPoItemFpo postPoItemFpo : postPoItemList) {
            postPoItemFpo.setExtTxnId(journalTxnId);
            getPostPoItemRepository().save(postPoItemFpo);
        }
    }

    public static void addAmountToAccount(Map<String, Money> journalMap, String accountNumber, Money additionalAmount, int qbClassId) {
        if(qbClassId > -1) {
            accountNumber = accountNumber + DELIMITER + qbClassId;
        }
        Money amount = journalMap.get(accountNumber);

        if(amount == null) {
            amount = Money.ZERO;
        }

        journalMap.put(accountNumber, amount.add(additionalAmount));
    }

    private void exportTransferOrders(List<PostXoFpo> postXoList) throws FbiException {
        if(Util.isEmpty(postXoList)) {
            return;
        }

        for(PostXoFpo postXo : postXoList) {
            Map<String, Money> journalMap = new HashMap<>();
            try {
                self.exportTransferOrder(postXo, journalMap);
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.MISCELLANEOUS);
            } catch(XeroApiException | FbiException e) {
                FBLogger.error(e.getMessage(), e);
                AccountingModule.appendErrorMessage(e.getMessage());
            }
        }
    }

    @FbNewTransactional
    public void exportTransferOrder(PostXoFpo postXo, Map<String, Money> journalMap) throws FbiException, XeroApiException {
        List<PostXoItemFpo> postXoItemList = getPostXoItemRepository().findAllByPostXOId(postXo.getId());

        for(PostXoItemFpo postXoItem : postXoItemList) {
            ReceiptItemFpo receiptItem = getReceiptItemRepository().findById(postXoItem.getRecordId());

            PartFpo part = getPartRepository().findById(receiptItem.getPartId());
            Money amount;
            AsAccountFpo asAccount;

            if(postXoItem.getPostedTotalCost().isZero()) {
                amount = receiptItem.getLandedTotalCost();
                if(CostManager.getCostingMethod() == CostingMethodConst.CM_STANDARD) {
                    asAccount = getAsAccount(part.getVarianceAccountId(), SystemPropertyConst.ACCOUNT_COST_VARIANCE_ID.getName(), "PostXO");
                } else {
                    asAccount = getDefaultAccount(part, false, "PostXO");
                }
            } else {
                amount = postXoItem.getPostedTotalCost().negate();

                if(part.getTypeId() == PartTypeConst.SHIPPING.getId()) {
                    asAccount = getAsAccount(part.getAdjustmentAccountId(), SystemPropertyConst.ACCOUNT_SHIPPING_ACCRUAL_ID.getName(), "Non-inventory Item");
                } else {
                    asAccount = getDefaultAccount(part, false, "PostXO");
                }

                if(receiptItem.getLandedTotalCost().equals(receiptItem.getBilledTotalCost())) {
                    AsAccountFpo otherAccount = getDefaultAccount(part, false, "PostXO");
                    addAmountToAccount(journalMap, otherAccount.getAccountNumber(), amount, -1);
                }
            }

            addAmountToAccount(journalMap, asAccount.getAccountNumber(), amount, -1);
        }
        XoFpo xo = getXoRepository().findById(postXo.getXOId());
        String journalTxnId = sendJournalMapToXero(postXo.getPostDate(), xo.getNum(), journalMap, "Landed Costs for TO#");

        postXo.setStatusId(PostOrderStatusConst.JOURNAL_ENTRY.getId());
        postXo.setDatePosted(new Date());
        postXo.setExtTxnId(journalTxnId);
        getPostXoRepository().save(postXo);

        for(PostXoItemFpo postXoItem : postXoItemList) {
            postXoItem.setExtTxnLineId(journalTxnId);
            getPostXoItemRepository().save(postXoItem);
        }
    }

    private String sendJournalMapToXero(Date date, String referenceNumber, Map<String, Money> journalAdjustmentMap, String memo) throws XeroApiException {
        String journalTxnId = "";

        if(!journalAdjustmentMap.isEmpty()) {
            ManualJournal manualJournal = new ManualJournal();
            manualJournal.setDate(date);
            manualJournal.setStatus(getJournalStatus());
            manualJournal.setNarration("FB: " + memo + referenceNumber);

            ArrayOfManualJournalLine journalLines = new ArrayOfManualJournalLine();
            manualJournal.setJournalLines(journalLines);

            List<ManualJournalLine> journalLineList = new ArrayList<>();
            journalLines.setJournalLineList(journalLineList);

            for(Map.Entry<String, Money> entry : journalAdjustmentMap.entrySet()) {
                ManualJournalLine journalLine = new ManualJournalLine();
                String[] accountNumAndQbClassId = entry.getKey().split(DELIMITER);
                journalLine.setAccountCode(accountNumAndQbClassId[0]);
                journalLine.setLineAmount(entry.getValue().bigDecimalValue());
                if(accountNumAndQbClassId.length > 1) {
                    journalLine.setTrackingCategories(xeroInvoiceBuilder.buildTracking(Integer.parseInt(accountNumAndQbClassId[1])));
                }

                journalLineList.add(journalLine);
            }

            journalTxnId = postManualJournal(manualJournal);
        }
        return journalTxnId;
    }

    private Map<String, Money> buildItemReceiptJournalEntries(AsAccountFpo holdingAccount, List<PostPoItemFpo> postPoItemList, boolean reverseItemReceipt) throws FbiException {
        Map<String, Money> journalAdjustmentMap = new HashMap<>();
        for(PostPoItemFpo postPoItemFpo : postPoItemList) {
            if(postPoItemFpo.getPostedTotalCost().isZero()) {
                continue;
            }

            PurchaseOrderItemFpo poItemFpo = getPoItemRepository().findById(postPoItemFpo.getPoItemId());
            PartFpo partFpo = getPartRepository().findById(poItemFpo.getPartId());
            AsAccountFpo partAccount = getDefaultAccount(partFpo, false, "part");

            String accountNumberAndQbClassId = partAccount.getAccountNumber();
            String holdingAccountAndQbClassId = holdingAccount.getAccountNumber();
            int qbClassId = poItemFpo.getQbClassId();
            if(qbClassId > -1) {
                accountNumberAndQbClassId = accountNumberAndQbClassId + DELIMITER + qbClassId;
                holdingAccountAndQbClassId = holdingAccountAndQbClassId + DELIMITER + qbClassId;
            }
            Money totalAsset = journalAdjustmentMap.get(accountNumberAndQbClassId);
            if(totalAsset == null) {
                totalAsset = Money.ZERO;
            }

            Money amount = reverseItemReceipt ? postPoItemFpo.getReceivedTotalCost() : postPoItemFpo.getPostedTotalCost();

            journalAdjustmentMap.put(accountNumberAndQbClassId, totalAsset.add(amount));

            Money totalHolding = journalAdjustmentMap.get(holdingAccountAndQbClassId);
            if(totalHolding == null) {
                totalHolding = Money.ZERO;
            }
            journalAdjustmentMap.put(holdingAccountAndQbClassId, totalHolding.subtract(amount));
        }
        return journalAdjustmentMap;
    }

    private void exportManufacturingAdjustments() throws FbiException {
        List<PostWoFpo> postWOList = getPostWoRepository().findAllByStatusId(PostOrderStatusConst.FOR_JOURNAL_ENTRY.getId());

        if(Util.isEmpty(postWOList)) {
            return;
        }
        ImportExportCounter.setNumberPossible(ImportExportCounter.ExportType.MANUFACTURING_ADJUSTMENTS, postWOList.size());

        for(PostWoFpo postWoFpo : postWOList) {
            try {
                self.exportManufacturingAdjustment(postWoFpo);
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.MANUFACTURING_ADJUSTMENTS);
            } catch(FbiException | XeroApiException e) {
                FBLogger.error(e.getMessage(), e);
                AccountingModule.appendErrorMessage(e.getMessage());
            }
        }
    }

    @FbNewTransactional
    public void exportManufacturingAdjustment(PostWoFpo postWoFpo) throws FbiException, XeroApiException {
        Map<AsAccountFpo, Money> transactions = new HashMap<>();
        boolean wasReconciled = false;

        WorkOrderFpo woFpo = getWorkOrderRepository().findById(postWoFpo.getWoId());
        List<PostWoItemFpo> postWOItemList = getPostWoItemRepository().findAllByPostWoId(postWoFpo.getId());

        for(PostWoItemFpo postWoItemFpo : postWOItemList) {
            WorkOrderItemFpo woItemFPO = getWoItemRepository().findById(postWoItemFpo.getWoItemId());

            Money amount = woItemFPO.getCost();
            boolean isRawGood = woItemFPO.getTypeId() == BOMItemTypeConst.RAW_GOOD.getId() || woItemFPO.getTypeId() == BOMItemTypeConst.REPAIR.getId();

            if(!Util.isEmpty(postWoItemFpo.getExtTxnId())) {
                wasReconciled = true;
                if(isRawGood) {
                    amount = amount.negate();
                }
                amount = amount.subtract(postWoItemFpo.getPostedTotalCost()).negate();

                if(!isRawGood) {
                    amount = amount.negate();
                }
            }

            PartFpo partFpo = getPartRepository().findById(woItemFPO.getPartId());
            AsAccountFpo asAccountFpo = getDefaultAccount(partFpo, false, "PostWO");

            if(CostManager.getCostingMethod() == CostingMethodConst.CM_STANDARD && Util.isEmpty(postWoItemFpo.getExtTxnId())) {
                Money itemTotalStdCost = woItemFPO.getStandardCost();

                if(!amount.equals(itemTotalStdCost)) {
                    AsAccountFpo varianceAccount = getAsAccount(partFpo.getVarianceAccountId(), SystemPropertyConst.ACCOUNT_COST_VARIANCE_ID.getName(), "PostWO");
                    Money difference = amount.subtract(itemTotalStdCost);

                    Money accountTotal = transactions.get(varianceAccount);
                    if(accountTotal == null) {
                        accountTotal = Money.ZERO;
                    }
                    transactions.put(varianceAccount, accountTotal.add(difference));
                }
                amount = itemTotalStdCost;
            }

            if(isRawGood) {
                amount = amount.negate();
            }

            Money accountTotal = transactions.get(asAccountFpo);

            if(accountTotal == null) {
                accountTotal = Money.ZERO;
            }

            postWoItemFpo.setPostedTotalCost(amount);
            transactions.put(asAccountFpo, accountTotal.add(amount));
        }

        String returnedJournalTxnId = "";
        Date postedDate = Calendar.getInstance().getTime();

        List<ManualJournalLine> journalLineList = new ArrayList<>();
        if(transactions.size() > 1) {
            ManufactureOrderItemFpo moItemFPO = getManufactureOrderItemRepository().findById(woFpo.getMoItemId());
            Money amountCredit = Money.ZERO;
            Money amountDebit = Money.ZERO;
            ManualJournalLine firstFGAccount = null;

            ManualJournal journal = new ManualJournal();
            journal.setDate(postWoFpo.getPostDate());
            String reconcileNote = "";
            if(wasReconciled) {
                reconcileNote = " (Reconciled Adjustment)";
            }
            journal.setNarration("FB: WO#" + woFpo.getNum() + " - " + moItemFPO.getDescription() + reconcileNote);
            journal.setStatus(getJournalStatus());

            ArrayOfManualJournalLine journalLines = new ArrayOfManualJournalLine();
            journal.setJournalLines(journalLines);
            journalLines.setJournalLineList(journalLineList);

            for(Map.Entry<AsAccountFpo, Money> entry : transactions.entrySet()) {
                AsAccountFpo asAccountFpo = entry.getKey();
                Money money = entry.getValue().round();
                ManualJournalLine journalLine = new ManualJournalLine();
                journalLine.setAccountCode(asAccountFpo.getAccountNumber());
                journalLine.setLineAmount(money.bigDecimalValue());
                journalLine.setTrackingCategories(xeroInvoiceBuilder.buildTracking(woFpo.getQbClassId()));

                if(money.isPositive()) {
                    amountCredit = amountCredit.add(money);
                    if(firstFGAccount == null) {
                        firstFGAccount = journalLine;
                    }
                } else {
                    amountDebit = amountDebit.add(money);
                }

                journalLineList.add(journalLine);
            }

            Money diff = amountCredit.add(amountDebit);
            if(!diff.isZero()) {
                if(firstFGAccount != null) {
                    firstFGAccount.setLineAmount(firstFGAccount.getLineAmount().add(diff.negate().bigDecimalValue()));
                }
            }
            returnedJournalTxnId = postManualJournal(journal);
        }
        postWoFpo.setStatusId(PostOrderStatusConst.JOURNAL_ENTRY.getId());
        postWoFpo.setDatePosted(postedDate);

        if(journalLineList.size() > 0) {
            postWoFpo.setExtTxnId(returnedJournalTxnId);

            for(PostWoItemFpo postWoItemFpo : postWOItemList) {
                postWoItemFpo.setExtTxnId(returnedJournalTxnId);
                getPostWoItemRepository().save(postWoItemFpo);
            }
        }
        getPostWoRepository().save(postWoFpo);
    }

    private String postManualJournal(ManualJournal journal) throws XeroApiException {
        if(Util.isEmpty(journal.getJournalLinesAsList())) {
            return "";
        }

        for(Iterator<ManualJournalLine> iterator = journal.getJournalLinesAsList().iterator(); iterator.hasNext(); ) {
            ManualJournalLine manualJournalLine = iterator.next();
            Money amount = new Money(manualJournalLine.getLineAmount().doubleValue()).round();
            if(amount.isZero()) {
                iterator.remove();
            }
            manualJournalLine.setLineAmount(amount.bigDecimalValue());
        }
        if(Util.isEmpty(journal.getJournalLinesAsList())) {
            return "";
        }

        ManualJournal manualJournal = singleResult(getConnectionDriver().put(XeroEndPoints.MANUAL_JOURNALS, journal).getManualJournalsAsList());
        if(manualJournal == null) {
            return null;
        }
        return manualJournal.getManualJournalID();
    }

    private ManualJournalStatus getJournalStatus() {
        if(SystemPropertyConst.XERO_TRANSACTION_STATUS.getString().equals(XeroTransactionStatusConst.APPROVED.getName())) {
            return ManualJournalStatus.POSTED;
        }

        return ManualJournalStatus.DRAFT;
    }

    private String createAdjustmentJournalEntry(int adjustType, Money amount, String memo, Date transactionDate,
                                                AsAccountFpo inventoryAssetAccount, AsAccountFpo inventoryAdjustmentAccount, int qbClassId) throws FbiException, XeroApiException {
        if((amount.lessThan(ZERO_ROUNDING_CUTTOFF) && amount.greaterThan(-ZERO_ROUNDING_CUTTOFF)) ||
                inventoryAdjustmentAccount.getAccountNumber().equals(inventoryAssetAccount.getAccountNumber())) {

            return null;
        }

        ManualJournal manualJournal = new ManualJournal();
        manualJournal.setStatus(getJournalStatus());
        manualJournal.setDate(transactionDate);
        manualJournal.setNarration(memo);

        List<ManualJournalLine> journalLineList = new ArrayList<>();

        ArrayOfManualJournalLine journalLines = new ArrayOfManualJournalLine();
        journalLines.setJournalLineList(journalLineList);

        manualJournal.setJournalLines(journalLines);

        ManualJournalLine journalDebitLine = new ManualJournalLine();
        journalLineList.add(journalDebitLine);

        ManualJournalLine journalCreditLine = new ManualJournalLine();
        journalLineList.add(journalCreditLine);

        switch(adjustType) {
            case 1:
                // Inital Invt. Count
                journalDebitLine.setAccountCode(inventoryAssetAccount.getAccountNumber());
                journalCreditLine.setAccountCode(inventoryAdjustmentAccount.getAccountNumber());
                break;
            case 2:
                // Part Scrapping
                // credit or debit depending on positive or negative
                if(amount.isNegative()) {
                    journalDebitLine.setAccountCode(inventoryAssetAccount.getAccountNumber());
                    journalCreditLine.setAccountCode(inventoryAdjustmentAccount.getAccountNumber());
                } else {
                    journalDebitLine.setAccountCode(inventoryAdjustmentAccount.getAccountNumber());
                    journalCreditLine.setAccountCode(inventoryAssetAccount.getAccountNumber());
                }
                break;
            case 3:
                // Cycle Count
                // credit or debit depending on positive or negative
            case 4:
                // Manufacture / repair / disassemble
                // credit or debit depending on positive or negative
            case 5:
                // Cost of Goods Sold
                // credit or debit depending on positive or negative

            case 6:
                // Standard Cost Adjustment
                // credit or debit depending on positive or negative

                if(amount.isNegative()) {
                    journalDebitLine.setAccountCode(inventoryAdjustmentAccount.getAccountNumber());
                    journalCreditLine.setAccountCode(inventoryAssetAccount.getAccountNumber());
                } else {
                    journalDebitLine.setAccountCode(inventoryAssetAccount.getAccountNumber());
                    journalCreditLine.setAccountCode(inventoryAdjustmentAccount.getAccountNumber());
                }
                break;
            default:
                throw new FbiException(FbiMessage.GENERAL, "Unknown adjustment type: " + adjustType);
        }
        Money roundedAmount = amount.round().abs();
        journalDebitLine.setLineAmount(roundedAmount.bigDecimalValue());
        journalCreditLine.setLineAmount(roundedAmount.negate().bigDecimalValue());

        journalCreditLine.setTrackingCategories(xeroInvoiceBuilder.buildTracking(qbClassId));
        journalDebitLine.setTrackingCategories(xeroInvoiceBuilder.buildTracking(qbClassId));

        ManualJournal returnedJournal = singleResult(getConnectionDriver().put(XeroEndPoints.MANUAL_JOURNALS, manualJournal).getManualJournalsAsList());
        if(returnedJournal == null) {
            return null;
        }

        return returnedJournal.getManualJournalID();
    }

    private int getAdjustmentAccountId(int partAccountId, String defaultAccount) {
        if(partAccountId <= 0) {
            return Integer.getInteger(defaultAccount, -1);
        } else {
            return partAccountId;
        }
    }

    private String getPhoneNumber(Phone phone) {
        if(phone == null) {
            return null;
        }
        StringBuilder phoneNumber = new StringBuilder();

        if(!Util.isEmpty(phone.getPhoneCountryCode()) && phone.getPhoneCountryCode().matches("[0-9]+")) {
            phoneNumber.append("+").append(phone.getPhoneCountryCode()).append(" ");
        }

        if(!Util.isEmpty(phone.getPhoneNumber())) {
            phoneNumber.append(phone.getPhoneNumber());
        }

        return phoneNumber.toString();
    }

    protected AddressFpo getAddress(Address address, String companyName) {
        AddressFpo fbAddress = new AddressFpo();

        companyName = Util.trunc(companyName, 41);
        fbAddress.setName("Main Address");

        if(!Util.isEmpty(address.getAttentionTo())) {
            fbAddress.setAttn(address.getAttentionTo());
        } else {
            fbAddress.setAttn(companyName);
        }
        boolean needReturn = false;
        StringBuilder str = new StringBuilder();
        if(address.getAddressLine1() != null) {
            str.append(address.getAddressLine1());
            needReturn = true;
        }
        if(address.getAddressLine2() != null) {
            if(needReturn) str.append("\n");
            str.append(address.getAddressLine2());
            needReturn = true;
        }
        if(address.getAddressLine3() != null) {
            if(needReturn) str.append("\n");
            str.append(address.getAddressLine3());
            needReturn = true;
        }
        if(address.getAddressLine4() != null) {
            if(needReturn) str.append("\n");
            str.append(address.getAddressLine4());
        }

        fbAddress.setStreet(str.toString());

        if(address.getCity() != null) {
            fbAddress.setCity(address.getCity());
        }
        if(address.getRegion() != null) {
            StateFpo state = getStateRepository().findByCodeOrName(address.getRegion());
            fbAddress.setState(state);
        }
        if(address.getPostalCode() != null) {
            fbAddress.setZip(address.getPostalCode());
        }
        fbAddress.setDefaultFlag(true);
        if(address.getCountry() != null) {
            CountryFpo country = getCountryRepository().findByName(address.getCountry());
            fbAddress.setCountry(country);
        }

        return fbAddress;
    }

    protected static AddressInformationFpo createContact(String contact, String number, AddressInformationTypeConst type) {
        if(Util.isEmpty(contact) && Util.isEmpty(number)) {
            return null;
        }

        AddressInformationFpo addressInformation = new AddressInformationFpo();

        addressInformation.setName(contact);
        addressInformation.setData(number);
        addressInformation.setTypeId(type.getId());
        if(type == AddressInformationTypeConst.WEB) {
            addressInformation.setDefaultFlag(false);
        } else {
            addressInformation.setDefaultFlag(true);
        }
        return addressInformation;
    }

    private <T> T singleResult(List<T> list) {
        if(list.isEmpty()) {
            return null;
        }
        if(list.size() > 1) {
            throw new IllegalStateException("Got multiple results for query");
        }

        return list.get(0);
    }

    protected AsAccountFpo getAsAccount(int accountId, String propertyKey, String referencingObject) throws FbiException {
        AsAccountFpo asAccountFpo = getAsAccountRepository().findById(accountId);
        if(asAccountFpo == null || !asAccountFpo.isActiveFlag()) {
            asAccountFpo = getAsAccountRepository().findById(Integer.getInteger(propertyKey, -1));
        }

        if(asAccountFpo == null) {
            throw new FbiException(FbiMessage.GENERAL, "Unable to find default account for: " + propertyKey + " for a " + referencingObject + ".  Please go through the Accounting Configuration Wizard and specify an account.");
        }

        return asAccountFpo;
    }

    protected AsAccountFpo getDefaultAccount(PartFpo partFpo, boolean isCOGS, String referencingObject) throws FbiException {
        if(partFpo == null) {
            AsAccountFpo asAccount;

            if(isCOGS) {
                asAccount = getAsAccount(-1, SystemPropertyConst.ACCOUNT_SALES_RETAIL_ID.getName(), referencingObject);
            } else {
                asAccount = getAsAccount(-1, SystemPropertyConst.ACCOUNT_MISC_EXPENSE_ID.getName(), referencingObject);
            }

            return asAccount;
        }

        int partDefaultAccountId;
        String defaultAccount;

        if(isCOGS) {
            partDefaultAccountId = partFpo.getCogsAccountId();
            defaultAccount = SystemPropertyConst.ACCOUNT_COGS_ID.getName();
        } else {
            partDefaultAccountId = partFpo.getInventoryAccountId();

            switch(PartTypeConst.getConstant(partFpo.getTypeId())) {
                case CAPITAL:
                    defaultAccount = SystemPropertyConst.ACCOUNT_CAPITAL_EQUIPMENT_ID.getName();
                    break;
                case INTERNAL_USE:
                    defaultAccount = SystemPropertyConst.ACCOUNT_INTERNAL_USE_ID.getName();
                    break;
                case INVENTORY:
                    defaultAccount = SystemPropertyConst.ACCOUNT_INVENTORY_ASSET_ID.getName();
                    break;
                case LABOR:
                    defaultAccount = SystemPropertyConst.ACCOUNT_LABOR_ID.getName();
                    break;
                case NON_INVENTORY:
                    defaultAccount = SystemPropertyConst.ACCOUNT_NON_INVENTORY_ID.getName();
                    break;
                case OVERHEAD:
                    defaultAccount = SystemPropertyConst.ACCOUNT_OVERHEAD_ID.getName();
                    break;
                case SERVICE:
                    defaultAccount = SystemPropertyConst.ACCOUNT_SERVICE_ID.getName();
                    break;
                case MISC:
                    defaultAccount = SystemPropertyConst.ACCOUNT_MISC_EXPENSE_ID.getName();
                    break;
                case SHIPPING:
                    defaultAccount = SystemPropertyConst.ACCOUNT_SHIPPING_EXPENSE_ID.getName();
                    break;
                default:
                    return null;
            }
        }
        return getAsAccount(partDefaultAccountId, defaultAccount, referencingObject);
    }

    public Money getContactBalance(String contactName) throws FBException {
        Money balance = Money.ZERO;
        Contact contact;

        try {
            contact = singleResult(getConnectionDriver().getWhere(XeroEndPoints.CONTACTS, "Name", contactName).getContactsAsList());
        } catch(XeroApiException e) {
            throw new FBException(e);
        }
        if(contact != null && contact.getBalances() != null) {
            balance = new Money(contact.getBalances().getAccountsReceivable().getOutstanding().doubleValue());
            return balance;
        }

        return balance;
    }
}
