package com.qualcomm.suapp.util;

/**
 * Text helpers for labels.
 */
public class StringsUtil {

	/**
	 * Upper-cases the first character and keeps the rest as is, e.g. "logcat" gives "Logcat" and
	 * "DSI Dumps" stays "DSI Dumps".
	 * @param text the text; null or empty is returned unchanged.
	 * @return the capitalized text.
	 */
	public static String capitalize(String text) {
		if (text == null || text.isEmpty()) {
			return text;
		}
		return Character.toUpperCase(text.charAt(0)) + text.substring(1);
	}
}
