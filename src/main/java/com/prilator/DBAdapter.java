package com.prilator;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

/**
 * Holds the SQLite database of received SMS and the email rows queued to forward them. Call open()
 * before any query and close() when done. Every method works on the handle that open() sets.
 */
public class DBAdapter {

	/**
	 * SMS table
	 */
	public static final String TB_SMS = "sms";

	public static final String TB_SMS_COL0 = "_id";
	public static final String TB_SMS_COL1 = "ts";
	public static final String TB_SMS_COL2 = "sender";
	public static final String TB_SMS_COL3 = "content";
	public static final String TB_SMS_COL4 = "display_name";

	/**
	 * Column positions for queries that list the SMS columns in COL0 to COL4 order, as every SMS
	 * query here does.
	 */
	public static final int TB_SMS_ID = 0;
	public static final int TB_SMS_TS = 1;
	public static final int TB_SMS_SENDER = 2;
	public static final int TB_SMS_CONTENT = 3;
	public static final int TB_SMS_SENDER_NAME = 4;

	// SQL statement to create SMS table
	private static final String TB_SMS_CREATE = "CREATE TABLE sms ("
			+ TB_SMS_COL0
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ // 0
			TB_SMS_COL1
			+ " INTEGER NOT NULL, "
			+ // 1
			TB_SMS_COL2
			+ " TEXT NOT NULL, "
			+ // 2
			TB_SMS_COL3
			+ " TEXT NOT NULL, "
			+ // 3
			TB_SMS_COL4 + " TEXT NOT NULL " + ");";

	/**
	 * Email table
	 */
	public static final String TB_EMAIL = "email";

	public static final String TB_EMAIL_COL0 = "_id";
	public static final String TB_EMAIL_COL1 = "sms_id";
	public static final String TB_EMAIL_COL2 = "ts";
	public static final String TB_EMAIL_COL3 = "attempt";
	public static final String TB_EMAIL_COL4 = "status";
	public static final String TB_EMAIL_COL5 = "recipient";
	public static final String TB_EMAIL_COL6 = "max_attempt";

	/**
	 * Column positions for queries that list the email columns in COL0 to COL6 order, as
	 * getEmailRecordById does.
	 */
	public static final int TB_EMAIL_ID = 0;
	public static final int TB_EMAIL_SMS_ID = 1;
	public static final int TB_EMAIL_TS = 2;
	public static final int TB_EMAIL_ATTEMPT = 3;
	public static final int TB_EMAIL_STATUS = 4;
	public static final int TB_EMAIL_RECIPIENT = 5;
	public static final int TB_EMAIL_MAX_ATTEMPT = 6;

	/**
	 * Values of the status column. A row is pending only while it is FAILURE with attempts left.
	 * getPendingEmail never returns SUCCESS or MISS rows.
	 */
	public static final int STATUS_EMAIL_FAILURE = 0;
	public static final int STATUS_EMAIL_SUCCESS = 1;
	public static final int STATUS_EMAIL_MISS = 2;	
	
	
	// SQL statement to create email table
	private static final String TB_EMAIL_CREATE = "CREATE TABLE email ("
			+ TB_EMAIL_COL0
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ // 0
			TB_EMAIL_COL1
			+ " INTEGER NOT NULL, "
			+ // 1 refers to sms(_id)
			TB_EMAIL_COL2
			+ " INTEGER NOT NULL, "
			+ // 2
			TB_EMAIL_COL3
			+ " INTEGER NOT NULL, "
			+ // 3
			TB_EMAIL_COL4
			+ " INTEGER NOT NULL DEFAULT "
			+ STATUS_EMAIL_FAILURE
			+ ", "
			+ // 4
			TB_EMAIL_COL5
			+ " TEXT NOT NULL, "
			+ // 5
			TB_EMAIL_COL6 + " INTEGER NOT NULL "
			+ // 6
			");";

