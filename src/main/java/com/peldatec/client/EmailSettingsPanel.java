package com.peldatec.client;

import com.peldatec.common.EmailClientConst;
import com.peldatec.util.Util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * The mail helpers of the email settings: the sessions and the sending that the settings use to
 * send a test message, and that the server uses to send scheduled email with the same settings.
 */
public class EmailSettingsPanel implements EmailClientConst {

    /**
     * Added at the end of a message when the email footer setting is on. The message body is
     * HTML and the footer follows its last sentence directly, so it starts with its own breaks.
     */
    private static final String FOOTER = "<br><br><hr><small>This message was sent automatically by a scheduled task.</small>";

    /**
     * How long to wait for the mail server to connect and to answer, in milliseconds.
     */
    private static final int TIMEOUT_MILLIS = 60_000;

    private EmailSettingsPanel() {
    }

    public static String getFooter() {
        return FOOTER;
    }

    /**
     * A session for a mail server that takes a user and password, on the given port, with
     * STARTTLS or SSL as chosen.
     */
    public static Session createEmailSession(int port, boolean tls, boolean ssl) {
        Properties properties = new Properties();
        String protocol = ssl ? "smtps" : "smtp";
        properties.put("mail.transport.protocol", protocol);
        properties.put("mail." + protocol + ".port", String.valueOf(port));
        properties.put("mail." + protocol + ".auth", "true");
        properties.put("mail." + protocol + ".connectiontimeout", String.valueOf(TIMEOUT_MILLIS));
        properties.put("mail." + protocol + ".timeout", String.valueOf(TIMEOUT_MILLIS));
        if (tls) {
            properties.put("mail.smtp.starttls.enable", "true");
            properties.put("mail.smtp.starttls.required", "true");
        }
        if (ssl) {
            properties.put("mail.smtps.ssl.enable", "true");
        }
        return Session.getInstance(properties);
    }

    /**
     * A session that signs in with an OAuth access token (XOAUTH2) over STARTTLS on the given
     * port.
     */
    public static Session createOauthSession(int port) {
        Properties properties = new Properties();
        properties.put("mail.transport.protocol", "smtp");
        properties.put("mail.smtp.port", String.valueOf(port));
        properties.put("mail.smtp.auth", "true");
        properties.put("mail.smtp.auth.mechanisms", "XOAUTH2");
        properties.put("mail.smtp.starttls.enable", "true");
        properties.put("mail.smtp.starttls.required", "true");
        properties.put("mail.smtp.connectiontimeout", String.valueOf(TIMEOUT_MILLIS));
        properties.put("mail.smtp.timeout", String.valueOf(TIMEOUT_MILLIS));
        return Session.getInstance(properties);
    }

    /**
     * Sends the message to all its recipients through the server. Without a user the server is
     * used without signing in.
     */
    public static void sendEmail(Session session, MimeMessage message, String server, String user, String password)
            throws MessagingException {
        String protocol = session.getProperty("mail.transport.protocol");
        if (Util.isEmpty(user)) {
            session.getProperties().put("mail." + protocol + ".auth", "false");
        }
        try (Transport transport = session.getTransport(protocol)) {
            if (Util.isEmpty(user)) {
                transport.connect(server, null, null);
            } else {
                transport.connect(server, user, password);
            }
            message.saveChanges();
            transport.sendMessage(message, message.getAllRecipients());
        }
    }

    /**
     * Reads a list of addresses separated by ';' or ',', each a plain address or
     * "Name &lt;address&gt;". Blank entries are skipped.
     */
    public static List<EmailAddress> getEmails(String emails) {
        List<EmailAddress> list = new ArrayList<>();
        if (Util.isEmpty(emails)) {
            return list;
        }
        for (String entry : emails.split("[;,]")) {
            String text = entry.trim();
            if (text.isEmpty()) {
                continue;
            }
            int open = text.indexOf('<');
            int close = text.lastIndexOf('>');
            if (open >= 0 && close > open) {
                String name = text.substring(0, open).trim().replaceAll("^\"|\"$", "");
                list.add(new EmailAddress(text.substring(open + 1, close).trim(), name.isEmpty() ? null : name));
            } else {
                list.add(new EmailAddress(text, null));
            }
        }
        return list;
    }

    /**
     * The recipients' addresses, each with its display name.
     */
    public static InternetAddress[] getEmailAddresses(List<EmailAddress> emails)
            throws UnsupportedEncodingException, AddressException {
        InternetAddress[] addresses = new InternetAddress[emails.size()];
        for (int i = 0; i < emails.size(); i++) {
            addresses[i] = getEmailAddress(emails.get(i).getAddress(), emails.get(i).getName());
        }
        return addresses;
    }

    /**
     * One address with its display name (none when the name is empty).
     */
    public static InternetAddress getEmailAddress(String address, String name)
            throws UnsupportedEncodingException, AddressException {
        if (Util.isEmpty(name)) {
            return new InternetAddress(address.trim(), true);
        }
        return new InternetAddress(address.trim(), name, "UTF-8");
    }
}
