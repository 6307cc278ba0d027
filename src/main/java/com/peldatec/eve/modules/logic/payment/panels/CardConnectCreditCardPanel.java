/*
 * A Swing panel that takes a credit card either by direct entry or as a token string typed into a
 * field, then charges or refunds it through the supplied payment gateway. The constructor builds
 * the components, hides the parsed-card labels, syncs the two modes to the selected radio button
 * and then decides whether the wallet checkbox may appear. validateData, requestFocusInWindow and
 * processPayment each branch on the direct-entry radio button. Direct entry tokenizes the number
 * with CardSecureClient before the gateway call. Token mode parses the text after the first ';'
 * into a card number and a YYMM expiry. Both paths write the info, expiry, transaction id and auth
 * code back into posTransactionFpo.
 */
package com.peldatec.eve.modules.logic.payment.panels;

import com.peldatec.common.data.so.SO;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.logic.payment.PaymentGateway;
import com.peldatec.eve.modules.logic.payment.data.PaymentGatewayFeatureConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.sales.PosTransactionFpo;
import com.dortevia.fbo.impl.payment.CreditCard;
import com.dortevia.fbo.impl.payment.PaymentAddress;
import com.dortevia.fbo.impl.payment.PaymentResponse;
import com.dortevia.fbo.impl.payment.PaymentTransaction;
import com.dortevia.gui.textfield.FBTextField;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.integration.cardconnect.cardsecure.CardSecureClient;
import com.dortevia.integration.cardconnect.cardsecure.CardSecureResponse;
import com.dortevia.sdk.constants.SOTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.payment.CreditCardType;
import com.dortevia.sdk.constants.payment.PaymentProcessingTypeConst;
import com.dortevia.util.FbiException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

/**
 * Panel that holds card information for credit card payments
 */
public class CardConnectCreditCardPanel extends PaymentPanel {

	/**
	 * Receives the card info and expiration date when they are parsed, and the transaction id and
	 * auth code after a successful gateway call.
	 */
	private PosTransactionFpo posTransactionFpo;
	private SO so;
	private PaymentGateway paymentGateway;
	/**
	 * Set once in the constructor and checked again at payment time, because switching modes later
	 * resets the checkbox's visibility.
	 */
	private boolean showStoreInWallet;
	/**
	 * Delay thread started by keystrokes in the token field; while it is alive, further keystrokes
	 * start no new thread.
	 */
	private Thread readerThread;

	private JRadioButton rbnDirectEntry;
	private CardEntryPanel pnlCardEntry;
	private JCheckBox chkStoreInWallet;
	private JPanel pnlCardToken;
	private FBTextField txtCardToken;
	private JLabel lblCardNum;
	private JLabel txtCardNum;
	private JLabel lblCardExp;
	private JLabel txtExpDate;

	/**
	 * Constructor
	 *
	 * @param posTransactionFpo - POS transaction FPO object
	 * @param so - SO object
	 * @param paymentGateway - payment gateway used to process the card
	 */
	public CardConnectCreditCardPanel(PosTransactionFpo posTransactionFpo, SO so, PaymentGateway paymentGateway) {
		this.posTransactionFpo = posTransactionFpo;
		this.so = so;
		this.paymentGateway = paymentGateway;
		initComponents();
		// The card number and expiry labels stay hidden until a token has been parsed by
		// showCardData.
		setCardNumVisible(false);
		// Direct entry is selected by default in initComponents, so this shows the entry panel and
		// hides the token panel before the wallet rule below is applied.
		rbnCardEntryActionPerformed();
		// The wallet checkbox appears only when the system property is on, the gateway has the
		// WALLET feature and the order is not a point-of-sale type; this line runs after
		// rbnCardEntryActionPerformed so its visibility wins at construction.
		this.showStoreInWallet = SystemPropertyConst.PAYMENT_GATEWAY_USE_WALLET.getBoolean()
				&& paymentGateway.hasFeature(PaymentGatewayFeatureConst.WALLET)
				&& so.getType() != SOTypeConst.POINT_OF_SALE;
		chkStoreInWallet.setVisible(this.showStoreInWallet);
	}