	/**
	 * Column indexes of the SMS fields in the pending email query
	 */
	public static final int SELECT_PENDING_EMAIL_SMS_TS = 6;
	/**
	 * Indexes 6 to 9 follow the six email columns that getPendingEmail selects first, at positions
	 * 0 to 5. Reordering that column list shifts these.
	 */
	public static final int SELECT_PENDING_EMAIL_SMS_SENDER = 7;
	public static final int SELECT_PENDING_EMAIL_SMS_CONTENT = 8;
	public static final int SELECT_PENDING_EMAIL_SMS_SENDER_NAME = 9;

	public static final String COL_ATTEMPT_EQUALS_MAX_ATTEMPT = "attempted_out";
	public static final String COL_COUNT_STATUS_EQUALS_SUM_STATUS = "same_status";

	public static final String EXPORT_TB_SMS_COL1_HEADER = "Date Time";
	public static final String EXPORT_TB_SMS_COL2_HEADER = "Sender Number";
	public static final String EXPORT_TB_SMS_COL3_HEADER = "Content";
	public static final String EXPORT_TB_SMS_COL4_HEADER = "Sender Name";

	public static final String INITIAL_SMS_LIST = "sms.txt";
	public static final String INITIAL_EMAIL_LIST = "sample_data_email.txt";

	
	/**
	 * The count is checked before each insert and must exceed this value to refuse it. So a table
	 * holding 2000 rows still accepts one more, up to 2001.
	 */
	private static final int MAX_NUM_RECORD = 2000;	
	/**
	 * Negative, so callers can tell it apart from a real row id. It also differs from -1, which
	 * insert returns on error, and from the -99 returned when authentication fails.
	 */
	public static final int ID_MAX_NUM_RECORD = -199;
	
	private static final String DB_NAME = "prilator.db";
	/**
	 * onUpgrade does nothing, so raising this number leaves existing tables as they are.
	 */
	private static final int DB_VERSION = 1;

	private SQLiteDatabase db;

	private Context context;
	private SQLHelper dbhelper;

