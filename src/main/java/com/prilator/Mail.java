/*
 * Builds one MIME email with JavaMail and sends it over SMTP with authentication and STARTTLS. The
 * setters and addAttachment fill the instance, and send then turns it into a Session and a
 * message. The instance is its own Authenticator, so getPasswordAuthentication hands JavaMail the
 * user and password given to the constructor. send reads mSender and mRecipients directly, so both
 * must be set before it is called.
 */
package com.prilator;

import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends a message through the sender's Gmail account over SMTP. The JVM system properties
 * mail.smtp.host and mail.smtp.port point it at another server.
 */
public class Mail extends Authenticator {

	/**
	 * Fallbacks that send uses when the JVM properties mail.smtp.host and mail.smtp.port are
	 * unset.
	 */
	private static final String DEFAULT_HOST = "smtp.gmail.com";
	private static final String DEFAULT_PORT = "587";

	private String mUser;
	private String mPassword;
	private String[] mRecipients;
	private String mSender;
	private String mSubject;
	private String mBody;
	/**
	 * Holds the parts that addAttachment appends, and then the text part that send puts at index
	 * 0; it becomes the whole message content.
	 */
	private MimeMultipart mContent = new MimeMultipart();

	public Mail(String user, String password) {
		this.mUser = user;
		this.mPassword = password;
	}

	public void setRecipients(String[] recipients) {
		this.mRecipients = recipients;
	}

	public void setSender(String sender) {
		this.mSender = sender;
	}

	public void setSubject(String subject) {
		this.mSubject = subject;
	}

	public void setBody(String body) {
		this.mBody = body;
	}

	/**
	 * The file at filePath is read when the message is written out during send, so it must still
	 * exist then. fileName is the name the recipient sees and may differ from the path.
	 */
	public void addAttachment(String filePath, String fileName) throws MessagingException {
		MimeBodyPart part = new MimeBodyPart();
		part.setDataHandler(new DataHandler(new FileDataSource(filePath)));
		part.setFileName(fileName);
		mContent.addBodyPart(part);
	}

	/**
	 * @return true once the message is sent; JavaMail's exceptions reach the caller
	 */
	public boolean send() throws MessagingException {
		Properties props = new Properties();
		props.put("mail.smtp.host", System.getProperty("mail.smtp.host", DEFAULT_HOST));
		props.put("mail.smtp.port", System.getProperty("mail.smtp.port", DEFAULT_PORT));
		// With auth on, the Session calls getPasswordAuthentication when the server asks for
		// credentials.
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.starttls.enable", "true");
		Session session = Session.getInstance(props, this);

		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(mSender));
		// A malformed address throws an AddressException, which is a MessagingException, before
		// anything is sent.
		InternetAddress[] to = new InternetAddress[mRecipients.length];
		for (int i = 0; i < mRecipients.length; i++) {
			to[i] = new InternetAddress(mRecipients[i]);
		}
		message.setRecipients(Message.RecipientType.TO, to);
		message.setSubject(mSubject);
		message.setSentDate(new Date());

		MimeBodyPart body = new MimeBodyPart();
		body.setText(mBody);
		// The text comes first, before the attachments.
		mContent.addBodyPart(body, 0);
		message.setContent(mContent);
		// Transport.send connects, authenticates, transmits and closes, and throws on any failure.
		// The true below is therefore reached only after a successful send.
		Transport.send(message);
		return true;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(mUser, mPassword);
	}
}
