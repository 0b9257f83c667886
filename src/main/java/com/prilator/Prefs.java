/*
 * Builds the app's settings screen from a preference XML resource, then binds each preference to a
 * summary and, for most of them, a change listener that validates input and returns false to
 * reject it. Username, email, sender account and first recipient are mirrored into fields. Two
 * worker threads read those fields: the registration runnable and the test-email runnable. Each
 * worker posts a Bundle to mHandler, which updates the UI on the main thread and dismisses the
 * progress dialog the click handler opened. Accepting a new retry interval also reschedules a
 * repeating alarm, and other screens open dialogs for web help pages and database statistics.
 */
package com.prilator;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A class that handles the operations for general options
 *
 */
public class Prefs extends PreferenceActivity
{
  /**
   * Matches the default shared-preferences file name Android derives from the package, the same
   * store PreferenceManager.getDefaultSharedPreferences returns in onCreate.
   */
  public static final String USER_PREFERENCE = "com.prilator_preferences";
  /**
   * Converts the retry interval from minutes to the alarm period in milliseconds, e.g. 10 minutes
   * gives 600,000 ms.
   */
  public static final int MS_PER_MIN = 60000;
  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds in one day.
   */
  public static final long MS_PER_DAY = 86400000;
  public static final String ERR_SAVE_OPTION = "Error saving options!";
  /**
   * Shown as the retry-attempt summary when the preference has no stored text yet.
   */
  public static final int DEFAULT_RETRY_ATTEMPT = 50;
  /**
   * Shown as the retry-interval summary ("10 mins") when no interval has been stored.
   */
  public static final int DEFAULT_RETRY_INTERVAL = 10;
  /**
   * Lower bound enforced by the interval listener: 2 is rejected, 3 is accepted.
   */
  public static final int MIN_RETRY_INTERVAL = 3;
  public static final boolean DEFAULT_RECONNECT_WIFI = false;
  public static final boolean DEFAULT_EMAIL_MONTHLY_ARCHIVE = false;
  public static final String ERR_SENDER_RECIPIENT1_EMPTY = "Sender and Recipient1 cannot be empty";
  public static final String TEST_EMAIL_SENT_SUCCESS = "Test email sent successfully...";
  private static final String ERR_INVALID_EMAIL = "Error: Invalid email address";
  private static final String ERR_MAX_TEXT_LENGTH = "Error: Field length exceeded";
  /**
   * Upper bound on the username length; a 33-character entry is rejected and the old value kept.
   */
  private static final int MAX_TEXT_LENGTH = 32;
  /**
   * Upper bound on the keyword and sender-mobile entries, counted in characters.
   */
  private static final int MAX_EDITTEXT_LENGTH = 128;
  /**
   * Selector for displayNote; any value other than NOTE_INTRO loads the guide page.
   */
  private static final int NOTE_INTRO = 0;
  private static final int NOTE_GUIDE = 1;
  /**
   * Default shared preferences, assigned in onCreate before any listener or worker reads it; the
   * registration thread writes its status here.
   */
  SharedPreferences appOptions;
  /**
   * Current username, kept in step with the preference by its change listener and read by the
   * registration thread.
   */
  String nickSetting;
  String emailSetting;
  /**
   * Sender account fields and the first recipient, read by the test-email thread when it builds
   * the Mail object.
   */
  private String senderEmailAddress;
  private String senderEmailPassword;
  private String recipient1;
  /**
   * Registration entry whose summary the handler replaces with the latest registration result.
   */
  Preference preferenceRegister;
  /**
   * Set just before a worker thread starts and dismissed by mHandler for every message, so each
   * worker must post exactly one message.
   */
  private ProgressDialog progressDialog;
  // Message types sent from the BackgroundProcess Handler
  private static String KEY_MSG_REG_STATUS = "keyRegistrationStatus";
  /**
   * Carries storeStatus for registration and the success/failure code for the test email; both
   * paths use this key.
   */
  private static String KEY_MSG_STORE_PREF = "keyRegistrationPreferenceStatus";
  /**
   * Its presence, without KEY_MSG_REG_STATUS, is what marks a message as a test-email result.
   */
  private static String KEY_MSG_TEST_EMAIL_STATUS = "keyTestEmailStatus";
  private static String KEY_MSG_TEST_EMAIL_ERROR = "keyTestEmailFailure";
  private static String DATA_MSG_TEST_EMAIL = "dataTestEmail";
  /**
   * Status codes placed under KEY_MSG_STORE_PREF; 0 means success, -1 failure.
   */
  private static int ID_NO_ERROR = 0;
  private static int ID_ERROR = -1;
  /**
   * Pages loaded by displayNote with caching disabled.
   */
  private static final String URL_INTRO = "http://www.appvendor.example/sms2email_buddy/docs/intro.html";
  private static final String URL_GUIDE = "http://www.appvendor.example/sms2email_buddy/docs/guide.html";
  /**
   * Background Processing - for registration
   */
  private Runnable backgroundProcessRegistration = new Runnable()
  {
    @Override
    public void run()
    {
      int regCode;
      int storeStatus = ID_NO_ERROR; // no error
      String regMsg;
      
      // register returns 0 on success and a nonzero code otherwise; on failure exceptionMessage
      // supplies the detail text.
      Security security = new Security( Prefs.this);
      regCode = security.register( nickSetting, emailSetting);
      
      // One editor collects both the optional flag and the status text so a single commit saves
      // them together.
      SharedPreferences.Editor editor = appOptions.edit();
      if( regCode != 0)
      {
        // For example, a return code of 5 produces "Error <5> " followed by the exception message.
        regMsg = "Error <" + regCode + "> " + security.exceptionMessage;
      }
      else
      {
        // The timestamp is taken at the moment of success, so the stored text records when
        // registration completed.
        regMsg = "Registered on " + DateFormat.format( "dd MMM yyyy, kk:mm:ss", System.currentTimeMillis());
        // Mark the preference flag
        editor.putInt( getString( R.string.option_key_register_flag), 0x98);
      }
      // Stored under the same key the register preference reads in onCreate, so the summary
      // survives a restart.
      editor.putString( getString( R.string.option_key_register_status), regMsg);
      // Save to disk
      if( !editor.commit())
        storeStatus = ID_ERROR; // error saving preferences
      
      // Send message to update main thread (UI)
      Message msg = mHandler.obtainMessage(); // create a new message object
      // The Bundle always holds both keys on this path, which is how the handler tells
      // registration results apart.
      Bundle data = new Bundle();
      data.putString( KEY_MSG_REG_STATUS, regMsg);
      data.putInt( KEY_MSG_STORE_PREF, storeStatus);
      msg.setData( data);
      mHandler.sendMessage( msg); // send the message back to the main thread
    }
  };
  
