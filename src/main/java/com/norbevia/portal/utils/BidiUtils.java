/*
 * Thin static wrappers that pass right-to-left locale and text checks and base text direction
 * lookups straight to the i18n Bidi utility.
 */
package com.norbevia.portal.utils;

import com.ibm.cognos.i18n.util.Bidi;

public class BidiUtils {
	public static boolean isRTLLocale(String locale) {
		//check if it is RTL
		return Bidi.isLocaleRTL(locale);
	}
	
	public static boolean isRTLText(String text, String locale) {
		return Bidi.isRTLText(text, locale);
	}
	
	public static String getBTD(String text, String btd, String locale)
	{
		return Bidi.getBTD(text, btd, locale);
	}
}
