/*
 * Starts PrilaTor through Robolectric's full activity lifecycle and prints its title, each tab
 * label and the launch note's text. It asserts nothing, so it shows the screen rather than
 * checking it.
 */
package com.prilator;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command: mvn -B -ntp test -Dtest=Launch. Starts PrilaTor as Android would and prints
 * what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() {
		PrilaTor main = Robolectric.buildActivity(PrilaTor.class).setup().get();
		System.out.println("Title: " + main.getTitle());
		// The tab specs sit in a private field of the TabHost shadow, so ReflectionHelpers reads
		// them.
		List<TabHost.TabSpec> tabs = ReflectionHelpers.getField(shadowOf(main.getTabHost()), "tabSpecs");
		for (TabHost.TabSpec tab : tabs) {
			System.out.println("Tab: " + shadowOf(tab).getIndicatorLabel());
		}
		// Expects the launch note to be the latest dialog shown during setup.
		AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("Note: " + ((TextView) note.findViewById(android.R.id.message)).getText());
	}
}
