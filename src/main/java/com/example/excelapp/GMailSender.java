/*
 * Sends one SMTP message made of a UTF-8 text part followed by any files added earlier with
 * addAttachment. Call order matters: attachments go into the shared multipart first, then sendMail
 * puts the body in front of them and sends. The instance is its own Authenticator, so the session
 * asks it for the stored login whenever the server wants authentication.
 */
package com.example.excelapp;

import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends a mail with attachments through an SMTP server that takes the given login.
 * The server is read from the system properties mail.smtp.host, mail.smtp.port and
 * mail.smtp.ssl.enable; by default Gmail's, over SSL on port 465.
 */
public class GMailSender extends Authenticator {
	private final String user;
	private final String password;
	/**
	 * Shared by addAttachment and sendMail; parts keep the order they were added in, and sendMail
	 * then shifts them all up by one.
	 */
	private final Multipart multipart = new MimeMultipart();

	public GMailSender(String user, String password) {
		this.user = user;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		// Called by the session because sendMail sets mail.smtp.auth to true.
		return new PasswordAuthentication(user, password);
	}

	public void addAttachment(String filename, String name) throws Exception {
		MimeBodyPart part = new MimeBodyPart();
		part.setDataHandler(new DataHandler(new FileDataSource(filename)));
		// The name the recipient sees, which is independent of the path read from disk.
		part.setFileName(name);
		multipart.addBodyPart(part);
	}

	public void sendMail(String subject, String body, String sender, String recipients) throws Exception {
		Properties props = new Properties();
		props.setProperty("mail.transport.protocol", "smtp");
		// A system property overrides each default; the tests point these at a local server with
		// SSL off.
		props.setProperty("mail.smtp.host", System.getProperty("mail.smtp.host", "smtp.gmail.com"));
		props.setProperty("mail.smtp.port", System.getProperty("mail.smtp.port", "465"));
		props.setProperty("mail.smtp.ssl.enable", System.getProperty("mail.smtp.ssl.enable", "true"));
		props.setProperty("mail.smtp.auth", "true");

		MimeMessage message = new MimeMessage(Session.getInstance(props, this));
		message.setFrom(new InternetAddress(sender));
		// A comma-separated list gives several To addresses; a malformed one throws before
		// anything is sent.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
		message.setSubject(subject, "UTF-8");
		MimeBodyPart text = new MimeBodyPart();
		text.setText(body, "UTF-8");
		// Index 0 puts the text first, so the first attachment ends up at index 1.
		multipart.addBodyPart(text, 0);
		message.setContent(multipart);
		Transport.send(message);
	}
}
