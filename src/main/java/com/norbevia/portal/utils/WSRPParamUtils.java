/*
 * Converts window state and mode names between the prefixed form ("wsrp:", or "cps:" for the
 * config mode) and the bare form. Only the listed bare names gain a prefix and any other text
 * passes through unchanged, so "wsrp:view" becomes "view" and back, while "custom" stays as is.
 */
package com.norbevia.portal.utils;

public class WSRPParamUtils {
	public static String fragmentWindowStateFromWSRP(String windowState) {
		if (windowState.startsWith("wsrp:")) {
			// 5 is the length of "wsrp:"; the argument must not be null.
			return windowState.substring(5);
		}
		return windowState;
	}

	public static String WSRPWindowStateFromFragment(String windowState) {
		if ("normal".equals(windowState) || "minimized".equals(windowState) || "maximized".equals(windowState) || "solo".equals(windowState)) {
			return "wsrp:" + windowState;
		}
		return windowState;
	}

	public static String fragmentModeFromWSRP(String mode) {
		if (mode.startsWith("wsrp:")) {
			return mode.substring(5);
		}
		if (mode.startsWith("cps:")) {
			return mode.substring(4);
		}
		return mode;
	}

	public static String WSRPModeFromFragment(String mode) {
		if ("view".equals(mode) || "edit".equals(mode) || "help".equals(mode) || "preview".equals(mode)) {
			return "wsrp:" + mode;
		}
		if ("config".equals(mode)) {
			return "cps:" + mode;
		}
		return mode;
	}
}
