package com.prilator;

abstract public class RuleProcessor {
	/**
	 * Starts false, so a processor that never calls setForward(true) means the SMS is not
	 * forwarded.
	 */
	private boolean mForward = false;
	
	/**
	 * @return the mForward
	 */
	public boolean isForward() {
		return mForward;
	}

	/**
	 * @param forward the mForward to set
	 */
	public void setForward(boolean forward) {
		this.mForward = forward;
	}

	/**
	 * Process the member variables to determine if the given sms should be forwarded.
	 * The result is returned by isForward().
	 */

	abstract void process();
}
