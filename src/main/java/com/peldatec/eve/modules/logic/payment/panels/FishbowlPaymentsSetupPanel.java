/*
 * Setup panel for a card-payment gateway that either connects an existing merchant account from
 * three credentials or signs the company up for a new one. The constructor builds the widgets,
 * installs password rules, then asks the server for the saved gateway, the company and the current
 * user, which decides which of two stacked panels starts visible and fills fields in advance.
 * validateData is the commit point: on the sign-up panel it checks the form and runs enrollment,
 * which writes the returned merchant ID, API key and payment token into the connect fields, so
 * getPaymentGatewayCredentials afterwards reads the new account. The OK button label follows
 * whichever panel is showing.
 */
package com.peldatec.eve.modules.logic.payment.panels;

import com.peldatec.client.common.EVEManager;
import com.peldatec.client.common.EVEManagerUtil;
import com.peldatec.common.MethodConst;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.logic.accounts.UtilAddress;
import com.peldatec.eve.modules.logic.payment.FishbowlPaymentsGateway;
import com.peldatec.eve.modules.logic.payment.PaymentGateway;
import com.peldatec.eve.modules.logic.payment.PaymentGatewayCredentials;
import com.peldatec.eve.modules.logic.payment.data.StaxEnrollmentResponse;
import com.peldatec.eve.modules.logic.payment.data.StaxMerchantRequest;
import com.peldatec.eve.modules.logic.payment.data.StaxUser;
import com.peldatec.ui.EmailUtil;
import com.peldatec.util.KeyConst;
import com.peldatec.util.URLConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.CompanyFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.gui.password.FBNewPasswordPanel;
import com.dortevia.gui.password.FBPasswordRequirement;
import com.dortevia.gui.textfield.FBLabelMultiRow;
import com.dortevia.gui.textfield.FBLinkLabel;
import com.dortevia.gui.textfield.FBTextArea;
import com.dortevia.gui.textfield.FBTextField;
import com.dortevia.gui.util.GenericBouncyDialog;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.util.exception.ExceptionMainFree;
import com.peldatec.eve.event.MesgConst;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class FishbowlPaymentsSetupPanel extends PaymentGatewaySetupPanel {
    /**
     * Order matters: the two later steps read and write the widgets, which are null until
     * initComponents creates them; loading data last also sets address and contactPhone for any
     * later enrollment.
     */
    public FishbowlPaymentsSetupPanel() {
        initComponents();
        populateRequirements();
        loadPaymentGatewayData();
    }

    /**
     * Only delegates to the base class; enrollment casts the base class's getPaymentGateway result
     * to the gateway subclass, so sign-up needs a gateway of that type to have been stored.
     */
    @Override
    public void setPaymentGateway(PaymentGateway paymentGateway) {
        super.setPaymentGateway(paymentGateway);
    }

    /**
     * Passing true shows the connect panel and false the sign-up panel; both switch links are
     * hidden, so the user stays on the chosen panel, and the OK button label is set to match it.
     */
    public void determineSetupPage(boolean forceSignIn) {
        pnlExistingAccount.setVisible(forceSignIn);
        pnlNewAccount.setVisible(!forceSignIn);

        lnkNewAccount.setVisible(false);
        lnkExistingAccount.setVisible(false);


        getOkButtonTextSetter().accept(forceSignIn? CONNECT : SIGN_UP);
    }

    /**
     * The three fields map to the credentials as login, secret and other, the same order
     * loadPaymentGatewayData reads them back in; nothing is validated here, so callers rely on
     * validateData having passed first.
     */
    @Override
    public PaymentGatewayCredentials getPaymentGatewayCredentials() {
        String login = txtMerchantId.getText();
        String apiKey = txtApiKey.getText();
        String paymentToken = txtWebPaymentToken.getText();

        return new PaymentGatewayCredentials(login, apiKey, paymentToken);
    }

    /**
     * Shows a dialog and returns false on failure; true means the connect fields are filled,
     * either typed by the user or written by a successful sign-up.
     */
    @Override
    public boolean validateData() {
        if (pnlNewAccount.isVisible()) {
            String error = "";
            // Holds the first failing field in form order so focus goes there, while every message
            // is still collected; an empty company name plus a bad email give two message lines
            // and focus lands on the company name field.
            Component firstError = null;

            // Ensure mandatory fields are present
            if (Util.isEmpty(txtCompanyName)) {
                firstError = txtCompanyName;
                error += "Please enter a company name.\n";
            }

            if (Util.isEmpty(txtName)) {
                if (firstError == null) {
                    firstError = txtName;
                }
                error += "Please enter a name.\n";
            }

            // An empty field fails before the format check is reached, so both cases give the same
            // single message.
            if (Util.isEmpty(txtEmail) || !EmailUtil.validateEmail(txtEmail.getText())) {
                if (firstError == null) {
                    firstError = txtEmail;
                }
                error += "Please enter a valid email address.\n";
            }

            // The password panel is hidden at construction, so this rule applies only while it is
            // visible; its five requirements come from populateRequirements.
            if (pnlPassword.isVisible() && !pnlPassword.validatePasswordText()) {
                if (firstError == null) {
                    firstError = pnlPassword;
                }
                error += "Password does not meet requirements.\n";
            }

            // If any errors present, show error dialog, and return false
            if (!Util.isEmpty(error) && firstError != null) {
                UtilGui.showErrorMessageDialog(error, "Validation Error");
                firstError.requestFocusInWindow();
                return false;
            }

            // Attempt to sign up with Stax. If it fails, show the error and return false
            GenericBouncyDialog dialog = new GenericBouncyDialog("Registering...", "", null, this::enrollWithStax);
            if (dialog.getError() != null) {
                UtilGui.showErrorMessageDialog(dialog.getError().getMessage(), "Fishbowl Payments Signup Error");
                return false;
            }
        } else {
            // Connect mode checks the three fields in this order and stops at the first empty one;
            // a merchant ID with no API key and no token reports only the missing API key.
            String merchantID = txtMerchantId.getText();
            String apiKey = txtApiKey.getText();
            String paymentToken = txtWebPaymentToken.getText();

            if (Util.isEmpty(merchantID)) {
                UtilGui.showErrorMessageDialog("Please specify a merchant ID for Fishbowl Payments.", "Validation Error");
                return false;
            }

            if (Util.isEmpty(apiKey)) {
                UtilGui.showErrorMessageDialog("Please specify an API key for Fishbowl Payments.", "Validation Error");
                return false;
            }

            if (Util.isEmpty(paymentToken)) {
                UtilGui.showErrorMessageDialog("Please specify a payment token for Fishbowl Payments.", "Validation Error");
                return false;
            }
        }

        // On the sign-up path this is reached only after enrollment reported no error, so the
        // connect fields then hold the new account's values.
        return true;
    }

    /**
     * Each check receives the password and the confirmation text, and only the last uses the
     * second argument. For example "abcdefg1" passes the length, lower-case and digit rules but
     * fails the upper-case rule; each matches pattern needs just one such character anywhere in
     * the string.
     */
    private void populateRequirements() {
        pnlPassword.setValidators(new FBPasswordRequirement[] {
                new FBPasswordRequirement(" At least 8 characters in length", (password, x) -> password.length() >= 8),
                new FBPasswordRequirement(" Contains at least 1 lower case letter (a-z)", (password, x) -> password.matches(".*[a-z].*")),
                new FBPasswordRequirement(" Contains at least 1 upper case letter (A-Z)", (password, x) -> password.matches(".*[A-Z].*")),
                new FBPasswordRequirement(" Contains at least 1 number (0-9)", (password, x) -> password.matches(".*[0-9].*")),
                new FBPasswordRequirement(" Password must match Confirm Password", (password, confirmPassword) -> !Util.isEmpty(password) && password.equals(confirmPassword))
        });

        // Hidden from the start: sign-up sends a random temporary password instead, and the
        // instruction text tells the user to set a real one through a password reset.
        pnlPassword.setVisible(false);
    }

    /**
     * Two outcomes: a saved gateway whose name matches case-insensitively and that has credentials
     * opens the connect panel filled in and without the sign-up link; anything else opens the
     * connect panel with that link and fills the sign-up form from server data.
     */
    private void loadPaymentGatewayData() {
        PaymentGateway integratedPaymentGateway = getIntegratedPaymentGateway();
        if (integratedPaymentGateway != null && integratedPaymentGateway.getName().equalsIgnoreCase("Fishbowl Payments")
        && integratedPaymentGateway.getCredentials() != null) {
            pnlExistingAccount.setVisible(true);
            pnlNewAccount.setVisible(false);
            lnkNewAccount.setVisible(false);
            // Only the connect fields are filled on this path; the sign-up fields stay empty, and
            // with the link hidden that panel is not reachable from here.
            txtMerchantId.setText(integratedPaymentGateway.getCredentials().getLogin());
            txtApiKey.setText(integratedPaymentGateway.getCredentials().getSecret());
            txtWebPaymentToken.setText(integratedPaymentGateway.getCredentials().getOther());
        } else {
            // Connect stays the default view; the sign-up panel is reached only through the link,
            // but its fields are filled now so they are ready when it opens.
            pnlNewAccount.setVisible(false);
            pnlExistingAccount.setVisible(true);
            lnkNewAccount.setVisible(true);



            EVEManager eveManager = EVEManagerUtil.getEveManager();
            EVEvent companyRequest = eveManager.createRequest(MethodConst.GET_COMPANY_DATA);

            EVEvent companyResponse = eveManager.sendAndWait(companyRequest);

            CompanyFpo company = companyResponse.getRawObject(KeyConst.COMPANY, CompanyFpo.class);
            List<AddressFpo> addressList = companyResponse.getRawList(KeyConst.ADDRESS, AddressFpo.class);
            // The default address is kept for enrollment and is not shown anywhere in the form.
            address = UtilAddress.getDefault(addressList);
            txtCompanyName.setText(company.getName());

            EVEvent userRequest = eveManager.createRequest(MethodConst.USER_GET_USER_DETAILS);
            // The lookup key is the signed-in user's own ID, so the form shows that user's name
            // and email.
            userRequest.add("User ID", eveManager.getUserCredentials().getUserId());
            EVEvent userResponse = eveManager.sendAndWait(userRequest);

            // If the user lookup fails, name, email and contactPhone stay unset; the user can
            // still type name and email, and enrollment then receives a null phone.
            if (userResponse.getMessageType() == MesgConst.MSG_EXCEPTION) {
                return;
            }

            SysUserFpo userFpo = userResponse.getRawObject("User", SysUserFpo.class);
            txtName.setText(userFpo.getDisplayName());
            txtEmail.setText(userFpo.getEmail());
            contactPhone = userFpo.getPhone();
        }
    }

    /**
     * Sends the request and waits for the answer; the caller treats a null result as no saved
     * gateway.
     */
    private PaymentGateway getIntegratedPaymentGateway() {
        // Load the current payment gateway settings
        EVEvent paymentGatewayRequest = EVEManagerUtil.getEveManager().createRequest(MethodConst.LOAD_PAYMENT_GATEWAY);
        EVEvent paymentGatewayResponse = EVEManagerUtil.getEveManager().sendAndWait(paymentGatewayRequest);
        return paymentGatewayResponse.getRawObject(KeyConst.PAYMENT_GATEWAY, PaymentGateway.class);
    }

    /**
     * Runs as the registration dialog's task. A random UUID string is used as both password and
     * confirmation, so no one knows the new login's password, which is why the instruction text
     * has the user reset it.
     */
    private void enrollWithStax() {
        FishbowlPaymentsGateway fishbowlPaymentsGateway = (FishbowlPaymentsGateway) getPaymentGateway();


        String temporaryPassword = UUID.randomUUID().toString();
        StaxUser user = new StaxUser(txtEmail.getText(), txtName.getText(), temporaryPassword, temporaryPassword);
        StaxMerchantRequest merchant = new StaxMerchantRequest(txtCompanyName.getText(), txtName.getText(), txtEmail.getText());

        try {
            // Combines the form values with the phone and default address captured during loading.
            StaxEnrollmentResponse enrollmentResponse = fishbowlPaymentsGateway.enrollMerchant(merchant, user, contactPhone, address);

            // Filling the connect fields is what makes getPaymentGatewayCredentials return the new
            // account once validation finishes.
            txtMerchantId.setText(enrollmentResponse.getMerchant().getId());
            txtWebPaymentToken.setText(enrollmentResponse.getMerchant().getHostedPaymentsToken());
            txtApiKey.setText(enrollmentResponse.getApiKey());

            // Deferred with invokeLater so the browser opens on the Swing event thread after this
            // task has returned, not in the middle of registration.
            SwingUtilities.invokeLater(this::showPostEnrollBrowser);

            // Reached only when enrollment returned without throwing, so a failed sign-up is never
            // logged.
            logIntegration("Fishbowl Payments");
        } catch (FBException e) {
            // ExceptionMainFree must be unchecked, because this method declares no exceptions;
            // that lets the failure leave the task with the gateway's original message intact.
            throw new ExceptionMainFree(e.getMessage());
        }
    }

    /**
     * A browser failure only shows a message; by then the account exists and its credentials are
     * already in the connect fields, so validation has still succeeded.
     */
    private void showPostEnrollBrowser() {
        String url = URLConst.FB_FISHBOWL_PAYMENTS_ENROLL.getUrl();

        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (IOException | URISyntaxException e) {
            UtilGui.showErrorMessageDialog("Could not start browser to finish Fishbowl Payments registration.", "Browser Error");
        }
    }

    /**
     * Storing the setter and applying a label at once keeps the button correct when the setter
     * arrives after the constructor has already picked a panel.
     */
    @Override
    public void setOkButtonTextSetter(Consumer<String> okButtonTextSetter) {
        super.setOkButtonTextSetter(okButtonTextSetter);

        if (pnlNewAccount.isVisible()) {
            okButtonTextSetter.accept(SIGN_UP);
        } else {
            okButtonTextSetter.accept(CONNECT);
        }
    }

    /**
     * The panel swap and the label change must stay together, because validateData chooses sign-up
     * or connect mode from which panel is visible.
     */
    private void lnkNewAccountMouseClicked() {
        pnlNewAccount.setVisible(true);
        pnlExistingAccount.setVisible(false);
        getOkButtonTextSetter().accept(SIGN_UP);
    }

    /**
     * Inverse of the sign-up link handler: shows the connect panel and labels the button to match.
     */
    private void lnkExistingAccountMouseClicked() {
        pnlNewAccount.setVisible(false);
        pnlExistingAccount.setVisible(true);
        getOkButtonTextSetter().accept(CONNECT);
    }

    /**
     * Creates every widget first, then sets each one up and places it in its grid cell; the
     * listeners attached here are the only way to switch panels from the UI.
     */
    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        pnlNewAccount = new JPanel();
        lblFishbowlPaymentsSignUp = new JLabel();
        lblCompanyName = new JLabel();
        txtCompanyName = new JTextField();
        lblName = new JLabel();
        txtName = new JTextField();
        lblEmail = new JLabel();
        txtEmail = new JTextField();
        pnlPassword = new FBNewPasswordPanel();
        lblInstructionText = new FBLabelMultiRow();
        lnkExistingAccount = new FBLinkLabel();
        pnlExistingAccount = new JPanel();
        lblExistingAccount = new JLabel();
        lnkHelp = new FBLinkLabel();
        JLabel lblMerchantId = new JLabel();
        txtMerchantId = new FBTextField();
        JLabel lblWebPaymentToken = new JLabel();
        txtWebPaymentToken = new FBTextField();
        JLabel lblApiKey = new JLabel();
        scrApiKey = new JScrollPane();
        txtApiKey = new FBTextArea();
        lnkNewAccount = new FBLinkLabel();

        //======== this ========
        setPreferredSize(new Dimension(468, 600));
        // The root grid stacks the sign-up panel in row 0 and the connect panel in row 1; only one
        // is visible at a time, and the tiny weight on the last row takes the spare height so the
        // visible one stays at the top.
        setMinimumSize(new Dimension(320, 600));
        setName("this");
        setLayout(new GridBagLayout());
        ((GridBagLayout)getLayout()).columnWidths = new int[] {82, 0};
        ((GridBagLayout)getLayout()).rowHeights = new int[] {0, 0, 0};
        ((GridBagLayout)getLayout()).columnWeights = new double[] {1.0, 1.0E-4};
        ((GridBagLayout)getLayout()).rowWeights = new double[] {0.0, 0.0, 1.0E-4};

        //======== pnlNewAccount ========
        {
            // Column 1 holds the inputs; the password panel in row 4 has the only full vertical
            // weight, and row 5 is fixed at 82 pixels for the instruction text.
            pnlNewAccount.setMinimumSize(new Dimension(300, 300));
            pnlNewAccount.setName("pnlNewAccount");
            pnlNewAccount.setLayout(new GridBagLayout());
            ((GridBagLayout)pnlNewAccount.getLayout()).columnWidths = new int[] {122, 0, 0};
            ((GridBagLayout)pnlNewAccount.getLayout()).rowHeights = new int[] {0, 0, 0, 0, 0, 82, 0, 0};
            ((GridBagLayout)pnlNewAccount.getLayout()).columnWeights = new double[] {0.0, 1.0, 1.0E-4};
            ((GridBagLayout)pnlNewAccount.getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 1.0E-4};

            //---- lblFishbowlPaymentsSignUp ----
            lblFishbowlPaymentsSignUp.setText("Fishbowl Payments Sign Up");
            // Bold and 3 points larger than the inherited font, so a 12-point font becomes 15.
            lblFishbowlPaymentsSignUp.setFont(lblFishbowlPaymentsSignUp.getFont().deriveFont(lblFishbowlPaymentsSignUp.getFont().getStyle() | Font.BOLD, lblFishbowlPaymentsSignUp.getFont().getSize() + 3f));
            lblFishbowlPaymentsSignUp.setName("lblFishbowlPaymentsSignUp");
            pnlNewAccount.add(lblFishbowlPaymentsSignUp, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 12, 0), 0, 0));

            //---- lblCompanyName ----
            lblCompanyName.setText("Company Name:");
            lblCompanyName.setName("lblCompanyName");
            pnlNewAccount.add(lblCompanyName, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 5), 0, 0));

            //---- txtCompanyName ----
            txtCompanyName.setName("txtCompanyName");
            pnlNewAccount.add(txtCompanyName, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 0), 0, 0));

            //---- lblName ----
            lblName.setText("Name:");
            lblName.setName("lblName");
            pnlNewAccount.add(lblName, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 5), 0, 0));

            //---- txtName ----
            txtName.setName("txtName");
            pnlNewAccount.add(txtName, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 0), 0, 0));

            //---- lblEmail ----
            lblEmail.setText("Email:");
            lblEmail.setName("lblEmail");
            pnlNewAccount.add(lblEmail, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 5), 0, 0));

            //---- txtEmail ----
            txtEmail.setName("txtEmail");
            pnlNewAccount.add(txtEmail, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 0), 0, 0));

            //---- pnlPassword ----
            pnlPassword.setMinimumSize(new Dimension(300, 180));
            // GridBagLayout skips hidden components, so this 180-pixel area takes no room while
            // the panel stays hidden.
            pnlPassword.setPreferredSize(new Dimension(300, 180));
            pnlPassword.setName("pnlPassword");
            pnlNewAccount.add(pnlPassword, new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 0), 0, 0));

            //---- lblInstructionText ----
            lblInstructionText.setText("Once you are directed to the Fishbowl Payments login page, please click on \"Reset Your Password\" to create your new password. It will ask you to enter the email address you entered above. You will receive an email to start the password reset process.");
            lblInstructionText.setName("lblInstructionText");
            pnlNewAccount.add(lblInstructionText, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 0), 0, 0));

            //---- lnkExistingAccount ----
            lnkExistingAccount.setText("Already signed up?");
            lnkExistingAccount.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            lnkExistingAccount.setName("lnkExistingAccount");
            // A click anywhere on the label switches to the connect panel.
            lnkExistingAccount.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    lnkExistingAccountMouseClicked();
                }
            });
            pnlNewAccount.add(lnkExistingAccount, new GridBagConstraints(0, 6, 2, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        }
        add(pnlNewAccount, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 0), 0, 0));

        //======== pnlExistingAccount ========
        {
            pnlExistingAccount.setName("pnlExistingAccount");
            pnlExistingAccount.setLayout(new GridBagLayout());
            ((GridBagLayout)pnlExistingAccount.getLayout()).columnWidths = new int[] {0, 0, 0};
            ((GridBagLayout)pnlExistingAccount.getLayout()).rowHeights = new int[] {0, 0, 0, 0, 0, 0, 0};
            ((GridBagLayout)pnlExistingAccount.getLayout()).columnWeights = new double[] {0.0, 0.0, 1.0E-4};
            ((GridBagLayout)pnlExistingAccount.getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 1.0E-4};

            //---- lblExistingAccount ----
            lblExistingAccount.setText("Fishbowl Payments Account Information");
            lblExistingAccount.setFont(lblExistingAccount.getFont().deriveFont(lblExistingAccount.getFont().getStyle() | Font.BOLD, lblExistingAccount.getFont().getSize() + 3f));
            lblExistingAccount.setName("lblExistingAccount");
            pnlExistingAccount.add(lblExistingAccount, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 12, 0), 0, 0));

            //---- lnkHelp ----
            lnkHelp.setText("How to find this info");
            // The help link points at a URL constant about where to find the API keys.
            lnkHelp.setURL(URLConst.FB_WIKI_PAYMENT_GATEWAY_API_KEYS);
            lnkHelp.setName("lnkHelp");
            pnlExistingAccount.add(lnkHelp, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 0), 0, 0));

            //---- lblMerchantId ----
            lblMerchantId.setText("Merchant ID:");
            lblMerchantId.setName("lblMerchantId");
            pnlExistingAccount.add(lblMerchantId, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 5), 0, 0));

            //---- txtMerchantId ----
            txtMerchantId.setName("txtMerchantId");
            // Only this field has a horizontal weight, so column 1 of the connect panel takes all
            // the extra width.
            pnlExistingAccount.add(txtMerchantId, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 5), 0, 0));

            //---- lblWebPaymentToken ----
            lblWebPaymentToken.setText("Payment Token:");
            lblWebPaymentToken.setName("lblWebPaymentToken");
            pnlExistingAccount.add(lblWebPaymentToken, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 5), 0, 0));

            //---- txtWebPaymentToken ----
            txtWebPaymentToken.setName("txtWebPaymentToken");
            pnlExistingAccount.add(txtWebPaymentToken, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 5), 0, 0));

            //---- lblApiKey ----
            lblApiKey.setText("API Key:");
            lblApiKey.setName("lblApiKey");
            // Anchored to the top with horizontal fill so the label lines up with the first line
            // of the tall key area beside it.
            pnlExistingAccount.add(lblApiKey, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 5), 0, 0));

            //======== scrApiKey ========
            {
                // The key goes in a 200-pixel-tall scrolled text area rather than a one-line
                // field, so text longer than the view can be scrolled.
                scrApiKey.setMinimumSize(new Dimension(16, 200));
                scrApiKey.setPreferredSize(new Dimension(340, 200));
                scrApiKey.setName("scrApiKey");

                //---- txtApiKey ----
                txtApiKey.setName("txtApiKey");
                txtApiKey.setPreferredSize(new Dimension(338, 200));
                txtApiKey.setMinimumSize(new Dimension(329, 200));
                txtApiKey.setShowMatchedBracketPopup(false);
                txtApiKey.setColumns(100);
                scrApiKey.setViewportView(txtApiKey);
            }
            pnlExistingAccount.add(scrApiKey, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 5), 0, 0));

            //---- lnkNewAccount ----
            lnkNewAccount.setText("Don't have an account?");
            lnkNewAccount.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            lnkNewAccount.setName("lnkNewAccount");
            lnkNewAccount.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    lnkNewAccountMouseClicked();
                }
            });
            pnlExistingAccount.add(lnkNewAccount, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        }
        // Anchored north with horizontal fill, so the panel sits at the top of the root grid while
        // the sign-up panel above it is hidden.
        add(pnlExistingAccount, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    /**
     * Default company address, set only on the sign-up path of loadPaymentGatewayData and passed
     * to enrollment; it stays null when a saved gateway was found.
     */
    private AddressFpo address;
    /**
     * The current user's phone, with the same lifecycle as address; it also stays null when the
     * user lookup fails.
     */
    private String contactPhone;

    /**
     * OK button labels; the panel switches and setOkButtonTextSetter pick one to match the visible
     * panel.
     */
    public static final String SIGN_UP = "Sign Up";
    public static final String CONNECT = "Connect";


    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JPanel pnlNewAccount;
    private JLabel lblFishbowlPaymentsSignUp;
    private JLabel lblCompanyName;
    private JTextField txtCompanyName;
    private JLabel lblName;
    private JTextField txtName;
    private JLabel lblEmail;
    private JTextField txtEmail;
    /**
     * Its requirements are attached in populateRequirements, which the constructor runs after this
     * field is created.
     */
    private FBNewPasswordPanel pnlPassword;
    private FBLabelMultiRow lblInstructionText;
    private FBLinkLabel lnkExistingAccount;
    private JPanel pnlExistingAccount;
    private JLabel lblExistingAccount;
    private FBLinkLabel lnkHelp;
    private FBTextField txtMerchantId;
    private FBTextField txtWebPaymentToken;
    private JScrollPane scrApiKey;
    private FBTextArea txtApiKey;
    private FBLinkLabel lnkNewAccount;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
