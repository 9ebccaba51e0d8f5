/*
 * Key-value string state passed between a skin function's element handling and its later text
 * parsing, cleared at each new element.
 */
package com.norbevia.portal.skin.tools;

import java.util.HashMap;
import java.util.Map;

class SkinParseState {
	private Map<String, String> skinStateMap = new HashMap<String, String> ();
      
    public void setStateValue(String key, String value)
    {
    	this.skinStateMap.put(key, value);
    }
    
    public String getStateValue(String key)
    {
    	return this.skinStateMap.get(key);
    }
    
    public void clearState()
    {
    	this.skinStateMap.clear();
    }
}
