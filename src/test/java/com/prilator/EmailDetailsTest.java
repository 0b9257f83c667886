/*
 * Robolectric tests for EmailDetails. The test seeds one SMS with three email rows through
 * TestSupport and opens the activity with the sms_id extra. It reads rows through the list adapter
 * and drives the context menu by hand, the way a long press would. The helpers use the details and
 * list fields, so the test must assign both before calling them.
 */
package com.prilator;

import static com.prilator.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EmailDetailsTest {

	private EmailDetails details;
	private ListView list;

	/**
	 * The list orders rows by their time, which resets and edits move.
	 */
	private int position(long id) {
		// The id must be in the list, because the loop ends only by returning.
		for (int position = 0;; position++) {
			if (list.getAdapter().getItemId(position) == id)
				return position;
		}
	}

	private View row(int position) {
		// A null convertView makes the adapter build a fresh view from the current data, so later
		// calls show edits.
		return list.getAdapter().getView(position, null, list);
	}

	private String text(int position, int id) {
		return ((TextView) row(position).findViewById(id)).getText().toString();
	}

	/**
	 * Long-presses the row as the list's context menu does, and picks the item when one is given.
	 */
	private ContextMenuBuilder longPress(int position, int itemId) {
		// A real ContextMenuBuilder lets onCreateContextMenu fill it exactly as it would at run
		// time. size() then counts the items it offered.
		ContextMenuBuilder menu = new ContextMenuBuilder(details);
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row(position), position,
				list.getAdapter().getItemId(position));
		details.onCreateContextMenu(menu, list, info);
		if (itemId != 0) {
			MenuItemImpl item = (MenuItemImpl) menu.findItem(itemId);
			// setMenuInfo can't be called directly from here, so reflection attaches the row info
			// that the activity reads from the item to know which row was picked.
			ReflectionHelpers.callInstanceMethod(item, "setMenuInfo",
					ReflectionHelpers.ClassParameter.from(ContextMenu.ContextMenuInfo.class, info));
			assertTrue(details.onContextItemSelected(item));
		}
		return menu;
	}

	@Test
	public void recipientListShowsAttemptsAndEditsUnsentRows() {
		register();
		long sms = addSms(1700000000000L, "+111", "hello");
		long failed = addEmail(sms, "one@example.com,1", 2, DBAdapter.STATUS_EMAIL_FAILURE, 5);
		long sent = addEmail(sms, "two@example.com,2", 1, DBAdapter.STATUS_EMAIL_SUCCESS, 5);
		// This STATUS_EMAIL_MISS row is not listed, which is why the count below is 2 of 3 rows.
		addEmail(sms, "three@example.com,3", 1, DBAdapter.STATUS_EMAIL_MISS, 5);
		details = Robolectric.buildActivity(EmailDetails.class, new Intent().putExtra("sms_id", sms)).setup().get();
		list = (ListView) details.findViewById(R.id.ListViewEmail);

		assertEquals(2, list.getAdapter().getCount());
		assertEquals("one@example.com", text(position(failed), R.id.TextViewEmailRecipient));
		// "2/5" is the attempt count and the limit, taken from addEmail's arguments 2 and 5.
		assertEquals("Attempt: 2/5", text(position(failed), R.id.TextViewEmailMaxAttempt));
		assertFalse(((CheckedTextView) row(position(failed)).findViewById(R.id.CheckedTextViewEmailSuccess)).isChecked());
		assertTrue(((CheckedTextView) row(position(sent)).findViewById(R.id.CheckedTextViewEmailSuccess)).isChecked());
		// A sent row gets an empty context menu, so it can't be reset or edited.
		assertEquals(0, longPress(position(sent), 0).size());

		longPress(position(failed), 12);
		// Item 12 resets the row: the second number, the attempt count, drops from 2 to 0, as the
		// Attempt text below confirms.
		assertEquals("0/0 one@example.com,1", emailRow(failed));
		assertEquals("Attempt: 0/5", text(position(failed), R.id.TextViewEmailMaxAttempt));

		longPress(position(failed), 13);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) shadowOf(dialog).getView();
		// The edit dialog is prefilled with the stored recipient, rule number included.
		assertEquals("one@example.com,1", input.getText().toString());
		input.setText("new@example.com,1");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted to the main thread before the row is read back.
		shadowOf(Looper.getMainLooper()).idle();
		// Saving an edit also resets the row, like item 12.
		assertEquals("0/0 new@example.com,1", emailRow(failed));
		assertEquals("new@example.com", text(position(failed), R.id.TextViewEmailRecipient));
	}
}
