package com.peldatec.eve.modules.logic.integration;

import com.peldatec.client.common.EVEManager;
import com.peldatec.client.common.EVEManagerUtil;
import com.peldatec.common.CacheListType;
import com.peldatec.common.MethodConst;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.data.soitem.SOItem;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.common.versioning.Versioning;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.PluginModule;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.security.Encryptor;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.plugins.PluginDataFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.impl.product.ProductImpl;
import com.dortevia.fbo.product.Product;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.avalara.avatax.rest.client.AvaTaxClient;
import net.avalara.avatax.rest.client.AvaTaxClientException;
import net.avalara.avatax.rest.client.enums.AvaTaxEnvironment;
import net.avalara.avatax.rest.client.enums.DocumentType;
import net.avalara.avatax.rest.client.models.AddressLocationInfo;
import net.avalara.avatax.rest.client.models.AddressResolutionModel;
import net.avalara.avatax.rest.client.models.AddressValidationInfo;
import net.avalara.avatax.rest.client.models.AddressesModel;
import net.avalara.avatax.rest.client.models.AvaTaxMessage;
import net.avalara.avatax.rest.client.models.CreateTransactionModel;
import net.avalara.avatax.rest.client.models.LineItemModel;
import net.avalara.avatax.rest.client.models.TransactionModel;
import net.avalara.avatax.rest.client.models.ValidatedAddressInfo;

import org.apache.commons.codec.binary.Base64;

/**
 * <p>This class is responsible for communicating with the Avalara REST API to get tax values for orders.</p>
 */
public class LogicAvalara {
    public static final String AVALARA_MODULE_NAME = "Avalara";
    public static final String DATA_COMPANY_CODE = "companyCode";
    public static final String DATA_CONNECTED = "connected";
    public static final String DATA_ACCOUNT_NUMBER = "accountNumber";
    public static final String DATA_LICENSE_KEY = "licenseKey";
    public static final String DATA_USERNAME = "username";
    public static final String DATA_PASSWORD = "password";
    public static final String DATA_COMMIT = "commmit";
    public static final String PRODUCT_TAX_CODE = "AvaTax Tax Code";

    /** Name of the tax rate used for order discounts. */
    private static final String TAX_ORDER = "AvaTax Order";
    /** Name of the tax rate used for items. */
    private static final String TAX_LINE = "AVATAX";
    /** Encrypts and decrypts credentials. */
    private static final Encryptor ENCRYPTOR = Encryptor.getInstance();

    /** Max length of the transaction code field. */
    private static final int TRANSACTION_MODEL_CODE_LENGTH = 50;
    /** Max length of the transaction company code field. */
    private static final int TRANSACTION_MODEL_COMPANY_CODE_LENGTH = 50;
    /** Max length of the transaction customer code field. */
    private static final int TRANSACTION_MODEL_CUSTOMER_CODE_LENGTH = 50;
    /** Max length of the transaction exemption number field. */
    private static final int TRANSACTION_MODEL_EXEMPTION_NO_LENGTH = 25;
    /** Max length of the transaction currency code field. */
    private static final int TRANSACTION_MODEL_CURRENCY_CODE_LENGTH = 3;

    /** Max length of the address line 1 field. */
    private static final int ADDRESS_MODEL_LINE_1_LENGTH = 50;
    /** Max length of the address line 2 field. */
    private static final int ADDRESS_MODEL_LINE_2_LENGTH = 100;
    /** Max length of the address line 3 field. */
    private static final int ADDRESS_MODEL_LINE_3_LENGTH = 100;
    /** Max length of the address city field. */
    private static final int ADDRESS_MODEL_CITY_LENGTH = 50;
    /** Max length of the address zip field. */
    private static final int ADDRESS_MODEL_POSTAL_CODE_LENGTH = 11;

    /** Max length of the line item tax code field. */
    private static final int LINE_ITEM_MODEL_TAX_CODE_LENGTH = 25;
    /** Max length of the line item item code field. */
    private static final int LINE_ITEM_MODEL_ITEM_CODE_LENGTH = 50;
    /** Max length of the line item description field. */
    private static final int LINE_ITEM_MODEL_DESCRIPTION_LENGTH = 2096;

    private static String companyCode;
    private static boolean commit;

    private boolean connected;
    private String accountNum;
    private String licenseKey;
    private String username;
    private String password;
    private String sysUserName;

