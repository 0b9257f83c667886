/*
 * Loads the settings for one forwarding rule from the shared user preferences. Only rule index 1
 * is read from storage; any other index gets the fixed subject template with the rule switched
 * off.
 */
package com.prilator;

import android.content.Context;
import android.content.SharedPreferences;

public class RecipientParameter {
	public static final String DEFAULT_KEYWORD = "sample";
	public static final String DEFAULT_MOBILE = "1234567890";

	public String mSubjectTemplate;
	public boolean mRuleOn;
	public int mRuleOption;
	public String mRuleKeywordWords;
	public int mRuleKeywordType;
	public String mRuleSenderMobile;
	
	public RecipientParameter(Context context, int ruleIndex){
		SharedPreferences app_pref = context.getSharedPreferences(Prefs.USER_PREFERENCE, Context.MODE_PRIVATE);
		
		// Option and keyword type are stored as strings, so Integer.valueOf can throw
		// NumberFormatException out of the constructor on a non-numeric value.
		if (ruleIndex == 1) {
			mSubjectTemplate = app_pref.getString(context.getString(R.string.option_key_subject_template), "SMS2Email Buddy: SMS from #mobile# [#name#] on #datetime#").trim();
			mRuleOn = app_pref.getBoolean(context.getString(R.string.option_key_rule_on), false);
			mRuleOption = Integer.valueOf(app_pref.getString(context.getString(R.string.option_key_rule_option), "0"));
			mRuleKeywordWords = app_pref.getString(context.getString(R.string.option_key_rule_keywords_words), DEFAULT_KEYWORD).trim();
			mRuleKeywordType = Integer.valueOf(app_pref.getString(context.getString(R.string.option_key_rule_keywords_type), "0"));
			mRuleSenderMobile = app_pref.getString(context.getString(R.string.option_key_rule_sender_mobile), DEFAULT_MOBILE).trim();
		} else {
			mSubjectTemplate = "SMS2Email Buddy: SMS from #mobile# [#name#] on #datetime#";
			mRuleOn = false;
		}
	}
}
