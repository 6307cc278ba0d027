/*
 * Swing panel for entering payment card details, typed by hand or read from a card swipe. The
 * constructor builds the widgets, adds listeners, reads system properties that decide which fields
 * are validated or shown, and hides the billing fields that are not required. When Enter is
 * pressed in the card number field, input starting with "%" is parsed as swipe data and fills the
 * number, expiry and name fields. Callers run validateData before reading the getters; it stops at
 * the first failed check, focuses that field and throws FbiException with a message for the user.
 */
package com.peldatec.eve.modules.logic.payment.panels;

import com.peldatec.creditcard.CreditCardSwipeData;
import com.peldatec.creditcard.UtilCreditCard;
import com.peldatec.util.Util;
import com.dortevia.gui.button.FBButton;
import com.dortevia.gui.combobox.FBComboBox;
import com.dortevia.gui.textfield.FBTextField;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.row.address.data.CountryRowData;
import com.dortevia.row.address.filter.FBFilterCountry;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.FbiException;
import com.jidesoft.field.creditcard.CreditCardTextField;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Calendar;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang3.StringUtils;

/**
 * Form panel whose require flags, read once in the constructor, control both validateData and
 * which billing widgets are visible.
 */
public class CardEntryPanel extends JPanel {


    private boolean validateCardNumber;
    private boolean requireNameOnCard;
    private boolean requireSecurityCode;
    private boolean requireBillingAddress;
    private boolean requireBillingCity;
    private boolean requireBillingPostalCode;
    private boolean requireBillingCountryCode;

    /**
     * Raw swipe text from the last Enter in the card number field; null after a hand-typed number
     * and before any input.
     */
    private String swipeData;

