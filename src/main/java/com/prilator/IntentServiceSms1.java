package com.prilator;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.PowerManager;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

public class IntentServiceSms1 extends IntentService { 
	private static final int DELAY=20000;
	private static final String ERR_UNKNOWN_SMTP="Unknown SMTP";
	public static final String ERR_SENDER_RECIPIENT1_EMPTY="Sender/Recipient1 empty for monthly archive!";
	private Context _context;
	private SharedPreferences _appOptions;
	private NotificationManager mNM;
	public IntentServiceSms1(){
		super("IntentServiceSms1");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		return START_NOT_STICKY;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		_context=this.getApplicationContext();
		_appOptions=_context.getSharedPreferences(Prefs.USER_PREFERENCE, MODE_PRIVATE);
		mNM=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		//Get power handle to device power management service 
		PowerManager powerMgr = (PowerManager)getSystemService(POWER_SERVICE); 
		//get wake lock to keep CPU Running
		PowerManager.WakeLock mWakeLock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Power Tag");
		mWakeLock.acquire();
		//Get Wifi Lock Manager handle to device wifi service
		WifiManager wifiMgr=(WifiManager)_context.getSystemService(Context.WIFI_SERVICE);
		//Creates a wifi-lock set to lock in full mode
		WifiManager.WifiLock wifiLock=wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Wifi Tag");
		//Locks the Wifi-lock and keeps the Wifi alive until unlocked or system resets. 			
		wifiLock.acquire();
		try{
			//Reconnect to the configured WiFi network if not connected
			ConnectivityManager conMan = (ConnectivityManager)_context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo conInfo=conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			boolean autoConnectWifi=_appOptions.getBoolean(_context.getString(R.string.option_key_reconnect_wifi), false);
			if (!conInfo.isConnected() && autoConnectWifi){
				String wifiLoginStringDef="\"" + _appOptions.getString(_context.getString(R.string.option_key_wifi_ssid), "") + "\""; 
				List<WifiConfiguration> netConfigList=wifiMgr.getConfiguredNetworks();
				for(int i=0; i<netConfigList.size();i++){
					WifiConfiguration conf=netConfigList.get(i);
					if(conf.SSID.equalsIgnoreCase(wifiLoginStringDef)){
						wifiMgr.enableNetwork(conf.networkId,true);
						//Block current thread for 20 seconds before proceeding		
						synchronized(this){
						    wait(DELAY);
						}	
					} // End if
				} // End for				
			}
		}catch(Exception e){
			showNotification(11, e.getMessage());
		}
		processMonthlyArchive();
		postProcessMonthlyArchive();
		processPendingEmail();	
        //Release all locks
		wifiLock.release();
		mWakeLock.release();
	}
	
	private void postProcessMonthlyArchive(){
		String fileName=new SmsArchiver().getFilename();
		boolean monthexportedSD=_appOptions.getBoolean(_context.getString(R.string.option_key_month_exported_sd), false);
		int monthstatus=_appOptions.getInt(_context.getString(R.string.option_key_month_status), 0);
		//Only delete monthly archived files if passed (==1)
		if(monthexportedSD && monthstatus==1){
			String fileNamePath=_context.getFilesDir()+"/"+fileName;
			File fileDb=new File(fileNamePath);
			if(fileDb.exists())if(!fileDb.delete()) showNotification(1000, "Error deleting monthly archived file in package!");
		}	
	}
	
