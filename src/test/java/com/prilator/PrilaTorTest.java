/*
 * Robolectric tests of the main activity's startup. They check that it shows two tabs, an SMS log
 * and the options screen, and arms a repeating alarm for the alarm receiver. The alarm's period
 * comes from the retry interval option, given in minutes. The opening note shows once and stays
 * away after it is dismissed. An unreadable interval leaves the alarm at ten minutes and shows an
 * error toast.
 */
package com.prilator;

import static com.prilator.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TabHost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PrilaTorTest {

	/**
	 * Takes the next alarm from the shadow alarm manager; the tests expect the activity to have
	 * scheduled one already.
	 */
	private ShadowAlarmManager.ScheduledAlarm alarm() {
		return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
	}

	@Test
	public void startShowsTabsArmsAlarmAndNoteUntilDismissed() {
		// The option holds minutes as text, so "15" should give a period of 15 × 60000 = 900000
		// ms.
		setOption(R.string.option_category_retry_key_interval, "15");
		PrilaTor main = Robolectric.buildActivity(PrilaTor.class).setup().get();

		// Reads the tab list by reflection from the shadow's field named tabSpecs.
		List<TabHost.TabSpec> tabs = ReflectionHelpers.getField(shadowOf(main.getTabHost()), "tabSpecs");
		assertEquals("SMS", shadowOf(tabs.get(0)).getIndicatorLabel());
		assertEquals(LogSms.class.getName(), shadowOf(tabs.get(0)).getContentAsIntent().getComponent().getClassName());
		assertEquals("Options", shadowOf(tabs.get(1)).getIndicatorLabel());
		assertEquals(Prefs.class.getName(), shadowOf(tabs.get(1)).getContentAsIntent().getComponent().getClassName());
		assertEquals(15 * 60000L, alarm().interval);
		assertEquals(AlarmReceiver.class.getName(),
				shadowOf(alarm().operation).getSavedIntent().getComponent().getClassName());

		AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(note.isShowing());
		// The click handler only runs after the main looper idles. The reset clears the last
		// recorded dialog, so a null after a second launch shows that the dismissal outlived the
		// first activity.
		note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(PrilaTor.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void unreadableIntervalKeepsTenMinutes() {
		// "ten" cannot be parsed. The alarm keeps its 10 × 60000 = 600000 ms period, and the
		// failure surfaces as a toast beginning "registerAlarm Exception".
		setOption(R.string.option_category_retry_key_interval, "ten");
		Robolectric.buildActivity(PrilaTor.class).setup();
		assertEquals(10 * 60000L, alarm().interval);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("registerAlarm Exception"));
	}
}