	@Override
	public void validateData() throws FbiException {
		if(rbnDirectEntry.isSelected()) {
			pnlCardEntry.validateData();
        } else {
			String encryptedToken = txtCardToken.getText();
			// With no ';' the index is -1 and the whole text is checked; for example
			// ";12345678=2709" yields "12345678=2709", which passes.
			String cardData = encryptedToken.substring(encryptedToken.indexOf(';') + 1);
			// This applies the same shape test as setCardInfo: at least six characters after the
			// first ';', an '=', and at least four characters after the '='.
			if(cardData.length() < 6 || cardData.indexOf('=') == -1 || cardData.length() < cardData.indexOf('=') + 5) {
				// Focus is moved to the field before throwing so the user can correct the token
				// straight away.
				txtCardToken.requestFocusInWindow();
				throw new FbiException("The card token is not valid.");
			}
		}
	}

	@Override
	public boolean requestFocusInWindow() {
		if(rbnDirectEntry.isSelected()) {
			return pnlCardEntry.requestFocusInWindow();
        } else {
			return txtCardToken.requestFocusInWindow();
		}
	}

	@Override
	public void processPayment() throws FbiException {
		if(rbnDirectEntry.isSelected()) {
			processDirectEntryPayment();
        } else {
			processDevicePayment();
		}
	}

	private void processDirectEntryPayment() throws FbiException {
		CardSecureClient cardSecureClient = new CardSecureClient();
		// On an error response, the response data is used as the message text.
		CardSecureResponse cardSecureResponse = cardSecureClient.tokenizeRequest(pnlCardEntry.getCardNumber());

		if(cardSecureResponse.isError()) {
			throw new FbiException("Error encoding credit card. " + cardSecureResponse.getData());
        }

		String token = cardSecureResponse.getData();

		// The card type is detected from the token without its first character, and the last four
		// characters of the token are shown.
		posTransactionFpo.setInfo(CreditCardType.detect(token.substring(1)).getName() + " - " + token.substring(token.length() - 4));
		Date expirationDate = pnlCardEntry.getExpirationDate();
		posTransactionFpo.setExpDate(expirationDate);
		PaymentAddress billingAddress = new PaymentAddress("billing address", pnlCardEntry.getBillingAddress(), null, null, null, pnlCardEntry.getBillingPostalCode(), pnlCardEntry.getBillingsCountry());

		PaymentProcessingTypeConst processingType;
		// A negative amount selects REFUND and the gateway always gets the absolute value, so
		// -25.00 is sent as a refund of 25.00.
		if(posTransactionFpo.getAmount().isNegative()) {
			processingType = PaymentProcessingTypeConst.REFUND;
		} else {
			processingType = PaymentProcessingTypeConst.SALE;
		}

		// Process sale or refund
		PaymentTransaction transaction = new PaymentTransaction();
		transaction.setAmount(posTransactionFpo.getAmount().abs());
		transaction.setBillingAddress(billingAddress);
		transaction.setShippingAddress(new PaymentAddress());
		transaction.setInvoiceNum(so.getSoFpo().getNum());
		transaction.setTaxAmount(so.getCurrencyTotalTax());
		transaction.setEmail(so.getSoFpo().getEmail());
		transaction.setName(pnlCardEntry.getNameOnCard());

		Calendar expires = Calendar.getInstance();
		expires.setTime(expirationDate);
		// Calendar.MONTH is zero-based, so a March expiry gives 2 here and is sent as month 3.
		CreditCard creditCard = new CreditCard(token, expires.get(Calendar.MONTH) + 1, expires.get(Calendar.YEAR));
		creditCard.setEncryptedNumber(pnlCardEntry.getSecurityCode());

		transaction.setCreditCard(creditCard);
		// All three must hold, since the checkbox can be visible and checked by default even when
		// the wallet rule from the constructor is off.
		boolean useWallet = showStoreInWallet && chkStoreInWallet.isVisible() && chkStoreInWallet.isSelected();
		transaction.setCreateProfile(useWallet);

		// The info and expiration date are already on posTransactionFpo before this call, so they
		// stay set if the gateway fails.
		try {
			PaymentResponse paymentResponse = paymentGateway.processCreditCard(transaction, null, null, processingType, so);
			posTransactionFpo.setTransactionId(paymentResponse.getTransactionId());
			posTransactionFpo.setAuthCode(paymentResponse.getAuthCode());
			saveWalletInfo(paymentResponse, posTransactionFpo);
			UtilGui.showMessageDialog("Credit card processed.", "Success", JOptionPane.INFORMATION_MESSAGE);
		} catch (FBException ex) {
			// Gateway failures are rewrapped with the same message and cause so callers only
			// handle FbiException.
			throw new FbiException(ex.getMessage(), ex);
		}
	}