    /** The id for the tax rate used for order discount items. */
    private int taxOrderId;
    /** The id for the tax rate used for items. */
    private int taxLineId;

    /**
     * Constructor for the Avalara rules module.
     *
     * @param logicPlugins The plugin logic for retrieving plugin data.
     */
    public LogicAvalara(LogicPlugins logicPlugins) {
        // A null argument leaves the object unconfigured and not connected, with no credentials
        // and tax ids of 0.
        if (logicPlugins == null) {
            return;
        }

        // set the current user name
        SysUserFpo user = (SysUserFpo)CacheListType.USER.getFbData(logicPlugins.getUserID());
        if (user != null) {
            this.sysUserName = user.getUserName();
        }

        Map<String, String> dataMap = getPluginData(logicPlugins);
        initSettings(dataMap);
    }

    /**
     * Constructor for the Avalara rules module.
     *
     * @param pluginModule The plugin module for retrieving plugin data.
     */
    public LogicAvalara(PluginModule pluginModule) {
        if (pluginModule == null) {
            return;
        }

        // set the current user name
        SysUserFpo user = (SysUserFpo)CacheListType.USER.getFbData(pluginModule.getUserID());
        if (user != null) {
            this.sysUserName = user.getUserName();
        }

        Map<String, String> dataMap = getPluginData(pluginModule);
        initSettings(dataMap);
    }

    /**
     * Constructor for the Avalara carts module.
     *
     * @param eveManager The eve manager from the carts module.
     */
    public LogicAvalara(EVEManager eveManager) {
        if (eveManager == null) {
            return;
        }

        // This constructor has no null check on getUserCredentials.
        this.sysUserName = eveManager.getUserCredentials().getUsername();
        Map<String, String> dataMap = getPluginData(eveManager);
        initSettings(dataMap);
    }

    /**
     * Constructor for specifying credentials directly. This is used in the Plugin App.
     *
     * @param accountNum Account to access the Avalara REST API.
     * @param licenseKey License key associated with the account.
     * @param username Username to access the Avalara REST API.
     * @param password Password to access the Avalara REST API.
     * @param companyCode The company code associated with the company (set within Avalara).
     *
     */
    public LogicAvalara(String accountNum, String licenseKey, String username, String password, String companyCode) {
        this.setData(accountNum, licenseKey, username, password, companyCode);
        this.sysUserName = "Plugin";
    }

    /**
     * Initializes the settings for the plugin data.
     *
     * @param dataMap The plugin data map.
     */
    private void initSettings(Map<String, String> dataMap) {
        // The commit flag and company code are static, so loading any instance changes them for
        // every LogicAvalara, including the static buildSalesOrderTaxRequest. A key that is
        // missing keeps the earlier value.
        if (dataMap.get(DATA_COMMIT) != null) {
            commit = Boolean.parseBoolean(dataMap.get(DATA_COMMIT));
        }

        if (dataMap.get(DATA_COMPANY_CODE) != null) {
            companyCode = dataMap.get(DATA_COMPANY_CODE);
        }

        this.connected = Boolean.parseBoolean(dataMap.get(DATA_CONNECTED));
        // Credentials and tax ids are only loaded when the stored data says the module is
        // connected. Otherwise taxOrderId and taxLineId stay at 0.
        if (this.connected) {
            this.setData(dataMap.get(DATA_ACCOUNT_NUMBER),
                    dataMap.get(DATA_LICENSE_KEY),
                    dataMap.get(DATA_USERNAME),
                    dataMap.get(DATA_PASSWORD),
                    dataMap.get(DATA_COMPANY_CODE));
            this.findTaxes();
        }
    }

    /**
     * @return Returns whether or not the module can be used.
     */
    public boolean isConnected() {
        return this.connected;
    }

    /**
     * @return Returns the tax order id.
     */
    public int getTaxOrderId() {
        return this.taxOrderId;
    }

    /**
     * @return Returns the tax line id.
     */
    public int getTaxLineId() {
        return this.taxLineId;
    }

    /**
     * Finds the id for the Avalara taxes.
     */
    private void findTaxes() {
        List<TaxRateSearch> taxRateList = CacheListType.TAX.getList();
        // Matches the tax rates by exact name. When several rates share a name, the last one in
        // the list wins.
        for (TaxRateSearch taxRate : taxRateList) {
            if (TAX_ORDER.equals(taxRate.getName())) {
                this.taxOrderId = taxRate.getId();
            } else if (TAX_LINE.equals(taxRate.getName())) {
                this.taxLineId = taxRate.getId();
            }
        }
    }

