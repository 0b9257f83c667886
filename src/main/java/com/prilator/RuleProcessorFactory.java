/*
 * Turns the stored rule values into the matching RuleProcessor. An option of 0 yields a keyword
 * processor fed the message text; any other value yields a sender processor fed the sender number
 * and the allowed numbers. The caller then runs process() and reads isForward().
 */
package com.prilator;

public class RuleProcessorFactory {
	private static final int OPTION_KEYWORD = 0;

	private String mMobile;
	private String mSms;
	private int mRuleOption;
	private String mRuleKeywordWords;
	private int mRuleKeywordType;
	private String mRuleSenderMobiles;
	
	public RuleProcessorFactory(String mobile, String sms, int ruleOption, String ruleKeywordWords, int ruleKeywordType, String ruleSenderMobiles) {
		this.mMobile = mobile;
		this.mSms = sms;
		this.mRuleOption = ruleOption;
		this.mRuleKeywordWords = ruleKeywordWords;
		this.mRuleKeywordType = ruleKeywordType;
		this.mRuleSenderMobiles = ruleSenderMobiles;
	}
	
	public RuleProcessor getRP() {
		RuleProcessor rp;
		
		// Any option other than 0, including unknown values, falls through to sender matching.
		if (mRuleOption == OPTION_KEYWORD) {
			RuleProcessorKeyword rpk=new RuleProcessorKeyword();
			rpk.setSms(mSms);
			rpk.setKeyword(mRuleKeywordWords);
			rpk.setType(mRuleKeywordType);
			rp = rpk;
		} else {
			RuleProcessorSender rps=new RuleProcessorSender();
			rps.setSmsMobile(mMobile);
			rps.setPrefMobile(mRuleSenderMobiles);
			rp = rps;
		}
		
		return rp;
	}
	
}
