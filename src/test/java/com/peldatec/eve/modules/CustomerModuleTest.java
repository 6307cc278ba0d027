/*
 * Exercises the customer methods the way the customer screens call them, using the SalesData
 * helpers to build data and make calls. Where a call must succeed it goes through ok; where a
 * refusal is expected it goes through call, and the reply's message type 201 and error text are
 * checked. Results are confirmed both from the reply keys defined on CustomerModule and KeyConst
 * and from direct queries through value and rows. Names pass through unique, so lookups by name
 * are expected to hit only this run's customer.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.accounts.AccountGroupFpo;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.sales.CustomerSearchImpl;
import com.dortevia.fbo.Customer;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.jdc.components.DefaultListItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static com.peldatec.eve.modules.SalesData.call;
import static com.peldatec.eve.modules.SalesData.ok;
import static com.peldatec.eve.modules.SalesData.rows;
import static com.peldatec.eve.modules.SalesData.unique;
import static com.peldatec.eve.modules.SalesData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Customers (job 7.13) through CustomerModule as the customer screens call it.
 */
class CustomerModuleTest {

    @Test
    void customerIsSavedSearchedViewedAndDeleted() throws Exception {
        String name = unique("Harbour Supply ");
        CustomerFpo customer = SalesData.newCustomer(name);
        // Two addresses of different types are sent; the address helper flags each of them as the
        // default.
        ArrayList<AddressFpo> addresses = new ArrayList<>(List.of(
                address(AddressTypeConst.MAIN_OFFICE, "Main Office", "12 Harbour Road"),
                address(AddressTypeConst.SHIPPING, "Dock", "3 Pier Lane")));
        // The addresses travel under KeyConst.ADDRESS beside the customer, and the reply carries
        // the stored customer with its ids.
        CustomerFpo saved = ok(MethodConst.UPDATE_CUSTOMER_ITEM, request -> {
            request.addObject(CustomerModule.KEY_CUSTOMER, customer);
            request.addObject(KeyConst.ADDRESS, addresses);
        }).getObject(CustomerModule.KEY_CUSTOMER, CustomerFpo.class);

        // the new customer gets an account of its own, and a number from it
        assertTrue(saved.getAccountId() > 0);
        // A customer saved without a number takes its account id as its number.
        assertEquals(String.valueOf(saved.getAccountId()), saved.getNumber());
        // Addresses are stored against the customer's account id, not the customer id.
        assertEquals(2L, value("SELECT COUNT(*) FROM address WHERE accountId = ?", saved.getAccountId()));

        // The check is run with this customer's own name and number and parent 0, so both are
        // reported as already taken.
        EVEvent exists = ok(MethodConst.CUSTOMER_EXISTS, request -> {
            request.add(CustomerModule.KEY_CUSTOMER_NAME, name);
            request.add(CustomerModule.KEY_CUSTOMER_NUMBER, saved.getNumber());
            request.add(CustomerModule.KEY_CUSTOMER_PARENT, 0);
        });
        assertFalse(exists.getBoolean(CustomerModule.KEY_NAME_UNIQUE));
        assertFalse(exists.getBoolean(CustomerModule.KEY_NUMBER_UNIQUE));

        // The list is filtered by name and active flag and capped at 50, and it must return just
        // this customer.
        EVEvent list = ok(MethodConst.GET_CUSTOMER_LIST, request -> {
            request.add(CustomerModule.KEY_CUSTOMER_NAME, name);
            request.add(CustomerModule.KEY_SHOW_ACTIVE, true);
            request.add(KeyConst.RECORD_COUNT, 50);
        });
        assertEquals(1, list.getInt(KeyConst.RESULT_COUNT));
        assertEquals(saved.getId(), list.getList(KeyConst.SEARCH_RESULTS, CustomerSearchImpl.class).get(0).getId());

        EVEvent details = ok(MethodConst.GET_CUSTOMER_DETAILS, request -> request.add(CustomerModule.KEY_CUSTOMER_ID, saved.getId()));
        assertEquals(name, details.getObject(CustomerModule.KEY_CUSTOMER, CustomerFpo.class).getName());
        assertEquals(2, details.getList(KeyConst.ADDRESS, AddressFpo.class).size());
        // No order has been placed yet, so HAS_ORDERS is false.
        assertFalse(details.getBoolean(KeyConst.HAS_ORDERS));
        assertEquals(2, ok(MethodConst.CUSTOMER_ADDRESSES, request -> request.add(CustomerModule.KEY_CUSTOMER_ID, saved.getId()))
                .getList(KeyConst.ADDRESS, AddressFpo.class).size());
        assertEquals(2, ok(MethodConst.CUSTOMER_ADDRESSES_OBJECTS, request -> request.add(CustomerModule.KEY_CUSTOMER_ID, saved.getId()))
                .getList(KeyConst.ADDRESS_LIST, AddressFpo.class).size());
        // Both addresses carry the default flag, yet the main-office address is the one returned
        // as the default.
        AddressFpo main = ok(MethodConst.GET_DEFAULT_CUSTOMER_ADDRESS, request -> request.add(CustomerModule.KEY_CUSTOMER_ID, saved.getId()))
                .getObject(KeyConst.ADDRESS, AddressFpo.class);
        assertEquals("12 Harbour Road", main.getStreet());
        // The lookup by name returns the Customer object, whose getCustomerID matches the saved
        // id.
        Customer object = ok(MethodConst.GET_CUSTOMER_OBJECT, request -> request.add(CustomerModule.KEY_CUSTOMER_NAME, name))
                .getObject(CustomerModule.KEY_CUSTOMER, Customer.class);
        assertEquals(saved.getId(), object.getCustomerID());
        // LIST_CUSTOMERS returns the whole list under the zip key "FBD_WholeList" rather than as a
        // keyed list.
        Collection<?> wholeList = (Collection<?>) ok(MethodConst.LIST_CUSTOMERS, request -> { }).getZip("FBD_WholeList");
        assertTrue(wholeList.stream().anyMatch(c -> ((CustomerSearchImpl) c).getId() == saved.getId()));

        // Deleting the customer also removes the addresses stored under its account.
        ok(MethodConst.DELETE_CUSTOMER_ITEM, request -> request.add(CustomerModule.KEY_CUSTOMER_ID, saved.getId()));
        assertEquals(0L, value("SELECT COUNT(*) FROM customer WHERE id = ?", saved.getId()));
        assertEquals(0L, value("SELECT COUNT(*) FROM address WHERE accountId = ?", saved.getAccountId()));
    }

