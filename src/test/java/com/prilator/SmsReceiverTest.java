/*
 * Checks that an incoming SMS broadcast is stored in the database. The tests build raw GSM
 * SMS-DELIVER PDUs by hand, send them in a 3gpp SMS_RECEIVED intent and idle the main looper so
 * the receiver runs. Then they read back the SMS row and its email rows. Each recipient option
 * that is set gets one email row, whose recipient text is "address,index" and whose maximum
 * attempts come from the retry option. Without the register flag, no SMS row is written.
 */
package com.prilator;

import static com.prilator.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Telephony;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {

	/**
	 * An SMS-DELIVER PDU in UCS-2 from an international number.
	 */
	static byte[] pdu(String digits, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0); // no service centre
		out.write(0x04); // SMS-DELIVER
		// The address length counts digits, not bytes.
		out.write(digits.length());
		// 0x91 marks the number as international, which is why the stored sender gains a leading
		// "+".
		out.write(0x91);
		for (int i = 0; i < digits.length(); i += 2) {
			// Digits are packed two per byte with the second digit in the high nibble. For
			// "15551234567", the first byte is 0x51, and the odd eleventh digit '7' is padded with
			// F to give 0xF7.
			int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
			out.write(high << 4 | (digits.charAt(i) - '0'));
		}
		out.write(0); // protocol
		out.write(0x08); // UCS-2
		out.write(new byte[] { 0x62, 0x21, 0x71, 0x21, 0x43, 0x65, 0x00 }, 0, 7);
		// UCS-2 is written as UTF-16 big endian, and the length byte counts octets: "Hello " gives
		// 12.
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		out.write(body.length);
		out.write(body, 0, body.length);
		return out.toByteArray();
	}

	private void receive(Object... pdus) {
		Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		intent.putExtra("pdus", pdus);
		// The format extra tells the platform parser to read the PDUs as 3GPP.
		intent.putExtra("format", "3gpp");
		context().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void incomingSmsIsStoredWithAnEmailRowPerSetRecipient() {
		register();
		setOption(R.string.option_key_recipient1, "one@example.com");
		setOption(R.string.option_key_recipient3, "three@example.com");
		setOption(R.string.option_category_retry_key_attempt, "5");
		// Two PDUs from one sender make a single stored message "Hello there". Recipient 2 is
		// unset, so only rows for 1 and 3 appear.
		receive(pdu("15551234567", "Hello "), pdu("15551234567", "there"));

		DBAdapter db = new DBAdapter(context());
		db.open();
		Cursor c = db.getAllSms();
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("+15551234567", c.getString(DBAdapter.TB_SMS_SENDER));
		assertEquals("Hello there", c.getString(DBAdapter.TB_SMS_CONTENT));
		// The name column holds the number itself here.
		assertEquals("+15551234567", c.getString(DBAdapter.TB_SMS_SENDER_NAME));
		Cursor e = db.getEmailRecordsBySmsId(c.getLong(DBAdapter.TB_SMS_ID));
		assertEquals(2, e.getCount());
		e.moveToFirst();
		assertEquals("one@example.com,1", e.getString(DBAdapter.TB_EMAIL_RECIPIENT));
		assertEquals(5, e.getInt(DBAdapter.TB_EMAIL_MAX_ATTEMPT));
		e.moveToNext();
		assertEquals("three@example.com,3", e.getString(DBAdapter.TB_EMAIL_RECIPIENT));
		c.close();
		e.close();
		db.close();
	}

	@Test
	public void nothingIsStoredWhileNotRegistered() {
		setOption(R.string.option_key_recipient1, "one@example.com");
		receive(pdu("15551234567", "Hello"));

		DBAdapter db = new DBAdapter(context());
		db.open();
		Cursor c = db.getAllSms();
		assertEquals(0, c.getCount());
		c.close();
		db.close();
	}
}
