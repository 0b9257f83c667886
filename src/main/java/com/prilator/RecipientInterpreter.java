package com.prilator;

/**
 * Reads the recipient column of an email row, "address,N": the address and N, the number of the
 * recipient option (1 to 10) whose rules apply.
 */
public class RecipientInterpreter {

	public static String getEmailAddress(String recipient) {
		int comma = recipient.lastIndexOf(',');
		return comma < 0 ? recipient : recipient.substring(0, comma);
	}

	/**
	 * "0", no saved rules, when the row holds no rule number.
	 */
	public static String getIndex(String recipient) {
		int comma = recipient.lastIndexOf(',');
		return comma < 0 ? "0" : recipient.substring(comma + 1).trim();
	}
}
