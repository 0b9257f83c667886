package com.prilator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Lists the email rows of one SMS, rule mismatches excluded, and offers an attempt reset and an
 * address edit for unsent rows. The database and cursor are opened in onStart and closed in onStop.
 */
public class EmailDetails extends Activity {

	private static final int MENU_CONTEXT_RESET_ATTEMPT = 12;
	private static final int MENU_CONTEXT_EDIT_ADDRESS = 13;
	
	public static final String EMAIL_SENT_SUCCESS = "Email sent successfully";
	public static final String ERR_RETRIEVE_RECORDS = "Error retrieving records from database";
	public static final String ERR_SENDER_ADDRESS_PASSWORD_EMPTY = "Sender email address and password cannot be empty";
	
	private DBAdapter myDb;
	private long _idSms;
	private Cursor cursorEmail;
	private int currentAttempt;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email);
		setTitle("Recipient List");
	}
	
	/**
	 * Loads the email records of the selected SMS into the list
	 * and registers the context menu.
	 */
	@Override
	public void onStart() {
		super.onStart();

		this.currentAttempt = 0;
		
		myDb = new DBAdapter(this);
		myDb.open();

		// get the _id of sms included in intent extra
		_idSms = getIntent().getLongExtra("sms_id", 0);

		// A missing sms_id extra gives 0. AUTOINCREMENT ids start at 1, so the list is then empty.
		cursorEmail = myDb.getEmailRecordsBySmsId(_idSms);
		String[] headers = new String[] { DBAdapter.TB_EMAIL_COL2,
				DBAdapter.TB_EMAIL_COL3, DBAdapter.TB_EMAIL_COL5,
				DBAdapter.TB_EMAIL_COL4,
				DBAdapter.TB_EMAIL_COL6 };
		int[] views = new int[] { R.id.TextViewEmailDateTime,
				R.id.TextViewEmailTemp1, R.id.TextViewEmailRecipient,
				R.id.CheckedTextViewEmailSuccess, R.id.TextViewEmailMaxAttempt };
		SimpleCursorAdapter mAdapter = new SimpleCursorAdapter(this,
				R.layout.email_detail, cursorEmail, headers, views);

		ListView listEmail = (ListView) findViewById(R.id.ListViewEmail);
		listEmail.setAdapter(mAdapter);

		mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Cursor c, int colIndex) {
				long tsInMillis = 0;
				switch (colIndex) {
				// Columns bind in the order of headers, so attempt (index 3) is stored before
				// max_attempt (index 6) of the same row reads it. The break falls through to
				// return false, so the attempt is also shown as plain text.
				case DBAdapter.TB_EMAIL_ATTEMPT:
					// remembered for the max attempt column
					currentAttempt = c.getInt(colIndex);
					break;
				case DBAdapter.TB_EMAIL_TS:
					tsInMillis = c.getLong(colIndex);
					((TextView)view).setText(DateFormat.format("dd MMM yyyy, kk:mm:ss",tsInMillis).toString());
					return true;
				case DBAdapter.TB_EMAIL_RECIPIENT: 
					String recipient = c.getString(colIndex);
					((TextView)view).setText(
							RecipientInterpreter.getEmailAddress(recipient));					
					return true;
				case DBAdapter.TB_EMAIL_STATUS:
					// Only STATUS_EMAIL_SUCCESS (1) checks the box. FAILURE rows show unchecked.
					int status = c.getInt(colIndex);
					((CheckedTextView)view).setChecked(status == DBAdapter.STATUS_EMAIL_SUCCESS);					
					return true;
				case DBAdapter.TB_EMAIL_MAX_ATTEMPT:
					((TextView)view).setText("Attempt: "+currentAttempt+"/"+c.getString(colIndex));
					return true;
					
				}		
				
				// Returning false lets SimpleCursorAdapter bind the column as plain text.
				return false;
			}
			
		});
		
		registerForContextMenu(listEmail);
		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("Options");
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// info.id is the email _id of the long-pressed row, because the cursor supplies the _id
		// column.
		int status = myDb.getEmailStatusById(info.id);
		// we can only reset attempt if NOT successful
		if (status == DBAdapter.STATUS_EMAIL_FAILURE) {
			// SUCCESS and MISS rows get a menu with only the title.
			menu.add(0, MENU_CONTEXT_RESET_ATTEMPT, 0, R.string.msg_reset_attempt);
			menu.add(0, MENU_CONTEXT_EDIT_ADDRESS, 0, R.string.msg_edit_address);
		}
		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		
		switch(item.getItemId()) {
		case MENU_CONTEXT_RESET_ATTEMPT:
			myDb.resetAttempt(info.id);
			// Reloads the list so the reset attempt count shows at once.
			cursorEmail.requery();
			return true;
		case MENU_CONTEXT_EDIT_ADDRESS:
			processEditAddress(info.id);
			return true;
		}
		return false;
	}
	
	private void processEditAddress(final long idEmail) {
		String recipient = "";
		Cursor cursorRecipient = myDb.getEmailRecordById(idEmail);
		
		if (cursorRecipient.moveToFirst()) {
			recipient = 
					cursorRecipient.getString(DBAdapter.TB_EMAIL_RECIPIENT);
		}
		
		if (cursorRecipient != null) {					
			cursorRecipient.close();
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		final EditText input = new EditText(this);
		input.setText(recipient);
		alert.setView(input);

		alert.setTitle("New Recipient Email");

		alert.setPositiveButton(R.string.msg_ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int btn) {
						myDb.updateRecipientEmail(idEmail, 
								input.getText().toString()
								);
						cursorEmail.requery();
					}
				});

		alert.setNegativeButton(R.string.msg_cancel,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int btn) {

					}
				});

    	alert.show();
    	
	}
	
	
	
	/**
	 * Sends to a single recipient from senderAddress. Returns the result of mail.send(). If any
	 * exception is thrown, it shows a toast and returns false instead.
	 */
	public boolean sendEmail(String sender, String senderName, String body,
			String subject, String recipient, String senderAddress,
			String senderPassword) {

		String[] to = { recipient };

		Mail mail = new Mail(senderAddress, senderPassword);

		try {
			mail.setRecipients(to);
			mail.setSender(senderAddress);
			mail.setSubject(subject);
			mail.setBody(body);
			return mail.send();
		} catch (Exception ex) {
			Toast.makeText(this, "Error sending email:" + ex.getMessage(),
					Toast.LENGTH_LONG).show();
		}

		return false;

	}

	@Override
	public void onStop() {
		super.onStop();
		myDb.close();
		cursorEmail.close();
	}

}