    /**
     * Sets the data from the plugin.
     *
     * @param accountNum Account to access the Avalara REST API.
     * @param licenseKey License key associated with the account.
     * @param username Username to access the Avalara REST API.
     * @param password Password to access the Avalara REST API.
     * @param companyCode The company code associated with the company (set within Avalara).
     */
    private void setData(String accountNum, String licenseKey, String username, String password, String companyCode) {
        // The stored values are encrypted, so they are decrypted here. The Plugin App constructor
        // also passes its arguments through this decryption.
        this.accountNum = ENCRYPTOR.decrypt(accountNum);
        this.licenseKey = ENCRYPTOR.decrypt(licenseKey);
        this.username = ENCRYPTOR.decrypt(username);
        this.password = ENCRYPTOR.decrypt(password);
        LogicAvalara.companyCode = companyCode;
    }

    /**
     * @param eveManager An EVE manager instance.
     *
     * @return Returns the plugin data associated with the Avalara module.
     */
    private Map<String, String> getPluginData(EVEManager eveManager) {
        EVEvent request = eveManager.createRequest(MethodConst.GET_PLUGIN_DATA);
        request.add(KeyConst.NAME, AVALARA_MODULE_NAME);
        request.add(KeyConst.GROUP, "");
        EVEvent response = eveManager.sendAndWait(request);

        List<PluginDataFpo> dataList = response.getList(KeyConst.PLUGIN_DATA, PluginDataFpo.class);
        Map<String, Map<String, String>> dataMap = LogicPlugins.getData(dataList);
        if (dataMap.isEmpty()) {
            return new HashMap<>();
        }

        // Only the first group's data is used, whatever the number of groups.
        return dataMap.values().iterator().next();
    }

    /**
     * @param pluginModule A plugin module instance.
     *
     * @return Returns the plugin data associated with the Avalara module.
     */
    private Map<String, String> getPluginData(PluginModule pluginModule) {
        return this.getPluginData(pluginModule.getLogicPlugins());
    }

    /**
     * @param logicPlugins A plugin logic instance.
     *
     * @return Returns the plugin data associated with the Avalara module.
     */
    private Map<String, String> getPluginData(LogicPlugins logicPlugins) {
        List<PluginDataFpo> dataList = logicPlugins.getData(AVALARA_MODULE_NAME, "", null);
        Map<String, Map<String, String>> dataMap = LogicPlugins.getData(dataList);
        if (dataMap.isEmpty()) {
            return new HashMap<>();
        }

        return dataMap.values().iterator().next();
    }

    /**
     * Connects to the Avalara REST API to get the tax rates by postal code in the USA.
     *
     * @return whether the test was successful or not
     */
    public boolean testConnection() {
        try {
            // Any successful rate lookup proves that the credentials work. The postal code is only
            // a fixed sample, and the result is ignored.
            this.getAvaTaxClient().taxRatesByPostalCode("USA", "84097");
            this.connected = true;
        }
        catch (Exception e) {
            AvalaraLogger.error(e.getMessage(), e);
            this.connected = false;
        }

        return this.connected;
    }

    /**
     * Calculates the discount amount from the items in the list.
     *
     * @param soItemList The items on the sales order.
     *
     * @return Returns the discount amount from the order items.
     */
    public static Money getOrderDiscount(List<SOItem> soItemList) {
        // calculate the total discount amount
        Money discountAmount = Money.ZERO;
        for (SOItem soItem : soItemList) {
            if (soItem.getType() == SOItemTypeConst.DISCOUNT_AMOUNT) {
                discountAmount = discountAmount.add(soItem.getTotalPrice());
            }
        }

        return discountAmount;
    }

