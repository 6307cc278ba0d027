/*
 * Drives the new-customer wizard's manager over a logged-in session. A fresh name is checked, then
 * the customer and its default address are filled in and saved by onFinish. The stored rows are
 * then read straight from the database. Finally, new wizards check the same name and number again,
 * and each must throw with the exact message for the field that collides.
 */
package com.peldatec.common.data.customer;

import com.peldatec.client.common.ClientSession;
import com.peldatec.client.common.EVEManagerImpl;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.EngineFixture;
import com.peldatec.eve.database.MySqlConnectionBuilder;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.sdk.constants.ShippingTermsConst;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The new-customer wizard's client side: the name checked, the customer saved with its main
 * office address.
 */
class NewCustomerManagerTest {

    private static EVEManagerImpl manager;

    @BeforeAll
    static void connect() throws Exception {
        manager = ClientSession.open();
    }

    @AfterAll
    static void disconnect() {
        manager.disconnect();
    }

    @Test
    void aNewCustomerIsCheckedAndSavedWithItsAddress() throws Exception {
        // A base-36 nanoTime keeps the text short and new on every run. The same string serves as
        // both the name and the number.
        String name = "Wizard customer " + Long.toString(System.nanoTime(), 36);
        NewCustomerManager wizard = new NewCustomerManager(manager);
        // A name and number not yet used pass without an exception; the check throws FBException
        // only when one of them collides.
        wizard.isNameUnique(name, name, 0);
        CustomerFpo customer = wizard.getCustomer();
        customer.setName(name);
        customer.setNumber(name);
        customer.setStatusId(10);
        customer.setDefaultPaymentTermsId(1);
        customer.setDefaultShipTermsId(ShippingTermsConst.PREPAID_BILLED.getId());
        customer.setTaxRateId(1);
        AddressFpo address = wizard.getDefaultAddress();
        address.setName("Main Office");
        address.setAttn(name);
        address.setStreet("8 Quarry Lane");
        address.setCity("Provo");
        address.setZip("84601");
        // onFinish saves the customer together with the address filled in above.
        wizard.onFinish();

        // A positive id shows the server stored the customer.
        assertTrue(wizard.getID() > 0);
        assertEquals(name, wizard.getCustomer().getName());
        // The database is read directly, not through the client. This proves the address was
        // stored under the customer's account and marked as the default, and that the change was
        // recorded under the logged-in admin user.
        try (Connection connection = MySqlConnectionBuilder.createDataSource(EngineFixture.get().getDatabaseSettings()).getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT a.street, a.city, a.defaultFlag, c.lastChangedUser FROM customer c JOIN address a ON a.accountId = c.accountId WHERE c.id = ?")) {
            statement.setInt(1, wizard.getID());
            try (ResultSet row = statement.executeQuery()) {
                assertTrue(row.next());
                assertEquals("8 Quarry Lane", row.getString(1));
                assertEquals("Provo", row.getString(2));
                assertTrue(row.getBoolean(3));
                assertEquals("admin", row.getString(4));
            }
        }

        // The same name with a different number: the name check is the one that fails.
        FBException taken = assertThrows(FBException.class, () -> new NewCustomerManager(manager).isNameUnique(name, "other " + name, 0));
        assertEquals("Customer names must be unique and not match any Vendor names.", taken.getMessage());
        // A different name with the number already taken: the number check fails.
        FBException numberTaken = assertThrows(FBException.class, () -> new NewCustomerManager(manager).isNameUnique("other " + name, name, 0));
        assertEquals("Customer number is not unique.", numberTaken.getMessage());
    }
}
