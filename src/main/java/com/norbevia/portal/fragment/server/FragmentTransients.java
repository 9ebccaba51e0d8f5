/*
 * Stores transient name/value pairs per channel and offers a flat view in which each name is keyed
 * as "name[channel]". The flat view is built lazily on first use. Once built, addTransient keeps
 * it in step, and getTransientsCopy() and writeTransientsToJSON read it. addTransient(name, value)
 * takes a flat key apart again. Each public method is synchronized, so all reads and writes of
 * both maps run under the instance lock.
 */
package com.norbevia.portal.fragment.server;

import com.norbevia.portal.utils.JSONObject;
import com.norbevia.portal.utils.Parameters;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FragmentTransients
{
	/**
	 * Maps a channel to its Parameters. A null channel is stored under "".
	 */
	private Map transients = new HashMap();
	private Parameters globalTransients = null;

	public synchronized Parameters getTransientsCopy(String channel)
	{
		Parameters copy = null;
		Parameters transientsParams = (Parameters)transients.get(channel);
		if (transientsParams != null)
		{
			copy = new Parameters();
			copy.addAll(transientsParams);
		}
		return copy;
	}
	public synchronized Parameters getTransientsCopy()
	{
		Parameters copy = null;
		Parameters params = getGlobalTransients();
		if (params != null)
		{
			copy = new Parameters();
			copy.addAll(params);
		}
		return copy;
	}
	/**
	 * This method is not synchronized but is called only from synchronized methods.
	 */
	private Parameters getGlobalTransients()
	{
		if (globalTransients == null)
		{
			buildGlobalTransients();
		}
		return globalTransients;
	}
	private void buildGlobalTransients()
	{
		globalTransients = new Parameters();
		Iterator it = transients.entrySet().iterator(); 
		while(it.hasNext())
		{
			Map.Entry entry = (Map.Entry)it.next();
			String channel = (String)entry.getKey();
			Parameters params = (Parameters)entry.getValue();
			if (params != null)
			{
				Iterator it2 = params.iterator();
				while ( it2.hasNext() )
				{
					Parameters.NameValuePair nvp = (Parameters.NameValuePair)it2.next();
					// The name "color" in channel "ch1" becomes "color[ch1]". A null channel,
					// stored as "", gives "color[]".
					globalTransients.add(nvp.getName()+"["+channel+"]", nvp.getValue());
				}
			}
		}
	}
	public synchronized boolean addTransient(String name, String value)
	{
		// "color[ch1]" is split at the last '[' into channel "ch1" and name "color". Names that do
		// not end in ']' or have no '[' are ignored.
		if (name.endsWith("]"))
		{
			int index = name.lastIndexOf('[');
			if (index != -1)
			{
				String transientName = name.substring(0, index);
				String channel = name.substring(index+1, name.length()-1);
				addTransient(channel, transientName, value);
			}
		}
		return false;
	}
	public synchronized void addTransient(String channel, String name, String value)
	{
		if (channel == null)
		{
			channel = "";
		}
		Parameters parameters = (Parameters)transients.get(channel);
		if (parameters == null)
		{
			parameters = new Parameters();
			transients.put(channel, parameters);
		}
		parameters.setValue(name, value);
		// The flat view is updated only if it has already been built. Otherwise it is built later
		// from all entries.
		if (globalTransients != null) {
			globalTransients.setValue(name+"["+channel+"]", value);
		}
	}
	public synchronized void writeTransientsToJSON(JSONObject json)
	{
		Parameters globalTransients = getGlobalTransients();
		Iterator it = globalTransients.iterator();
		while (it.hasNext())
		{
			Parameters.NameValuePair nvp = (Parameters.NameValuePair)it.next();
			String value = nvp.getValue();
			json.addMember(nvp.getName(), value);
		}
	}
}
