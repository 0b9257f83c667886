package com.prilator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Patterns;

/**
 * The launch note, shown until it is dismissed once, and the email address check of the options.
 */
public class Utility {

	/**
	 * Stored by the note's OK button, so the note shows once.
	 */
	public static final int NOTE_VERSION = 1;

	private Context context;
	private SharedPreferences appOptions;

	public Utility(Context context) {
		this.context = context;
		appOptions = context.getSharedPreferences(Prefs.USER_PREFERENCE, Context.MODE_PRIVATE);
	}

	public int getNoteVersion() {
		return appOptions.getInt(context.getString(R.string.option_key_note_version), 0);
	}

	public void displayNote() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(R.string.app_name);
		dialog.setMessage(R.string.note_launch);
		dialog.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int btn) {
				appOptions.edit().putInt(context.getString(R.string.option_key_note_version), NOTE_VERSION).commit();
			}
		});
		dialog.show();
	}

	public static boolean isValidEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
