/*
 * Replaces every occurrence of a macro, resuming after each inserted value so the value is never
 * rescanned: ("a$Xb$X", "$X", "1") gives "a1b1".
 */
package com.norbevia.portal.utils;

public class StringUtils {
	public static String replaceMacro(String inputString, String macro, String value) {
		int i = inputString.indexOf(macro);
		// An empty macro returns the input unchanged.
		while (i >= 0 && macro.length() > 0) {
			inputString = inputString.substring(0, i) + value + inputString.substring(i + macro.length());
			// A null value is inserted as the text null, and the search skips its four characters.
			i = inputString.indexOf(macro, i + String.valueOf(value).length());
		}
		return inputString;
	}
}
