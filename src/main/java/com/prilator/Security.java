package com.prilator;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The app's licence: an install is registered once the vendor's registration server has accepted
 * its username and email, and Prefs has then stored option_key_register_flag.
 */
public class Security {

	/**
	 * The value Prefs stores under option_key_register_flag after a successful register().
	 */
	private static final int REGISTER_FLAG = 0x98;
	private static final String URL_REGISTER = "http://www.appvendor.example/sms2email_buddy/register";
	/**
	 * JVM system property that points register() at another server.
	 */
	public static final String PROPERTY_REGISTER_URL = "prilator.register.url";
	/**
	 * Returned by register() when the request throws.
	 */
	public static final int ID_REGISTER_EXCEPTION = -1;

	public String exceptionMessage = "";

	private Context context;

	public Security(Context context) {
		this.context = context;
	}

	public boolean authenticate() {
		SharedPreferences appOptions = context.getSharedPreferences(Prefs.USER_PREFERENCE, Context.MODE_PRIVATE);
		return appOptions.getInt(context.getString(R.string.option_key_register_flag), 0) == REGISTER_FLAG;
	}

	/**
	 * Sends the username and email to the registration server.
	 * 
	 * @return 0 when the server accepts, else its HTTP status or ID_REGISTER_EXCEPTION, with
	 *         exceptionMessage saying why
	 */
	public int register(String nick, String email) {
		try {
			URL url = new URL(System.getProperty(PROPERTY_REGISTER_URL, URL_REGISTER));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			OutputStream out = connection.getOutputStream();
			out.write(("username=" + URLEncoder.encode(nick, "UTF-8") + "&email="
					+ URLEncoder.encode(email, "UTF-8")).getBytes("UTF-8"));
			out.close();
			int code = connection.getResponseCode();
			exceptionMessage = connection.getResponseMessage();
			connection.disconnect();
			return code == HttpURLConnection.HTTP_OK ? 0 : code;
		} catch (Exception ex) {
			exceptionMessage = ex.getMessage();
			return ID_REGISTER_EXCEPTION;
		}
	}

	public boolean connected2Internet() {
		ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMan.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}
}
