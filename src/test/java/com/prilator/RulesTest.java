/*
 * Unit tests for the SMS forwarding rules and the database queries behind them. Rules come from
 * the factory: option 0 gives a keyword rule, and any other option gives a sender rule. process()
 * must run before isForward() is read. Recipient 1 reads its settings from the options, while
 * later recipients use fixed values. The database tests check which email rows count as pending
 * and the cap on stored SMS rows.
 */
package com.prilator;

import static com.prilator.TestSupport.*;
import static org.junit.Assert.*;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * The factory picks the processor from option. Only the keyword rule uses words and type, and
	 * only the sender rule uses mobiles.
	 */
	private boolean forwards(String mobile, String sms, int option, String words, int type, String mobiles) {
		RuleProcessor rp = new RuleProcessorFactory(mobile, sms, option, words, type, mobiles).getRP();
		rp.process();
		return rp.isForward();
	}

	private boolean keyword(String sms, String words, int type) {
		return forwards("+1", sms, 0, words, type, "");
	}

	private boolean sender(String mobile, String mobiles) {
		return forwards(mobile, "text", 1, "", 0, mobiles);
	}

	@Test
	public void keywordRuleMatchesAllAnyOrNone() {
		// Words are split on commas with surrounding spaces dropped and matched regardless of
		// case, so "Foo, bar" matches "FOO" and "BAR". With ALL, a message that has only "foo"
		// fails.
		assertTrue(keyword("a FOO and BAR", "Foo, bar", RuleProcessorKeyword.TYPE_KEYWORD_ALL));
		assertFalse(keyword("a foo only", "foo,bar", RuleProcessorKeyword.TYPE_KEYWORD_ALL));
		assertTrue(keyword("only bar", "foo,bar", RuleProcessorKeyword.TYPE_KEYWORD_ONE));
		assertFalse(keyword("nothing", "foo,bar", RuleProcessorKeyword.TYPE_KEYWORD_ONE));
		assertTrue(keyword("nothing", "foo,bar", RuleProcessorKeyword.TYPE_KEYWORD_NONE));
		assertFalse(keyword("a foo", "foo,bar", RuleProcessorKeyword.TYPE_KEYWORD_NONE));
		// An empty word list never forwards, even with NONE, which otherwise forwards when no word
		// occurs.
		assertFalse(keyword("anything", "", RuleProcessorKeyword.TYPE_KEYWORD_NONE));
	}

	@Test
	public void senderRuleMatchesListedMobiles() {
		// "567" sits in the middle of "+1234567890", not at its end, and still matches. An entry
		// that does not occur, or an empty list, does not.
		assertTrue(sender("+1234567890", "999, 567"));
		assertFalse(sender("+1234567890", "999"));
		assertFalse(sender("+1234567890", ""));
	}

	@Test
	public void factoryTakesAnyOptionButZeroAsTheSenderRule() {
		assertTrue(new RuleProcessorFactory("+1", "t", 0, "w", 0, "1").getRP() instanceof RuleProcessorKeyword);
		// Option 5 yields a sender rule, the same as option 1.
		assertTrue(new RuleProcessorFactory("+1", "t", 5, "w", 0, "1").getRP() instanceof RuleProcessorSender);
	}

	@Test
	public void recipientsOtherThanTheFirstUseFixedDefaults() {
		// Recipient 1 picks up both stored options. Recipient 2 ignores them and gets the rule off
		// plus the built-in subject template.
		options().edit().putBoolean(context().getString(R.string.option_key_rule_on), true).commit();
		setOption(R.string.option_key_subject_template, "custom #mobile#");
		RecipientParameter first = new RecipientParameter(context(), 1);
		assertTrue(first.mRuleOn);
		assertEquals("custom #mobile#", first.mSubjectTemplate);
		RecipientParameter second = new RecipientParameter(context(), 2);
		assertFalse(second.mRuleOn);
		assertEquals("SMS2Email Buddy: SMS from #mobile# [#name#] on #datetime#", second.mSubjectTemplate);
	}

	@Test
	public void pendingEmailsAreUnsentRowsWithAttemptsLeft() {
		register();
		long sms = addSms(1700000000000L, "+111", "hello");
		// Only this row is pending: it failed and its attempt 2 is below its maximum of 3. The
		// next row has reached 3 of 3, and the success and miss rows are excluded whatever their
		// attempts.
		long pending = addEmail(sms, "a@example.com,1", 2, DBAdapter.STATUS_EMAIL_FAILURE, 3);
		addEmail(sms, "b@example.com,2", 3, DBAdapter.STATUS_EMAIL_FAILURE, 3);
		addEmail(sms, "c@example.com,3", 1, DBAdapter.STATUS_EMAIL_SUCCESS, 3);
		addEmail(sms, "d@example.com,4", 1, DBAdapter.STATUS_EMAIL_MISS, 3);
		DBAdapter db = new DBAdapter(context());
		db.open();
		Cursor c = db.getPendingEmail();
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// Column 0 is the email row id. The sender and content columns come from the SMS row the
		// email belongs to.
		assertEquals(pending, c.getLong(0));
		assertEquals("+111", c.getString(DBAdapter.SELECT_PENDING_EMAIL_SMS_SENDER));
		assertEquals("hello", c.getString(DBAdapter.SELECT_PENDING_EMAIL_SMS_CONTENT));
		c.close();
		db.close();
	}

	@Test
	public void smsTableRefusesRowsPastItsLimit() {
		register();
		DBAdapter db = new DBAdapter(context());
		db.open();
		db.getSqlDatabase().beginTransaction();
		// i runs from 0 to 2000 inclusive, so 2001 inserts all succeed. The 2002nd returns
		// ID_MAX_NUM_RECORD instead of a row id.
		for (int i = 0; i <= 2000; i++) {
			assertTrue(db.insertSms(i, "+111", "sms " + i, "name") > 0);
		}
		assertEquals(DBAdapter.ID_MAX_NUM_RECORD, db.insertSms(2001, "+111", "one too many", "name"));
		db.getSqlDatabase().setTransactionSuccessful();
		db.getSqlDatabase().endTransaction();
		db.close();
	}
}