    @Test
    void blankDuplicateAndTakenNumberAreRefused() throws Exception {
        // A stored customer whose name and number the next saves reuse.
        CustomerFpo first = SalesData.customer(unique("Refusal Customer "));

        CustomerFpo blank = SalesData.newCustomer("");
        EVEvent reply = save(blank);
        assertEquals(201, reply.getMessageType());
        // A blank name is refused with message type 201 and this exact text.
        assertEquals("Name cannot be blank", reply.getErrorMessage());

        CustomerFpo duplicate = SalesData.newCustomer(first.getName());
        reply = save(duplicate);
        assertEquals(201, reply.getMessageType());
        // startsWith is used because the refusal text only has to begin with this sentence.
        assertTrue(reply.getErrorMessage().startsWith("Customer Names must be unique"), reply.getErrorMessage());

        CustomerFpo takenNumber = SalesData.newCustomer(unique("Other Customer "));
        takenNumber.setNumber(first.getNumber());
        reply = save(takenNumber);
        assertEquals(201, reply.getMessageType());
        assertTrue(reply.getErrorMessage().startsWith("Customer Number must be unique."), reply.getErrorMessage());
        // A refused save stores no row under the new name.
        assertEquals(0L, value("SELECT COUNT(*) FROM customer WHERE name = ?", takenNumber.getName()));
    }

