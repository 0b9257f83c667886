/*
 * Tests the LogSms activity on two stored SMS: the default list, ACTION_SEARCH by text,
 * ACTION_VIEW by id, and the export menu item. Each test starts its own activity from an intent
 * over the rows that @Before inserts.
 */
package com.prilator;

import static com.prilator.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogSmsTest {

	/**
	 * The two SMS are 600000 ms, ten minutes, apart, so the order of the list and of the export is
	 * known.
	 */
	private static final long OLDER = 1700000000000L;
	private static final long NEWER = 1700000600000L;
	private long idNewer;

	@Before
	public void storeSms() {
		// Registration comes first, because an unregistered install gets -99 from the SMS insert
		// instead of a row.
		register();
		addSms(OLDER, "+111", "lunch at noon");
		// The newline in the body lets the export test check how content is flattened.
		idNewer = addSms(NEWER, "+222", "meeting moved\nto five");
	}

	private LogSms start(Intent intent) {
		return Robolectric.buildActivity(LogSms.class, intent).setup().get();
	}

	private ListView list(LogSms log) {
		return (ListView) log.findViewById(R.id.ListViewSms);
	}

	private String content(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.TextViewContent)).getText().toString();
	}

	@Test
	public void logListsNewestFirstAndOpensRecipientsOnClick() {
		LogSms log = start(new Intent());
		ListView list = list(log);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(DateFormat.format("EEE dd MMM yyyy, kk:mm:ss", NEWER).toString(),
				((TextView) row.findViewById(R.id.TextViewDateTime)).getText().toString());
		assertEquals("+222", ((TextView) row.findViewById(R.id.TextViewSender)).getText().toString());
		// The older SMS is second, so the list runs newest first.
		assertEquals("lunch at noon", content(list, 1));

		shadowOf(list).performItemClick(0);
		Intent next = shadowOf(log).getNextStartedActivity();
		assertEquals(EmailDetails.class.getName(), next.getComponent().getClassName());
		// The click on row 0 passes the newer SMS's id to EmailDetails.
		assertEquals(idNewer, next.getLongExtra("sms_id", 0));
	}

	@Test
	public void searchListsMatchingSmsAndViewShowsOneById() {
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "noon");
		ListView list = list(start(search));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("lunch at noon", content(list, 0));

		// The URI is just the row id's digits.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(String.valueOf(idNewer)));
		LogSms log = start(view);
		assertEquals(1, list(log).getAdapter().getCount());
		assertEquals("Searched for id:" + idNewer, log.getTitle().toString());
	}

	@Test
	public void exportWritesTsvToExternalStorage() throws Exception {
		LogSms log = start(new Intent());
		// Menu item 3 is the export.
		shadowOf(log).clickMenuItem(3);

		// Only files whose names start with "PrilaTor_" are counted. One export must produce
		// exactly one.
		File[] files = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.startsWith("PrilaTor_"));
		assertEquals(1, files.length);
		String[] lines = new String(Files.readAllBytes(files[0].toPath()), "UTF-8").split("\n");
		assertEquals("Date Time\tSender Number\tSender Name\tContent", lines[0]);
		// The export is newest first with a "dd/MM/yyyy kk:mm:ss" time, and the newline in the
		// content becomes a space.
		assertEquals(DateFormat.format("dd/MM/yyyy kk:mm:ss", NEWER) + "\t+222\tName +222\tmeeting moved to five", lines[1]);
		// A header and two rows give 3, since split drops the trailing empty string after a final
		// newline.
		assertEquals(3, lines.length);
	}
}
