package com.prilator;

/**
 * Fills the subject template's #mobile#, #name# and #datetime# fields.
 */
public class SubjectFormatter {

	public static String getSubject(String sender, String timestamp, String displayName, String template) {
		return template.replace("#mobile#", sender).replace("#name#", displayName)
				.replace("#datetime#", timestamp);
	}
}
