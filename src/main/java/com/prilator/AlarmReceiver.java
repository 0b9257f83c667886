package com.prilator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Restarts IntentServiceSms1 on each alarm broadcast.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(context, IntentServiceSms1.class);

		// Any running instance is stopped first, so every alarm begins a fresh run.
		context.stopService(serviceIntent);
		context.startService(serviceIntent);		
	}

}