    /**
     * Determines if the order item discount refers to a nested subtotal or not. A nested subtotal is a subtotal
     * that encapsulates one or more subtotals (a flat percentage discount line refers to only one subtotal, but a
     * flat amount discount refers to all subtotals). This line item must correspond to a subtotal line item, that
     * ideally only contains one or more percent discount lines.
     *
     * @param soItemList A list of all the items on the order.
     * @param index The index of the line item to be checked.
     *
     * @return true if it applies to a nested subtotal, false otherwise.
     */
    public static boolean isAppliedToNestedSubtotal(List<SOItem> soItemList, int index) {
        // the index needs to be between the discount and subtotal
        if (index <= 0 || index >= soItemList.size()) {
            return false;
        }

        // find the beginning of the subtotal and verify that we didn't pass a leading item
        while (index >= 0 && soItemList.get(index).getType() != SOItemTypeConst.SUBTOTAL) {
            switch (soItemList.get(index).getType()) {
                case DISCOUNT_AMOUNT:
                case DISCOUNT_PERCENTAGE:
                    index--;// keep looking
                    break;
                default:// found something other than a percentage discount before the subtotal
                    return false;
            }
        }

        // check to see if anything is to this subtotal
        for (int i = index - 1; i >= 0; i--) {
            switch (soItemList.get(i).getType()) {
                // if we find any leading items then it's not a nested discount
                case SALE:
                case MISC_SALE:
                case DROP_SHIP:
                case CREDIT_RETURN:
                case MISC_CREDIT:
                case ASSOC_PRICE:
                case SHIPPING:
                case TAX:
                case KIT:
                case NOTE:
                    return false;
                // if we found the previous subtotal then the item belongs to a range of subtotals
                case SUBTOTAL:
                    return true;
            }
        }

        return true;
    }

    /**
     * Builds a tax request used to create a TaxRequest.
     *
     * @param fromAddress The address to ship the order from.
     * @param shipToAddress The address to ship the order to.
     * @param docType The type of order document.
     * @param so The sales order.
     * @param lineItemList The current line items on the order that cost the customer money.
     * @param invoiceNumber The invoice number (optional).
     * @param orderDiscount The order discount amount.
     *
     * @return a createTransactionModel object containing the request
     */
    public static CreateTransactionModel buildSalesOrderTaxRequest(AddressLocationInfo fromAddress,
                                                                   AddressLocationInfo shipToAddress,
                                                                   DocumentType docType,
                                                                   SO so,
                                                                   List<LineItemModel> lineItemList,
                                                                   String invoiceNumber,
                                                                   Money orderDiscount) {

        CreateTransactionModel createTransactionModel = new CreateTransactionModel();
        createTransactionModel.setCustomerCode(Util.trimString(so.getCustomerName(), TRANSACTION_MODEL_CUSTOMER_CODE_LENGTH));
        // The transaction date is the order's last-modified date, not the current date.
        createTransactionModel.setDate(so.getSoFpo().getDateLastModified());
        createTransactionModel.setCompanyCode(Util.trimString(companyCode, TRANSACTION_MODEL_COMPANY_CODE_LENGTH));
        createTransactionModel.setCode(Util.trimString(invoiceNumber, TRANSACTION_MODEL_CODE_LENGTH));
        createTransactionModel.setCommit(commit);
        createTransactionModel.setType(docType);
        // Avalara expects a positive discount, but discount lines total a negative amount, so the
        // absolute value is used.
        createTransactionModel.setDiscount(orderDiscount.abs().bigDecimalValue());
        if (UtilCurrency.isMultiCurrency()) {
            // set the currency if we know what to pass it in
            if(EVEManagerUtil.getEveManager() == null){// used by api
                //we can not rely on the soFpo.getCustomer() because it may return null
                //use CacheListType.CURRENCY instead because it may return something
                CurrencyFpo currencyFpo = (CurrencyFpo) CacheListType.CURRENCY.getFbData(so.getSoFpo().getCurrencyId());
                if (currencyFpo != null) {
                    createTransactionModel.setCurrencyCode(currencyFpo.getCode());
                }
            }else if (so.getCustomerCurrency() != null) {// normal usage in carts
                // The currency code is trimmed to 3 characters here, but the code taken from the
                // cache above is sent as it is.
                createTransactionModel.setCurrencyCode(Util.trimString(so.getCustomerCurrency().getCode(), TRANSACTION_MODEL_CURRENCY_CODE_LENGTH));
            }
        }

        // set the tax exemption if we have one
        if (so.getCustomerFpo() != null && !Util.isEmpty(so.getCustomerFpo().getTaxExemptNumber())) {
            createTransactionModel.setExemptionNo(Util.trimString(so.getCustomerFpo().getTaxExemptNumber(), TRANSACTION_MODEL_EXEMPTION_NO_LENGTH));
        }

        AddressesModel addressesModel = new AddressesModel();
        addressesModel.setShipTo(shipToAddress);
        addressesModel.setShipFrom(fromAddress);

        createTransactionModel.setAddresses(addressesModel);// REQUIRED
        // The lines are copied, so later changes to the caller's list do not change the request.
        createTransactionModel.setLines(new ArrayList<LineItemModel>(lineItemList));// REQUIRED

        return createTransactionModel;
    }