	private void processDevicePayment() throws FbiException {
		// The token is parsed again here so the info and expiry match the field's current text
		// even if showCardData never ran.
		setCardInfo();

		// State and country are null-checked, but the ship-to address itself must not be null.
		AddressFpo address = so.getShipTo();
		String stateCode = null;
		if (address.getState() != null) {
			stateCode = address.getState().getCode();
		}
		String countryCode = null;
		if (address.getCountry() != null) {
			countryCode = address.getCountry().getCode();
		}
		PaymentAddress shippingAddress = new PaymentAddress(address.getName(), address.getStreet(), null, address.getCity(), stateCode, address.getZip(), countryCode);

		PaymentProcessingTypeConst processingType;
		if (posTransactionFpo.getAmount().isNegative()) {
			processingType = PaymentProcessingTypeConst.REFUND;
		} else {
			processingType = PaymentProcessingTypeConst.SALE;
		}

		// Process sale or refund
		PaymentTransaction transaction = new PaymentTransaction();
		transaction.setAmount(posTransactionFpo.getAmount().abs());
		transaction.setBillingAddress(new PaymentAddress());
		transaction.setShippingAddress(shippingAddress);
		transaction.setInvoiceNum(so.getSoFpo().getNum());
		transaction.setTaxAmount(so.getCurrencyTotalTax());
		transaction.setEmail(so.getSoFpo().getEmail());
		// Token mode has no name field, so the order's customer contact is used as the cardholder
		// name.
		transaction.setName(so.getSoFpo().getCustomerContact());

		CreditCard creditCard = new CreditCard();
		// The full field text, including anything before ';', is sent as the card number, not the
		// parsed number.
		creditCard.setNumber(txtCardToken.getText());

		transaction.setCreditCard(creditCard);
		boolean useWallet = showStoreInWallet && chkStoreInWallet.isVisible() && chkStoreInWallet.isSelected();
		transaction.setCreateProfile(useWallet);

		try {
			PaymentResponse paymentResponse = paymentGateway.processCreditCard(transaction, null, null, processingType, so);
			posTransactionFpo.setTransactionId(paymentResponse.getTransactionId());
			posTransactionFpo.setAuthCode(paymentResponse.getAuthCode());
			saveWalletInfo(paymentResponse, posTransactionFpo);
			UtilGui.showMessageDialog("Credit card processed.", "Success", JOptionPane.INFORMATION_MESSAGE);
		} catch (FBException ex) {
			throw new FbiException(ex.getMessage(), ex);
		}
	}

