package com.peldatec.eve.modules.logic.schedulerunner;

import com.peldatec.client.EmailSettingsPanel;
import com.peldatec.client.GoogleConnectionDriver;
import com.peldatec.common.EmailClientConst;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.logic.setup.LogicSysProperties;
import com.peldatec.security.Encryptor;
import com.peldatec.util.Util;
import com.dortevia.fbdata.setup.FbScheduleFpo;
import com.dortevia.sdk.constants.ScheduleActionTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.logging.FBLogger;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Builds and sends one schedule notification. A null report means a failure notice sent to the
 * schedule's failure addresses; a report file means a success email with that file attached, sent
 * to the report addresses.
 */
public class ScheduleEmailer implements EmailClientConst {
	private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance(
			"EEE, MMM d 'at' HH:mm z", Locale.getDefault());
	private String smtpServer, smtpPort, smtpUser, smtpPw, fromEmail, fromName;
	private String googleAccessToken, googleRefreshToken;
	private String footer, secureEmail;
	private boolean sendBccReceipt;
	private String sendBccAddress;
	private Encryptor encryptor;
	private FbScheduleFpo schedule;
	private String message;
	private File report;
	private LogicSysProperties logicSysProperties;

	/**
	 * Constructor for emailing when a schedule fails to run.
	 * 
	 * @param schedule
	 *            - ScheduleFpo to use
	 * @param message
	 *            - error message
	 */
	public ScheduleEmailer(FbScheduleFpo schedule, String message,
			LogicSysProperties logicSysProperties) {
		this.schedule = schedule;
		this.message = message;
		this.logicSysProperties = logicSysProperties;
		init();
	}

	/**
	 * Constructor for emailing a report.
	 * 
	 * @param schedule
	 *            - ScheduleFpo to use
	 * @param message
	 *            - report name
	 * @param report
	 *            - report file
	 * @param logicSysProperties
	 */
	public ScheduleEmailer(FbScheduleFpo schedule, String message,
			File report, LogicSysProperties logicSysProperties) {
		// The report is set after the delegated constructor runs; init() does not depend on it.
		this(schedule, message, logicSysProperties);
		this.report = report;
	}

	/**
	 * Reads the mail settings once, at construction, so later property changes do not affect an
	 * emailer already created.
	 */
	private void init() {
		encryptor = Encryptor.getInstance();
		footer = EmailSettingsPanel.getFooter();

		smtpServer = SystemPropertyConst.EMAIL_SMTP_SERVER.getString();
		smtpPort = SystemPropertyConst.EMAIL_SMTP_PORT.getString();
		smtpUser = SystemPropertyConst.EMAIL_SMTP_USER.getString();
		smtpPw = SystemPropertyConst.EMAIL_SMTP_PW.getString();
		fromName = SystemPropertyConst.EMAIL_FROM_NAME.getString();
		fromEmail = SystemPropertyConst.EMAIL_FROM_EMAIL.getString();
		secureEmail = SystemPropertyConst.EMAIL_SECURE.getString();
		sendBccReceipt = Boolean.parseBoolean(SystemPropertyConst.EMAIL_BCC_SENT
				.getString());
		sendBccAddress = SystemPropertyConst.EMAIL_BCC_ADDRESS.getString();
		googleAccessToken = SystemPropertyConst.GOOGLE_ACCESS_TOKEN.getString();
		googleRefreshToken = SystemPropertyConst.GOOGLE_REFRESH_TOKEN
				.getString();
	}

	public void sendEmail() throws FBException {
		// With no SMTP server set, nothing is sent and no error is raised; this applies to the
		// Google path too, since the check comes first.
		if (!isEmailConfigured())
			return;

		// An access token selects the OAuth path; with none, the SMTP server, user and password
		// set in system properties are used instead.
		if (!Util.isEmpty(googleAccessToken)) {
			try {
				sendEmailGoogle(googleAccessToken);
			} catch (AuthenticationFailedException sfe) {
				// try to refresh token
				try {
					googleAccessToken = GoogleConnectionDriver
							.refreshAccessToken(googleRefreshToken);
					sendEmailGoogle(googleAccessToken);
					// When refresh succeeds, save to config settings
					logicSysProperties
							.setProperty(
									SystemPropertyConst.GOOGLE_ACCESS_TOKEN.getName(),
									googleAccessToken);
				} catch (Exception ex) {
					throw new FBException(ex.getMessage(), ex);
				}
			} catch (Exception e) {
				throw new FBException(e.getMessage(), e);
			}

		} else {
			sendEmailOther();
		}
	}

	private void sendEmailGoogle(String accessToken) throws FBException,
			UnsupportedEncodingException, MessagingException {

		// The port must parse as an integer or NumberFormatException is thrown before any message
		// is built.
		Session session = EmailSettingsPanel.createOauthSession(Integer
				.parseInt(smtpPort));
		MimeMessage message = buildMessage(session);
		GoogleConnectionDriver.sendGmail(smtpUser, accessToken, message);
	}