    /**
     * Creates the taxable line item models respective to the sales order.
     *
     * @param so The sales order.
     * @param discounted Whether or not the order is discounted. If this is true, the COS calculation in
     *                   Avalara should include discounts.
     *
     * @return a list of taxable line items
     */
    public static List<LineItemModel> createTaxableLineItemModels(SO so, boolean discounted) {
        Map<Integer, LineItemModel> soToAvalaraItemMap = new HashMap<>();
        List<LineItemModel> avalaraLineList = new ArrayList<>();

        // add all line items that will cost the customer money
        List<SOItem> soItemList = so.getSoItems();
        for (int i = 0; i < soItemList.size(); i++) {
            SOItem soItem = soItemList.get(i);
            SalesOrderItemFpo soItemFpo = soItem.getSalesOrderItemFpo();

            // Amount discounts are never sent as lines. They are passed once for the whole order
            // through the transaction discount, see getOrderDiscount.
            if (!soItemFpo.isTaxableFlag() || soItemFpo.getTypeId() == SOItemTypeConst.DISCOUNT_AMOUNT.getId()) {
                continue;
            }

            // distribute the discount amount if there is a tax line to add or reduce it's bill
            if (soItem.getType() == SOItemTypeConst.DISCOUNT_PERCENTAGE && !avalaraLineList.isEmpty()) {

                // if the discount pertains to the previous line item, we can fold it onto what has already been created
                if (!isAppliedToSubtotal(soItemList, i - 1)) {
                    LineItemModel discountedLine = avalaraLineList.get(avalaraLineList.size() - 1);
                    discountedLine.setAmount(discountedLine.getAmount().add(soItem.getTotalPrice().bigDecimalValue()));

                    continue;
                } else {//  determine out how much this affects the previous subtotal
                    // A discount on a single subtotal is spread over that subtotal's lines, and
                    // the discount line itself is not sent. A nested subtotal falls through, and
                    // the discount is sent as its own line.
                    if (!isAppliedToNestedSubtotal(soItemList, i - 1)) {
                        distributePercentageDiscount(soToAvalaraItemMap, soItemList, i);

                        continue;// do not add the percent discount line item
                    }
                }
            }

            // get the product code to be used in the line item
            String avalaraProductCode = getAvalaraProductCode(soItemFpo, null);
            // Passing 0 makes the line number the order's own line item number.
            LineItemModel avalaraLine = buildAvalaraLine(soItemFpo,
                    soItemFpo.getQtyToFulfill(),
                    soItemFpo.getTotalPrice(),
                    avalaraProductCode,
                    0,
                    discounted);

            avalaraLineList.add(avalaraLine);
            // The map is keyed by getBestID so that distributePercentageDiscount can find the
            // Avalara line for each order item inside a subtotal.
            soToAvalaraItemMap.put(soItem.getBestID(), avalaraLine);
        }

        return avalaraLineList;
    }