	/**
	 * If the text fails the shape test, nothing is written and any earlier info and expiry on
	 * posTransactionFpo remain.
	 */
	private void setCardInfo() {
		String encryptedToken = txtCardToken.getText();
		String cardData = encryptedToken.substring(encryptedToken.indexOf(';') + 1);
		if (cardData.length() >= 6 && cardData.indexOf('=') != -1 && cardData.length() >= cardData.indexOf('=') + 5) {
			// equalsIndex points just past '='; for "12345678=2709" it is 9, so the number is
			// "12345678" and the expiry text is "2709".
			int equalsIndex = cardData.indexOf('=') + 1;
			String cardNumber = cardData.substring(0, equalsIndex - 1);
			posTransactionFpo.setInfo(CreditCardType.detect(cardNumber).getName() + " - " + cardNumber.substring(cardNumber.length() - 4));
			// The length check ensures four characters after '='; non-digits throw
			// NumberFormatException below.
			String expDate = cardData.substring(equalsIndex, equalsIndex + 4);
			// The first two expiry digits are the year, prefixed with "20", so "2709" becomes year
			// 2027 and month 9.
			String expYear = "20" + expDate.substring(0, 2);
			String expMonth = expDate.substring(2);
			Calendar expCalendar = Calendar.getInstance();
			expCalendar.set(Calendar.DAY_OF_MONTH, 1);
			expCalendar.set(Calendar.YEAR, Integer.valueOf(expYear));
			// Calendar months are zero-based, so the track month 12 is stored as 11 (December).
			// The day is the first of the month, so a short month cannot roll over into the next.
			expCalendar.set(Calendar.MONTH, Integer.valueOf(expMonth) - 1);
			posTransactionFpo.setExpDate(expCalendar.getTime());
		}
	}

	/**
	 * Pressing Enter in the token field shows the parsed data at once, without waiting for the
	 * keystroke delay.
	 */
	private void txtCardTokenActionPerformed() {
		showCardData();
	}

	private void setCardNumVisible(boolean visible) {
		lblCardNum.setVisible(visible);
		txtCardNum.setVisible(visible);
		lblCardExp.setVisible(visible);
		txtExpDate.setVisible(visible);
	}

	/**
	 * Only the first keystroke of a burst starts a thread; the whole token is assumed to arrive
	 * within the one-second sleep.
	 */
	private void txtCardTokenKeyTyped() {
		if(readerThread != null && readerThread.isAlive()) {
			return;
		}

		// Give the reader a moment to finish typing the token before showing the card data
		readerThread = new Thread(() -> {
			try {
				TimeUnit.SECONDS.sleep(1);
			} catch (InterruptedException e) {}
			// The display update is posted to the event dispatch thread because Swing components
			// must not be changed from this background thread.
			SwingUtilities.invokeLater(this::showCardData);
		});

		readerThread.start();
	}

	/**
	 * Parsing runs before the labels are filled, so they show the values setCardInfo just stored,
	 * or the older ones if the text failed the shape test.
	 */
	private void showCardData() {
		setCardNumVisible(true);
		setCardInfo();
		txtCardNum.setText(posTransactionFpo.getInfo());
		txtExpDate.setText(Util.format(posTransactionFpo.getExpDate(), 6));
	}

	/**
	 * Called from both radio buttons and from the constructor; it enables and shows exactly one
	 * input area and moves focus into it.
	 */
	private void rbnCardEntryActionPerformed() {
		boolean directEntry = rbnDirectEntry.isSelected();

		txtCardToken.setEnabled(!directEntry);
		pnlCardToken.setVisible(!directEntry);
		pnlCardEntry.setEnabled(directEntry);
		pnlCardEntry.setVisible(directEntry);
		// Only direct entry shows the wallet checkbox, regardless of the wallet rule.
		chkStoreInWallet.setEnabled(directEntry);
		chkStoreInWallet.setVisible(directEntry);

		if(directEntry) {
			pnlCardEntry.requestFocusInWindow();
        } else {
			txtCardToken.requestFocusInWindow();
		}
	}

