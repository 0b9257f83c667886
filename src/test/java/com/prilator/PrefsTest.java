/*
 * Tests the Prefs screen without its dialogs. enter calls a preference's change listener and
 * stores the text only if the listener accepts it, and click calls the click listener directly.
 * The tests cover refused entries with their toasts, the retry alarm, the rule details page,
 * registration against a stub server and against none, the test email, statistics and the guide
 * pages. Work that runs off the main thread is awaited with idleUntil before any assertion.
 */
package com.prilator;

import static com.prilator.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.prilator.stubs.RegistrationServer;
import com.sun.net.httpserver.HttpServer;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

	private Prefs prefs;

	private void start() {
		prefs = Robolectric.buildActivity(Prefs.class).setup().get();
	}

	private Preference pref(int key) {
		return prefs.findPreference(prefs.getString(key));
	}

	/**
	 * Enters a value as the preference's dialog does: stored only when the listener accepts it.
	 */
	private boolean enter(int key, String value) {
		EditTextPreference p = (EditTextPreference) pref(key);
		// A false return leaves the stored value as it was, as a cancelled dialog would.
		if (!p.getOnPreferenceChangeListener().onPreferenceChange(p, value))
			return false;
		p.setText(value);
		return true;
	}

	private void click(int key) {
		pref(key).getOnPreferenceClickListener().onPreferenceClick(pref(key));
	}

	private View dialogView() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	@Test
	public void optionsRefuseInvalidEntriesAndReArmTheAlarm() {
		start();
		assertFalse(enter(R.string.option_key_email, "not-an-email"));
		assertEquals("Error: Invalid email address", ShadowToast.getTextOfLatestToast());
		assertTrue(enter(R.string.option_key_email, "me@example.com"));
		assertEquals("me@example.com", options().getString(prefs.getString(R.string.option_key_email), null));
		// An empty recipient is accepted, so a recipient option can be cleared.
		assertTrue(enter(R.string.option_key_recipient2, ""));

		// 2 minutes is below the 3-minute minimum the toast names.
		assertFalse(enter(R.string.option_category_retry_key_interval, "2"));
		assertEquals("Minimum Recommended Interval is 3 mins...", ShadowToast.getTextOfLatestToast());
		assertTrue(enter(R.string.option_category_retry_key_interval, "5"));
		assertEquals("5 mins", pref(R.string.option_category_retry_key_interval).getSummary());
		AlarmManager alarms = (AlarmManager) prefs.getSystemService(Context.ALARM_SERVICE);
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		// 5 minutes is 5 × 60000 = 300000 ms, and a single alarm is scheduled.
		assertEquals(5 * 60000L, shadowOf(alarms).peekNextScheduledAlarm().interval);
	}

	@Test
	public void ruleDetailsPageEnablesTheFieldsOfTheChosenRule() {
		// Rule option "1" enables the sender field and disables the keyword fields, and "0" does
		// the reverse.
		setOption(R.string.option_key_rule_option, "1");
		start();
		click(R.string.option_key_rule_details_page);
		assertFalse(pref(R.string.option_key_rule_keywords_words).isEnabled());
		assertFalse(pref(R.string.option_key_rule_keywords_type).isEnabled());
		assertTrue(pref(R.string.option_key_rule_sender_mobile).isEnabled());

		setOption(R.string.option_key_rule_option, "0");
		// Clicking the page again re-reads the option, so the fields follow the change without
		// restarting the activity.
		click(R.string.option_key_rule_details_page);
		assertTrue(pref(R.string.option_key_rule_keywords_words).isEnabled());
		assertTrue(pref(R.string.option_key_rule_keywords_type).isEnabled());
		assertFalse(pref(R.string.option_key_rule_sender_mobile).isEnabled());
	}

	@Test
	public void registrationRefusedOrFailedStoresNoFlag() throws Exception {
		HttpServer server = RegistrationServer.start(18080);
		try {
			setOption(R.string.option_key_username, "me");
			setOption(R.string.option_key_email, "me@example.com");
			start();
			// Refused entries leave the stored name and email for the request.
			assertFalse(enter(R.string.option_key_username, "abcdefghijklmnopqrstuvwxyz0123456"));
			assertFalse(enter(R.string.option_key_email, "not-an-email"));
			click(R.string.option_key_register_status);
			// Registration runs in the background, and its result lands in the summary.
			idleUntil(() -> pref(R.string.option_key_register_status).getSummary().length() > 0);
		} finally {
			server.stop(0);
		}
		// The summary carries the server's HTTP status, here 403.
		assertTrue(pref(R.string.option_key_register_status).getSummary().toString().startsWith("Error <403> "));
		assertEquals("me", prefs.nickSetting);
		assertEquals("me@example.com", prefs.emailSetting);

		// No server at all: the request throws.
		click(R.string.option_key_register_status);
		// With the server stopped the request throws, and register returns ID_REGISTER_EXCEPTION,
		// -1.
		idleUntil(() -> pref(R.string.option_key_register_status).getSummary().toString().startsWith("Error <-1> "));
		assertTrue(pref(R.string.option_key_register_status).getSummary().toString().startsWith("Error <-1> "));
		assertFalse(new Security(prefs).authenticate());
		// With no register flag stored, the SMS insert refuses with -99.
		assertEquals(-99, addSms(1700000000000L, "+111", "hello"));
	}

	@Test
	public void testEmailReachesRecipient1OrReportsTheError() throws Exception {
		GreenMail server = mailServer();
		setOption(R.string.option_key_recipient1, "one@example.com");
		start();
		// Refused entries leave the stored sender and recipient for the test email.
		assertFalse(enter(R.string.option_key_gmail, "not-an-email"));
		assertFalse(enter(R.string.option_key_recipient1, "not-an-email"));
		// Clears the toasts from the refused entries, so the wait below sees only the test email's
		// result.
		ShadowToast.reset();
		try {
			click(R.string.option_key_testmail);
			idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(Prefs.TEST_EMAIL_SENT_SUCCESS, ShadowToast.getTextOfLatestToast());
			MimeMessage mail = server.getReceivedMessages()[0];
			assertEquals("sender@example.com", mail.getFrom()[0].toString());
			assertEquals("one@example.com", mail.getRecipients(Message.RecipientType.TO)[0].toString());
		} finally {
			server.stop();
		}

		// The server is stopped now, so the second test email must fail.
		ShadowToast.reset();
		click(R.string.option_key_testmail);
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error sending test email: "));
	}

	@Test
	public void statisticsCountAllForwardedAndFailedRuleSms() {
		register();
		long sms = addSms(1700000000000L, "+111", "one");
		addSms(1700000000000L, "+222", "two");
		addEmail(sms, "a@example.com,1", 1, DBAdapter.STATUS_EMAIL_SUCCESS, 5);
		addEmail(sms, "b@example.com,2", 1, DBAdapter.STATUS_EMAIL_SUCCESS, 5);
		addEmail(sms, "c@example.com,3", 1, DBAdapter.STATUS_EMAIL_MISS, 5);
		addEmail(sms, "d@example.com,4", 1, DBAdapter.STATUS_EMAIL_FAILURE, 5);
		start();
		click(R.string.option_key_statistics);
		View stats = dialogView();
		assertEquals("2", ((TextView) stats.findViewById(R.id.TextViewStatSmsFilter3)).getText());
		// Filter3 counts all SMS: 2. Filter0 is 2 from the one SMS with two SUCCESS rows, so
		// forwarded emails are counted per row, not per SMS.
		assertEquals("2", ((TextView) stats.findViewById(R.id.TextViewStatSmsFilter0)).getText());
		// One STATUS_EMAIL_MISS row gives a failed-rule count of 1. The FAILURE row counts in
		// neither.
		assertEquals("1", ((TextView) stats.findViewById(R.id.TextViewStatSmsFilter1)).getText());
	}

	@Test
	public void guideNotesLoadTheirPages() {
		start();
		click(R.string.option_key_guide);
		// The guide dialog's view holds the WebView as its second child.
		WebView page = (WebView) ((ViewGroup) dialogView()).getChildAt(1);
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/intro.html"));
		click(R.string.option_key_subject_guide);
		page = (WebView) ((ViewGroup) dialogView()).getChildAt(1);
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/guide.html"));
	}
}