    /**
     * Distributes the percentage discount over the line items of the subtotal it applies to.
     *
     * @param soToAvalaraItemMap A map that maps a sales order item id to an avalara line item.
     * @param soItemList The list of items on the order. This is used to look up the subtotal and corresponding line
     *                   items.
     * @param index The index of the line item to be checked.
     */
    public static void distributePercentageDiscount(Map<Integer, LineItemModel> soToAvalaraItemMap,
                                                    List<SOItem> soItemList,
                                                    int index) {
        // verify that the index is within bounds
        if (index <= 0 || index >= soItemList.size()) {
            return;
        }

        // calculate the total discount amount (this assumes consecutive discount lines)
        Money totalDiscount = Money.ZERO;
        // Sums every consecutive percentage-discount line starting at index, stepping over
        // amount-discount lines and stopping at the first other type. For example, two percentage
        // lines of -5.00 and -3.00 give a total of -8.00.
        for (int i = index; i < soItemList.size(); i++) {
            SOItem soItem = soItemList.get(i);

            if (soItem.getType() == SOItemTypeConst.DISCOUNT_PERCENTAGE) {
                totalDiscount = totalDiscount.add(soItem.getTotalPrice());
            } else if (soItem.getType() != SOItemTypeConst.DISCOUNT_AMOUNT) {
                break;
            }
        }

        // get the subtotal
        while (soItemList.get(index).getType() != SOItemTypeConst.SUBTOTAL) {
            index--;

            // bail out if there are no tax lines we need to modify or there are multiple discount lines
            if (index < 0 || soItemList.get(index).getType() == SOItemTypeConst.DISCOUNT_PERCENTAGE) {
                return;
            }
        }

        // bail out if the total price is zero
        Money subtotalAmount = soItemList.get(index).getTotalPrice();
        // A zero subtotal would make the ratio a division by zero, so the discount is not spread.
        if (subtotalAmount.isZero()) {
            return;
        }

        // distribute the discount amount according to previous tax lines
        Money discountRemainder = totalDiscount;
        LineItemModel firstAvalaraItem = null;

        // modify each line item that this discount determines (this disregards free item lines)
        for (int i = index - 1; i >= 0 && soItemList.get(i).getType() != SOItemTypeConst.SUBTOTAL; i--) {
            LineItemModel avalaraItem = soToAvalaraItemMap.get(soItemList.get(i).getBestID());
            if (avalaraItem != null) {
                if (firstAvalaraItem == null) {
                    firstAvalaraItem = avalaraItem;
                }

                Money itemAmount = new Money(avalaraItem.getAmount());
                // Each line's share is its current amount divided by the subtotal. For example, a
                // line of 60.00 under a subtotal of 100.00 with a total discount of -8.00 gets a
                // ratio of 0.6 and a discount of -4.80.
                double ratio = itemAmount.divide(subtotalAmount);
                Money itemDiscount = totalDiscount.multiply(ratio).round();

                avalaraItem.setAmount(new Money(avalaraItem.getAmount()).add(itemDiscount).bigDecimalValue());

                discountRemainder = discountRemainder.subtract(itemDiscount);
            }
        }

        // add any extra discounted onto the first tax line item
        if (!discountRemainder.isZero() && firstAvalaraItem != null) {
            firstAvalaraItem.setAmount(firstAvalaraItem.getAmount().add(discountRemainder.bigDecimalValue()));
        }
    }

    /**
     * Determines if the item itself applies to the previous subtotal. This tells whether or not the item itself
     * modifies anything before it.
     *
     * @param soItemList A list of all the items on the order.
     * @param index The index of the line item to be checked.
     *
     * @return true if it applies to a subtotal, false otherwise
     */
    public static boolean isAppliedToSubtotal(List<SOItem> soItemList, int index) {
        // verify that the index is within bounds
        if (index < 0 || index >= soItemList.size()) {
            return false;
        }

        // check to see if anything is to this subtotal
        for (int i = index; i >= 0; i--) {
            switch (soItemList.get(i).getType()) {
                case SUBTOTAL:
                    return true;

                // if we find any leading items then it's not a nested discount
                case SALE:
                case MISC_SALE:
                case DROP_SHIP:
                case CREDIT_RETURN:
                case MISC_CREDIT:
                case ASSOC_PRICE:
                case SHIPPING:
                case TAX:
                case KIT:
                case NOTE:
                    return false;
            }
        }

        return false;
    }

    /**
     * @param itemFpo The fpo version of the sales order item.
     * @param quantity The quantity from this sales order to tax.
     * @param price The sell price of the product from the sales order to tax.
     * @param productCode The product code used to look up the tax code of the product in Avalara.
     * @param lineNum The order item index starting at 1. If 0, the line item position is used instead.
     * @param discounted Whether this line item is discounted. If discounted, the COS calculation includes discounts.
     *
     * @return A line item to be used in the tax request meant for Avalara.
     */
    public static LineItemModel buildAvalaraLine(SalesOrderItemFpo itemFpo, Quantity quantity, Money price, String productCode, int lineNum, boolean discounted) {
        LineItemModel avalaraLine = new LineItemModel();
        if (lineNum == 0) {
            avalaraLine.setNumber(Integer.toString(itemFpo.getSoLineItem()));
        } else {
            avalaraLine.setNumber(Integer.toString(lineNum));
        }

        avalaraLine.setItemCode(Util.trimString(itemFpo.getProductNum(), LINE_ITEM_MODEL_ITEM_CODE_LENGTH));
        avalaraLine.setQuantity(quantity.bigDecimalValue());
        avalaraLine.setAmount(price.bigDecimalValue());
        avalaraLine.setDescription(Util.trimString(itemFpo.getDescription(), LINE_ITEM_MODEL_DESCRIPTION_LENGTH));
        avalaraLine.setDiscounted(discounted);

        // don't send the tax code of the product if it is a misc item, since they are all going to be the same
        if (itemFpo.getProductId() <= 0) {
            return avalaraLine;
        }

        avalaraLine.setTaxCode(Util.trimString(productCode, LINE_ITEM_MODEL_TAX_CODE_LENGTH));

        return avalaraLine;
    }