    /**
     * Fields must exist before listeners and visibility are set, so initComponents runs first.
     */
    public CardEntryPanel() {
        initComponents();
        // The listener goes on the inner text field because that field fires the action when Enter
        // is pressed, whether typed or sent at the end of a swipe.
        txtCardNumber.getTextField().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                txtCCNumberActionPerformed();
            }
        });

        cboBillingCountry.setFilter(new FBFilterCountry(), CountryRowData.getSettings());
        ((JSpinner.DefaultEditor) spnExpDate.getEditor()).getTextField().addFocusListener(new FocusAdapter() {
            public void focusGained(final FocusEvent e) {
                if (e.getSource() instanceof JTextComponent) {
                    final JTextComponent textComponent = (JTextComponent) e.getSource();
                    // selectAll is queued to run after the focus event has been fully dispatched,
                    // so focus handling in the same event cannot clear the selection.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            textComponent.selectAll();
                        }
                    });
                }
            }
        });
        spnExpDate.enableInputMethods(true);
        // Starts at the current month, which the expiry check in validateData accepts.
        spnExpDate.getModel().setValue(new java.util.Date());

        // Card number check is optional, but the expiry check in validateData always runs.
        validateCardNumber = SystemPropertyConst.POS_TRANSACTION_VALIDATE_CC.getBoolean();

        requireNameOnCard = SystemPropertyConst.POS_TRANSACTION_CARD_REQUIRED_NAME_ON_CARD.getBoolean();

        requireSecurityCode = SystemPropertyConst.POS_TRANSACTION_CARD_REQUIRED_SECURITY_CODE.getBoolean();

        // For each billing field the one flag both makes it required and decides whether its label
        // and input are shown, so a hidden field is never demanded.
        requireBillingAddress = SystemPropertyConst.POS_TRANSACTION_CARD_REQUIRED_ADDRESS.getBoolean();
        lblBillingAddress.setVisible(requireBillingAddress);
        txtBillingAddress.setVisible(requireBillingAddress);

        requireBillingCity = SystemPropertyConst.POS_TRANSACTION_CARD_REQUIRED_CITY.getBoolean();
        lblBillingCity.setVisible(requireBillingCity);
        txtBillingCity.setVisible(requireBillingCity);

        requireBillingPostalCode = SystemPropertyConst.POS_TRANSACTION_CARD_REQUIRED_POSTAL_CODE.getBoolean();
        lblBillingPostalCode.setVisible(requireBillingPostalCode);
        txtBillingPostalCode.setVisible(requireBillingPostalCode);

        requireBillingCountryCode = SystemPropertyConst.POS_TRANSACTION_CARD_REQUIRED_COUNTRY_CODE.getBoolean();
        lblBillingCountry.setVisible(requireBillingCountryCode);
        cboBillingCountry.setVisible(requireBillingCountryCode);


    }


    /**
     * Checks run in a fixed order: card number, expiry, CVC, name, address, city, postal code,
     * country. Only the first failure is reported, with focus moved to its field so the user can
     * correct it and retry.
     */
    public void validateData() throws FbiException {

        if (validateCardNumber && !txtCardNumber.validateCardNumber()) {
            txtCardNumber.getTextField().requestFocusInWindow();
            throw new FbiException("The card is not valid.");
        }

        // Check card expiration date
        Calendar expires = Calendar.getInstance();
        // The spinner value is taken as a Date; only its year and month matter below.
        expires.setTime((Date) spnExpDate.getValue());
        Calendar current = Calendar.getInstance();
        boolean expired = false;
        // Compares year, then month, so a card is still valid during its whole expiry month.
        // Example: if today is month 5 of a year, a spinner month of 4 in that year is expired, 5
        // passes, and any month of an earlier year is expired.
        if (current.get(Calendar.YEAR) > expires.get(Calendar.YEAR)) {
            expired = true;
        } else if (current.get(Calendar.YEAR) == expires.get(Calendar.YEAR)) {
            if (current.get(Calendar.MONTH) > expires.get(Calendar.MONTH)) {
                expired = true;
            }
        }
        if (expired) {
            ((JSpinner.DefaultEditor) spnExpDate.getEditor()).getTextField().requestFocusInWindow();
            throw new FbiException("This card appears to have expired.  Enter a valid expiration date.");
        }

        // Check that the CVC # is 3 or 4 digits
        if (requireSecurityCode && (Util.isEmpty(txtSecurityCode.getText())
                || txtSecurityCode.getText().length() < 3
                || txtSecurityCode.getText().length() > 4
                || !StringUtils.isNumeric(txtSecurityCode.getText()))) {
            // Accepts 3 or 4 numeric characters only: "123" and "1234" pass, "12", "12345" and
            // "12a" fail.
            txtSecurityCode.requestFocusInWindow();
            throw new FbiException("The valid CVC number is required.");
        }

        if (requireNameOnCard && Util.isEmpty(txtNameOnCard.getText())) {
            txtNameOnCard.requestFocusInWindow();
            throw new FbiException("The name on the credit card is required.");
        }

        if (requireBillingAddress && Util.isEmpty(txtBillingAddress.getText())) {
            txtBillingAddress.requestFocusInWindow();
            throw new FbiException("The credit card billing address is required.");
        }

        if (requireBillingCity && Util.isEmpty(txtBillingCity.getText())) {
            txtBillingCity.requestFocusInWindow();
            throw new FbiException("The credit card billing city is required.");
        }

        if (requireBillingPostalCode && Util.isEmpty(txtBillingPostalCode.getText())) {
            txtBillingPostalCode.requestFocusInWindow();
            throw new FbiException("The credit card billing postal code is required.");
        }

        // An ID below 1 is treated as no country selected.
        if (requireBillingCountryCode && cboBillingCountry.getSelectedID() < 1) {
            cboBillingCountry.requestFocusInWindow();
            throw new FbiException("The credit card billing country is required.");
        }

    }


    /**
     * Sends focus to the card number's inner text field, which is where the Enter listener is.
     * Always returns true, whatever the focus request did.
     */
    public boolean requestFocusInWindow() {
        this.txtCardNumber.getTextField().requestFocusInWindow();
        return true;
    }

    /**
     * JPanel.setEnabled does not pass the state to child components, so each input and the help
     * button is set one by one, hidden billing fields included.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        txtCardNumber.setEnabled(enabled);
        spnExpDate.setEnabled(enabled);
        txtSecurityCode.setEnabled(enabled);
        btnSecurityCode.setEnabled(enabled);
        txtNameOnCard.setEnabled(enabled);
        txtBillingAddress.setEnabled(enabled);
        txtBillingCity.setEnabled(enabled);
        txtBillingPostalCode.setEnabled(enabled);
        cboBillingCountry.setEnabled(enabled);

    }

    /**
     * Returns the code of the selected country row, or null when nothing is selected.
     */
    public String getBillingsCountry() {
        if (cboBillingCountry.getSelectedData() == null) {
            return null;
        } else {
            return cboBillingCountry.getSelectedData().getData().getCode();
        }
    }

    /**
     * Builds a two-column panel, the help image left and a wrapped, read-only explanation right,
     * and shows it in a plain message dialog.
     */
    private void btnSecurityCodeMouseClicked() {

        JPanel pnlCV2 = new JPanel(new GridBagLayout());
        GridBagConstraints gbc1 = new GridBagConstraints();
        gbc1.gridx = 0;
        gbc1.gridy = 0;
        gbc1.insets = new Insets(5, 5, 5, 5);
        gbc1.anchor = GridBagConstraints.WEST;
        JLabel lblCV2 = new JLabel();
        lblCV2.setIcon(new ImageIcon(getClass().getResource("/com/peldatec/client/modules/postransaction/images/securityCode.gif")));
        lblCV2.setBorder(new LineBorder(Color.BLACK, 2, true));
        pnlCV2.add(lblCV2, gbc1);

        // Fixed minimum and preferred size give the wrapping text area a set width, so the lines
        // break there.
        Dimension dim = new Dimension(300, 100);
        JTextArea txtCV2 = new JTextArea();
        txtCV2.setText("The CVC Number is found on the back of the Credit Card. "
                + "It is the last 3 digits of the Security Code. This number is used to help verify"
                + " the Credit Card is valid and is present.");
        txtCV2.setMinimumSize(dim);
        txtCV2.setPreferredSize(dim);
        // Non-opaque so the text area shows on the panel background like a label.
        txtCV2.setOpaque(false);
        txtCV2.setLineWrap(true);
        txtCV2.setWrapStyleWord(true);
        txtCV2.setEditable(false);
        gbc1.gridx = 1;
        gbc1.weightx = 1.0;
        pnlCV2.add(txtCV2, gbc1);
        UtilGui.showMessageDialog(pnlCV2, "CV2 Number Information", JOptionPane.PLAIN_MESSAGE);
    }

    /**
     * Runs on Enter in the card number field. Text starting with "%" is treated as swipe input;
     * anything else counts as a typed number.
     */
    private void txtCCNumberActionPerformed() {
        String bigNum = txtCardNumber.getText();
        if (bigNum.startsWith("%")) {
            // An unfinished swipe returns without changes, leaving the text as it is until a later
            // Enter finds it complete.
            if (!isCCNumberDone(bigNum)) {
                return;
            }

            swipeData = bigNum;
            CreditCardSwipeData data = UtilCreditCard.getSwipeData(bigNum);

            // Replaces the raw swipe text in the field with the parsed card number, while the raw
            // text stays in swipeData.
            txtCardNumber.setText(data.getCreditCardNumber());

            Calendar expDate = Calendar.getInstance();
            // Day 1 also stops a lenient Calendar from rolling a day such as 31 into the next
            // month when the target month is shorter.
            expDate.set(Calendar.DATE, 1);  // make the calendar focus on the first date of the month
            expDate.set(Calendar.YEAR, data.getExpYear());
            expDate.set(Calendar.MONTH, data.getExpMonth() - 1);    // calendar's months begin
            // counting at 0, i.e., january = 0, february = 1, etc.
            spnExpDate.getModel().setValue(expDate.getTime());
            txtNameOnCard.setText(data.getNameFirst() + " " + data.getNameLast());

            // set focus on the CV2 field
            txtSecurityCode.requestFocus();
        } else {
            // Typed entry clears any earlier swipe so getSwipeData does not return data for a
            // different card, then moves the user on to the expiry date.
            swipeData = null;
            spnExpDate.requestFocusInWindow();
        }
    }

    /**
     * Swipe text counts as complete once a second '?' is seen. Example: "%AB?" has one and returns
     * false; "%AB?;CD?" returns true at its second '?'. Text without a leading "%" is never
     * complete.
     */
    private static boolean isCCNumberDone(String bigNum) {
        if (!bigNum.startsWith("%")) {
            return false;
        }

        int count = 0;
        for (char numPiece : bigNum.toCharArray()) {
            if (numPiece == '?') {
                count += 1;
            }
            if (count > 1) {
                return true;
            }
        }
        return false;
    }

    public Date getExpirationDate() {
        return (Date) spnExpDate.getValue();
    }


    /**
     * Returns the text exactly as the field shows it, while getCardNumber uses the field's own
     * credit card number accessor.
     */
    public String getCardNumberMasked() {
        return txtCardNumber.getText();
    }

    public String getCardNumber() {
        return txtCardNumber.getCreditCardNumber();
    }

    public String getNameOnCard() {
        return txtNameOnCard.getText();
    }

    public String getBillingAddress() {
        return txtBillingAddress.getText();
    }

    public String getBillingCity() {
        return txtBillingCity.getText();
    }

    public String getBillingPostalCode() {
        return txtBillingPostalCode.getText();
    }


    public String getSecurityCode() {
        return txtSecurityCode.getText();
    }

    /**
     * Non-null only when the last Enter in the card number field handled a complete swipe.
     */
    public String getSwipeData() {
        return swipeData;
    }


    /**
     * Creates all components and places them on a GridBagLayout: columns 0 to 2 hold card number,
     * expiry, CVC with its help button, and name; columns 3 and 4 hold billing address, city,
     * postal code and country in rows 0 to 3.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {
        JLabel lblCardNumber = new JLabel();
        JLabel lblExpDate = new JLabel();
        JLabel lblSecurityCode = new JLabel();
        JLabel lblNameOnCard = new JLabel();
        txtNameOnCard = new JTextField();
        txtSecurityCode = new FBTextField();
        // The model has no lower or upper limit and steps one month at a time, which matches the
        // MM/yy editor that shows only month and two-digit year.
        spnExpDate = new JSpinner(new SpinnerDateModel(new java.util.Date(), null, null, Calendar.MONTH));
        spnExpDate.setEditor(new JSpinner.DateEditor(spnExpDate, "MM/yy"));
        txtCardNumber = new CreditCardTextField();
        btnSecurityCode = new FBButton();
        lblBillingAddress = new JLabel();
        txtBillingAddress = new JTextField();
        lblBillingCity = new JLabel();
        txtBillingCity = new JTextField();
        lblBillingPostalCode = new JLabel();
        txtBillingPostalCode = new JTextField();
        lblBillingCountry = new JLabel();
        cboBillingCountry = new FBComboBox();

        //======== this ========
        setName("this");
        setLayout(new GridBagLayout());
        ((GridBagLayout) getLayout()).columnWidths = new int[]{0, 0, 0, 0, 0, 0};
        ((GridBagLayout) getLayout()).rowHeights = new int[]{0, 0, 0, 0, 0};
        ((GridBagLayout) getLayout()).columnWeights = new double[]{0.0, 0.0, 1.0, 0.0, 1.0, 1.0E-4};
        ((GridBagLayout) getLayout()).rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 1.0E-4};

        //---- lblCardNumber ----
        lblCardNumber.setText("Card Number:");
        lblCardNumber.setName("lblCCNumber");
        add(lblCardNumber, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 5, 5), 0, 0));

        //---- lblExpDate ----
        lblExpDate.setText("Exp. Date:");
        lblExpDate.setName("lblExpDate");
        add(lblExpDate, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 5, 5), 0, 0));

        //---- lblSecurityCode ----
        lblSecurityCode.setText("CVC #:");
        lblSecurityCode.setName("lblSecurityCode");
        add(lblSecurityCode, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 5, 5), 0, 0));

        //---- lblNameOnCard ----
        lblNameOnCard.setText("Name on Card:");
        lblNameOnCard.setName("lblNameOnCard");
        add(lblNameOnCard, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 5), 0, 0));

        //---- txtNameOnCard ----
        txtNameOnCard.setMinimumSize(new Dimension(150, 20));
        txtNameOnCard.setName("POSCheckoutCreditNameOnCardtxt");
        txtNameOnCard.setPreferredSize(new Dimension(150, 20));
        // Spans columns 1 and 2 so the name field is as wide as the card number and the CVC field
        // with its help button.
        add(txtNameOnCard, new GridBagConstraints(1, 3, 2, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 5), 0, 0));

        //---- txtSecurityCode ----
        txtSecurityCode.setMinimumSize(new Dimension(100, 20));
        txtSecurityCode.setName("POSCheckoutCreditCVCtxt");
        txtSecurityCode.setPreferredSize(new Dimension(100, 20));
        add(txtSecurityCode, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 5, 5), 0, 0));

        //---- spnExpDate ----
        spnExpDate.setToolTipText("Expiration Date");
        spnExpDate.setMinimumSize(new Dimension(100, 20));
        spnExpDate.setName("POSCheckoutCreditExpDatespn");
        spnExpDate.setPreferredSize(new Dimension(100, 20));
        add(spnExpDate, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 5, 5), 0, 0));

        //---- txtCardNumber ----
        txtCardNumber.setMinimumSize(new Dimension(150, 20));
        txtCardNumber.setName("POSCheckoutCreditCCNumbertxt");
        txtCardNumber.setPreferredSize(new Dimension(150, 20));
        add(txtCardNumber, new GridBagConstraints(1, 0, 2, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 5), 0, 0));

        //---- btnSecurityCode ----
        btnSecurityCode.setIcon(new ImageIcon(getClass().getResource("/icon16/helpandsupport/help.png")));
        btnSecurityCode.setName("POSCheckoutCreditCVCHelplnk");
        // Opens the help dialog from a mouse click listener, so only mouse clicks show the CVC
        // explanation.
        btnSecurityCode.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                btnSecurityCodeMouseClicked();
            }
        });
        add(btnSecurityCode, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 5, 5), 0, 0));

        //---- lblBillingAddress ----
        lblBillingAddress.setText("Billing Address:");
        lblBillingAddress.setName("lblBillingAddress");
        add(lblBillingAddress, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 5, 5), 0, 0));

        //---- txtBillingAddress ----
        txtBillingAddress.setMinimumSize(new Dimension(150, 20));
        txtBillingAddress.setName("POSCheckoutCreditBillingsAddresstxt");
        txtBillingAddress.setPreferredSize(new Dimension(150, 20));
        add(txtBillingAddress, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 0), 0, 0));

        //---- lblBillingCity ----
        lblBillingCity.setText("Billing City:");
        lblBillingCity.setName("lblBillingAddress");
        add(lblBillingCity, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 5, 5), 0, 0));

        //---- txtBillingCity ----
        txtBillingCity.setMinimumSize(new Dimension(150, 20));
        txtBillingCity.setName("POSCheckoutCreditBillingsAddresstxt");
        txtBillingCity.setPreferredSize(new Dimension(150, 20));
        add(txtBillingCity, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 0), 0, 0));

        //---- lblBillingPostalCode ----
        lblBillingPostalCode.setText("Billing Zip Code:");
        lblBillingPostalCode.setName("lblBillingPostalCode");
        add(lblBillingPostalCode, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 5, 5), 0, 0));

        //---- txtBillingPostalCode ----
        txtBillingPostalCode.setMinimumSize(new Dimension(100, 20));
        txtBillingPostalCode.setName("POSCheckoutCreditBillingsPostalCodetxt");
        txtBillingPostalCode.setPreferredSize(new Dimension(100, 20));
        add(txtBillingPostalCode, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 5, 0), 0, 0));

        //---- lblBillingCountry ----
        lblBillingCountry.setText("Billing Country:");
        lblBillingCountry.setName("lblBillingCountry");
        add(lblBillingCountry, new GridBagConstraints(3, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 0, 5), 0, 0));

        //---- cboBillingCountry ----
        cboBillingCountry.setMinimumSize(new Dimension(150, 20));
        cboBillingCountry.setName("POSCheckoutCreditBillingsCountrycbo");
        cboBillingCountry.setPreferredSize(new Dimension(150, 20));
        add(cboBillingCountry, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
    }


    private FBButton btnSecurityCode;
    private JTextField txtNameOnCard;
    private JLabel lblBillingAddress;
    private JTextField txtBillingAddress;
    private JLabel lblBillingCity;
    private JTextField txtBillingCity;
    private JLabel lblBillingPostalCode;
    private JTextField txtBillingPostalCode;
    private JLabel lblBillingCountry;
    /**
     * Holds CountryRowData rows; getBillingsCountry reads the code from the selected row and
     * validateData checks its ID.
     */
    private FBComboBox<CountryRowData> cboBillingCountry;
    private FBTextField txtSecurityCode;
    private JSpinner spnExpDate;
    /**
     * Its inner text field carries the Enter listener that handles swipes, and it supplies both
     * getCardNumber and the validity check in validateData.
     */
    private CreditCardTextField txtCardNumber;
}