    @Test
    void jobsFollowTheirParentAndKeepItFromBeingDeleted() throws Exception {
        CustomerFpo parent = SalesData.customer(unique("Parent Customer "));
        CustomerFpo job = SalesData.newCustomer(unique("Job "));
        // Setting a parent makes this customer a job of that parent; the stored job reports a
        // depth of 2.
        job.setParentId(parent.getId());
        CustomerFpo savedJob = save(job).getObject(CustomerModule.KEY_CUSTOMER, CustomerFpo.class);
        assertEquals(2, savedJob.getJobDepth());

        assertTrue(ok(MethodConst.HAS_CUSTOMER_JOBS, request -> request.add(KeyConst.CUSTOMER_ID, parent.getId())).getBoolean(KeyConst.HAS_JOBS));
        // Setting the jobs' status on the parent changes the job's statusId to 30 and leaves the
        // parent's own status untouched.
        ok(MethodConst.SET_CUSTOMER_JOBS_STATUS, request -> {
            request.add(KeyConst.CUSTOMER_ID, parent.getId());
            request.add(KeyConst.STATUS, 30);
        });
        assertEquals(30, value("SELECT statusId FROM customer WHERE id = ?", savedJob.getId()));
        assertNotEquals(30, value("SELECT statusId FROM customer WHERE id = ?", parent.getId()));

        // A parent that still has a job cannot be deleted: the reply has type 201 and the row
        // stays.
        EVEvent reply = call(MethodConst.DELETE_CUSTOMER_ITEM, request -> request.add(CustomerModule.KEY_CUSTOMER_ID, parent.getId()));
        assertEquals(201, reply.getMessageType());
        assertEquals(1L, value("SELECT COUNT(*) FROM customer WHERE id = ?", parent.getId()));
    }

    @Test
    void groupsCurrencyAndSalesperson() throws Exception {
        AccountGroupFpo group = new AccountGroupFpo();
        group.setName(unique("Wholesale "));
        ok(MethodConst.CUSTOMER_GROUP_UPDATE, request -> request.addObject(CustomerModule.KEY_ACCOUNT_GROUP, group));
        // The group's id is read back by its unique name, since the update reply is not used.
        int groupId = (Integer) value("SELECT id FROM accountgroup WHERE name = ?", group.getName());
        Collection<?> groups = (Collection<?>) ok(MethodConst.GET_CUSTOMER_GROUP_LIST, request -> { }).getZip("FBD_WholeList");
        assertTrue(groups.stream().anyMatch(g -> ((AccountGroupFpo) g).getId() == groupId));
        // Sending the same group again, with the same name, is refused with type 201.
        assertEquals(201, call(MethodConst.CUSTOMER_GROUP_UPDATE, request -> request.addObject(CustomerModule.KEY_ACCOUNT_GROUP, group)).getMessageType());

        CustomerFpo customer = SalesData.newCustomer(unique("Grouped Customer "));
        // Salesperson id 1 is expected to resolve to the name "admin" further down.
        customer.setDefaultSalesmanId(1);
        // Group membership is sent as id and name pairs under the same KEY_ACCOUNT_GROUP key that
        // carries a single group on a group update.
        ArrayList<DefaultListItem> memberOf = new ArrayList<>(List.of(new DefaultListItem(groupId, group.getName())));
        CustomerFpo saved = ok(MethodConst.UPDATE_CUSTOMER_ITEM, request -> {
            request.addObject(CustomerModule.KEY_CUSTOMER, customer);
            request.addObject(KeyConst.ADDRESS, new ArrayList<>(List.of(address(AddressTypeConst.MAIN_OFFICE, "Main Office", "1 Mill Street"))));
            request.addObject(CustomerModule.KEY_ACCOUNT_GROUP, memberOf);
        }).getObject(CustomerModule.KEY_CUSTOMER, CustomerFpo.class);
        // Membership rows are keyed by the account id, and exactly one must point at the new
        // group.
        List<Map<String, Object>> relations = rows("SELECT groupId FROM accountgrouprelation WHERE accountId = ?", saved.getAccountId());
        assertEquals(List.of(groupId), relations.stream().map(r -> r.get("groupId")).toList());

        ok(MethodConst.UPDATE_CUSTOMER_CURRENCY, request -> {
            request.add(CustomerModule.KEY_CUSTOMER_ID, saved.getId());
            request.add(KeyConst.CURRENCY_ID, 1);
            request.add(KeyConst.CURRENCY_RATE, 1.25);
        });
        assertEquals(1, value("SELECT currencyId FROM customer WHERE id = ?", saved.getId()));
        // compareTo is used so the stored decimal matches 1.25 whatever scale it is read back
        // with.
        assertEquals(0, new java.math.BigDecimal("1.25").compareTo((java.math.BigDecimal) value("SELECT currencyRate FROM customer WHERE id = ?", saved.getId())));

        // The default salesperson is looked up by customer name, not id.
        assertEquals("admin", call(MethodConst.GET_CUSTOMER_DEFAULT_SALESPERSON,
                request -> request.add(KeyConst.CUSTOMER_NAME, saved.getName())).getString(KeyConst.SALESPERSON_NAME));

        // Deleting the group removes its membership rows as well as the group row.
        ok(MethodConst.CUSTOMER_GROUP_DELETE, request -> request.add(CustomerModule.KEY_ACCOUNT_GROUP, groupId));
        assertEquals(0L, value("SELECT COUNT(*) FROM accountgrouprelation WHERE groupId = ?", groupId));
        assertEquals(0L, value("SELECT COUNT(*) FROM accountgroup WHERE id = ?", groupId));
    }