    /**
     * @param itemFpo The sales order item fpo.
     * @param objectManager An object manager instance.
     *
     * @return Returns the Avalara product code for the given item fpo.
     */
    public static String getAvalaraProductCode(SalesOrderItemFpo itemFpo, ObjectManager objectManager) {
        // for online carts
        if (EVEManagerUtil.getEveManager() != null) {
            EVEvent request = EVEManagerUtil.getEveManager().createRequest(MethodConst.GET_PRODUCT_DETAILS);
            request.add("ID", itemFpo.getProductId());

            EVEvent response = EVEManagerUtil.getEveManager().sendAndWait(request);
            // Only a response of message type 102 is read for custom fields. Any other type gives
            // null.
            if (response.getMessageType() == 102) {
                List<CustomField> customFieldList = response.getList(KeyConst.CUSTOM_FIELDS, CustomField.class);
                return getAvalaraProductCode(customFieldList);
            }
        } else if (objectManager != null) {// for sales orders in the API
            // get the list of custom fields
            Product product = new ProductImpl();
            product.setID(itemFpo.getProductId());
            List<CustomField> customFieldList = objectManager.getCustomFields(product, true);
            return getAvalaraProductCode(customFieldList);
        }

        return null;
    }

    /**
     * @param customFieldList The list of custom fields to search through.
     *
     * @return Returns the Avalara custom field value from the custom field list, null if not found.
     */
    private static String getAvalaraProductCode(List<CustomField> customFieldList) {
        for (CustomField customField : customFieldList) {
            if (LogicAvalara.PRODUCT_TAX_CODE.equalsIgnoreCase(customField.getName())) {
                return customField.getInfo();
            }
        }

        return null;
    }

    /**
     * Builds an AddressLocationInfo object from a valid AddressFpo.
     *
     * @param addressFpo a valid AddressFpo
     *
     * @return an AddressLocationInfo object based off of an AddressFpo
     */
    public static AddressLocationInfo buildAvalaraAddressLocationInfo(AddressFpo addressFpo) {
        AddressValidationInfo addressValidationInfo = buildAvalaraAddressValidationInfo(addressFpo);

        AddressLocationInfo addressInfo = new AddressLocationInfo();
        addressInfo.setLine1(addressValidationInfo.getLine1());
        addressInfo.setLine2(addressValidationInfo.getLine2());
        addressInfo.setLine3(addressValidationInfo.getLine3());
        addressInfo.setCity(addressValidationInfo.getCity());
        addressInfo.setRegion(addressValidationInfo.getRegion());
        addressInfo.setPostalCode(addressValidationInfo.getPostalCode());
        addressInfo.setCountry(addressValidationInfo.getCountry());

        return addressInfo;
    }

    /**
     * Builds an AddressValidationInfo object based on a given AddressFpo.
     *
     * @param addressFpo an AddressFpo object
     *
     * @return an AddressValidationInfo object built based on the passed in AddressFpo object
     */
    public static AddressValidationInfo buildAvalaraAddressValidationInfo(AddressFpo addressFpo) {
        AddressValidationInfo addressValidationInfo = new AddressValidationInfo();

        // A street with no newline becomes line 1 only, and extra lines after the third are
        // dropped.
        String[] lines = addressFpo.getStreet().split("\n");
        addressValidationInfo.setLine1(Util.trimString(lines[0], ADDRESS_MODEL_LINE_1_LENGTH));
        if (lines.length >= 2) {
            addressValidationInfo.setLine2(Util.trimString(lines[1], ADDRESS_MODEL_LINE_2_LENGTH));
        }
        if (lines.length >= 3) {
            addressValidationInfo.setLine3(Util.trimString(lines[2], ADDRESS_MODEL_LINE_3_LENGTH));
        }

        addressValidationInfo.setCity(Util.trimString(addressFpo.getCity(), ADDRESS_MODEL_CITY_LENGTH));
        addressValidationInfo.setPostalCode(Util.trimString(addressFpo.getZip(), ADDRESS_MODEL_POSTAL_CODE_LENGTH));

        // State and country are sent as codes and are not trimmed.
        if (addressFpo.getState() != null) {
            addressValidationInfo.setRegion(addressFpo.getState().getCode());
        }
        if (addressFpo.getCountry() != null) {
            addressValidationInfo.setCountry(addressFpo.getCountry().getCode());
        }

        return addressValidationInfo;
    }