	private void processPendingEmail(){
		DBAdapter dba=new DBAdapter(_context);
		dba.open();
		RecipientParameter rp;
		Cursor cursor=dba.getPendingEmail();
		try{
			if(cursor!=null && cursor.moveToFirst()){
				do{
					int key_id=cursor.getInt(DBAdapter.TB_EMAIL_ID);
					int key_attempt=cursor.getInt(DBAdapter.TB_EMAIL_ATTEMPT);
					String display_name=cursor.getString(DBAdapter.SELECT_PENDING_EMAIL_SMS_SENDER_NAME);
					String sender=cursor.getString(DBAdapter.SELECT_PENDING_EMAIL_SMS_SENDER);
					String timestamp=DateFormat.format("EEE dd MMM yyyy, kk:mm:ss", cursor.getLong(DBAdapter.SELECT_PENDING_EMAIL_SMS_TS)).toString();
					String content=cursor.getString(DBAdapter.SELECT_PENDING_EMAIL_SMS_CONTENT);
					//Get the whole recipient string ie email,x
					String recipient=cursor.getString(DBAdapter.TB_EMAIL_RECIPIENT);
					//Pick only email address minus the rule number
					String emailAdress=RecipientInterpreter.getEmailAddress(recipient);
					//Pick rule number only minus the email address
					String ruleIndex=RecipientInterpreter.getIndex(recipient);
					//Create object of recipient parameters
					rp=new RecipientParameter(_context,Integer.valueOf(ruleIndex));
					//Compose subject of email to be sent
					String subject=SubjectFormatter.getSubject(sender,timestamp,display_name,rp.mSubjectTemplate);
					boolean toSend=false;
					if(rp.mRuleOn){
						RuleProcessorFactory rpf=new RuleProcessorFactory(sender,content,rp.mRuleOption,rp.mRuleKeywordWords,rp.mRuleKeywordType,rp.mRuleSenderMobile);			
						RuleProcessor rps=rpf.getRP();
						rps.process();
						toSend=rps.isForward(); //True or false. To forward or not
						if(toSend){
							if(!sendEmail(subject,content,emailAdress)){
								//email not sent
								dba.updateEmailRecord(key_id, System.currentTimeMillis(), key_attempt+1, DBAdapter.STATUS_EMAIL_FAILURE);
							}else{
								//email sent
								dba.updateEmailRecord(key_id, System.currentTimeMillis(), key_attempt+1, DBAdapter.STATUS_EMAIL_SUCCESS);
							}					
						}else{
							//cancelled
							dba.updateEmailRecord(key_id, System.currentTimeMillis(), key_attempt+1, DBAdapter.STATUS_EMAIL_MISS);
						} 										
					}else if(sendEmail(subject,content,emailAdress)){
						//email sent
						dba.updateEmailRecord(key_id, System.currentTimeMillis(), key_attempt+1, DBAdapter.STATUS_EMAIL_SUCCESS);
					}else{
						//email not sent
						dba.updateEmailRecord(key_id, System.currentTimeMillis(), key_attempt+1, DBAdapter.STATUS_EMAIL_FAILURE);
					}
				}while(cursor.moveToNext());
			}
		}catch(Exception e){
			showNotification(1000, "Exception process pending email:"+e.getMessage());
		}
		if(cursor!=null) cursor.close();
		dba.close();					
	}
	
	private void processMonthlyArchive(){
		String currentMonthTS=(String)DateFormat.format("yyyyMM", System.currentTimeMillis());
		try{
			String keyMonthTS=_appOptions.getString(_context.getString(R.string.option_key_month_ts), "");
			// Get execution time so as to process archiving not more than xx times a month
			int keyMonthAttempt=_appOptions.getInt(_context.getString(R.string.option_key_month_attempt), 0);
			// Get execution status on passed (1) or failed (0)
			int keyMonthStatus=_appOptions.getInt(_context.getString(R.string.option_key_month_status), 0);
			//Retrieve user-preferred attempts that script will retry monthly export
			//Every attempt is initiated by a service call.
			int retryAttempt=Integer.parseInt(_appOptions.getString(_context.getString(R.string.option_category_retry_key_attempt),String.valueOf(Prefs.DEFAULT_RETRY_ATTEMPT)));
			//The difference between timestamp of month and current month will be processed.
			if(!keyMonthTS.contentEquals(currentMonthTS) || (keyMonthStatus==0 && keyMonthAttempt<retryAttempt)){
				//Set keyMonthExportedSd=false to indicate this month DB not archived yet
				SharedPreferences.Editor editor=_appOptions.edit();
				editor.putBoolean(_context.getString(R.string.option_key_month_exported_sd), false);
				if(!editor.commit())showNotification(1000, "Error updating keyMonthExportedSd");
				// Export archived SMS records to external storage
				exportMonthlyArchiveNow();
				// Email monthly archive if enabled, once the export succeeded; a failed export is a failed attempt
				if(_appOptions.getBoolean(_context.getString(R.string.option_key_month_exported_sd), false)) emailMonthlyArchiveNow();
				else failedArchived();
				//Store the current month as keyMonthTS
				editor=_appOptions.edit();
				editor.putString(_context.getString(R.string.option_key_month_ts), currentMonthTS);
				if(!editor.commit()) showNotification(1000, "Error updating keyMonthTS");
			}
		}catch(Exception e){
			showNotification(1001, "Exception1: "+e.getMessage()); 
		}
	}
	
