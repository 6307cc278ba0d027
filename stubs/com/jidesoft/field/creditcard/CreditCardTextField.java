/*
 * Stand-in for CreditCardTextField of the commercial JIDE Components library, which is not
 * available: a text field for a card number that can check the number. Only the members the
 * program uses.
 */
package com.jidesoft.field.creditcard;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A panel holding one text field for the card number. The text is kept as typed (a card reader's
 * swipe arrives here too); {@link #getCreditCardNumber()} gives its digits alone.
 */
public class CreditCardTextField extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JTextField textField = new JTextField();

    public CreditCardTextField() {
        super(new BorderLayout());
        add(textField, BorderLayout.CENTER);
    }

    public JTextField getTextField() {
        return textField;
    }

    public String getText() {
        return textField.getText();
    }

    public void setText(String text) {
        textField.setText(text);
    }

    /**
     * @return the digits of the text, without spaces, dashes or other characters
     */
    public String getCreditCardNumber() {
        String text = textField.getText();
        if (text == null) {
            return "";
        }
        StringBuilder digits = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (Character.isDigit(c)) {
                digits.append(c);
            }
        }
        return digits.toString();
    }

    /**
     * Checks the card number by its length (12 to 19 digits) and its check digit (Luhn).
     */
    public boolean validateCardNumber() {
        String number = getCreditCardNumber();
        if (number.length() < 12 || number.length() > 19) {
            return false;
        }
        int sum = 0;
        boolean doubled = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int digit = number.charAt(i) - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        textField.setEnabled(enabled);
    }
}
