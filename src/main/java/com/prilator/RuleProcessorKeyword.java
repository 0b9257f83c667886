/*
 * Decides whether an SMS is forwarded by matching comma-separated keywords as case-insensitive
 * substrings of the message. The type picks all, at least one, or none of the keywords.
 */
package com.prilator;

import android.annotation.SuppressLint;

@SuppressLint("DefaultLocale")
public class RuleProcessorKeyword extends RuleProcessor {
	public static final int TYPE_KEYWORD_ALL = 0;
	public static final int TYPE_KEYWORD_ONE = 1;
	public static final int TYPE_KEYWORD_NONE = 2;

	private String mSms;
	private String mPrefWords;
	private int mPrefType;
	
	/**
	 * @param sms the mSms to set
	 */
	public void setSms(String sms) {
		this.mSms = sms;
	}
	
	public void setKeyword(String keyword) {
		this.mPrefWords = keyword;
	}
	
	public void setType(int type) {
		this.mPrefType = type;
	}

	@Override
	void process() {
		// Returning here leaves the forward flag at its initial false.
		if (mPrefWords.length() == 0) return; // Never forward if keyword is not specified.
		
		// For example, "sale, Promo" splits into "sale" and " Promo", which are trimmed and
		// lower-cased before matching. An empty piece such as the one in "a,,b" matches every
		// message.
		String[] arryKeywords = mPrefWords.split(",");
		
		switch (mPrefType) {
		case TYPE_KEYWORD_ALL:
			processAll(arryKeywords);
			break;
		case TYPE_KEYWORD_ONE:
			processOne(arryKeywords);
			break;
		case TYPE_KEYWORD_NONE:
		// Any unknown type is treated as the none rule.
		default:
			processNone(arryKeywords);
			break;
		}
	}
	
	/**
	 * Forwards only if every keyword occurs: with "sale,promo", "Big SALE today" fails on "promo".
	 */
	private void processAll(String[] arryKeywords) {

		boolean matchAll = true;

		for (String k: arryKeywords) {
			if (!mSms.toLowerCase().contains(k.toLowerCase().trim())) {
				matchAll = false;
				break;
			}
		}
		
		if (!matchAll) {
			setForward(false);
		} else {
			setForward(true);
		}

	}
	
	/**
	 * Sets forward on the first keyword hit; with no hit the flag is left as it was.
	 */
	private void processOne(String[] arryKeywords) {

		for (String k: arryKeywords) {
			if (mSms.toLowerCase().contains(k.toLowerCase().trim())) {
				setForward(true);
				break;
			}
		}

	}
	
	/**
	 * Forwards only when no keyword occurs.
	 */
	private void processNone(String[] arryKeywords) {
		boolean matchAny=false;
		
		for (String k: arryKeywords) {
			if (mSms.toLowerCase().contains(k.toLowerCase().trim())) {
				matchAny=true;
				break;
			}
		}
		if (!matchAny) {
			setForward(true);
		} else {
			setForward(false);
		}

	}

}
