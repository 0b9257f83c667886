package com.prilator;

import android.annotation.SuppressLint;

public class RuleProcessorSender extends RuleProcessor {

	private String mSmsMobile;
	private String mPrefMobiles;
	
	/**
	 * @param smsMobile the mSmsMobile to set
	 */
	public void setSmsMobile(String smsMobile) {
		this.mSmsMobile = smsMobile;
	}

	/**
	 * @param prefMobiles the mPrefMobiles to set
	 */
	public void setPrefMobile(String prefMobiles) {
		this.mPrefMobiles = prefMobiles;
	}

	@SuppressLint("DefaultLocale")
	@Override
	void process() {
		
		if (mPrefMobiles.length() == 0) return; // Never forward if sender is not specified.
		String[] arryMobiles = mPrefMobiles.split(",");
		
		for (String m: arryMobiles) {
			// This is a substring match rather than equality, so entry "567" matches sender
			// "+1234567890". An entry that is blank after trimming matches every sender.
			if (mSmsMobile.toLowerCase().contains(m.toLowerCase().trim())) {
				setForward(true);
				return;
			}
		}
		
		// None matched. Do nothing.
	}

}