  /**
   * Background Processing - Send test mail
   */
  private Runnable backgroundProcessSendTestMail = new Runnable()
  {
    @Override
    public void run()
    {
      // Credentials come from the mirrored fields, so the test uses whatever values the listeners
      // last accepted.
      Mail mail = new Mail( senderEmailAddress, senderEmailPassword);
      // The test message goes only to the first recipient.
      String[] toArr = { recipient1};
      try
      {
        mail.setRecipients( toArr);
        mail.setSender( senderEmailAddress);
        mail.setSubject( getString( R.string.app_name));
        mail.setBody( "This is a test message");
        // Any exception thrown while building or sending lands in the catch below, so the UI
        // always gets exactly one reply.
        mail.send();
        // Send positive message to Main thread
        Message msg = mHandler.obtainMessage(); // create a new message object
        Bundle data = new Bundle();
        // Success path: status key plus ID_NO_ERROR, and no registration key.
        data.putString( KEY_MSG_TEST_EMAIL_STATUS, DATA_MSG_TEST_EMAIL);
        data.putInt( KEY_MSG_STORE_PREF, ID_NO_ERROR);
        msg.setData( data);
        mHandler.sendMessage( msg); // send the message back to the main thread
      }
      catch( Exception e)
      {
        // Send error to main thread
        Message msg = mHandler.obtainMessage(); // create a new message object
        Bundle data = new Bundle();
        data.putString( KEY_MSG_TEST_EMAIL_STATUS, DATA_MSG_TEST_EMAIL);
        // The exception text is forwarded so the handler can show it in the failure toast.
        data.putString( KEY_MSG_TEST_EMAIL_ERROR, e.getMessage());
        data.putInt( KEY_MSG_STORE_PREF, ID_ERROR);
        msg.setData( data);
        mHandler.sendMessage( msg); // send the message back to the main thread
      }
    }
  };
  
