package org.garnenor.widgets;

import java.util.Vector;

/**
 * String helpers for the widgets; CLDC has neither StringTokenizer nor String.split.
 */
public class Utils {
	private static final String WHITESPACE = " \t\n\r\f";

	/**
	 * Splits on the delimiter; tokens are the non-empty runs between delimiters.
	 */
	public static String[] tokenize(String str, char delimiter) {
		return tokenize(str, String.valueOf(delimiter));
	}

	/**
	 * Splits on whitespace; tokens are the non-empty runs between whitespace characters.
	 */
	public static String[] tokenize(String str) {
		return tokenize(str, WHITESPACE);
	}

	private static String[] tokenize(String str, String delimiters) {
		Vector tokens = new Vector();
		int start = 0;
		
		for (int i=0; i <= str.length(); i++) {
			if (i == str.length() || delimiters.indexOf(str.charAt(i)) >= 0) {
				if (i > start) {
					tokens.addElement(str.substring(start, i));
				}
				
				start = i + 1;
			}
		}
		
		String[] out = new String[tokens.size()];
		tokens.copyInto(out);
		
		return out;
	}
}
