package com.prilator;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.robolectric.RuntimeEnvironment;

/**
 * Shared setup of the tests: the app's options, a registered install and database rows.
 */
class TestSupport {

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences options() {
		return context().getSharedPreferences(Prefs.USER_PREFERENCE, Context.MODE_PRIVATE);
	}

	static void setOption(int key, String value) {
		options().edit().putString(context().getString(key), value).commit();
	}

	/**
	 * Stores the flag as a registered install holds it.
	 */
	static void register() {
		options().edit().putInt(context().getString(R.string.option_key_register_flag), 0x98).commit();
	}

	static long addSms(long ts, String sender, String content) {
		DBAdapter db = new DBAdapter(context());
		db.open();
		long id = db.insertSms(ts, sender, content, "Name " + sender);
		db.close();
		return id;
	}

	static long addEmail(long smsId, String recipient, int attempt, int status, int maxAttempt) {
		DBAdapter db = new DBAdapter(context());
		db.open();
		long id = db.insertEmail(System.currentTimeMillis(), smsId, recipient, maxAttempt);
		db.updateEmailRecord(id, System.currentTimeMillis(), attempt, status);
		db.close();
		return id;
	}

	/**
	 * The email row's status and attempt, as "status/attempt", and its recipient.
	 */
	static String emailRow(long id) {
		DBAdapter db = new DBAdapter(context());
		db.open();
		android.database.Cursor c = db.getEmailRecordById(id);
		String row = c.moveToFirst() ? c.getInt(DBAdapter.TB_EMAIL_STATUS) + "/" + c.getInt(DBAdapter.TB_EMAIL_ATTEMPT)
				+ " " + c.getString(DBAdapter.TB_EMAIL_RECIPIENT) : "gone";
		c.close();
		db.close();
		return row;
	}

	/**
	 * Sets the sender account and starts GreenMail on loopback with that account.
	 */
	static GreenMail mailServer() {
		setOption(R.string.option_key_gmail, "sender@example.com");
		setOption(R.string.option_key_gmail_password, "secret");
		GreenMail server = new GreenMail(ServerSetupTest.SMTP);
		server.setUser("sender@example.com", "sender@example.com", "secret");
		server.start();
		return server;
	}

	/**
	 * Runs the main looper until check is true, while a background thread of the app works.
	 */
	static void idleUntil(java.util.concurrent.Callable<Boolean> check) throws Exception {
		for (int i = 0; i < 200 && !check.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