	private void emailMonthlyArchiveNow(){
		//Proceed to send out email if action on set to yes
		boolean sendMonthlyArchive=_appOptions.getBoolean(_context.getString(R.string.option_key_ma_email), false);
		String userGmail=_appOptions.getString(getString(R.string.option_key_gmail), "");
		String userRecipient1=_appOptions.getString(getString(R.string.option_key_recipient1), "");	
		if(sendMonthlyArchive){
			//Check if user account is properly set not empty and do not proceed if error
			if(userGmail.length()==0 || userRecipient1.length()==0){
				//Record a failed monthly archive attempt
				showNotification(2011, ERR_SENDER_RECIPIENT1_EMPTY);
				failedArchived();
				return; //Stop execution
			}
			//Email monthly archive then set to true if successful
			SmsArchiver smsArchiver=new SmsArchiver();
			if(sendEmailWithAttachment(getString(R.string.app_name)+": Monthly Archive", "Monthly Archive", smsArchiver.getFilename()))passedArchived();
			else failedArchived();
		}else{
			passedArchived();
		}
	}

	private void exportMonthlyArchiveNow(){
		SmsArchiver smsArchiver=new SmsArchiver();
		long timestamp=smsArchiver.getMaxTime();
		String fileName=smsArchiver.getFilename();
		//***********First create a file in device memory using timestamp as filename
		DBAdapter dba=new DBAdapter(_context);
		dba.open();
		StringBuilder sb=new StringBuilder();
		String fileNamePath=_context.getFilesDir()+"/"+fileName;
		File fileDb=new File(fileNamePath);
		if(!fileDb.exists()){
			//Catch all records up to this datetime and export to external storage
			Cursor c=dba.getAllSmsByYearMonth(0,timestamp);
			//Create header for file
			sb.append(DBAdapter.EXPORT_TB_SMS_COL1_HEADER);
			sb.append("\t");
			sb.append(DBAdapter.EXPORT_TB_SMS_COL2_HEADER);
			sb.append("\t");
			sb.append(DBAdapter.EXPORT_TB_SMS_COL4_HEADER);
			sb.append("\t");
			sb.append(DBAdapter.EXPORT_TB_SMS_COL3_HEADER);
			sb.append("\n");
			if(c!=null && c.moveToFirst()){
				do{
					sb.append(DateFormat.format("dd/MM/yyyy kk:mm:ss",c.getLong(DBAdapter.TB_SMS_TS)));
					sb.append("\t");
					sb.append(c.getString(DBAdapter.TB_SMS_SENDER));
					sb.append("\t");
					sb.append(c.getString(DBAdapter.TB_SMS_SENDER_NAME));
					sb.append("\t");
					sb.append(c.getString(DBAdapter.TB_SMS_CONTENT).replace("\n", " "));
					sb.append("\n");
				}while(c.moveToNext());
			}
			write2File(sb.toString(), fileNamePath);
			//Clean up for next recordset
			sb.setLength(0);
			if(c!=null) c.close();
		}
		// Copy archive file to external storage
		File extfileDb=new File(Environment.getExternalStorageDirectory(),fileName);
		try(FileChannel src=new FileInputStream(fileDb).getChannel(); // reuse fileDb file handle
			FileChannel dst=new FileOutputStream(extfileDb).getChannel()){ // create a file handle for external storage
			long transferedByteSize=dst.transferFrom(src, 0, src.size());
			// An incomplete copy fails the export: the records stay
			if(transferedByteSize!=src.size()) throw new IOException("Incomplete data in exported file!");
			// Delete archived SMS and email records
			dba.deleteSmsByYearMonth(0, timestamp);
			dba.deleteEmailByYearMonth(0, timestamp);
			//Set keyMonthExportedSd=true to indicate successful monthly export
			SharedPreferences.Editor editor=_appOptions.edit();
			editor.putBoolean(_context.getString(R.string.option_key_month_exported_sd), true);
			if(!editor.commit())showNotification(1000, "Error updating keyMonthExportedSd");
		}catch(IOException e){
			showNotification(2002, "Error export records to external storage: "+e.getMessage());
		}
		dba.close();
	}
	
