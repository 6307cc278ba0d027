/*
 * Drives each gateway's setup panel the way the setup dialog does: text fields found by name are
 * filled in, validateData accepts or refuses the entries, and getPaymentGatewayCredentials builds
 * the credentials from them. Some tests then save the gateway with SETUP_GATEWAY and read it back
 * with LOAD_PAYMENT_GATEWAY. Every test opens the payment connection, and the teardown removes any
 * saved gateway so that none carries over into the next test. The fields helper walks the
 * component tree, because the panels nest their fields in inner containers.
 */
package com.peldatec.eve.modules.logic.payment.panels;

import com.peldatec.common.MethodConst;
import com.peldatec.eve.modules.TestClient;
import com.peldatec.eve.modules.logic.payment.AuthorizeDotNetGateway;
import com.peldatec.eve.modules.logic.payment.CardConnectGateway;
import com.peldatec.eve.modules.logic.payment.PaymentClient;
import com.peldatec.eve.modules.logic.payment.PaymentGateway;
import com.peldatec.eve.modules.logic.payment.PaymentGatewayCredentials;
import com.peldatec.eve.modules.logic.payment.PinchPaymentsGateway;
import com.peldatec.util.KeyConst;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Choosing and configuring a gateway (job 7.33) as the client's setup dialog does it: the gateway's
 * setup panel checks the entries and gives the credentials, and the gateway is saved with them.
 */
class SetupPanelsTest {

    /**
     * Skips the whole class when a display is present.
     */
    @BeforeAll
    static void withoutDisplay() {
        // with a display the panels' messages are dialogs that wait for a click
        assumeTrue(GraphicsEnvironment.isHeadless());
    }

    @BeforeEach
    void start() {
        PaymentClient.connect();
    }

    @AfterEach
    void stop() throws Exception {
        // Runs after every test, including those that saved nothing; the request needs no data.
        TestClient.call(MethodConst.REMOVE_GATEWAY, request -> { });
        PaymentClient.disconnect();
    }

    @Test
    void cardConnectIsConfiguredFromItsSetupPanelAndSaved() throws Exception {
        CardConnectGateway gateway = new CardConnectGateway();
        // getSetupPanel gives a class, not an instance, so the panel is made through its
        // no-argument constructor and then given the gateway.
        CardConnectSetupPanel panel = (CardConnectSetupPanel) gateway.getSetupPanel().getDeclaredConstructor().newInstance();
        panel.setPaymentGateway(gateway);
        // Three fields share this name. They are filled in panel order: merchant id, user and
        // password, matching how the saved credentials map below.
        List<JTextComponent> fields = fields(panel, "txtApiLoginID");
        fields.get(0).setText("MERCHANT-77");
        fields.get(1).setText("api-user");
        fields.get(2).setText("api-password");
        // without the processor's address the gateway is not saved
        assertFalse(panel.validateData());
        // The processor's address goes into the txtConnTicket field.
        fields(panel, "txtConnTicket").get(0).setText("https://bolt.processor.example:6443/cardconnect/rest");
        assertTrue(panel.validateData());

        // The panel's credentials are put on the gateway before saving, so the saved object
        // carries them.
        gateway.setCredentials(panel.getPaymentGatewayCredentials());
        TestClient.call(MethodConst.SETUP_GATEWAY, request -> request.addObject(KeyConst.PAYMENT_GATEWAY, gateway));
        PaymentGateway saved = TestClient.call(MethodConst.LOAD_PAYMENT_GATEWAY, request -> { }).getObject(KeyConst.PAYMENT_GATEWAY, PaymentGateway.class);
        assertInstanceOf(CardConnectGateway.class, saved);
        // The login joins user and password with a colon, and the secret holds the merchant id.
        assertEquals("api-user:api-password", saved.getCredentials().getLogin());
        assertEquals("MERCHANT-77", saved.getCredentials().getSecret());
        // only the host of the address is kept
        assertEquals("bolt.processor.example:6443", saved.getCredentials().getOther());
    }

    /**
     * Checks that a key containing a space is refused and that a two-letter login is also refused,
     * while whole entries pass and map to login and secret.
     */
    @Test
    void authorizeNetKeysMustBeWholeWords() {
        AuthorizeDotNetSetupPanel panel = new AuthorizeDotNetSetupPanel();
        fields(panel, "txtConnTicket").get(0).setText("key 1234");
        fields(panel, "txtApiLoginID").get(0).setText("login-5");
        assertFalse(panel.validateData());
        fields(panel, "txtConnTicket").get(0).setText("key-1234");
        fields(panel, "txtApiLoginID").get(0).setText("lg");
        assertFalse(panel.validateData());
        fields(panel, "txtApiLoginID").get(0).setText("login-5");
        assertTrue(panel.validateData());
        PaymentGatewayCredentials credentials = panel.getPaymentGatewayCredentials();
        assertEquals("login-5", credentials.getLogin());
        assertEquals("key-1234", credentials.getSecret());
        // The gateway names its setup panel by class.
        assertEquals(AuthorizeDotNetSetupPanel.class, new AuthorizeDotNetGateway().getSetupPanel());
    }

    @Test
    void pinchSetupShowsTheStoredKeysAgain() throws Exception {
        PinchPaymentsGateway stored = new PinchPaymentsGateway(new PaymentGatewayCredentials("{\"APPLICATION_ID\":\"app-12\"}", "secret-12", "publishable-12"));
        // The gateway is saved first so that the panel made next can load its keys when it is
        // built.
        TestClient.call(MethodConst.SETUP_GATEWAY, request -> request.addObject(KeyConst.PAYMENT_GATEWAY, stored));

        // No gateway is passed to this panel, so the values it shows come from the stored gateway.
        PinchPaymentsSetupPanel panel = new PinchPaymentsSetupPanel();
        List<JTextComponent> fields = fields(panel, "txtApiLoginID");
        // The three fields show the application id taken out of the stored JSON, then the secret,
        // then the publishable key.
        assertEquals(List.of("app-12", "secret-12", "publishable-12"), fields.stream().map(JTextComponent::getText).toList());
        fields.get(0).setText("app-13");
        PaymentGatewayCredentials credentials = panel.getPaymentGatewayCredentials();
        // The edited id is wrapped back into the JSON login, and the untouched publishable key
        // stays in other.
        assertEquals("{\"APPLICATION_ID\":\"app-13\"}", credentials.getLogin());
        assertEquals("publishable-12", credentials.getOther());
    }

    /** The text fields of the given name, in the order the panel holds them. */
    private static List<JTextComponent> fields(Container container, String name) {
        // Gathers matching text fields depth-first, in component order; an empty list comes back
        // when none match, so get(0) on it would throw.
        List<JTextComponent> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            // A matching text field is added and not searched inside; anything else that is a
            // container is searched recursively.
            if (name.equals(component.getName()) && component instanceof JTextComponent field) {
                found.add(field);
            } else if (component instanceof Container child) {
                found.addAll(fields(child, name));
            }
        }
        return found;
    }
}
