/*
 * Tests one pass of IntentServiceSms1. Each test seeds preferences and rows through TestSupport
 * and calls onHandleIntent directly on the test thread. It then checks what the GreenMail server
 * received, the email row's text from emailRow, the notification texts, the archive file on
 * external storage, or the Wi-Fi shadow. emailRow's "a/b recipient" text moves as follows: pending
 * rows read 0/n, sent rows 1/n, rule misses 2/n, and b counts the attempts.
 */
package com.prilator;

import static com.prilator.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.text.format.DateFormat;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.io.File;
import java.nio.file.Files;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class IntentServiceSms1Test {

	/**
	 * Fixed once, so the time stored with an SMS and the time in the expected subject are the same
	 * value.
	 */
	private static final long NOW = System.currentTimeMillis();

	private void runService() {
		// create() runs onCreate. The direct onHandleIntent call is synchronous, so assertions can
		// follow it at once.
		IntentServiceSms1 service = Robolectric.buildIntentService(IntentServiceSms1.class).create().get();
		service.onHandleIntent(new Intent(context(), IntentServiceSms1.class));
	}

	private String notifications() {
		StringBuilder texts = new StringBuilder();
		NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			// Joins every notification's text with newlines, so a test can look for a message by
			// substring.
			texts.append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
		}
		return texts.toString();
	}

	@Test
	public void pendingEmailIsSentWithTheFormattedSubject() throws Exception {
		GreenMail server = mailServer();
		register();
		// Uses all three template fields. #name# resolves to "Name +15551234567" in this setup,
		// and #datetime# uses the "EEE dd MMM yyyy, kk:mm:ss" pattern.
		setOption(R.string.option_key_subject_template, "From #mobile# [#name#] at #datetime#");
		long sms = addSms(NOW, "+15551234567", "Hello there");
		long email = addEmail(sms, "one@example.com,1", 0, DBAdapter.STATUS_EMAIL_FAILURE, 5);
		try {
			runService();
			MimeMessage mail = server.getReceivedMessages()[0];
			assertEquals("From +15551234567 [Name +15551234567] at "
					+ DateFormat.format("EEE dd MMM yyyy, kk:mm:ss", NOW), mail.getSubject());
			assertEquals("one@example.com", mail.getRecipients(Message.RecipientType.TO)[0].toString());
			assertTrue(GreenMailUtil.getBody(mail).contains("Hello there"));
		} finally {
			// Stopped in finally, so a failed assertion doesn't leave the SMTP port bound for
			// later tests.
			server.stop();
		}
		// Sent on the first attempt: status 1, one attempt.
		assertEquals("1/1 one@example.com,1", emailRow(email));
	}

	@Test
	public void ruleMissIsMarkedAndNotSent() {
		GreenMail server = mailServer();
		register();
		// The rule is on with the keyword "urgent", which "nothing special" lacks, so the row must
		// be a rule miss.
		options().edit().putBoolean(context().getString(R.string.option_key_rule_on), true).commit();
		setOption(R.string.option_key_rule_keywords_words, "urgent");
		long sms = addSms(NOW, "+111", "nothing special");
		long email = addEmail(sms, "one@example.com,1", 0, DBAdapter.STATUS_EMAIL_FAILURE, 5);
		runService();
		server.stop();
		assertEquals(0, server.getReceivedMessages().length);
		// Marked as a miss with the attempt counted, and nothing reaches the server.
		assertEquals("2/1 one@example.com,1", emailRow(email));
	}

	@Test
	public void unsentEmailCountsTheAttemptStaysPendingAndIsReported() {
		register();
		long email = addEmail(addSms(NOW, "+111", "hi"), "one@example.com,1", 0, DBAdapter.STATUS_EMAIL_FAILURE, 5);
		runService();
		// With no sender configured, the attempt is counted but the row stays pending.
		assertEquals("0/1 one@example.com,1", emailRow(email));
		assertTrue(notifications().contains("Error with Sender details!"));

		// With a sender but no server on the port
		setOption(R.string.option_key_gmail, "sender@example.com");
		setOption(R.string.option_key_gmail_password, "secret");
		runService();
		// Each failed run adds one attempt: 1 becomes 2.
		assertEquals("0/2 one@example.com,1", emailRow(email));
		assertTrue(notifications().contains("Error sending email: "));
	}

	@Test
	public void lastMonthIsArchivedCopiedDeletedAndMailed() throws Exception {
		GreenMail server = mailServer();
		register();
		setOption(R.string.option_key_recipient1, "one@example.com");
		options().edit().putBoolean(context().getString(R.string.option_key_ma_email), true).commit();
		// getMaxTime is the last millisecond of the previous month. The SMS 1000 ms before it
		// falls in the archive, and the one at NOW stays out.
		SmsArchiver archiver = new SmsArchiver();
		long old = addSms(archiver.getMaxTime() - 1000, "+111", "old news");
		addSms(NOW, "+222", "fresh news");
		DBAdapter db = new DBAdapter(context());
		db.open();
		long oldEmail = db.insertEmail(archiver.getMaxTime() - 1000, old, "one@example.com,1", 0);
		db.close();
		try {
			runService();
			MimeMessage mail = server.getReceivedMessages()[0];
			// The text part sits at index 0, so the archive is attachment 1, named by getFilename.
			assertEquals(archiver.getFilename(), ((MimeMultipart) mail.getContent()).getBodyPart(1).getFileName());
		} finally {
			server.stop();
		}

		String archive = new String(Files.readAllBytes(
				new File(Environment.getExternalStorageDirectory(), archiver.getFilename()).toPath()), "UTF-8");
		// The archive is tab-separated with a header. Each row carries the time, number, contact
		// name and content.
		assertTrue(archive.startsWith("Date Time\tSender Number\tSender Name\tContent\n"));
		assertTrue(archive.contains("\t+111\tName +111\told news\n"));
		assertFalse(archive.contains("fresh news"));
		// Archiving deletes the old SMS's email row as well as the SMS.
		assertEquals("gone", emailRow(oldEmail));
		db.open();
		Cursor left = db.getAllSms();
		// Only the SMS from this month is left.
		assertEquals(1, left.getCount());
		left.close();
		db.close();
	}

	@Test
	public void wifiReconnectEnablesTheConfiguredNetwork() {
		// Turns reconnect on for SSID "Home". Configured SSIDs carry quotes, the way Android
		// stores them.
		options().edit().putBoolean(context().getString(R.string.option_key_reconnect_wifi), true).commit();
		setOption(R.string.option_key_wifi_ssid, "Home");
		WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration other = new WifiConfiguration();
		other.SSID = "\"Office\"";
		wifi.addNetwork(other);
		WifiConfiguration home = new WifiConfiguration();
		home.SSID = "\"Home\"";
		int homeId = wifi.addNetwork(home);
		ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports Wi-Fi as disconnected, so the service has a reason to reconnect.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		runService();
		assertEquals(homeId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
		// "Office", added just before "Home" and expected at homeId - 1, must stay disabled.
		assertFalse(shadowOf(wifi).isNetworkEnabled(homeId - 1));
	}
}
