/*
 * Lets the user connect the payment gateway to Intuit Payments through an OAuth sign-in shown in
 * an embedded browser, and turns the result into gateway credentials. The constructor requests an
 * authorization URL right away. The connect button opens that URL in a modal dialog and, when the
 * main frame reaches the return page, reads the verifier from it. oauth and refreshToken are
 * shared between the browser callback, setPaymentGateway and getPaymentGatewayCredentials: saved
 * credentials fill both, while a fresh verifier fills oauth and clears refreshToken. validateData
 * only requires oauth to be set, and getPaymentGatewayCredentials then returns the saved pair or
 * exchanges the verifier for tokens.
 */
package com.peldatec.eve.modules.logic.payment.panels;

import com.peldatec.eve.modules.logic.payment.PaymentGateway;
import com.peldatec.eve.modules.logic.payment.PaymentGatewayCredentials;
import com.peldatec.util.Util;
import com.dortevia.gui.button.FBButton;
import com.dortevia.gui.textfield.FBLabelMultiRow;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.integration.intuit.IntuitConnection;
import com.dortevia.integration.xero.objects.ResponseObject;
import com.dortevia.util.FishbowlBrowser;
import com.teamdev.jxbrowser.chromium.dom.By;
import com.teamdev.jxbrowser.chromium.dom.DOMDocument;
import com.teamdev.jxbrowser.chromium.dom.DOMElement;
import com.teamdev.jxbrowser.chromium.events.FinishLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.LoadAdapter;
import com.teamdev.jxbrowser.chromium.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Setup panel that authorizes Intuit Payments and provides the resulting gateway credentials
 *
 */
public class IntuitPaymentsSetupPanel extends PaymentGatewaySetupPanel {
    /**
     * authUrl comes from the constructor. oauth holds either a saved access token or a newly read
     * verifier, and a non-empty refreshToken marks the saved case.
     */
    private String authUrl, oauth, refreshToken;
    /**
     * One connection is kept for the panel's life, so the token request made in the constructor
     * and the later access-token exchange go through the same object.
     */
    private IntuitConnection intuitConnection;

    public IntuitPaymentsSetupPanel() {
        initComponents();
        // Hidden until stored credentials are loaded or the browser sign-in returns a verifier.
        lblConnected.setVisible(false);

        intuitConnection = new IntuitConnection();
        // The request token is fetched when the panel is built, before the user clicks connect, so
        // any exception it throws escapes the constructor.
        authUrl = intuitConnection.createRequestToken();
    }

    @Override
    public PaymentGatewayCredentials getPaymentGatewayCredentials() {
        // Saved credentials are returned as they are. A newly captured oauth verifier is exchanged
        // for an access token. An empty value is blocked earlier by validateData.
        if(!Util.isEmpty(refreshToken)) {
            return new PaymentGatewayCredentials(oauth, refreshToken);
        }
        // Exchanges the verifier for an access token and refresh token, which become the
        // credential login and secret.
        ResponseObject accessToken = intuitConnection.getAccessToken(oauth);
        return new PaymentGatewayCredentials(accessToken.getOauth_token(), accessToken.getRefreshToken());
    }


    @Override
    public void setPaymentGateway(PaymentGateway paymentGateway) {
        super.setPaymentGateway(paymentGateway);

        PaymentGatewayCredentials credentials = paymentGateway.getCredentials();
        if(credentials == null) {
            // A gateway with no stored credentials leaves the panel unconnected and both fields
            // null.
            return;
        }

        this.oauth = credentials.getLogin();
        this.refreshToken = credentials.getSecret();

        // The connected label needs both parts, so a login with an empty secret is kept but not
        // shown as connected.
        if(!Util.isEmpty(oauth) && !Util.isEmpty(refreshToken)) {
            lblConnected.setVisible(true);
        }
    }


    @Override
    public boolean validateData() {
        if(Util.isEmpty(oauth)) {
            UtilGui.showErrorMessageDialog("Please authorize Stockwell to integrate with Intuit Payments.", "Validation Error");
            return false;
        }

        // Logs the integration only once validation has passed.
        logIntegration("Intuit Payments");
        return true;
    }