	/**
	 * The layout is one column of seven rows: direct-entry radio, entry panel, wallet checkbox,
	 * device radio, token panel, spacer and status label.
	 */
	private void initComponents() {
		rbnDirectEntry = new JRadioButton();
		pnlCardEntry = new CardEntryPanel();
		chkStoreInWallet = new JCheckBox();
		JRadioButton rbnDevice = new JRadioButton();
		pnlCardToken = new JPanel();
		JLabel lblCardToken = new JLabel();
		txtCardToken = new FBTextField();
		lblCardNum = new JLabel();
		txtCardNum = new JLabel();
		lblCardExp = new JLabel();
		txtExpDate = new JLabel();
		JPanel vSpacer1 = new JPanel(null);
		JLabel lblProcessing = new JLabel();

		setName("this");
		setLayout(new GridBagLayout());
		((GridBagLayout) getLayout()).columnWeights = new double[] {1.0};
		((GridBagLayout) getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0};

		rbnDirectEntry.setText("Direct Entry");
		// The constructor depends on this default when it first calls rbnCardEntryActionPerformed.
		rbnDirectEntry.setSelected(true);
		rbnDirectEntry.setName("rbnDirectEntry");
		rbnDirectEntry.addActionListener(e -> rbnCardEntryActionPerformed());
		add(rbnDirectEntry, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

		pnlCardEntry.setName("pnlCardEntry");
		add(pnlCardEntry, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 15, 5, 5), 0, 0));

		chkStoreInWallet.setText("Store in Wallet");
		// Checked by default, so wallet storage happens unless the user clears it whenever the
		// checkbox is visible.
		chkStoreInWallet.setSelected(true);
		chkStoreInWallet.setName("chkStoreInWallet");
		add(chkStoreInWallet, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 5, 0), 0, 0));

		rbnDevice.setText("Use Device");
		rbnDevice.setName("rbnDevice");
		rbnDevice.addActionListener(e -> rbnCardEntryActionPerformed());
		add(rbnDevice, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 5, 0), 0, 0));

		pnlCardToken.setName("pnlCardToken");
		pnlCardToken.setLayout(new GridBagLayout());
		((GridBagLayout) pnlCardToken.getLayout()).columnWeights = new double[] {0.0, 1.0};

		lblCardToken.setText("Card Token:");
		lblCardToken.setName("lblNameOnCard");
		pnlCardToken.add(lblCardToken, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));

		txtCardToken.setMinimumSize(new Dimension(150, 20));
		txtCardToken.setName("POSCheckoutCreditNameOnCardtxt");
		txtCardToken.setPreferredSize(new Dimension(150, 20));
		// Enter triggers an immediate display, while typed keys go through the delayed display in
		// txtCardTokenKeyTyped.
		txtCardToken.addActionListener(e -> txtCardTokenActionPerformed());
		txtCardToken.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				txtCardTokenKeyTyped();
			}
		});
		pnlCardToken.add(txtCardToken, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));

		lblCardNum.setText("Card Number:");
		lblCardNum.setName("lblCardNum");
		pnlCardToken.add(lblCardNum, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

		txtCardNum.setName("txtCardNum");
		pnlCardToken.add(txtCardNum, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

		lblCardExp.setText("Exp Date:");
		lblCardExp.setName("lblCardExp");
		pnlCardToken.add(lblCardExp, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));

		txtExpDate.setName("txtExpDate");
		pnlCardToken.add(txtExpDate, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		add(pnlCardToken, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 15, 5, 5), 0, 0));

		vSpacer1.setName("vSpacer1");
		add(vSpacer1, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

		lblProcessing.setText("Processing card through Card Connect");
		lblProcessing.setForeground(new Color(1, 155, 50));
		lblProcessing.setName("lblProcessing");
		add(lblProcessing, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// The group makes the two radio buttons mutually exclusive; both fire the same handler,
		// which reads only rbnDirectEntry.
		ButtonGroup grpCardEntry = new ButtonGroup();
		grpCardEntry.add(rbnDirectEntry);
		grpCardEntry.add(rbnDevice);
	}
}