	public boolean sendEmail(String subject,String body, String recipient) {
		String userGmail=_appOptions.getString(_context.getString(R.string.option_key_gmail), "");
		String userGmailPassword=_appOptions.getString(_context.getString(R.string.option_key_gmail_password), "");	
		if(userGmail.length()==0 || userGmailPassword.length()==0){
			showNotification(1021, "Error with Sender details!");
			return false;
		}	
		String []toArr = {recipient}; 
		Mail m = new Mail(userGmail,userGmailPassword); 
		try{
		    m.setRecipients(toArr);
			m.setSender(userGmail);
			m.setSubject(subject); 
		    m.setBody(body);
	 		return m.send();
		}catch(Exception e) {
			if(e.getMessage()!=null && e.getMessage().contains(ERR_UNKNOWN_SMTP))showNotification(1002, "Error: Check internet connection...");
			else showNotification(1002, "Error sending email: "+e.getMessage());
	      return false;
	    }
	}

	public boolean sendEmailWithAttachment(String subject,String body, String fileName) {
		String userGmail=_appOptions.getString(_context.getString(R.string.option_key_gmail), "");
		String userGmailPassword=_appOptions.getString(_context.getString(R.string.option_key_gmail_password), "");	
		String userRecipient=_appOptions.getString(_context.getString(R.string.option_key_recipient1), ""); 
		String fileNamePath=_context.getFilesDir()+"/"+fileName;	
		if(userGmail.length()==0 || userGmailPassword.length()==0){
			showNotification(1021, "Error with Sender details!");
			return false;
		}	
		String []toArr = {userRecipient}; 
		Mail m = new Mail(userGmail,userGmailPassword);
		try{
		    m.setRecipients(toArr);
			m.setSender(userGmail);
			m.setSubject(subject); 
		    m.setBody(body);
		    m.addAttachment(fileNamePath,fileName);
	 		return m.send();
		}catch(Exception e){
			showNotification(1002, "Error sending email: "+e.getMessage());
	      return false;
	    }
	}
    
	//Saves sb string into the given file path
	private boolean write2File(String sb, String fileNamePath){
		File writeFile=new File(fileNamePath);
		try(FileWriter writer=new FileWriter(writeFile, false)){ // overwrite old file with new content
			writer.write(sb);
			writer.flush();
			return true;
		}catch(Exception e){
			writeFile.delete(); // leave no partial file to be exported as the archive
			showNotification(1003, "Error saving file: "+e.getMessage());
			return false;
		}
	}
	
	private void failedArchived(){
	   	int key_month_attempt=_appOptions.getInt(_context.getString(R.string.option_key_month_attempt), 0);
    	SharedPreferences.Editor editor=_appOptions.edit();
    	editor.putInt(_context.getString(R.string.option_key_month_attempt), ++key_month_attempt);
    	editor.putInt(_context.getString(R.string.option_key_month_status), 0);
    	if(!editor.commit())showNotification(1004, "Error saving pref: ");
	}

	private void passedArchived(){
    	SharedPreferences.Editor editor=_appOptions.edit();
    	editor.putInt(_context.getString(R.string.option_key_month_attempt), 0);
    	editor.putInt(_context.getString(R.string.option_key_month_status), 1);
    	if(!editor.commit())showNotification(1005, "Error saving pref: ");
	}
	
	 
    @Override
	public void onDestroy() {
		super.onDestroy();
		_context=null;
		_appOptions=null;
		mNM.cancel(0);
	}
    private void showNotification(int resId, String message){
    	NotificationDisplayer.go(_context, resId, message);
    }

}