    /**
     * Sends the transaction request to Avalara and returns the total tax of the resulting transaction.
     *
     * @param request a valid CreateTransactionModel object
     *
     * @return the total tax of the transaction, or null if no transaction was returned
     * @throws FbiException when an error occurs sending the request or parsing the response.
     */
    public Money getTax(CreateTransactionModel request) throws FbiException {
        // send the request
        try {
            TransactionModel response = this.getAvaTaxClient().createTransaction("InventoryApp", request);
            // A null response returns null instead of a zero tax, so callers must check for it.
            if (response == null) {
                return null;
            }

            return new Money(response.getTotalTax());
        } catch (AvaTaxClientException e) {
            // Uses the error message from Avalara's error result instead of the exception's own
            // message.
            throw new FbiException(e.getErrorResult().getError().getMessage(), e);
        }  catch (Exception e) {
            throw new FbiException(e.getMessage(), e);
        }
    }

    /**
     * Validates an address and returns a ValidatedAddressInfo object if the address is valid.
     *
     * @param addressValidationInfo an AddressValidationInfo object
     *
     * @return a ValidatedAddressInfo object containing details about a valid address
     * @throws FbiException when the address is too long, is invalid, or Avalara isn't valid.
     */
    public ValidatedAddressInfo validateAddress(AddressValidationInfo addressValidationInfo) throws FbiException {
        AddressResolutionModel response;

        // send the request
        try {
            response = this.getAvaTaxClient().resolveAddressPost(addressValidationInfo);
        } catch (AvaTaxClientException e) {
            throw new FbiException(e.getErrorResult().getError().getMessage(), e);
        } catch (Exception e) {
            throw new FbiException(e.getMessage(), e);
        }

        // check for errors such as the address not being found
        if (!Util.isEmpty(response.getMessages())) {
            AvaTaxMessage message = response.getMessages().get(0);

            if (Util.isEmpty(message.getDetails())) {
                throw new FbiException(FbiMessage.GENERAL, message.getSummary());
            } else {
                throw new FbiException(FbiMessage.GENERAL, message.getDetails());
            }
        }

        // Returns the first candidate Avalara gives back, or null when it gives none.
        if (response.getValidatedAddresses().size() > 0) {
            return response.getValidatedAddresses().get(0);
        }

        return null;
    }

    /**
     * @return Creates an Avalara REST client.
     */
    private AvaTaxClient getAvaTaxClient() {
        // A new client is built for every call. The sandbox is used only when the dev testing
        // property is set.
        AvaTaxEnvironment environment = AvaTaxEnvironment.Production;
        if (SystemPropertyConst.FB_DEV_TESTING.getBoolean()) {
            environment = AvaTaxEnvironment.Sandbox;
        }

        AvaTaxClient client = new AvaTaxClient("InventoryApp",  // name
                                               new Versioning().getInstalledVersion(), // version
                                               this.sysUserName, // user id
                                               environment); // environment

        // authenticate with username and password, or with the account number and license key
        if (Util.isEmpty(this.accountNum)) {
            client.withSecurity(this.username, this.password);
        } else {
            client.withSecurity(this.getAuthToken());
        }

        return client;
    }

    /**
     * @return Returns a base 64 encoded security token built from the account number and license key.
     */
    private String getAuthToken() {
        // Builds the credentials as the UTF-8 bytes of "account:license", encoded in Base64.
        byte[] tokenBytes = (this.accountNum + ":" + this.licenseKey).getBytes(Util.CHARSET_UTF8);
        return Base64.encodeBase64String(tokenBytes);
    }

    /**
     * Logging utility class.
     */
    private static final class AvalaraLogger {
        private static final String TAG = "Avalara";

        public static void error(String message, Throwable throwable) {
            FBLogger.error(TAG + " - " + message + " - " + throwable.getMessage(), throwable);
        }

        public static void error(String message) {
            FBLogger.error(TAG + " - " + message);
        }

        public static void info(String message) {
            FBLogger.info(TAG + " - " + message);
        }

        public static void debug(String message) {
            FBLogger.debug(TAG + " - " + message);
        }
    }
}
