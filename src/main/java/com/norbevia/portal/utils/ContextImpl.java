/*
 * A property bag backed by a HashMap, where getPropertyNames returns the map's live key set view.
 */
package com.norbevia.portal.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ContextImpl implements IContext {

	private Map m_properties = new HashMap();

	public Object getProperty(String name) {
		return m_properties.get(name);
	}

	public Set getPropertyNames() {
		return m_properties.keySet();
	}

	public void setProperty(String name, Object value) {
		m_properties.put(name, value);
	}

}
