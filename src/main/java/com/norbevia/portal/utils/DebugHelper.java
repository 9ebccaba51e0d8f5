/*
 * A shared instance reads the "portal.remote.debug" setting as an integer mode and then decides,
 * per request, whether remote debugging is allowed.
 */
package com.norbevia.portal.utils;

import com.norbevia.pogo.pdk.BIBusEnvelope;

public class DebugHelper {
	private static DebugHelper INSTANCE = new DebugHelper();
	
	public static DebugHelper getInstance()
	{
		return INSTANCE;
	}
	
	private static int DEBUG_DISABLED = -1;
	private static int DEBUG_ENABLED_LOCALHOST = 0;
	private static int DEBUG_ENABLED = 1;

	private int debugMode = DEBUG_DISABLED;
	
	public DebugHelper() {
	}
	
	public void initialize(IContext context) {
		String remoteDebugSetting = (String)context.getProperty("portal.remote.debug");
		
		if (remoteDebugSetting != null) {
			try {
				// A value of -1 disables debugging, 0 allows it only for localhost, and 1 always
				// allows it; any other integer matches neither check, so it disables debugging.
				debugMode = Integer.parseInt(remoteDebugSetting);
			
				// an invalid setting leaves the debug mode unchanged
			} catch (Exception e) {}				
		}
	}
	
	public boolean isRemoteDebugEnabled(BIBusEnvelope requestEnvelope) {
		String serverName = requestEnvelope.getEnvironmentValue("SERVER_NAME");
		// The localhost check is an exact, case-sensitive match on the SERVER_NAME environment
		// value.
		return (debugMode == DEBUG_ENABLED) || (debugMode == DEBUG_ENABLED_LOCALHOST && ("localhost").equals(serverName));		
	}	
}
