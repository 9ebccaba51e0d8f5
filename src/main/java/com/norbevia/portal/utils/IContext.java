package com.norbevia.portal.utils;

import java.util.Set;

public interface IContext {

	/**
	 * Gets a property of the context.
	 * 
	 * @param name of the property.
	 * @return value or null if property is not found.
	 */
	public Object getProperty(String name);

    /**
     * ContextImpl returns its live key set here.
     */
    public Set getPropertyNames();

	public void setProperty(String name, Object value);
}