  /**
   * Handles messages from background processes - update UI
   */
  Handler mHandler = new Handler()
  {
    // Runs on the thread that created the Handler, the activity's main thread, so it may update
    // views and show toasts.
    @Override
    public void handleMessage( Message msg)
    {
      // Registration messages always carry this key; test-email messages never do, so null selects
      // the test-email branch.
      String regMsg = msg.getData().getString( KEY_MSG_REG_STATUS);
      
      if( regMsg == null) // this is for test email, as regMsg == null
      {
        // getInt returns 0 when the key is missing, which equals ID_NO_ERROR; both test-email
        // paths put the key explicitly.
        if( msg.getData().getInt( KEY_MSG_STORE_PREF) == ID_NO_ERROR)
          displayToast( TEST_EMAIL_SENT_SUCCESS);
        else
          displayToast( "Error sending test email: " + msg.getData().getString( KEY_MSG_TEST_EMAIL_ERROR));
      }
      else
      {
        // The summary shows the result even if saving failed; the extra toast reports the failed
        // write.
        preferenceRegister.setSummary( regMsg);
        if( msg.getData().getInt( KEY_MSG_STORE_PREF) == ID_ERROR)
        {
          displayToast( ERR_SAVE_OPTION);
        }
      }
      // Every message ends by closing the dialog opened in the matching click handler.
      progressDialog.dismiss();
    }
  };
  
  /**
   * Build GUI when this class is created
   */
  @Override
  public void onCreate( Bundle savedInstanceState)
  {
    // The preference XML must be inflated before any findPreference call below, or those lookups
    // find nothing.
    super.onCreate( savedInstanceState);
    addPreferencesFromResource( R.xml.settings);
    getPreferenceManager();
    // The base context yields the same default preferences the EditTextPreferences persist into.
    appOptions = PreferenceManager.getDefaultSharedPreferences( getBaseContext());
    
    // Resets the mirrored fields to empty strings; the getText reads below then overwrite them,
    // with null when nothing is stored.
    init();
    
    // Username
    final EditTextPreference nick = (EditTextPreference) findPreference( getString( R.string.option_key_username));
    // Seeds the field and summary from the stored username so both are correct before any edit.
    nickSetting = nick.getText();
    nick.setSummary( nickSetting);
    nick.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
    {
      @Override
      public boolean onPreferenceChange( Preference preference, Object newValue)
      {
        // On rejection the field is reset to the stored text and false is returned, so neither the
        // preference nor the field changes.
        nickSetting = newValue.toString();
        // Length is counted in characters, e.g. a 40-character name fails against the limit of 32.
        if( nickSetting.length() > MAX_TEXT_LENGTH)
        {
          Toast.makeText( Prefs.this, ERR_MAX_TEXT_LENGTH + " " + MAX_TEXT_LENGTH, Toast.LENGTH_LONG).show();
          nickSetting = nick.getText();
          return false;
        }
        nick.setSummary( nickSetting);
        return true;
      }
    });
    