    private void btnIntegrateActionPerformed() {
        // Application-modal, so the setVisible(true) at the end blocks until the dialog is hidden
        // or disposed.
        JDialog dlgBrowser = new JDialog(UtilGui.getParentFrame(), "Integrate with QuickBooks Online",
                Dialog.ModalityType.APPLICATION_MODAL);

        final FishbowlBrowser browser = new FishbowlBrowser();

        // Clear cache and cookies
        browser.getCacheStorage().clearCache();
        // Deleting cookies keeps a sign-in session from an earlier run from carrying over into the
        // authorization page.
        browser.getCookieStorage().deleteAll();

        // Load integration page and listen for when done
        browser.loadURL(authUrl);

        browser.addLoadListener(new LoadAdapter() {
            @Override
            public void onFinishLoadingFrame(FinishLoadingEvent finishLoadingEvent) {
                // Only the main frame finishing on the return URL triggers the read.
                if (finishLoadingEvent.getValidatedURL().contains("connect.example/qbo") &&
                        finishLoadingEvent.isMainFrame()) {
                    DOMDocument document = finishLoadingEvent.getBrowser().getDocument();
                    // Reads the element with id oauth_verifier from the return page, and its text
                    // replaces oauth even when empty.
                    DOMElement oauthElement = document.findElement(By.id("oauth_verifier"));
                    oauth = oauthElement.getInnerText();

                    if(!Util.isEmpty(oauth)) {
                        // Clearing refreshToken marks oauth as a fresh verifier, so
                        // getPaymentGatewayCredentials exchanges it instead of returning it as a
                        // saved token.
                        refreshToken = null;
                        lblConnected.setVisible(true);
                    }

                    // Hiding and disposing the dialog releases the blocking setVisible call in the
                    // button handler.
                    dlgBrowser.setVisible(false);
                    dlgBrowser.dispose();
                }
            }
        });

        // Setup dialog
        BrowserView browserView = new BrowserView(browser);
        browser.setContentParent(browserView);

        dlgBrowser.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dlgBrowser.add(browserView, BorderLayout.CENTER);
        dlgBrowser.setSize(900, 750);
        dlgBrowser.setLocationRelativeTo(this);

        dlgBrowser.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // The browser is disposed when the user closes the dialog window.
                browser.dispose();
            }
        });

        dlgBrowser.setVisible(true);
    }


    private void initComponents() {
        FBLabelMultiRow fBLabelMultiRow1 = new FBLabelMultiRow();
        btnIntegrate = new FBButton();
        lblConnected = new JLabel();
        vSpacer1 = new JPanel(null);

        //======== this ========
        setPreferredSize(new Dimension(460, 375));
        setMinimumSize(new Dimension(460, 426));
        setName("this");
        // A single column takes all the width, and the fourth row holds the spacer that takes
        // spare height.
        setLayout(new GridBagLayout());
        ((GridBagLayout) getLayout()).columnWeights = new double[]{1.0};
        ((GridBagLayout) getLayout()).rowWeights = new double[]{0.0, 0.0, 0.0, 1.0};

        //---- fBLabelMultiRow1 ----
        fBLabelMultiRow1.setText("1) Sign up for Intuit Payments.\n2) Click the Connect button and authorize payments.");
        fBLabelMultiRow1.setBorder(null);
        fBLabelMultiRow1.setPreferredSize(new Dimension(50, 50));
        fBLabelMultiRow1.setMinimumSize(new Dimension(50, 50));
        fBLabelMultiRow1.setName("fBLabelMultiRow1");
        add(fBLabelMultiRow1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 0), 0, 0));

        //---- btnIntegrate ----
        btnIntegrate.setIcon(new ImageIcon(getClass().getResource("/other/qbo_integrate.png")));
        btnIntegrate.setToolTipText("Connect to QuickBooks Online");
        btnIntegrate.setName("btnIntegrate");
        // Clicking Connect starts the browser authorization flow.
        btnIntegrate.addActionListener(e -> btnIntegrateActionPerformed());
        add(btnIntegrate, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
                new Insets(0, 20, 5, 0), 0, 0));

        //---- lblConnected ----
        lblConnected.setText("Connected to Intuit Payments");
        lblConnected.setForeground(new Color(1, 155, 50));
        lblConnected.setName("lblConnected");
        add(lblConnected, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 5, 5, 0), 0, 0));

        //---- vSpacer1 ----
        vSpacer1.setName("vSpacer1");
        add(vSpacer1, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
    }

    // GUI components
    private FBButton btnIntegrate;
    private JLabel lblConnected;
    private JPanel vSpacer1;

}
