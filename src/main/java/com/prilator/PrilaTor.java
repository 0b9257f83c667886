/*
 * Runs the app's main tabbed screen: it builds an SMS log tab and an options tab, then schedules a
 * repeating wake-up alarm that broadcasts to AlarmReceiver. The retry interval comes from the
 * shared user preferences, also read by RecipientParameter, so the options tab is where it
 * changes. Each launch reschedules the alarm, and a note is shown when Utility reports a note
 * version different from Utility.NOTE_VERSION.
 */
package com.prilator;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

public class PrilaTor extends TabActivity {

	private SharedPreferences appOptions;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // Window features must be requested before setContentView, or Android throws, so this call
	    // has to stay ahead of the layout.
	    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	    
	    setContentView(R.layout.tabs);
	    setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
	    
		appOptions = getSharedPreferences(Prefs.USER_PREFERENCE, Context.MODE_PRIVATE);
		// The preferences must be loaded before registerAlarm, which reads the retry interval from
		// them.
		initTabs();
		registerAlarm();
		
		Utility utility = new Utility(this);
		if (utility.getNoteVersion() != Utility.NOTE_VERSION) {
			utility.displayNote();
		}
	}
	
	private void initTabs(){
		
		TabHost tabHost = getTabHost();
		
	    // Tab for SMS log
	    Intent logIntent = new Intent(this, LogSms.class);

	    // setting Title and Icon for the Tab
	    Drawable d_sms = getResources().getDrawable(R.drawable.menu_sms);
	    tabHost.addTab(tabHost.newTabSpec("sms").setIndicator("SMS", d_sms).setContent(logIntent));
		
	    // Tab for Options
	    Intent optionsIntent = new Intent(this, Prefs.class);
	    Drawable d_options = getResources().getDrawable(R.drawable.menu_options);
	    tabHost.addTab(tabHost.newTabSpec("options").setIndicator("Options", d_options).setContent(optionsIntent));

	    // Sets every tab title, whatever the number of tabs, to 14 sp.
	    for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
	    	TextView tv = (TextView) tabHost.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title);
	    	tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
	    }

	}

	private void registerAlarm() {
		// Register the repeating alarm for retry.
    	int intervalMins = Prefs.DEFAULT_RETRY_INTERVAL;
    	// The interval is stored as a string preference, so a non-numeric value lands in the
    	// catch, which shows a toast and keeps the default interval.
    	try {
	    	intervalMins = Integer.parseInt( appOptions.getString(getString(R.string.option_category_retry_key_interval), Integer.toString(intervalMins)));
		} catch (Exception ex) {
			Toast.makeText(this, "registerAlarm Exception: " + ex.getMessage(), Toast.LENGTH_LONG).show();
		}

        Intent intent = new Intent(this, AlarmReceiver.class);
        // Request code 0 and the same intent give a matching PendingIntent on each launch, so
        // setRepeating replaces the earlier alarm rather than adding another.
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // First fires 10 seconds from now. The interval is computed in long: 10 minutes gives
        // 600000 ms.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (10 * 1000), (long) intervalMins * Prefs.MS_PER_MIN, sender);
        
	}

}
