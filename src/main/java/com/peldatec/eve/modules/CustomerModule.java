package com.peldatec.eve.modules;

import com.peldatec.common.CacheListType;
import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.customer.LogicCustomer;
import com.peldatec.eve.modules.logic.payment.LogicCardOnFile;
import com.peldatec.eve.modules.logic.payment.LogicWallet;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounts.AccountGroupFpo;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.payment.WalletFpo;
import com.dortevia.fbdata.payment.WalletPaymentFpo;
import com.dortevia.fbdata.sales.CustomerSearchImpl;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.Customer;
import com.dortevia.fbo.impl.payment.PaymentProfile;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.exception.ExceptionMain;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;
import com.jdc.components.DefaultListItem;
import com.jdc.components.ListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@SuppressWarnings({ "UtilityClass", "SameNameButDifferent" })
@Service
@Controller
public class CustomerModule extends BaseModule {

    /** Key for customer id **/
    public static final String KEY_CUSTOMER_ID                 = "customer ID";

    /** Key for customer name **/
    public static final String KEY_CUSTOMER_NAME               = "name";

    /** Key for street address **/
    public static final String KEY_CUSTOMER_STREET             = "street";

    /** Key for customer number or abbr **/
    public static final String KEY_CUSTOMER_NUMBER             = "customerNumber";

    /** Key for customer parent **/
    public static final String KEY_CUSTOMER_PARENT             = "customerParent";

    /** Key for customer state **/
    public static final String KEY_CUSTOMER_STATE              = "state";

    /** Key for customer city **/
    public static final String KEY_CUSTOMER_CITY               = "city";

    /** Key for customer zip code **/
    public static final String KEY_CUSTOMER_ZIP                = "zipcode";

    /** Key for customer address **/
    public static final String KEY_CUSTOMER_ADDRESS_NAME       = "addressName";


    /** Key for customer address data **/
    public static final String KEY_CUSTOMER_ADDRESS_DATA       = "addressData";

    /** Flag: is unique name? **/
    public static final String KEY_NAME_UNIQUE                 = "nameIsUnique";

    /** Flag for: is a unique number? **/
    public static final String KEY_NUMBER_UNIQUE               = "numberIsUnique";

    /** Flag: is job depth under the limit? **/
    public static final String KEY_JOB_DEPTH                   = "jobDepthUnderLimit";


    /** Key: customer **/
    public static final String KEY_CUSTOMER                    = "customer";

    /** Key: number **/
    public static final String KEY_NUMBER                      = "number";

    /** Key: account group **/
    public static final String KEY_ACCOUNT_GROUP               = "account groups";

    /** Key: customer group **/
    public static final String KEY_CUSTOMER_GROUP              = "customer group";

    /** Key: salesman **/
    public static final String KEY_SALESMAN                    = "salesman";


    /** Key: group list **/
    public static final String KEY_GROUP_LIST                  = "group list";

    /** Key: show active **/
    public static final String KEY_SHOW_ACTIVE                 = "Show Active";

    /** Key: Show Inactive **/
    public static final String KEY_SHOW_INACTIVE               = "Show Inactive";


    /** Key: show all **/
    public static final String KEY_SHOW_ALL                    = "Show All";

    /** Key: show related **/
    public static final String KEY_SHOW_RELATED                = "Show Related";

    /** Key: show active status **/
    public static final String KEY_SHOW_ACTIVE_STATUS          = "activeStatus";


    /** Error: name has ':' **/
    public static final String ERROR_CUSTOMER_NAME             = "Customer job name cannot have a ':' in the name.";

    @Autowired
    private LogicCustomer logicCustomer;

    //EVE data service objects
    @Autowired
    private LogicWallet logicWallet;

    @Autowired
    private LogicCardOnFile logicCardOnFile;
    
    /**
     * Creates a new instance of CustomerModule
     */
    @SuppressWarnings("unused")
    public CustomerModule() {

        super();

        // Binds this module to the customer module entry and the customer record type, which the
        // base class uses for tables and record-level work.
        setModuleDetails(Module.CUSTOMER);
        setTableId(RecordTypeConst.CUSTOMER.getId());
    }

    // Builds both shared caches when the module starts, after the base class has finished its own
    // setup.
    @SuppressWarnings({ "OverridableMethodCallDuringObjectConstruction", "OverriddenMethodCallDuringObjectConstruction" })
    @Override
    public void onInit() {

        // The base setup runs first so that the repositories used by the cache loaders are ready.
        super.onInit();
        setupCustomerGroupCache();
        setupCustomerCache();
    }

    /**
     * Is the customer unique?
     *
     * @param event the customerExists event object
     *
     * @return returns an event object of CALL_RESPONSE
     *
     *         (by encoding the name to be unique, the number to be unique, and
     *         the job depth below the max max-level)
     * @docbook
     <methodName id="customerExists" primaryObject="Customer">
         <description>
             Checks name, number and job depth for customer
         </description>
         <call>customerExists</call>
         <response>CALL_RESPONSE</response>
         <arg argName="name" keyConst="CUSTOMER_NAME" dataType="String" required="true">
             Name to check
         </arg>
          <arg argName="customerNumber" keyConst="CUSTOMER_NUMBER" dataType="String" required="true">
             Abbreviation to check
          </arg>
         <arg argName="customerParent" dataType="int" required="true">
             Customer id
         </arg>
         <return argName="nameIsUnique" keyConst="KEY_NAME_UNIQUE" dataType="int">
             Indicates whether the customer name is <wbr/>unique
         </return>
         <return argName="numberIsUnique" keyConst="KEY_NUMBER_UNIQUE" dataType="int">
             Indicates whether the customer number is <wbr/>unique
         </return>
         <return argName="jobDepthUnderLimit" keyConst="KEY_JOB_DEPTH" dataType="boolean">
             Indicates whether the job can go deeper
         </return>
     </methodName>
     * @method customerExists
     */
    @ClientCalled(methodName = MethodConst.CUSTOMER_EXISTS)
    public EVEvent customerExists(final EVEvent event) {

        // The response keeps the request's context; 102 is the call-response code used throughout
        // this module.
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);

