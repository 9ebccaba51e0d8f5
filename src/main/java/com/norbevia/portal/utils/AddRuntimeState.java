/*
 * Collects runtime name/value pairs in the order they are added and later writes each one under
 * the given seed id into the "portlets" mapping of the storage helper. Duplicate names are all
 * written in order, and the list is kept after saving.
 */
package com.norbevia.portal.utils;

import com.norbevia.xts.XTSException;
import com.norbevia.xts.util.TDSStorageHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AddRuntimeState {
	class State {
		String name;
		String value;
		
		State(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}
	
	private List states = new ArrayList();
	
	public AddRuntimeState() {
	}
	
	public void addState(String name, String value) {
		states.add(new State(name, value));
	}
	
	public void saveToDataStorage(String seedId) throws XTSException {
		for (Iterator it = states.iterator(); it.hasNext();) {
			State state = (State) it.next();
			TDSStorageHelper.instance.putMappedValue(seedId, "portlets", state.name, state.value);
		}
	}
}
