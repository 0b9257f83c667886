/*
 * Handles each incoming SMS broadcast by joining its parts per sender and storing each joined
 * message with the sender's contact name. For every stored SMS it queues one email row for each of
 * the ten recipient options that holds an address. Each email row carries the configured retry
 * limit. All rows written for one broadcast share a single timestamp.
 */
package com.prilator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stores each incoming SMS and queues one email row per set recipient, "address,N", for
 * IntentServiceSms1 to send.
 */
public class SmsReceiver extends BroadcastReceiver {

	/**
	 * Entry n-1 holds recipient option n. The loop below writes n after the comma, so
	 * RecipientInterpreter.getIndex can read the rule number back.
	 */
	private static final int[] RECIPIENT_KEYS = { R.string.option_key_recipient1,
			R.string.option_key_recipient2, R.string.option_key_recipient3,
			R.string.option_key_recipient4, R.string.option_key_recipient5,
			R.string.option_key_recipient6, R.string.option_key_recipient7,
			R.string.option_key_recipient8, R.string.option_key_recipient9,
			R.string.option_key_recipient10 };

	@Override
	public void onReceive(Context context, Intent intent) {
		// A long message comes in parts: join them per sender.
		Map<String, StringBuilder> messages = new LinkedHashMap<String, StringBuilder>();
		// The LinkedHashMap keeps senders in first-seen order, so their SMS rows are inserted in
		// that order. Each sender's parts are appended in the order the intent lists them.
		for (SmsMessage part : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
			String sender = part.getOriginatingAddress();
			if (!messages.containsKey(sender))
				messages.put(sender, new StringBuilder());
			messages.get(sender).append(part.getMessageBody());
		}

		SharedPreferences appOptions = context.getSharedPreferences(Prefs.USER_PREFERENCE, Context.MODE_PRIVATE);
		// The retry limit is stored as a string preference and parsed here. It falls back to
		// Prefs.DEFAULT_RETRY_ATTEMPT when unset, and a non-numeric value throws
		// NumberFormatException.
		int maxAttempt = Integer.parseInt(appOptions.getString(context.getString(R.string.option_category_retry_key_attempt),
				String.valueOf(Prefs.DEFAULT_RETRY_ATTEMPT)));
		// One time for every SMS and email row of this broadcast.
		long now = System.currentTimeMillis();

		DBAdapter dba = new DBAdapter(context);
		dba.open();
		for (Map.Entry<String, StringBuilder> message : messages.entrySet()) {
			String sender = message.getKey();
			long id = dba.insertSms(now, sender, message.getValue().toString(), getDisplayName(context, sender));
			// -99 when not registered, ID_MAX_NUM_RECORD when the table is full
			if (id <= 0)
				continue;
			for (int n = 1; n <= RECIPIENT_KEYS.length; n++) {
				String address = appOptions.getString(context.getString(RECIPIENT_KEYS[n - 1]), "");
				if (address.length() > 0)
					dba.insertEmail(now, id, address + "," + n, maxAttempt);
			}
		}
		dba.close();
	}

	/**
	 * @return the contact's name, or the number itself when it is no contact's
	 */
	private String getDisplayName(Context context, String number) {
		// Uri.encode keeps a number containing '+' or '#' intact as a single path segment of the
		// lookup URI.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		String name = number;
		Cursor c = context.getContentResolver().query(uri,
				new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
		// A null cursor or no match leaves the number as the name. When several contacts match,
		// the first row wins.
		if (c != null) {
			if (c.moveToFirst())
				name = c.getString(0);
			c.close();
		}
		return name;
	}
}
