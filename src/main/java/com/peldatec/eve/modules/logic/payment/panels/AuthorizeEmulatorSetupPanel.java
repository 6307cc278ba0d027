/*
 * Setup panel that collects an emulator URL, a transaction key and an API login ID and turns them
 * into gateway credentials. validateData checks the three fields in that order, stopping at the
 * first bad one to focus it and show an error dialog, and calls logIntegration only when all of
 * them pass. getPaymentGatewayCredentials reads the fields as they stand without checking them, so
 * the rules below only apply if validateData runs before it.
 */
package com.peldatec.eve.modules.logic.payment.panels;

import com.peldatec.eve.modules.logic.payment.PaymentGatewayCredentials;
import com.peldatec.util.Util;
import com.dortevia.gui.textfield.FBLabelMultiRow;
import com.dortevia.gui.textfield.FBTextField;
import com.dortevia.gui.util.UtilGui;

import javax.swing.JLabel;

public class AuthorizeEmulatorSetupPanel extends PaymentGatewaySetupPanel {

    /**
     * Creates new form AuthorizeEmulatorSetupPanel
     */
    public AuthorizeEmulatorSetupPanel() {
        initComponents();
    }

    @Override
    public PaymentGatewayCredentials getPaymentGatewayCredentials() {
        // Passes the constant 2 first, then the API login ID, the transaction key and the URL, in
        // that argument order.
        return new PaymentGatewayCredentials(Integer.valueOf(2), txtApiLoginID.getText(), txtConnTicket.getText(), txtUrl.getText());
    }

    @Override
    public boolean validateData() {
        String url = txtUrl.getText();
        if (Util.isEmpty(url) || url.length() < 10 || !url.startsWith("http")) {
            txtUrl.requestFocus();
            showErrorMessage("Please enter a valid URL.");
            return false;
        }
        String connectionTicket = txtConnTicket.getText();
        // The transaction key needs at least 5 characters and no space; "ab cde" fails on the
        // space even though it is long enough.
        if (Util.isEmpty(connectionTicket) || connectionTicket.length() < 5 || connectionTicket.contains(" ")) {
            txtConnTicket.requestFocusInWindow();
            showErrorMessage("Please enter a valid transaction key.");
            return false;
        }
        String apiLoginId = txtApiLoginID.getText();
        // The API login ID follows the same length and no-space rule as the transaction key.
        if (Util.isEmpty(apiLoginId) || apiLoginId.length() < 5 || apiLoginId.contains(" ")) {
            txtApiLoginID.requestFocusInWindow();
            showErrorMessage("Please enter a valid API Login ID.");
            return false;
        }

        // Reached only when all three checks pass, and the integration is logged under the label
        // "Emulator".
        logIntegration("Emulator");
        return true;
    }

    /**
     * Every validation failure goes through here, so all dialogs share the "Validation Error"
     * title.
     */
    private void showErrorMessage(String errorMessage) {
        UtilGui.showErrorMessageDialog(errorMessage, "Validation Error");
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        FBLabelMultiRow fBLabelMultiRow1 = new com.dortevia.gui.textfield.FBLabelMultiRow();
        JLabel lblUrl = new javax.swing.JLabel();
        txtUrl = new com.dortevia.gui.textfield.FBTextField();
        JLabel lblConnTicket = new javax.swing.JLabel();
        txtConnTicket = new com.dortevia.gui.textfield.FBTextField();
        JLabel lblApiLoginID = new javax.swing.JLabel();
        txtApiLoginID = new com.dortevia.gui.textfield.FBTextField();

        setName("this"); // NOI18N
        // The statement after this makes the first row, which holds the description, at least 116
        // pixels high; the zeros leave the other rows at their natural height.
        setLayout(new java.awt.GridBagLayout());

        ((java.awt.GridBagLayout)getLayout()).rowHeights = new int[] {116, 0, 0, 0};

        fBLabelMultiRow1.setText("Many merchant service providers offer an integration option that utilizes established Authorize.Net protocols. Using this option " +
                                "will process all credit cards using the card not present (e-commerce) account type.\n\nContact your merchant service provider for the" +
                                " emulator url, the transaction key, and the api login id.");
        fBLabelMultiRow1.setBorder(null);
        fBLabelMultiRow1.setMinimumSize(new java.awt.Dimension(460, 30));
        fBLabelMultiRow1.setName("fBLabelMultiRow1"); // NOI18N
        // The description spans both columns of row 0, with only a 5-pixel gap below it.
        add(fBLabelMultiRow1, new java.awt.GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 5, 0), 0, 0));

        lblUrl.setText("Emulator URL:");
        lblUrl.setName("lblConnTicket"); // NOI18N
        // Labels sit in column 0 with weightx 0, so they keep their preferred width.
        add(lblUrl, new java.awt.GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 5, 5, 5), 0, 0));

        txtUrl.setName("txtConnTicket"); // NOI18N
        // A weightx of 1.0 gives the field column all of the extra width when the panel grows.
        add(txtUrl, new java.awt.GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 5, 5), 0, 0));

        lblConnTicket.setText("Transaction Key:");
        lblConnTicket.setName("lblConnTicket"); // NOI18N
        add(lblConnTicket, new java.awt.GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 5, 5, 5), 0, 0));

        txtConnTicket.setName("txtConnTicket"); // NOI18N
        add(txtConnTicket, new java.awt.GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 5, 5), 0, 0));

        lblApiLoginID.setText("API Login ID:");
        lblApiLoginID.setName("lblApiLoginID"); // NOI18N
        add(lblApiLoginID, new java.awt.GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 5, 0, 5), 0, 0));

        txtApiLoginID.setName("txtApiLoginID"); // NOI18N
        // The last row has no bottom inset, since nothing is placed below it.
        add(txtApiLoginID, new java.awt.GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 5), 0, 0));
    }// </editor-fold>                        
    // Variables declaration                     
    private FBTextField txtUrl;
    private FBTextField txtConnTicket;
    private FBTextField txtApiLoginID;
    // End of variables declaration                   
}