    // Email
    final EditTextPreference email = (EditTextPreference) findPreference( getString( R.string.option_key_email));
    emailSetting = email.getText();
    email.setSummary( emailSetting);
    email.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
    {
      @Override
      public boolean onPreferenceChange( Preference preference, Object newValue)
      {
        emailSetting = newValue.toString();
        // Validation is delegated to Utility.isValidEmail; a false result reverts the field
        // exactly as the username listener does.
        if( !Utility.isValidEmail( emailSetting))
        {
          displayToast( ERR_INVALID_EMAIL);
          emailSetting = email.getText();
          return false;
        }
        email.setSummary( emailSetting);
        return true;
      }
    });
    
    // Register
    preferenceRegister = findPreference( getString( R.string.option_key_register_status));
    // Shows the stored registration status, or an empty summary if registration has never run.
    preferenceRegister.setSummary( appOptions.getString( getString( R.string.option_key_register_status), ""));
    // Click starts registration after three checks, in order: network, non-null fields, an '@' in
    // the email.
    preferenceRegister.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
    {
      @Override
      public boolean onPreferenceClick( Preference arg0)
      {
        Security security = new Security( Prefs.this);
        if( !security.connected2Internet())
        {
          Toast.makeText( Prefs.this, "Please ensure connectivity to Internet", Toast.LENGTH_LONG).show();
          // Returning true marks the click handled even when registration is refused.
          return true;
        }
        if( nickSetting == null || emailSetting == null)
        {
          Toast.makeText( Prefs.this, "Please ensure Username and Email are not empty...", Toast.LENGTH_LONG).show();
          return true;
        }
        if( !emailSetting.contains( "@"))
        {
          Toast.makeText( Prefs.this, "Please use a valid Email address...", Toast.LENGTH_LONG).show();
          return true;
        }
        // Display Progress Bar
        progressDialog = ProgressDialog.show( Prefs.this, "", "Registration in progress. \nPlease wait...", true);
        // Main workflow
        sendRegistration();
        return true;
      }
    });
    
    // Sender Email Address (Email used to send email)
    final EditTextPreference senderEmailAddressET = (EditTextPreference) findPreference( getString( R.string.option_key_gmail));
    // Mirrors the sender address for the test-email thread, validated the same way as the user
    // email.
    senderEmailAddress = senderEmailAddressET.getText();
    senderEmailAddressET.setSummary( senderEmailAddress);
    senderEmailAddressET.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
    {
      @Override
      public boolean onPreferenceChange( Preference preference, Object newValue)
      {
        senderEmailAddress = newValue.toString();
        if( !Utility.isValidEmail( senderEmailAddress))
        {
          displayToast( ERR_INVALID_EMAIL);
          senderEmailAddress = senderEmailAddressET.getText();
          return false;
        }
        senderEmailAddressET.setSummary( senderEmailAddress);
        return true;
      }
    });
    // Sender Email Account password
    final EditTextPreference senderEmailPassET = (EditTextPreference) findPreference( getString( R.string.option_key_gmail_password));
    senderEmailPassword = senderEmailPassET.getText();
    // The summary shows only asterisks, one per character, e.g. a 6-character password appears as
    // six '*'.
    senderEmailPassET.setSummary( maskValue( senderEmailPassword));
    senderEmailPassET.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
    {
      @Override
      public boolean onPreferenceChange( Preference preference, Object newValue)
      {
        // No validation: every new password is accepted and its masked form shown.
        senderEmailPassword = newValue.toString();
        senderEmailPassET.setSummary( maskValue( senderEmailPassword));
        return true;
      }
    });

    // Recipient 1
    final EditTextPreference recipient1ET = (EditTextPreference) findPreference( getString( R.string.option_key_recipient1));
    recipient1 = recipient1ET.getText();
    recipient1ET.setSummary( recipient1);
    recipient1ET.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
    {
      @Override
      public boolean onPreferenceChange( Preference preference, Object newValue)
      {
        recipient1 = newValue.toString();
        // An empty entry is allowed so the first recipient can be cleared; only non-empty text
        // must pass the email check.
        if( recipient1.length() > 0 && !Utility.isValidEmail( recipient1))
        {
          displayToast( ERR_INVALID_EMAIL);
          recipient1 = recipient1ET.getText();
          return false;
        }
        recipient1ET.setSummary( recipient1);
        return true;
      }
    });
    // Wires up the rule preferences (subject template, keywords, sender numbers, rule type) before
    // the remaining recipients.
    configureRulePreferences(); // prepare the preferences for Rules

    // Recipient 2
    final EditTextPreference recipient2ET = (EditTextPreference) findPreference( getString( R.string.option_key_recipient2));
    // Recipients 2 to 10 share one pattern: summary from stored text, empty or valid address
    // accepted, anything else rejected; unlike recipient 1 they keep no mirrored field.
    recipient2ET.setSummary( recipient2ET.getText());
    recipient2ET.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
    {
      @Override
      public boolean onPreferenceChange( Preference preference, Object newValue)
      {
        // On rejection nothing is reset here because no field holds this value; returning false
        // leaves the stored text as it was.
        String strText = newValue.toString();
        if( strText.length() > 0 && !Utility.isValidEmail( strText))
        {
          displayToast( ERR_INVALID_EMAIL);
          return false;
        }
        recipient2ET.setSummary( strText);
        return true;
      }
    });
    // Recipient 3
    final EditTextPreference recipient3ET = (EditTextPreference) findPreference( getString( R.string.option_key_recipient3));
    recipient3ET.setSummary( recipient3ET.getText());
    recipient3ET.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
    {
      @Override
      public boolean onPreferenceChange( Preference preference, Object newValue)
      {
        String strText = newValue.toString();
        if( strText.length() > 0 && !Utility.isValidEmail( strText))
        {
          displayToast( ERR_INVALID_EMAIL);
          return false;
        }
        recipient3ET.setSummary( strText);
        return true;
      }
    });
    // Recipient 4
    final EditTextPreference recipient4ET = (EditTextPreference) findPreference( getString( R.string.option_key_recipient4));
    recipient4ET.setSummary( recipient4ET.getText());
    recipient4ET.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
    {
      @Override
      public boolean onPreferenceChange( Preference preference, Object newValue)
      {
        String strText = newValue.toString();
        if( strText.length() > 0 && !Utility.isValidEmail( strText))
        {
          displayToast( ERR_INVALID_EMAIL);
          return false;
        }
        recipient4ET.setSummary( strText);
        return true;
      }
    });
    // Recipient 5
    final EditTextPreference recipient5ET = (EditTextPreference) findPreference( getString( R.string.option_key_recipient5));
    recipient5ET.setSummary( recipient5ET.getText());
    recipient5ET.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
    {
      @Override
      public boolean onPreferenceChange( Preference preference, Object newValue)
      {
        String strText = newValue.toString();
        if( strText.length() > 0 && !Utility.isValidEmail( strText))
        {
          displayToast( ERR_INVALID_EMAIL);
          return false;
        }
        recipient5ET.setSummary( strText);
        return true;
      }
    });
    // Recipient 6
    final EditTextPreference recipient6ET = (EditTextPreference) findPreference( getString( R.string.option_key_recipient6));
    recipient6ET.setSummary( recipient6ET.getText());
    recipient6ET.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
    {
      @Override
      public boolean onPreferenceChange( Preference preference, Object newValue)
      {
        String strText = newValue.toString();
        if( strText.length() > 0 && !Utility.isValidEmail( strText))
        {
          displayToast( ERR_INVALID_EMAIL);
          return false;
        }
        recipient6ET.setSummary( strText);
        return true;
      }
    });
    // Recipient 7
    final EditTextPreference recipient7ET = (EditTextPreference) findPreference( getString( R.string.option_key_recipient7));
    recipient7ET.setSummary( recipient7ET.getText());
    recipient7ET.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
    {
      @Override
      public boolean onPreferenceChange( Preference preference, Object newValue)
      {
        String strText = newValue.toString();
        if( strText.length() > 0 && !Utility.isValidEmail( strText))
        {
          displayToast( ERR_INVALID_EMAIL);
          return false;
        }
        recipient7ET.setSummary( strText);
        return true;
      }
    });
    // Recipient 8
    final EditTextPreference recipient8ET = (EditTextPreference) findPreference( getString( R.string.option_key_recipient8));
    recipient8ET.setSummary( recipient8ET.getText());
    recipient8ET.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
    {
      @Override
      public boolean onPreferenceChange( Preference preference, Object newValue)
      {
        String strText = newValue.toString();
        if( strText.length() > 0 && !Utility.isValidEmail( strText))
        {
          displayToast( ERR_INVALID_EMAIL);
          return false;
        }
        recipient8ET.setSummary( strText);
        return true;
      }
    });
    // Recipient 9
    final EditTextPreference recipient9ET = (EditTextPreference) findPreference( getString( R.string.option_key_recipient9));
    recipient9ET.setSummary( recipient9ET.getText());
    recipient9ET.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
    {
      @Override
      public boolean onPreferenceChange( Preference preference, Object newValue)
      {
        String strText = newValue.toString();
        if( strText.length() > 0 && !Utility.isValidEmail( strText))
        {
          displayToast( ERR_INVALID_EMAIL);
          return false;
        }
        recipient9ET.setSummary( strText);
        return true;
      }
    });
    // Recipient 10
    final EditTextPreference recipient10ET = (EditTextPreference) findPreference( getString( R.string.option_key_recipient10));
    recipient10ET.setSummary( recipient10ET.getText());
    recipient10ET.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
    {
      @Override
      public boolean onPreferenceChange( Preference preference, Object newValue)
      {
        String strText = newValue.toString();
        if( strText.length() > 0 && !Utility.isValidEmail( strText))
        {
          displayToast( ERR_INVALID_EMAIL);
          return false;
        }
        recipient10ET.setSummary( strText);
        return true;
      }
    });

    // Retry on failure interval
    final EditTextPreference retryInterval = (EditTextPreference) findPreference( getString( R.string.option_category_retry_key_interval));
    // A missing value shows the default, e.g. "10 mins"; otherwise the stored text gets " mins"
    // appended.
    retryInterval.setSummary( retryInterval.getText() == null ? DEFAULT_RETRY_INTERVAL + " mins" : retryInterval.getText() + " mins");
    retryInterval.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
    {
      public boolean onPreferenceChange( Preference preference, Object newValue)
      {
        try
        {
          // Non-numeric input such as "abc" throws NumberFormatException, handled below with a
          // toast and rejection.
          int minute = Integer.parseInt( newValue.toString());
          // Values below 3 are refused with a toast; the stored interval and the running alarm
          // stay unchanged.
          if( minute < MIN_RETRY_INTERVAL)
          {
            displayToast( "Minimum Recommended Interval is " + MIN_RETRY_INTERVAL + " mins...");
            return false;
          }
          else
          {
            retryInterval.setSummary( newValue.toString() + " mins");
            // The alarm is rescheduled only for an accepted value, so the alarm period matches the
            // stored interval.
            activateNewAlarm( minute);
          }
          return true;
        }
        catch( NumberFormatException e)
        {
          displayToast( "Error: " + e.getMessage());
          return false;
        }

      }

      // Replaces any existing repeating alarm for AlarmReceiver with one at the new period.
      private void activateNewAlarm( int min)
      {
        Intent intent = new Intent( Prefs.this, AlarmReceiver.class);
        // The same request code, component and flag give the same PendingIntent identity each
        // time, which is what lets cancel remove the previous alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast( Prefs.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService( Context.ALARM_SERVICE);
        alarmManager.cancel( pendingIntent);
        // Repeat every X times, where X = min the user set
        alarmManager.setRepeating( AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (10 * 1000), (long) min * MS_PER_MIN, pendingIntent);
      }

    });
    // Retry on failure attempts
    final EditTextPreference retryAttempt = (EditTextPreference) findPreference( getString( R.string.option_category_retry_key_attempt));
    // Shows the stored attempt count, or 50 when none is stored.
    retryAttempt.setSummary( retryAttempt.getText() == null ? String.valueOf( DEFAULT_RETRY_ATTEMPT) : retryAttempt.getText());
    retryAttempt.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
    {
      public boolean onPreferenceChange( Preference preference, Object newValue)
      {
        try
        {
          // Any parseable integer is accepted, with no range check; the summary shows the parsed
          // value.
          int attempt = Integer.parseInt( newValue.toString());
          retryAttempt.setSummary( String.valueOf( attempt));
          return true;
        }
        catch( NumberFormatException e)
        {
          displayToast( "Error: " + e.getMessage());
          return false;
        }
      }
    });

    // Wi-Fi SSID
    final EditTextPreference ssid = (EditTextPreference) findPreference( getString( R.string.option_key_wifi_ssid));
    // Free-text SSID, accepted as entered and echoed in the summary.
    ssid.setSummary( ssid.getText());
    ssid.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
    {
      public boolean onPreferenceChange( Preference preference, Object newValue)
      {
        ssid.setSummary( newValue.toString());
        return true;
      }
    });

    // Statistics
    PreferenceScreen catStatistics = (PreferenceScreen) findPreference( getString( R.string.option_key_statistics));
    catStatistics.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
    {
      public boolean onPreferenceClick( Preference preference)
      {
        showStatistics();
        // Returning false leaves the click to the default handling, so the nested screen opens as
        // well as the statistics dialog.
        return false;
      }
    });

    // Test Email
    PreferenceScreen catTestMail = (PreferenceScreen) findPreference( getString( R.string.option_key_testmail));
    catTestMail.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
    {
      public boolean onPreferenceClick( Preference preference)
      {
        // Only null is rejected here; empty strings pass and reach the mail code.
        if( senderEmailAddress == null || recipient1 == null)
        {
          Toast.makeText( Prefs.this, ERR_SENDER_RECIPIENT1_EMPTY, Toast.LENGTH_LONG).show();
          return false;
        }
        // Display progress bar
        progressDialog = ProgressDialog.show( Prefs.this, "", "Sending Test Email. \nPlease wait...", true);
        // Test Email in separate thread using external utility methods
        sendTestMail();
        // Returning false lets the default click handling continue after the send has been
        // started.
        return false;
      }
    });

    // SMS2Email Buddy Guide
    PreferenceScreen catGuide = (PreferenceScreen) findPreference( getString( R.string.option_key_guide));
    catGuide.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
    {
      public boolean onPreferenceClick( Preference preference)
      {
        // Both help screens reuse displayNote and differ only in the selector.
        displayNote( NOTE_INTRO);
        return false;
      }
    });

    // Subject Parameters Guide
    PreferenceScreen catSubject = (PreferenceScreen) findPreference( getString( R.string.option_key_subject_guide));
    catSubject.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
    {
      public boolean onPreferenceClick( Preference preference)
      {
        displayNote( NOTE_GUIDE);
        return false;
      }
    });


  }

  /**
   * Gives every mirrored field a non-null start value before onCreate reads the stored texts.
   */
  private void init()
  {
    nickSetting = emailSetting = senderEmailAddress = senderEmailPassword = recipient1 = "";
  }

  /**
   * Builds a dialog with a loading label above a WebView, loads the chosen page without caching,
   * and hides the label once the page finishes.
   */
  private void displayNote( final int noteType)
  {
    AlertDialog.Builder dialog = new AlertDialog.Builder( Prefs.this);
    final WebView webView = new WebView( this);
    LinearLayout inputLayout = new LinearLayout( this);
    inputLayout.setOrientation( LinearLayout.VERTICAL);
    final TextView text = new TextView( this);
    // Placeholder shown until onPageFinished hides it.
    text.setText( "Loading data from server...");
    text.setPadding( 20, 40, 20, 40);
    text.setTextSize( TypedValue.COMPLEX_UNIT_SP, 18);
    inputLayout.addView( text);
    inputLayout.addView( webView);
    dialog.setView( inputLayout);
    if( noteType == NOTE_INTRO)
    {
      dialog.setTitle( "Introduction");
      // LOAD_NO_CACHE makes every opening fetch the page again instead of showing a stored copy.
      webView.getSettings().setCacheMode( WebSettings.LOAD_NO_CACHE);
      webView.loadUrl( URL_INTRO);
    }
    else
    // load the guide
    {
      dialog.setTitle( "Supplementary Guide");
      webView.getSettings().setCacheMode( WebSettings.LOAD_NO_CACHE);
      webView.loadUrl( URL_GUIDE);
    }
    // Returning true after loadUrl keeps clicked links inside this WebView instead of handing them
    // to another app.
    webView.setWebViewClient( new WebViewClient()
    {
      @Override
      public boolean shouldOverrideUrlLoading( final WebView view, String url)
      {
        view.loadUrl( url);
        return true;
      }

      @Override
      public void onPageFinished( final WebView view, final String url)
      {
        super.onPageFinished( view, url);
        // clearCache(true) also deletes the on-disk cache, so nothing from this page is kept after
        // loading.
        webView.clearCache(true);
        text.setVisibility( View.GONE);
      }
    });
    // The Close button only dismisses the dialog; the WebView is created again on the next
    // opening.
    dialog.setPositiveButton( "Close", new DialogInterface.OnClickListener()
    {
      public void onClick( DialogInterface dialog, int id)
      {
        dialog.dismiss();
      }
    });
    dialog.show();
  }

  /**
   * Sets summaries and listeners for the message-rule preferences and decides, on each open of the
   * rules page, which inputs are enabled.
   */
  private void configureRulePreferences()
  {
    // Subject Template
    final EditTextPreference subjectTemplate = (EditTextPreference) findPreference( getString( R.string.option_key_subject_template));
    subjectTemplate.setSummary( subjectTemplate.getText());
    subjectTemplate.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
    {
      public boolean onPreferenceChange( Preference preference, Object newValue)
      {
        // Any template text is accepted and echoed in the summary.
        subjectTemplate.setSummary( newValue.toString());
        return true;
      }
    });

    // Keywords
    final EditTextPreference etpKeywordWords = (EditTextPreference) findPreference( getString( R.string.option_key_rule_keywords_words));
    etpKeywordWords.setSummary( etpKeywordWords.getText());
    etpKeywordWords.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
    {
      public boolean onPreferenceChange( Preference preference, Object newValue)
      {
        // Despite its name, wordCount is a character count: empty input is rejected, as is input
        // over 128 characters.
        int wordCount = newValue.toString().length();
        if( wordCount == 0)
        {
          displayToast( "Error: There must be at least 1 keyword!");
          return false;
        }
        if( wordCount > MAX_EDITTEXT_LENGTH)
        {
          displayToast( "Error: Entry exceeded maximum length!");
          return false;
        }
        etpKeywordWords.setSummary( newValue.toString());
        return true;
      }
    });
    // Mobile nos. of senders
    final EditTextPreference etpSenderMobile = (EditTextPreference) findPreference( getString( R.string.option_key_rule_sender_mobile));
    etpSenderMobile.setSummary( etpSenderMobile.getText());
    etpSenderMobile.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
    {
      public boolean onPreferenceChange( Preference preference, Object newValue)
      {
        // Same bounds as the keywords: at least one character and at most 128.
        int wordCount = newValue.toString().length();
        if( wordCount == 0)
        {
          displayToast( "Error: There must be at least 1 mobile number!");
          return false;
        }
        if( wordCount > MAX_EDITTEXT_LENGTH)
        {
          displayToast( "Error: Entry exceeded maximum length!");
          return false;
        }
        etpSenderMobile.setSummary( newValue.toString());
        return true;
      }
    });

    // Keyword Type (OR / AND)
    final ListPreference lpKeywordType = (ListPreference) findPreference( getString( R.string.option_key_rule_keywords_type));
    // getEntry returns the display label for the stored value, so the summary matches the current
    // choice.
    lpKeywordType.setSummary( lpKeywordType.getEntry());
    final String[] keywordTypeLabels = getResources().getStringArray( R.array.options_rule_keyword_type_labels);
    lpKeywordType.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
    {
      public boolean onPreferenceChange( Preference preference, Object newValue)
      {
        // The new value is parsed and used as an index into the label array, so entry values must
        // be "0", "1", ... matching label positions, e.g. "1" shows the second label.
        lpKeywordType.setSummary( keywordTypeLabels[Integer.valueOf( newValue.toString())]);
        return true;
      }
    });

    // Rule Option (Forward / Don't forward)
    final ListPreference lpRuleOption = (ListPreference) findPreference( getString( R.string.option_key_rule_option));
    lpRuleOption.setSummary( lpRuleOption.getEntry());
    final String[] ruleOptionLabels = getResources().getStringArray( R.array.options_rule_forward_labels);
    lpRuleOption.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
    {
      public boolean onPreferenceChange( Preference preference, Object newValue)
      {
        // The stored rule option code picks its label by array position, as for the keyword type.
        int ruleOptionCode = Integer.valueOf( newValue.toString());
        lpRuleOption.setSummary( ruleOptionLabels[ruleOptionCode]);
        return true;
      }
    });

    // Rules Detail Page
    PreferenceScreen catRuleDetails = (PreferenceScreen) findPreference( getString( R.string.option_key_rule_details_page));
    catRuleDetails.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
    {
      public boolean onPreferenceClick( Preference preference)
      {
        // Reads the saved rule option at click time, defaulting to "0"; code 0 enables keywords
        // and keyword type, any other code enables only the sender-mobile list.
        int filterTypeCode = Integer.parseInt( appOptions.getString( getString( R.string.option_key_rule_option), "0"));
        if( filterTypeCode == 0)
        {
          etpKeywordWords.setEnabled( true);
          lpKeywordType.setEnabled( true);
          etpSenderMobile.setEnabled( false);
        }
        else
        {
          etpKeywordWords.setEnabled( false);
          lpKeywordType.setEnabled( false);
          etpSenderMobile.setEnabled( true);
        }
        // Returning false lets the rules page open after the enable states are set.
        return false;
      }
    });
  }

  /**
   * Registration when clicked (in another thread)
   */
  private void sendRegistration()
  {
    // One new thread per click; there is no guard here against a second registration starting
    // before the first finishes.
    Thread thread = new Thread( null, backgroundProcessRegistration, "Loading");
    thread.start();
  }

  /**
   * Send test email to { recipient1}
   */
  private void sendTestMail()
  {
    // Runs backgroundProcessSendTestMail on its own thread, which reports back through mHandler.
    Thread thread = new Thread( null, backgroundProcessSendTestMail, "sendTestMail");
    thread.start();
  }

  /**
   * Obfuscate the text and mask the value with '*'
   * 
   * @param value String
   * @return String
   */
  private String maskValue( String value)
  {
    // A null value yields an empty summary; otherwise the result has exactly value.length()
    // asterisks.
    if( value == null)
      return "";
    StringBuffer strBuffer = new StringBuffer();
    for( int ctr = 0; ctr < value.length(); ctr++)
    {
      strBuffer.append( "*");
    }
    return strBuffer.toString();
  }

  /**
   * Display a message Toast
   * 
   * @param text
   */
  private void displayToast( String text)
  {
    // Long-duration toast with this activity as context, shared by the listeners and mHandler.
    Toast.makeText( Prefs.this, text, Toast.LENGTH_LONG).show();
  }

  /**
   * Show the statistics of the whole application - using LayoutInflater
   */
  private void showStatistics()
  {
    // The database stays open only while the three counts are read; it is closed after the dialog
    // is shown.
    DBAdapter db = new DBAdapter( this);
    db.open();

    LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE);
    // Inflates the statistics layout, whose TextViews receive the counts below.
    View layout = inflater.inflate( R.layout.stats, (ViewGroup) findViewById( R.id.TableLayoutStatDetails));

    // All SMS
    Cursor cWhole = db.getAllSms();
    TextView tvWhole = (TextView) layout.findViewById( R.id.TextViewStatSmsFilter3);
    tvWhole.setText( Integer.toString( cWhole.getCount()));
    cWhole.close();

    // Successfully forwarded SMS
    TextView tvForwarded = (TextView) layout.findViewById( R.id.TextViewStatSmsFilter0);
    // Counts come straight from DBAdapter queries and are shown as plain integers.
    tvForwarded.setText( Integer.toString( db.getCountForwarded()));

    // Failed rules SMS
    TextView tvFailRules = (TextView) layout.findViewById( R.id.TextViewStatSmsFilter1);
    tvFailRules.setText( Integer.toString( db.getCountFailedRule()));

    AlertDialog.Builder dialog = new AlertDialog.Builder( this);
    dialog.setView( layout);
    dialog.setTitle( R.string.omenu_statistics);
    // The empty listener is enough because an AlertDialog button dismisses the dialog on click.
    dialog.setNeutralButton( R.string.msg_ok, new DialogInterface.OnClickListener()
    {
      public void onClick( DialogInterface dialog, int i)
      {
      }
    });
    dialog.show();

    // Safe to close here because every value was copied into the views before show was called.
    db.close();
  }
}
