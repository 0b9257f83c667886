package com.prilator;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class NotificationDisplayer{
	
	public static void go(Context context, int id, String msg) {
	    NotificationCompat.Builder mBuilder;
	    NotificationManager mNotificationManager= (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	    //Android O and later need a notification channel
	    if(Build.VERSION.SDK_INT>=26){
	    	 NotificationChannel channel=mNotificationManager.getNotificationChannel("123");
	    	 if(channel==null){
	    		 channel=new NotificationChannel("123","s2e",NotificationManager.IMPORTANCE_HIGH);
	    		 channel.enableVibration(true);
	    		 channel.setVibrationPattern(new long[]{100,200,300,400,500,400,300,200,400});
	    		 mNotificationManager.createNotificationChannel(channel);	    		 
	    	 }
	    	 mBuilder=new NotificationCompat.Builder(context,"123");
	    	//Set up intent for notification	 	
		 	Intent intent=new Intent(context, PrilaTor.class);
		 	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);
		 	PendingIntent contentIntent=PendingIntent.getActivity(context, 0, intent, 0);
		 	
		 	mBuilder.setContentTitle("SMS2EmailBuddy")
		        .setSmallIcon(android.R.drawable.ic_popup_reminder)
		        .setContentText(msg)
		        .setDefaults(Notification.DEFAULT_ALL)
		        .setAutoCancel(true)
		        .setContentIntent(contentIntent)
		        .setTicker("PrilaTor Alert")
		        .setVibrate(new long[]{100,200,300,400,500,400,300,200,400});
	    }else{
	    	//Define notification builder to build a new notification
		    mBuilder=new NotificationCompat.Builder(context);
		    //Set up intent for notification	 	
		 	Intent intent=new Intent(context, PrilaTor.class);
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);
		 	PendingIntent contentIntent=PendingIntent.getActivity(context, 0, intent, 0);
		 	
		 	mBuilder.setContentTitle("SMS2EmailBuddy")
		        .setSmallIcon(R.drawable.icon)
		        .setContentText(msg)
		        .setDefaults(Notification.DEFAULT_ALL)
		        .setAutoCancel(true)
		        .setContentIntent(contentIntent)
		        .setTicker("PrilaTor Alert")
		        .setVibrate(new long[]{100,200,300,400,500,400,300,200,400})
		        .setPriority(NotificationCompat.PRIORITY_HIGH);
	    }
	    //Add notification to NM and send to status bar. Assign id to notification
	    mNotificationManager.notify(id, mBuilder.build());
	}
	
}
