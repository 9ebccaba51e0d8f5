package com.norbevia.portal.fragment.validation;

import com.norbevia.portal.utils.Parameters;
import com.norbevia.validator.api.IParameterUpdater;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gives a verify session the parameters of one or more Parameters objects. Values the session
 * sets (signed or unsigned) are written back into the Parameters the name came from.
 */
public class HashMapParameterReader implements IParameterUpdater
{
	/** name -> the Parameters that first held it */
	private Map params = new LinkedHashMap();
	
	public HashMapParameterReader(String label)
	{
	}
	
	public void add(Parameters parameters)
	{
		for (Iterator it = parameters.iterator(); it.hasNext();)
		{
			String name = ((Parameters.NameValuePair)it.next()).getName();
			if (!params.containsKey(name))
				params.put(name, parameters);
		}
	}
	
	public String[] getParameterNames()
	{
		return (String[])params.keySet().toArray(new String[params.size()]);
	}
	
	public String[] getParameterValues(String name)
	{
		Parameters parameters = (Parameters)params.get(name);
		return (parameters != null) ? parameters.getValues(name) : null;
	}
	
	public void setParameterValues(String name, String[] values)
	{
		Parameters parameters = (Parameters)params.get(name);
		if (parameters != null)
			parameters.setValues(name, values);
	}
}