	public DBAdapter(Context con) {
		this.context = con;

		dbhelper = new SQLHelper(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Falls back to getReadableDatabase and shows a toast when no writable handle can be opened.
	 * An exception from that fallback reaches the caller.
	 */
	public void open() throws SQLiteException {
		try {
			db = dbhelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			db = dbhelper.getReadableDatabase();
			Toast.makeText(context, "DB Open Exception", Toast.LENGTH_LONG).show();
		}
	}

	public void close() {
		db.close();
	}

	public SQLiteDatabase getSqlDatabase() {
		return db;
	}

	/**
	 * count(*) always yields exactly one row, so moveToFirst always lands on it.
	 */
	public int getCountForwarded() {
		int countReturn = 0;
		String[] columns = { "count(*)" };
		String selection = TB_EMAIL_COL4 + "="
				+ DBAdapter.STATUS_EMAIL_SUCCESS;

		Cursor c = db.query(TB_EMAIL, columns, selection, null, null, null,
				null);
		c.moveToFirst();

		countReturn = c.getInt(0);
		c.close();
		return countReturn;
	}

	/**
	 * Counts rows marked MISS, meaning the SMS did not match a rule.
	 */
	public int getCountFailedRule() {
		int countReturn = 0;
		String[] columns = { "count(*)" };
		String selection = TB_EMAIL_COL4 + "="
				+ DBAdapter.STATUS_EMAIL_MISS;

		Cursor c = db.query(TB_EMAIL, columns, selection, null, null, null,
				null);
		c.moveToFirst();

		countReturn = c.getInt(0);
		c.close();
		return countReturn;
	}

	/**
	 * Retrieve ALL records from SMS table SORT BY newest message first
	 * 
	 * @return
	 */
	public Cursor getAllSms() {
		String[] columns = { TB_SMS_COL0, TB_SMS_COL1, TB_SMS_COL2,
				TB_SMS_COL3, TB_SMS_COL4 };
		return db.query(TB_SMS, columns, null, null, null, null, TB_SMS_COL1
				+ " DESC");
	}

	/**
	 * 
	 * @param startTs
	 *            . The starting timestamp
	 * @param endTs
	 *            . The ending timestamp
	 * @return
	 */
	public Cursor getAllSmsByYearMonth(long startTs, long endTs) {
		String[] columns = { TB_SMS_COL0, TB_SMS_COL1, TB_SMS_COL2,
				TB_SMS_COL3, TB_SMS_COL4 };

		// Both bounds are inclusive.
		String selection = TB_SMS_COL1 + ">=" + startTs + " and " + TB_SMS_COL1
				+ "<=" + endTs;

		return db.query(TB_SMS, columns, selection, null, null, null, TB_SMS_COL1
				+ " DESC");
	}
	
	
	/**
	 * Get all SMS by content 
	 * 
	 * @param byContent
	 */
	public Cursor getAllSmsByContent(String byContent) {
		String[] columns = { TB_SMS_COL0, TB_SMS_COL1, TB_SMS_COL2,
				TB_SMS_COL3, TB_SMS_COL4 };

		String selection = TB_SMS_COL3 + " like ?";
		// The term is bound as an argument and wrapped in % wildcards, so it matches anywhere in
		// the content. A % or _ typed inside the term still acts as a wildcard.
		String[] selectionArgs = { "%" + byContent + "%" };
		
		return db.query(TB_SMS, columns, selection, selectionArgs, null, null, TB_SMS_COL1
				+ " DESC");
		
	}

	
	
	/**
	 * Count the number of records in SMS table
	 * 
	 * @return number of records in SMS table
	 */	
	private int getCountRecords() {
		int countReturn = 0;
		String[] columns = { "count(*)" };

		Cursor c = db.query(TB_SMS, columns, null, null, null, null,
				null);
		c.moveToFirst();

		countReturn = c.getInt(0);
		c.close();
		return countReturn;
	}
	
	
	/**
	 * Insert a record into SMS table
	 * 
	 * @param ts
	 *            . Timestamp when the SMS is received
	 * @param sender
	 *            . Sender's phone number
	 * @param message
	 *            . Content sent with SMS
	 * @param displayName
	 *            . Sender's display name
	 * @return row id of the inserted record, -99 if not authenticated or
	 *         ID_MAX_NUM_RECORD if the table exceeds MAX_NUM_RECORD
	 */
	public long insertSms(long ts, String sender, String message,
			String displayName) {
		
			// Authentication is checked before the size limit, so an unauthenticated call returns
			// -99 even when the table is full.
			if (!(new Security(context).authenticate()) )
				return -99;
			
			// check number of records in sms table
			int countRec = getCountRecords();
			if (countRec > MAX_NUM_RECORD)
				return ID_MAX_NUM_RECORD;

			ContentValues newValues = new ContentValues();

			newValues.put(TB_SMS_COL1, ts);
			newValues.put(TB_SMS_COL2, sender);
			newValues.put(TB_SMS_COL3, message);
			newValues.put(TB_SMS_COL4, displayName);

			// Returns the new row id, or -1 if SQLite rejects the row. For example, a null sender,
			// message or name breaks a NOT NULL column.
			return db.insert(TB_SMS, null, newValues);
	}

	/**
	 * Insert a single email record per recipient. Uses column max_attempt to
	 * track the maximum number of attempts.
	 * 
	 * @param ts
	 *            . The SMS timetamp
	 * @param smsId
	 *            . The id of SMS
	 * @param recipient
	 *            . The recipients for CC and BCC email
	 * @param maxAttempt
	 *            . The maximum number of attempts
	 * @return row id of the inserted record
	 */
	public long insertEmail(long ts, long smsId, String recipient, int maxAttempt) {
		// Every email row starts at zero attempts and FAILURE status, so it is pending until
		// attempt reaches maxAttempt. A maxAttempt of 0 or less means the row is never pending.
		ContentValues newValues = new ContentValues();
		newValues.put(TB_EMAIL_COL1, smsId);
		newValues.put(TB_EMAIL_COL2, ts);
		newValues.put(TB_EMAIL_COL3, 0);
		newValues.put(TB_EMAIL_COL4, STATUS_EMAIL_FAILURE);
		newValues.put(TB_EMAIL_COL5, recipient);
		newValues.put(TB_EMAIL_COL6, maxAttempt);

		return db.insert(TB_EMAIL, null, newValues);
	}

	/**
	 * Query for unsent email joined with its SMS, where attempts are left
	 */
	public Cursor getPendingEmail() {
		// Joins on email.sms_id = sms._id in the WHERE clause. Names found in both tables are
		// qualified. Email rows whose SMS row is gone drop out. Ordering by sms_id keeps the
		// emails of one SMS next to each other.
		return db.query(TB_SMS + " inner join " + TB_EMAIL,
				new String[] { TB_EMAIL + "." + TB_EMAIL_COL0, TB_EMAIL_COL1,
						TB_EMAIL + "." + TB_EMAIL_COL2, TB_EMAIL_COL3, TB_EMAIL_COL4,
						TB_EMAIL_COL5, TB_SMS + "." + TB_SMS_COL1,
						TB_SMS_COL2, TB_SMS_COL3, TB_SMS_COL4 },
				TB_EMAIL + "." + TB_EMAIL_COL1 + "=" + TB_SMS + "."
						+ TB_SMS_COL0 + " and " + TB_EMAIL_COL4 + "="
						+ STATUS_EMAIL_FAILURE + " and " +
						TB_EMAIL_COL3 + " < " + TB_EMAIL_COL6, null,
				null, null, TB_EMAIL_COL1);
	}

	/**
	 * Update status, attempt and ts for a single row in email table
	 * 
	 * @param id
	 *            . ID of the table to update
	 * @param ts
	 *            . The time of update
	 * @param attempt
	 *            . The attempt made
	 * @param status
	 *            : 0 - failure ; 1 - success; 2 - mismatch rule
	 * @return number of rows updated
	 */
	public long updateEmailRecord(long id, long ts, int attempt, int status) {

		// Every update also moves ts. After the first update, the email ts holds the time of the
		// last attempt rather than the SMS time.
		ContentValues newValues = new ContentValues();
		newValues.put(TB_EMAIL_COL2, ts);
		newValues.put(TB_EMAIL_COL3, attempt);
		newValues.put(TB_EMAIL_COL4, status);

		String where = TB_EMAIL_COL0 + "=" + id;

		return db.update(TB_EMAIL, newValues, where, null);

	}

	/**
	 * Update only the recipient email in email table
	 * 
	 * @param id
	 *            . ID of the record to update
	 * @param recipient
	 *            . The recipient email address
	 * @return number of rows affected
	 */
	public long updateRecipientEmail(long id, String recipient) {
		ContentValues newValues = new ContentValues();
		// Only ts and the recipient change. Attempt and status stay as they were, so a row that
		// has used up its attempts stays out of getPendingEmail.
		newValues.put(TB_EMAIL_COL2, System.currentTimeMillis());
		newValues.put(TB_EMAIL_COL5, recipient);

		String where = TB_EMAIL_COL0 + "=" + id;

		return db.update(TB_EMAIL, newValues, where, null);
	}

	/**
	 * 
	 * @param smsId
	 * @return Cursor with Email table records of the SMS, excluding
	 *         mismatched rules
	 */
	public Cursor getEmailRecordsBySmsId(long smsId) {

		String[] columns = { TB_EMAIL_COL0, TB_EMAIL_COL1, TB_EMAIL_COL2,
				TB_EMAIL_COL3, TB_EMAIL_COL4, TB_EMAIL_COL5, TB_EMAIL_COL6 };
		// MISS rows are left out. Rows come oldest email ts first.
		String selection = TB_EMAIL_COL1 + "=" + smsId + " and " + TB_EMAIL_COL4 + "<>"
				+ STATUS_EMAIL_MISS;
		return db.query(TB_EMAIL, columns, selection, null, null, null, TB_EMAIL_COL2);
	}
	
	
	
	/**
	 * 
	 * @param id
	 * @return Cursor with Email table record matching the id
	 */
	public Cursor getEmailRecordById(long id) {

		String[] columns = { TB_EMAIL_COL0, TB_EMAIL_COL1, TB_EMAIL_COL2,
				TB_EMAIL_COL3, TB_EMAIL_COL4, TB_EMAIL_COL5, TB_EMAIL_COL6 };
		String selection = TB_EMAIL_COL0 + "=" + id;
		return db.query(TB_EMAIL, columns, selection, null, null, null, null);
	}

	/**
	 * 
	 * @param id
	 * @return status of the email record
	 */
	public int getEmailStatusById(long id) {
		// With this column list, status sits at index 4, which matches TB_EMAIL_STATUS.
		String[] columns = { TB_EMAIL_COL0, TB_EMAIL_COL1, TB_EMAIL_COL2,
				TB_EMAIL_COL3, TB_EMAIL_COL4 };
		String selection = TB_EMAIL_COL0 + "=" + id;
		Cursor cursor = db.query(TB_EMAIL, columns, selection, null, null,
				null, null);
		cursor.moveToFirst();
		int status = cursor.getInt(TB_EMAIL_STATUS);
		cursor.close();
		return status;
	}

	/**
	 * 
	 * @param id
	 * @return
	 */
	public Cursor getSmsRecordById(long id) {
		String[] columns = { TB_SMS_COL0, TB_SMS_COL1, TB_SMS_COL2,
				TB_SMS_COL3, TB_SMS_COL4 };
		String selection = TB_SMS_COL0 + "=" + id;
		return db.query(TB_SMS, columns, selection, null, null, null, null);

	}

	/**
	 * Creates both tables the first time the database file is opened.
	 */
	private static class SQLHelper extends SQLiteOpenHelper {

		public SQLHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
				int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase _db) {
			_db.execSQL(TB_SMS_CREATE);
			_db.execSQL(TB_EMAIL_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) {
		}

	}

	/**
	 * min(ts) over an empty table is NULL, which reads back as 0.
	 */
	public long getMinSmsTs() {
		String[] columns = { "min(ts)" };
		
		Cursor c = db.query(TB_SMS, columns, null, null, null, null, null);
		c.moveToFirst();
		
		long minTs = c.getLong(0);
		c.close();
		return minTs;
	}

	public long getMaxSmsTs() {
		String[] columns = { "max(ts)" };
		
		Cursor c = db.query(TB_SMS, columns, null, null, null, null, null);
		c.moveToFirst();
		
		long maxTs = c.getLong(0);
		c.close();
		return maxTs;
		}

	/**
	 * Email rows of the deleted SMS are left in place.
	 */
	public long deleteSmsByYearMonth(long startTs, long endTs) {
		String whereClause = TB_SMS_COL1 + ">=" + startTs + " and " + TB_SMS_COL1
				+ "<=" + endTs;
		
		return db.delete(TB_SMS, whereClause, null);
	}
	
	/**
	 * Filters on the email ts, which updates move to the latest attempt time. So the same range
	 * can select emails of SMS outside it.
	 */
	public long deleteEmailByYearMonth(long startTs, long endTs) {
		String whereClause = TB_EMAIL_COL2 + ">=" + startTs + " and " +
				TB_EMAIL_COL2 + "<=" + endTs;
		return db.delete(TB_EMAIL, whereClause, null);
	}

	/**
	 * Gives a row its attempts back without touching status. The row becomes pending again only if
	 * its status is still FAILURE.
	 */
	public long resetAttempt(long id) {

		ContentValues newValues = new ContentValues();
		newValues.put(TB_EMAIL_COL2, System.currentTimeMillis());
		newValues.put(TB_EMAIL_COL3, 0);

		String where = TB_EMAIL_COL0 + "=" + id;

		return db.update(TB_EMAIL, newValues, where, null);
	}


}