	private void sendEmailOther() throws FBException {
		// Only the exact strings "SecureTLS" and "SecureSSL" turn on TLS or SSL; any other value
		// sends without either. A null EMAIL_SECURE value would throw here, outside the try block.
		Session session = EmailSettingsPanel.createEmailSession(
				Integer.parseInt(smtpPort),
				secureEmail.equals("SecureTLS"),
				secureEmail.equals("SecureSSL"));

		try {

			MimeMessage message = buildMessage(session);
			// The stored password is decrypted only at send time, so the field keeps the encrypted
			// form.
			EmailSettingsPanel.sendEmail(session, message, smtpServer,
					smtpUser, encryptor.decrypt(smtpPw));

		} catch (Exception e) {
			FBLogger.error(e.getMessage(), e);
			throw new FBException("Unable to send email.", e);
		}
	}

	private MimeMessage buildMessage(Session session)
			throws MessagingException, UnsupportedEncodingException, FBException {
		// ---Start with the message---
		MimeMessage mimeMessage = new MimeMessage(session);
		mimeMessage.setFrom(new InternetAddress(fromEmail, fromName));

		List<EmailAddress> toEmailList = new ArrayList<EmailAddress>();
		// Now we deal with the to and the message which can vary whether we are
		// a failure or
		// a normal report going out.
		if (report == null) {
			// The report is null then this is a failure email type.
			toEmailList = EmailSettingsPanel.getEmails(schedule.getEmail());
			// Then we send out the failure email that may be scheduled.
			mimeMessage.setSubject("Scheduled Fishbowl "
					+ ScheduleActionTypeConst.getConstant(
							schedule.getActionTypeId()).getName()
					+ " failed.");
			// If this happens we have something a little different for the
			// format of the main body of the message.
			Multipart content = buildFailureMessage();
			// Set the content to the message.
			mimeMessage.setContent(content);
		} else {
			// This was a report type of email.
			toEmailList = EmailSettingsPanel.getEmails(schedule
					.getEmailReport());

			// Create successful message with report
			// create message subject
			mimeMessage.setSubject("Scheduled Fishbowl Report - " + message);
			// create content body with the report attached
			Multipart content = buildReportMessage();
			// set content
			mimeMessage.setContent(content);
		}

		// ---Finish the message---

		// Set the recipient
		mimeMessage.setRecipients(Message.RecipientType.TO,
				EmailSettingsPanel.getEmailAddresses(toEmailList));

		// When BCC receipts are on, the sender always gets a blind copy, whether or not extra BCC
		// addresses are set.
		if (sendBccReceipt) {
			// Send a blind copy to the sender and any configured BCC addresses
			mimeMessage.addRecipient(Message.RecipientType.BCC,
					EmailSettingsPanel.getEmailAddress(fromEmail, fromName));
			if (!Util.isEmpty(sendBccAddress)) {
				String[] bccAddresses = sendBccAddress.split(";");
				for (String email : bccAddresses) {
					mimeMessage.addRecipient(Message.RecipientType.BCC,
							EmailSettingsPanel.getEmailAddress(email, null));
				}
			}
		}

		return mimeMessage;
	}

	public static boolean isEmailConfigured() {
		return !Util.isEmpty(SystemPropertyConst.EMAIL_SMTP_SERVER.getString());
	}

	private Multipart buildReportMessage() throws MessagingException,
			FBException {
		StringBuilder emailBody = new StringBuilder();
		emailBody.append("The scheduled task ");
		emailBody.append(schedule.getName());
		emailBody.append(" ran the ");
		emailBody.append(message);
		emailBody.append(" report at ");
		// The time stamp uses the default locale and time zone, e.g. "Mon, Mar 4 at 14:05 EST".
		emailBody.append(DATE_FORMAT.format(new Date()));
		emailBody.append(".");

		// The footer is appended straight after the closing period with no separator, so it needs
		// its own leading markup.
		if (SystemPropertyConst.EMAIL_ADD_FOOTER.getBoolean()) {
			// Add the footer here.
			emailBody.append(footer);
		}

		MimeBodyPart messagePart = new MimeBodyPart();
		// The body is sent as HTML, so the "\n" in failure text does not show as a line break.
		messagePart.setContent(emailBody.toString(),
				"text/html; charset=utf-8");

		Multipart multipart = new MimeMultipart();
		multipart.addBodyPart(messagePart);

		MimeBodyPart filePart = new MimeBodyPart();
		try {
			filePart.attachFile(report.getPath());
		} catch (IOException e) {
			throw new FBException("Error attaching file: " + report.getName()
					+ "\n" + e.getMessage(), e);
		}
		// Setting the file name again ensures the attachment shows the report file name.
		filePart.setFileName(report.getName());

		multipart.addBodyPart(filePart);

		return multipart;
	}

	// Building a simple message with just a static message and the footer if
	// footer is set.
	private Multipart buildFailureMessage() throws MessagingException {
		StringBuilder emailBody = new StringBuilder();
		emailBody.append("The scheduled task named: ");
		emailBody.append(schedule.getName());
		// getDescription() must not be null; an empty description omits the " - " separator.
		if (!schedule.getDescription().isEmpty()) {
			emailBody.append(" - ");
			emailBody.append(schedule.getDescription());
		}
		emailBody.append(" did not run successfully.\nError message: ");
		emailBody.append(message);

		if (SystemPropertyConst.EMAIL_ADD_FOOTER.getBoolean()) {
			// Add the footer here.
			emailBody.append(footer);
		}

		MimeBodyPart messagePart = new MimeBodyPart();
		messagePart.setContent(emailBody.toString(),
				"text/html; charset=utf-8");

		Multipart multipart = new MimeMultipart();
		multipart.addBodyPart(messagePart);
		return multipart;
	}
}