        // Passing 0 as the middle argument asks for the name check without leaving any existing
        // customer out of it. The name is checked only among the customers under the given parent,
        // so the same job name may appear under different parents.
        response.add(KEY_NAME_UNIQUE, this.logicCustomer.customerExists(event.getString(KEY_CUSTOMER_NAME), 0, event
                .getInt(KEY_CUSTOMER_PARENT)));
        // Unlike the name, the number is checked across all customers, with no parent scope.
        response.add(KEY_NUMBER_UNIQUE, this.logicCustomer.customerNumberExists(event.getString(KEY_CUSTOMER_NUMBER), 0));
        // Shows whether a new job may still be added under the given parent without going past the
        // depth limit.
        response.add(KEY_JOB_DEPTH, this.logicCustomer.customerJobDepth(event.getInt(KEY_CUSTOMER_PARENT)));
        return response;
    }

    /**
     * Retrieves a list of customers based on the parameters given
     *
     * @param event the getCustomerList event object
     *
     * @return returns an event object of CALL_RESPONSE
     *
     * (containing a collection of {@link CustomerSearchImpl} objects in the event
     * object)
     *
     * @docbook
     <methodName id="getCustomerList" primaryObject="Customer">
         <description>
             Get customer list by passing multiple arguments
         </description>
         <call>getCustomerList</call>
         <response>CALL_RESPONSE</response>
         <arg argName="name" keyConst="CUSTOMER_NAME" dataType="String" required="true">
             Name to check
         </arg>
         <arg argName="street" keyConst="CUSTOMER_STREET" dataType="String" required="true">
              Street to check
         </arg>
         <arg argName="number" keyConst="KEY_NUMBER" dataType="String" required="false">
             Number to check
         </arg>
         <arg argName="city" keyConst="CUSTOMER_CITY" dataType="String" required="false">
             City to check
         </arg>
         <arg argName="state" keyConst="CUSTOMER_STATE" dataType="int" required="false">
             State to check
         </arg>
         <arg argName="zipcode" keyConst="CUSTOMER_ZIP" dataType="String" required="false">
             Zip code to check
         </arg>
         <arg argName="addressName" keyConst="CUSTOMER_ADDRESS_NAME" dataType="String" required="true">
             Address name to check
         </arg>
         <arg argName="addressData" keyConst="CUSTOMER_ADDRESS_DATA" dataType="String" required="true">
             Address data to check
         </arg>
         <arg argName="customer group" dataType="int" required="true">
             Customer group id
         </arg>
         <arg argName="salesman" dataType="int" required="true">
             Salesman id
         </arg>
         <arg argName="Show Active" keyConst="KEY_SHOW_ACTIVE" dataType="boolean" required="true">
             Indicates whether active show or not
         </arg>
         <arg argName="Show Inactive" keyConst="KEY_SHOW_INACTIVE" dataType="boolean" required="true">
             Indicates whether inactive show or not
         </arg>
         <arg argName="customFields" keyConst="CUSTOM_FIELDS" dataType="List[CustomField]" required="true">
            Custom fields associated with any record/module
         </arg>
         <arg argName="Show Related"  keyConst="KEY_SHOW_RELATED" dataType="boolean" required="true">
             Indicates whether related show or not
         </arg>
         <arg argName="hideMCCustomer"  keyConst="HIDE_MC_CUSTOMER" dataType="boolean" >
                     Indicates whether multi currency customer should be hidden or not
         </arg>
         <return argName="list" keyConst="SEARCH_RESULTS">
             Customer list
         </return>
     </methodName>
     * @method getCustomerList
     */
    @ClientCalled(methodName = MethodConst.GET_CUSTOMER_LIST)
    public EVEvent getCustomerList(final EVEvent event) {

        final String customerName = event.getString(KEY_CUSTOMER_NAME);
        final String street = event.getString(KEY_CUSTOMER_STREET);
        final String number = event.getString(KEY_NUMBER);
        final String city = event.getString(KEY_CUSTOMER_CITY);
        final Integer stateId = event.getIntValue(KEY_CUSTOMER_STATE);
        final Integer countryId = event.getIntValue(KeyConst.COUNTRY_ID);
        final String zip = event.getString(KEY_CUSTOMER_ZIP);
        final String addressName = event.getString(KEY_CUSTOMER_ADDRESS_NAME);
        final String addressData = event.getString(KEY_CUSTOMER_ADDRESS_DATA);
        final Integer group = event.getIntValue(KEY_CUSTOMER_GROUP);
        final int salesman = event.getInt(KEY_SALESMAN);

        // A flag that is absent counts as false, so a request that sends neither flag asks for
        // neither active nor inactive customers.
        final boolean showActive = event.contains(KEY_SHOW_ACTIVE) && event.getBoolean(KEY_SHOW_ACTIVE);
        final boolean showInactive = event.contains(KEY_SHOW_INACTIVE) && event.getBoolean(KEY_SHOW_INACTIVE);

        // Optional custom-field filters; these are passed on to the search exactly as they arrive.
        final List<CustomField> customFields = event.getList(KeyConst.CUSTOM_FIELDS, CustomField.class);
        // Paging: the count and start index pick out one page, while RESULT_COUNT below gives the
        // full number of matches so the client can page through them.
        final int count = event.getInt(KeyConst.RECORD_COUNT);
        final int start = event.getInt(KeyConst.START_INDEX);
        final boolean showRelated = event.contains(KEY_SHOW_RELATED) && event.getBoolean(KEY_SHOW_RELATED);
        // Unlike the flags above, this one is read without a contains check, so an absent value is
        // handled by the event's getBoolean default.
        final boolean hideMultiCurrencyCustomers = event.getBoolean(KeyConst.HIDE_MC_CUSTOMER);

        final SearchResults<CustomerSearchImpl> data = this.logicCustomer.getCustomerList(customerName, street,
                number, city, stateId, countryId, zip, addressName, addressData, group, salesman, showActive,
                showInactive, customFields, count, start, showRelated, hideMultiCurrencyCustomers);

        final EVEvent result = EVEventUtil.createResponse(event, MSG_RESPONSE);

        // Full count of all matching rows, not the size of the page returned.
        result.add(KeyConst.RESULT_COUNT, data.getFullCount());
        result.addList(KeyConst.SEARCH_RESULTS, data.getList());

        return result;
    }

    /**
     * Return customer info
     *
     * @param event the getCustomerDetails event object
     *
     * @return returns an event object of CALL_RESPONSE
     *
     * containing the following objects: {@link #KEY_CUSTOMER}
     * (single {@link CustomerFpo}-object), {@link KeyConst#MEMO_LIST}
     * (list of {@link MemoFpo} objects), {@link KeyConst#ADDRESS}
     * (list of {@link AddressFpo} objects), {@link #KEY_ACCOUNT_GROUP}
     * (list of {@link AccountGroupFpo} objects) and a {@link #KEY_CUSTOMER_PARENT}
     * (customer parent) entry.
     *
     * @docbook
     <methodName id="getCustomerDetails" primaryObject="Customer">
         <description>
             Get customer details
         </description>
         <call>getCustomerDetails</call>
         <response>CALL_RESPONSE</response>
         <arg argName="customer ID" keyConst="KEY_CUSTOMER_ID" dataType="int" required="false">
             Customer id
         </arg>
         <arg argName="name" keyConst="KEY_CUSTOMER_NAME" dataType="String" required="false">
             Customer name
         </arg>
         <return argName="customer" keyConst="KEY_CUSTOMER">
             CustomerFpo object
         </return>
         <return argName="customerParent" keyConst="KEY_CUSTOMER_PARENT" dataType="String">
             Customer parent name
         </return>
         <return argName="memo list" keyConst="KeyConst.MEMO_LIST">
             Customer memo list
         </return>
         <return argName="addresses" keyConst="KeyConst.ADDRESS">
             Address list
         </return>
         <return argName="account groups" keyConst="KEY_ACCOUNT_GROUP">
             Account groups
         </return>
         <return argName="hasOrders" keyConst="KeyConst.HAS_ORDERS">
            Indicates customer has orders or not
         </return>
     </methodName>
     * @method getCustomerDetails
     */
    @ClientCalled(methodName = MethodConst.GET_CUSTOMER_DETAILS)
    public EVEvent getCustomerDetails(final EVEvent event) {

        Integer customerId = null;
        String name = null;

        // The id is used first; the name is read only when no id is sent. If both are missing,
        // both values stay null and the lookup decides what to do.
        if (event.contains(KEY_CUSTOMER_ID)) {
            customerId = event.getInt(KEY_CUSTOMER_ID);
        }
        else if (event.contains(KEY_CUSTOMER_NAME)) {
            name = event.getString(KEY_CUSTOMER_NAME);
        }

        final Map<String, Object> returnValues;
        try {
            // The logic layer returns a map. Some of its entries are looked up with String keys,
            // and others with the getString() form of a KeyConst.
            returnValues = this.logicCustomer.getCustomerDetails(customerId, name);
        }
        catch (final FBException e) {
            // The failure is logged and sent back as an exception event, not thrown to the
            // dispatcher.
            FBLogger.error(e.getMessage(), e);
            return EVEventUtil.exceptionEvent(event, e);
        }

        final EVEvent result = EVEventUtil.createResponse(event, MSG_RESPONSE);

        result.addObject(KEY_CUSTOMER, (CustomerFpo) returnValues.get(KEY_CUSTOMER));
        // The memo and address lists are read from the map under KeyConst.getString(); the same
        // keys in updateCustomer below are passed as KeyConst objects.
        result.addList(KeyConst.MEMO_LIST, (ArrayList<MemoFpo>) returnValues.get(KeyConst.MEMO_LIST.getString()));
        result.addObject(KeyConst.ADDRESS, (ArrayList<AddressFpo>) returnValues.get(KeyConst.ADDRESS.getString()));
        result.addObject(KEY_ACCOUNT_GROUP, (ArrayList<AccountGroupFpo>) returnValues.get(KEY_ACCOUNT_GROUP));
        result.add(KEY_CUSTOMER_PARENT, (String) returnValues.get(KEY_CUSTOMER_PARENT));
        result.add(KeyConst.HAS_ORDERS, (Boolean) returnValues.get(KeyConst.HAS_ORDERS.getString()));
        return result;

    }

    /**
     * Retrieves all addresses for a given customer
     *
     * @param event the customerAddresses event object
     *
     * @return returns an event object of CALL_RESPONSE
     *
     * (containing a collection of {@link AddressFpo} objects in the event object)
     *
     * @docbook
     <methodName id="getCustomerAddresses" primaryObject="Customer">
         <description>
             Return customer address
         </description>
         <call>getCustomerAddresses</call>
         <response>CALL_RESPONSE</response>
         <arg argName="customer ID" keyConst="KEY_CUSTOMER_ID" dataType="int" required="false">
             Customer id
         </arg>
         <return argName="addresses" keyConst="KeyConst.ADDRESS">
             Customer address list
         </return>
     </methodName>
     * @method customerAddresses
     */
    @ClientCalled(methodName = MethodConst.CUSTOMER_ADDRESSES)
    public EVEvent getCustomerAddresses(final EVEvent event) {

        final int customerId = event.getInt(KEY_CUSTOMER_ID);

        final EVEvent result = EVEventUtil.createResponse(event, MSG_RESPONSE);

        result.addList(KeyConst.ADDRESS, this.logicCustomer.getCustomerAddressesObjects(customerId));

        return result;
    }

    /**
     * Retrieve the customer object from its database representation
     *
     * @param event the GET_CUSTOMER_OBJECT Event Object
     *
     * @return EVE event object using KEY_CUSTOMER key
     *
     * containing the single corresponding customer object representation of the passed in
     * customer id or name
     *
     * @docbook
     <methodName id="getCustomerObject" primaryObject="Customer">
         <description>
             Get customer object
         </description>
         <call>getCustomerObject</call>
         <response>CALL_RESPONSE</response>
         <arg argName="customer ID" keyConst="KEY_CUSTOMER_ID" dataType="int" required="false">
             Customer id
         </arg>
         <arg argName="name" keyConst="CUSTOMER_NAME" dataType="String" required="false">
             Customer name, used when no id is given
         </arg>
         <return argName="customer" keyConst="KEY_CUSTOMER">
             Customer object
         </return>
     </methodName>
     * @method getCustomerObject
     */
    @ClientCalled(methodName = MethodConst.GET_CUSTOMER_OBJECT)
    public EVEvent getCustomerObject(final EVEvent event) {

        final EVEvent result = EVEventUtil.createResponse(event, MSG_RESPONSE);

        Integer customerId = null;
        String customerName = null;

        // Here the name is read whenever no id is present, even if the request holds no name, so
        // null can reach the lookup.
        if (event.contains(KEY_CUSTOMER_ID)) {
            customerId = event.getInt(KEY_CUSTOMER_ID);
        } else {
            customerName = event.getString(KEY_CUSTOMER_NAME);
        }

        try {
            final Customer customer = this.logicCustomer.getCustomerObject(customerId, customerName);
            result.addObject(KEY_CUSTOMER, customer);
            return result;
        }
        catch (final FbiException e) {
            FBLogger.error(e.getMessage(), e);
            return EVEventUtil.exceptionEvent(event, e);
        }

    }

    /**
     * returns a full list of customers
     *
     * @param event the listCustomers event object
     *
     * @return returns an event object of FBD_WholeList
     *
     * (containing a collection of {@link CustomerSearchImpl} objects in the event object)
     *
     * @docbook
     <methodName id="getListCustomers" primaryObject="Customer">
         <description>
             Returns whole customer list
         </description>
         <call>getListCustomers</call>
         <response>FBD_WholeList</response>
         <return argName="FBD_WholeList">
             ZipList of customer object is returned
         </return>
     </methodName>
     * @method listCustomers
     */
    @ClientCalled(methodName = MethodConst.LIST_CUSTOMERS)
    public EVEvent getListCustomers(final EVEvent event) {

        FBLogger.info("CustomerModule.getListCustomers");
        // 105 is the whole-list response code, which differs from the 102 used for single calls.
        final EVEvent response = EVEventUtil.createResponse(event, MSG_COMMAND);

        // The list comes from the server cache, not the database, so it only shows changes that
        // were applied to the cache or reloaded into it.
        response.addZip("FBD_WholeList", CacheListType.CUSTOMER.getList());

        return response;
    }

    /**
     * Retrieves all addresses objects for a given customer
     *
     * @param event the customerAddressesObjects event object
     * <p/>
     * event param object:
     * {@link #KEY_CUSTOMER_ID}: the customers's id
     *
     * @return returns an event object of CALL_RESPONSE
     *
     * (containing a collection of {@link AddressFpo} objects in the event object)
     *
     * @docbook
     <methodName id="getCustomerAddressesObjects" primaryObject="Customer">
         <description>
             Returns the customer address objects
         </description>
         <call>getCustomerAddressesObjects</call>
         <response>CALL_RESPONSE</response>
         <arg argName="customer ID" keyConst="KEY_CUSTOMER_ID" dataType="int" required="false">
             Customer id
         </arg>
         <return argName="addressList" keyConst="KeyConst.ADDRESS_LIST">
             Customer addresses are returned in list of AddressFpo object
         </return>
     </methodName>
     * @method getCustomerAddressesObjects
     */
    @ClientCalled(methodName = MethodConst.CUSTOMER_ADDRESSES_OBJECTS)
    public EVEvent getCustomerAddressesObjects(final EVEvent event) {

        final int customerId = event.getInt(KEY_CUSTOMER_ID);

        final List<AddressFpo> addressList = this.logicCustomer.getCustomerAddressesObjects(customerId);

        final EVEvent result = EVEventUtil.createResponse(event, MSG_RESPONSE);

        result.addList(KeyConst.ADDRESS_LIST, addressList);

        return result;
    }

    /**
     * Sets the status of all of a customer's jobs
     *
     * @param event setCustomerJobsStatus event object
     * <p/>
     * event param object:
     * {@link com.peldatec.util.KeyConst#CUSTOMER_ID}: the customers's id
     *
     * @return returns an event object of CALL_RESPONSE
     * @docbook
     <methodName id="setCustomerJobsStatus" primaryObject="Customer">
         <description>
             Sets the status of all jobs of the customer
         </description>
         <call>setCustomerJobsStatus</call>
         <response>CALL_RESPONSE</response>
         <arg argName="customer ID" keyConst="KeyConst.CUSTOMER_ID" dataType="int" required="false">
             Customer id
         </arg>
         <arg argName="status" keyConst="KeyConst.STATUS" dataType="int" required="false">
             Status id
         </arg>
     </methodName>
     * @method setCustomerJobsStatus
     */
    @ClientCalled(methodName = MethodConst.SET_CUSTOMER_JOBS_STATUS)
    public EVEvent setCustomerJobsStatus(final EVEvent event) {

        // Every job under this parent customer gets the same status id.
        final int parentId = event.getInt(KeyConst.CUSTOMER_ID);
        final int statusId = event.getInt(KeyConst.STATUS);

        this.logicCustomer.setCustomerJobsStatus(parentId, statusId);
        return EVEventUtil.createResponse(event, MSG_RESPONSE);
    }

    /**
     * Checks if a customer has jobs
     *
     * @param event hasCustomerJobs event obj
     *
     * @return EVE event object containing the status of the customers jobs {@link KeyConst#HAS_JOBS}
     *
     * @docbook
     <methodName id="hasCustomerJobs" primaryObject="Customer">
         <description>
             Returns whether the customer has jobs
         </description>
         <call>hasCustomerJobs</call>
         <response>CALL_RESPONSE</response>
         <arg argName="customer ID" keyConst="KeyConst.CUSTOMER_ID" dataType="int" required="false">
             Customer id
         </arg>
         <return argName="customerJobs" keyConst="KeyConst.HAS_JOBS">
             Is customer has job or not
         </return>
     </methodName>
     * @method hasCustomerJobs
     */
    @ClientCalled(methodName = MethodConst.HAS_CUSTOMER_JOBS)
    public EVEvent hasCustomerJobs(final EVEvent event) {

        final int customerId = event.getInt(KeyConst.CUSTOMER_ID);

        final EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);

        response.add(KeyConst.HAS_JOBS, this.logicCustomer.hasCustomerJobs(customerId));
        return response;
    }

    /**
     * Update an existing Customer or set up a new one
     *
     * @param event the UPDATE_CUSTOMER_ITEM event object
     *
     * @return returns an event object of CALL_RESPONSE
     *
     * @docbook
     <methodName id="updateCustomer" primaryObject="Customer">
         <description>
             Updates an existing customer or set up a new one
         </description>
         <call>updateCustomer</call>
         <response>CALL_RESPONSE</response>
         <arg argName="customer" keyConst="KEY_CUSTOMER" dataType="CustomerFpo">
             Customer object
         </arg>
         <arg argName="account groups" keyConst="KEY_ACCOUNT_GROUP" dataType="List[DefaultListItem]">
             List of account groups
         </arg>
         <arg argName="group list" keyConst="KEY_GROUP_LIST" dataType="List[DefaultListItem]">
             List of group items
         </arg>
         <arg argName="memos" keyConst="KeyConst.MEMOS" dataType="MemoFpo[]">
             Collection of memo object
         </arg>
         <arg argName="memos delete" keyConst="KeyConst.MEMOS_DELETE" dataType="MemoFpo[]">
             Collection of memo objects to be deleted
         </arg>
         <arg argName="addresses" keyConst="KeyConst.ADDRESS" dataType="List[AddressFpo]">
             Customer addresses
         </arg>
         <return argName="customer" keyConst="KEY_CUSTOMER" dataType="CustomerFpo">
             Customer object
         </return>
         <return argName="memos" keyConst="KeyConst.MEMO_LIST" dataType="List[MemoFpo]">
             Customer memo list
         </return>
         <return argName="address" keyConst="KeyConst.ADDRESS" dataType="List[AddressFpo]">
             Customer addresses
         </return>
         <return argName="account groups" keyConst="KEY_ACCOUNT_GROUP" dataType="List[AccountGroupFpo]">
             Account groups
         </return>
         <return argName="customerParent" keyConst="KEY_CUSTOMER_PARENT" dataType="String">
             Customer parent
         </return>
         <return argName="hasOrders" keyConst="KeyConst.HAS_ORDERS" dataType="boolean">
             Does the customer have orders or not
         </return>
     </methodName>
     * @method updateCustomer
     */
    @ClientCalled(methodName = MethodConst.UPDATE_CUSTOMER_ITEM)
    public EVEvent updateCustomer(final EVEvent event) {

        // Without a customer id this may set up a new customer; the logic layer decides between
        // insert and update.
        final CustomerFpo customerFpo = event.getObject(KEY_CUSTOMER, CustomerFpo.class);

        List<DefaultListItem> accountGroupListAdds = null;
        // A null list means no account-group additions were sent, which is different from an empty
        // list.
        if (event.contains(KEY_ACCOUNT_GROUP)) {
            accountGroupListAdds = (ArrayList<DefaultListItem>) event.getObject(KEY_ACCOUNT_GROUP);
        }

        List<DefaultListItem> accountGroupListDeletes = null;
        // The group-list key carries account groups to remove, despite the name.
        if (event.contains(KEY_GROUP_LIST)) {
            accountGroupListDeletes = (ArrayList<DefaultListItem>) event.getObject(KEY_GROUP_LIST);
        }
        // Memo arrays are cast directly; if one is absent the value may be null and is passed on
        // unchanged.
        final MemoFpo[] memos = (MemoFpo[]) event.getObject(KeyConst.MEMOS);
        final MemoFpo[] deletes = (MemoFpo[]) event.getObject(KeyConst.MEMOS_DELETE);

        // Addresses fall back to an empty list, so the logic layer never gets null here.
        final List<AddressFpo> addressList = event.getDecodedInfo(KeyConst.ADDRESS, new ArrayList<>());

        final Map<Object, Object> returnValues;
        try {
            returnValues = this.logicCustomer.updateCustomer(addressList, customerFpo,
                    accountGroupListAdds, accountGroupListDeletes, memos, deletes);

        }
        catch (final FBException e) {
            FBLogger.error(e.getMessage(), e);
            return EVEventUtil.exceptionEvent(event, e);
        }

        final EVEvent result = EVEventUtil.createResponse(event, MSG_RESPONSE);

        result.addObject(KEY_CUSTOMER, (CustomerFpo) returnValues.get(KEY_CUSTOMER));
        // The result map is read with the KeyConst objects themselves as keys, so the map from
        // updateCustomer must use those same objects and not their string forms.
        result.addList(KeyConst.MEMO_LIST, (ArrayList<MemoFpo>) returnValues.get(KeyConst.MEMO_LIST));
        result.addObject(KeyConst.ADDRESS, (ArrayList<AddressFpo>) returnValues.get(KeyConst.ADDRESS));
        result.addObject(KEY_ACCOUNT_GROUP, (ArrayList<AccountGroupFpo>) returnValues.get(KEY_ACCOUNT_GROUP));
        result.add(KEY_CUSTOMER_PARENT, (String) returnValues.get(KEY_CUSTOMER_PARENT));
        result.add(KeyConst.HAS_ORDERS, (Boolean) returnValues.get(KeyConst.HAS_ORDERS));
        return result;
    }

    /**
     * Updates the currency and rate of the given customer
     *
     * @param event updateCustomerCurrency event object
     * <p/>
     * event param object:
     * {@link #KEY_CUSTOMER_ID}: the customers's id,
     * {@link com.peldatec.util.KeyConst#CURRENCY_ID}: the currency id
     * {@link KeyConst#CURRENCY_RATE}: the currency rate
     *
     * @return an empty event object with command CALL_RESPONSE
     *
     * @docbook
     <methodName id="updateCustomerCurrency" primaryObject="Customer">
         <description>
             Update customer currency rates
         </description>
         <call>updateCustomerCurrency</call>
         <response>CALL_RESPONSE</response>
         <arg argName="customer ID" keyConst="KEY_CUSTOMER_ID" dataType="int" required="false">
             Customer id
         </arg>
         <arg argName="currencyID" keyConst="KeyConst.CURRENCY_ID" dataType="int" required="true">
                        Currency id
         </arg>
         <arg argName="currencyRate" keyConst="KeyConst.CURRENCY_RATE" dataType="Double" required="true">
             Currency rate
         </arg>
     </methodName>
     * @method updateCustomerCurrency
     */
    @ClientCalled(methodName = MethodConst.UPDATE_CUSTOMER_CURRENCY)
    public EVEvent updateCustomerCurrency(final EVEvent event) {

        final int customerId = event.getInt(KEY_CUSTOMER_ID);
        final int currencyId = event.getInt(KeyConst.CURRENCY_ID);
        // The rate is kept boxed, so a missing rate is passed on as null instead of failing when
        // unboxed.
        final Double currencyRate = event.getDoubleValue(KeyConst.CURRENCY_RATE);

        this.logicCustomer.updateCustomerCurrency(customerId, currencyId, currencyRate);

        return EVEventUtil.createResponse(event, MSG_RESPONSE);

    }

    /**
     * Deletes the given customer after checking its job dependencies
     *
     * @param event the DELETE_CUSTOMER_ITEM event object
     *
     * @return an empty event object with command CALL_RESPONSE
     *
     * @docbook
     <methodName id="deleteCustomer" primaryObject="Customer">
         <description>
             Delete customer
         </description>
         <call>deleteCustomer</call>
         <response>CALL_RESPONSE</response>
         <arg argName="customer ID" keyConst="KEY_CUSTOMER_ID" dataType="int" required="true">
             Customer id
         </arg>
         <throws>
             <code>12</code>
             <msg>Cant delete a record that is active in the database</msg>

         </throws>
     </methodName>
     * @method deleteCustomer
     */
    @ClientCalled(methodName = MethodConst.DELETE_CUSTOMER_ITEM)
    public EVEvent deleteCustomer(final EVEvent event) {

        final int customerId = event.getInt(KEY_CUSTOMER_ID);
        try {
            // Job dependencies are checked before deleting; if the check throws, the delete is
            // never tried.
            this.logicCustomer.checkJobDependencies(customerId);
            final int triggerResult = this.logicCustomer.deleteCustomer(customerId);
            // A non-zero result from the delete is reported as error 12, the error for a record
            // that is still active in the database; zero is the only success.
            if (triggerResult != 0) {
                return EVEventUtil.exceptionEvent(event, 12);
            }
        }
        catch (final FbiException e) {
            FBLogger.error(e.getMessage(), e);
            return EVEventUtil.exceptionEvent(event, e);
        }

        return EVEventUtil.createResponse(event, MSG_RESPONSE);
    }

    /**
     * Creates or updates an accounting group
     *
     * @param event the CUSTOMER_GROUP_UPDATE event object
     *
     * @return an empty event object with command CALL_RESPONSE
     *
     * @docbook
     <methodName id="accountGroupUpdate" primaryObject="Customer">
         <description>
             Creates or updates an accounting group

         </description>
         <call>accountGroupUpdate</call>
         <response>CALL_RESPONSE</response>
         <arg argName="account groups" keyConst="KEY_ACCOUNT_GROUP" dataType="AccountGroupFpo">
             Account group object
         </arg>
     </methodName>
     * @method accountGroupUpdate
     */
    @ClientCalled(methodName = MethodConst.CUSTOMER_GROUP_UPDATE)
    public EVEvent accountGroupUpdate(final EVEvent event) {

        final AccountGroupFpo accountGroupFpo = event.getObject(KEY_ACCOUNT_GROUP, AccountGroupFpo.class);

        // The same call covers both insert and update of the group; this module does not refresh
        // the group cache.
        this.logicCustomer.accountingGroupUpdate(accountGroupFpo);

        return EVEventUtil.createResponse(event, MSG_RESPONSE);
    }

    /**
     * Deletes an accounting group
     *
     * @param event the CUSTOMER_GROUP_DELETE event object
     *
     * @return an empty event object with command CALL_RESPONSE
     *
     * @docbook
     <methodName id="accountGroupDelete" primaryObject="Customer">
         <description>
             Delete an accounting group
         </description>
         <call>accountGroupDelete</call>
         <response>CALL_RESPONSE</response>
         <arg argName="account groups id" keyConst="KEY_ACCOUNT_GROUP" dataType="int">
             Account group id
         </arg>
     </methodName>
     * @method accountGroupDelete
     */
    @ClientCalled(methodName = MethodConst.CUSTOMER_GROUP_DELETE)
    public EVEvent accountGroupDelete(final EVEvent event) {

        final int accountGroupId = event.getInt(KEY_ACCOUNT_GROUP);

        this.logicCustomer.accountGroupDelete(accountGroupId);

        return EVEventUtil.createResponse(event, MSG_RESPONSE);

    }

    /**
     * Retrieves all Customer Groups as a list
     *
     * @param event the getGroupList event object
     *
     * @return an event object with the group lists (FBD_WholeList)
     *
     * @docbook
     <methodName id="getGroupList" primaryObject="Customer">
         <description>
             Return whole customer group list

         </description>
         <call>getGroupList</call>
         <response>FBD_WholeList</response>
         <return argName="FBD_WholeList">
             Zip List of all customer group is returned
         </return>
     </methodName>
     * @method getGroupList
     */
    @ClientCalled(methodName = MethodConst.GET_CUSTOMER_GROUP_LIST)
    public EVEvent getGroupList(final EVEvent event) {

        FBLogger.info("CustomerModule.getGroupList");

        final EVEvent response = EVEventUtil.createResponse(event, MSG_COMMAND);
        response.addZip("FBD_WholeList", CacheListType.CUSTOMER_GROUP.getList());

        return response;
    }

    /**
     * Retrieve the default salesperson for the customer
     *
     * @param event input event object
     *
     * @return an event object with the salespersones name
     *
     * @docbook
     <methodName id="getCustomerDefaultSalesperson" primaryObject="Customer">
         <description>
             Retrieve the default salesperson for the customer
         </description>
         <call>getCustomerDefaultSalesperson</call>
         <response>FBD_WholeList</response>
         <arg argName="customerName" keyConst="KeyConst.CUSTOMER_NAME" dataType="String" required="true">
                                 Customer name
         </arg>
         <return argName="salespersonName" keyConst="KeyConst.SALESPERSON_NAME" dataType="String">
             User name of the default salesperson, empty if none is found
         </return>
     </methodName>
     * @method getCustomerDefaultSalesperson
     */
    @ClientCalled(methodName = MethodConst.GET_CUSTOMER_DEFAULT_SALESPERSON)
    public EVEvent getCustomerDefaultSalesperson(final EVEvent event) {
        // Stays an empty string when the customer is unknown or has no matching user in the user
        // cache, so the response always holds a name value.
        String salespersonName = "";
        final String customerName = event.getString(KeyConst.CUSTOMER_NAME);
        final CustomerFpo customer = this.logicCustomer.getCustomerFpo(customerName);
        if (customer != null) {
            // The salesman is looked up in the user cache by id, not in the database.
            final SysUserFpo user = CacheListType.USER.getFbData(customer.getDefaultSalesmanId());
            if (user != null) {
                salespersonName = user.getUserName();
            }
        }
        final EVEvent response = EVEventUtil.createResponse(event, MSG_COMMAND);

        response.add(KeyConst.SALESPERSON_NAME, salespersonName);
        return response;
    }

    /**
     * Retrieves the default address of a customer
     *
     * @param event the getDefaultCustomerAddress event object
     *
     * @return returns a response event object
     *
     * (containing single default {@link AddressFpo}  object in the event object)
     *
     * @docbook
     <methodName id="getDefaultCustomerAddress" primaryObject="Customer">
         <description>
             Retrieves the default address of a customer

         </description>
         <call>getDefaultCustomerAddress</call>
         <response>CALL_RESPONSE</response>
         <arg argName="customer ID" keyConst="KEY_CUSTOMER_ID" dataType="int">
             Customer id
         </arg>
         <returns argName="address" keyConst="KeyConst.ADDRESS" dataType="AddressFpo">
             Default address is returned in the AddressFpo Object
         </returns>
     </methodName>
     * @method getDefaultCustomerAddress
     */
    @ClientCalled(methodName = MethodConst.GET_DEFAULT_CUSTOMER_ADDRESS)
    public EVEvent getDefaultCustomerAddress(EVEvent event) {

        Integer customerId = event.getInt(KEY_CUSTOMER_ID);
        try {
            // The response uses the default code here, not the explicit 102.
            EVEvent result = EVEventUtil.createResponse(event);
            result.addObject(KeyConst.ADDRESS, this.logicCustomer.getDefaultCustomerAddress(customerId));

            return result;
        }
        catch (final ExceptionMainFree e) {
            FBLogger.error(e.getMessage(), e);
            // The caught exception is cast to ExceptionMain so it can be turned into an exception
            // event; this relies on every ExceptionMainFree thrown here also being an
            // ExceptionMain.
            return EVEventUtil.exceptionEvent(event, (ExceptionMain) e);
        }
    }


    /**
     * Return a list of WalletPayment using the EVEvent object
     *
     * @param request EVEvent object using keys CUSTOMER_ID and PAYMENT_GATEWAY
     *
     * @return EVE event object using WALLET_PAYMENT key containing the corresponding list of
     * WalletPayment objects
     *
     * @docbook
     <methodName id="getWalletPayments" primaryObject="WalletPayment,WalletProfile,WalletFpo">
         <description>
             Return the list of wallet objects
         </description>
         <call>getWalletPayments</call>
         <response>CALL_RESPONSE</response>
         <arg argName="customerID" keyConst="KeyConst.CUSTOMER_ID" dataType="int">
             Customer id
         </arg>
         <arg argName="paymentGateway" keyConst="KeyConst.PAYMENT_GATEWAY" dataType="String">
             Payment gateway name
         </arg>
         <return argName="wallet" keyConst="KeyConst.WALLET">
             Wallet object is returned
         </return>
         <return argName="walletPayment" keyConst="KeyConst.WALLET_PAYMENT">
             Wallet payment object is returned
         </return>
     </methodName>
     * @method getWalletPayments
     */
    @ClientCalled(methodName = MethodConst.GET_CUSTOMER_WALLET_PAYMENTS)
    public EVEvent getWalletPayments(final EVEvent request) {

        final int customerId = request.getInt(KeyConst.CUSTOMER_ID);
        final String gatewayName = request.getString(KeyConst.PAYMENT_GATEWAY);

        // The wallet is looked up per customer and gateway, and its payments are then read from
        // that wallet.
        final WalletFpo walletFpo = this.logicWallet.getWallet(customerId, gatewayName);
        final List<WalletPaymentFpo> walletPaymentList = this.logicWallet.getWalletPayments(walletFpo);

        //build response event object
        final EVEvent response = EVEventUtil.createResponse(request);
        response.addObject(KeyConst.WALLET, walletFpo);
        response.addList(KeyConst.WALLET_PAYMENT, walletPaymentList);
        return response;
    }

    /**
     * The customer's wallet at the named gateway with the cards kept on file in it, as the card
     * gateways read it before saving a new card (an existing wallet is reused).
     *
     * @param request EVEvent object using keys CUSTOMER_ID and PAYMENT_GATEWAY
     *
     * @return the wallet (null when the customer has none) under WALLET and its cards under
     * CARD_ON_FILE
     */
    @ClientCalled(methodName = MethodConst.GET_CUSTOMER_CARDS_ON_FILE)
    public EVEvent getCardsOnFile(final EVEvent request) {

        final WalletFpo walletFpo = this.logicCardOnFile.getWallet(request.getInt(KeyConst.CUSTOMER_ID), request.getString(KeyConst.PAYMENT_GATEWAY));

        final EVEvent response = EVEventUtil.createResponse(request);
        response.addObject(KeyConst.WALLET, walletFpo);
        response.addList(KeyConst.CARD_ON_FILE, this.logicCardOnFile.getCardsOnFile(walletFpo));
        return response;
    }

    /**
     * Save information about Customer Wallet
     *
     * @param request    EVEvent object using key PAYMENT_PROFILE
     *
     * @return a response event object for the request
     *
     * @docbook
     <methodName id="saveWallet" primaryObject="WalletProfile">
         <description>
             Save the profile information in wallet object
         </description>
         <call>saveWallet</call>
         <response>n/a</response>
         <arg argName="paymentProfile" keyConst="PAYMENT_PROFILE" dataType="PaymentProfile">
         PaymentProfile object
         </arg>
     </methodName>
     * @method saveWallet
     */
    @SuppressWarnings("UnusedDeclaration")
    @ClientCalled(methodName = MethodConst.SAVE_CUSTOMER_WALLET)
    public EVEvent saveWallet(final EVEvent request) {

        final PaymentProfile paymentProfile = request.getObject(KeyConst.PAYMENT_PROFILE, PaymentProfile.class);
        // Any failure here is not caught, so it goes to the caller.
        this.logicWallet.saveWalletProfile(paymentProfile);

        return EVEventUtil.createResponse(request);
    }

    /**
     * Setup the list of Account group that is used in customer module
     */
    private synchronized void setupCustomerGroupCache() {

        // Fills the shared group cache once; a non-empty cache means another module instance or an
        // earlier init already loaded it, so the method returns without touching the database.
        final Map<Integer, AccountGroupFpo> serverCache = ServerCache.getServerCache(CacheListType.CUSTOMER_GROUP);

        // Only an empty cache is filled, so adding to a partly filled map never happens here; to
        // reload, the cache has to be cleared first, as listCustomersBigRefresh does for
        // customers.
        if (!Util.isEmpty(serverCache)) {
            return;
        }

        // Groups are stored by id, so a later group with the same id replaces the earlier one in
        // the map.
        final List<AccountGroupFpo> groups = getAccountGroupRepository().findAll();
        for (final AccountGroupFpo group : groups) {
            serverCache.put(group.getId(), group);
        }
    }

    /**
     * Create a customer cache
     */
    private synchronized void setupCustomerCache() {

        // Same load-once rule as the group cache: a non-empty customer cache is left as it is.
        final Map<Integer, CustomerSearchImpl> serverCache = ServerCache.getServerCache(CacheListType.CUSTOMER);

        if (!Util.isEmpty(serverCache)) {
            return;
        }

        // Customers are read in job-depth order, so a parent is put into the cache before its
        // jobs; the cache is keyed by id, so the order matters only to code that iterates the map
        // in insertion order.
        final List<CustomerFpo> all = getCustomerRepository().getAllOrderByJobDepth();
        for (final CustomerFpo customer : all) {
            // The cache holds the search form of each customer rather than the full CustomerFpo,
            // which is the same element type getCustomerList returns.
            final CustomerSearchImpl data = LogicCustomer.getCustomerSearchFromCustomer(customer);

            serverCache.put(data.getId(), data);
        }
    }

    /**
     * Clears the customer cache, re-reads the DB values into it and refreshes it
     */
    public void listCustomersBigRefresh() {

        // The cache must be emptied first, because setupCustomerCache does nothing while it holds
        // any entry.
        ServerCache.clearServerCache(CacheListType.CUSTOMER);
        setupCustomerCache();

        // Refresh is called only after the reload, so whatever it publishes sees the newly read
        // rows and not the cleared map.
        ServerCache.refreshCache(CacheListType.CUSTOMER);
    }

    /**
     * Ensures that the customer's number or abbreviation is unique
     *
     * @param customerFpo customer object
     * @param initNumber  initial number
     *
     * @deprecated use {@link LogicCustomer#ensureNumberIsUnique(CustomerFpo, int)} instead
     */
    @Deprecated
    public void ensureNumberIsUnique(final CustomerFpo customerFpo, final int initNumber) {

        // Delegate kept for existing callers; it only forwards to the logic layer.
        this.logicCustomer.ensureNumberIsUnique(customerFpo, initNumber);
    }

    /**
     * Returns all list items of 'accountGroup' table as a list
     *
     * @return all list items of account groups
     *
     * @deprecated use {@link LogicCustomer#getGroupList()} instead
     */
    @Deprecated
    public List<ListItem> getGroupList() {

        // Delegate kept for existing callers; it has no link to the cached group list.
        return this.logicCustomer.getGroupList();
    }

}