    @Test
    void aCustomerWithOrdersIsKeptWithItsGroups() throws Exception {
        AccountGroupFpo group = new AccountGroupFpo();
        group.setName(unique("Retail "));
        ok(MethodConst.CUSTOMER_GROUP_UPDATE, request -> request.addObject(CustomerModule.KEY_ACCOUNT_GROUP, group));
        int groupId = (Integer) value("SELECT id FROM accountgroup WHERE name = ?", group.getName());
        CustomerFpo customer = SalesData.newCustomer(unique("Ordering Customer "));
        CustomerFpo saved = ok(MethodConst.UPDATE_CUSTOMER_ITEM, request -> {
            request.addObject(CustomerModule.KEY_CUSTOMER, customer);
            request.addObject(KeyConst.ADDRESS, new ArrayList<>(List.of(address(AddressTypeConst.MAIN_OFFICE, "Main Office", "7 Quay Street"))));
            request.addObject(CustomerModule.KEY_ACCOUNT_GROUP, new ArrayList<>(List.of(new DefaultListItem(groupId, group.getName()))));
        }).getObject(CustomerModule.KEY_CUSTOMER, CustomerFpo.class);
        // An order for the saved customer now exists, and it is what blocks the delete below.
        SalesData.save(SalesData.order(saved, SalesData.product(unique("CO"), 4.0, PartTypeConst.INVENTORY), 1), false);

        // the order keeps the customer, and the refused delete changes nothing of it
        EVEvent reply = call(MethodConst.DELETE_CUSTOMER_ITEM, request -> request.add(CustomerModule.KEY_CUSTOMER_ID, saved.getId()));
        assertEquals(201, reply.getMessageType());
        assertEquals(1L, value("SELECT COUNT(*) FROM customer WHERE id = ?", saved.getId()));
        // The refused delete also leaves the customer's group membership in place.
        assertEquals(1L, value("SELECT COUNT(*) FROM accountgrouprelation WHERE accountId = ?", saved.getAccountId()));
    }

    /**
     * Saves through call rather than ok, so a refusal comes back for the caller to inspect. One
     * main-office address is always sent with the customer.
     */
    private static EVEvent save(CustomerFpo customer) throws InterruptedException {
        return call(MethodConst.UPDATE_CUSTOMER_ITEM, request -> {
            request.addObject(CustomerModule.KEY_CUSTOMER, customer);
            request.addObject(KeyConst.ADDRESS, new ArrayList<>(List.of(address(AddressTypeConst.MAIN_OFFICE, "Main Office", "5 Elm Row"))));
        });
    }

    /**
     * Each address is flagged as a default and shares the same attention line, city and zip, so
     * only type, name and street vary.
     */
    private static AddressFpo address(AddressTypeConst type, String name, String street) {
        AddressFpo address = new AddressFpo();
        address.setType(type);
        address.setDefaultFlag(true);
        address.setName(name);
        address.setAttn("Receiving desk");
        address.setStreet(street);
        address.setCity("Ogden");
        address.setZip("84401");
        return address;
    }
}
