/*
 * A Map that wraps each value with the time it was last stored or read. When a put finds the cache
 * at or above a positive capacity, it first evicts the least recently used key. When both the
 * clean interval and the expiry time are positive, a background thread also drops entries left
 * untouched for longer than the expiry time. Most operations lock on the cache itself, so the
 * sweep thread and callers share one consistent map. Call terminate to stop the sweep thread.
 */
package com.norbevia.portal.utils;

import com.norbevia.cps.common.utils.SmallMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Cache implements java.util.Map {

	/**
	 * Every stored value is a TimeStampObject, so each read path must unwrap it before returning
	 * to callers.
	 */
	private Map m_map = new SmallMap();

	/**
	 * The timestamp is set on creation and refreshed by touch, so it records the last put or get
	 * of the key.
	 */
	private class TimeStampObject {

		private long timestamp;
		private Object object;

		public TimeStampObject(Object o) {
			object = o;
			timestamp = System.currentTimeMillis();
		}

		public void touch() {
			timestamp = System.currentTimeMillis();
		}

		public Object getValue() {
			return object;
		}

		public long getTimeStamp() {
			return timestamp;
		}

		public String toString() {
			return "["+object+"|"+timestamp+"]";
		}
	}

	/**
	 * A live entry that reads and writes through the cache, so getValue refreshes the key's
	 * timestamp and setValue may trigger eviction.
	 */
	private class CacheEntry implements Map.Entry {

		private Object key;
		public CacheEntry(Object key) {
			this.key = key;
		};

		public Object getKey() {
			return key;
		};

		public Object getValue() {
			return Cache.this.get(key);
		}

		public Object setValue(Object value) {
			return Cache.this.put(key, value);
		}

		public String toString() {
			return "("+key+", "+""+getValue()+")";
		}
	}

	private class ExpiryThread extends Thread {
		private boolean terminated;
		private long cleanInterval;
		private long expiryTime;
		/**
		 * Seconds are converted to milliseconds; with a clean interval of 30 and an expiry of 60,
		 * the thread sweeps every 30000 ms and drops entries idle for 60000 ms or more.
		 */
		public ExpiryThread(long cleanIntervalInSec, long expiryTimeInSec) {
			cleanInterval = cleanIntervalInSec * 1000L;
			expiryTime = expiryTimeInSec * 1000L;
		}
		public void run() {
			while (!terminated) {
				try {
					sleep(cleanInterval);
				}
				catch (InterruptedException ie) {
					// An interrupt without terminate falls through to an early sweep rather than
					// ending the loop.
					if (terminated) {
						return;
					}
				}
				cleanExpiredItems(expiryTime);
			}
		}
		public void terminate() {
			terminated = true;
			interrupt();
		}
	}

	private ExpiryThread m_expiryThread;
	/**
	 * Locking on the cache itself works because Java monitors are reentrant, which lets put call
	 * size and removeLastUsed, putAll call put, and cleanExpiredItems call remove while already
	 * holding the lock.
	 */
	private Object m_mutex = this;
	private int maxCapacity;

	public Cache(long cleanIntervalInSec, long expiryTimeInSec, int _maxCapacity) {
		maxCapacity = _maxCapacity;
		if (cleanIntervalInSec > 0 && expiryTimeInSec > 0) {
			m_expiryThread = new ExpiryThread(cleanIntervalInSec, expiryTimeInSec);
			m_expiryThread.start();
		}
	}

	public Object get(Object key) {
		synchronized (m_mutex) {
			TimeStampObject timeStampObject = (TimeStampObject)m_map.get(key);
			if (timeStampObject != null) {
				// A read refreshes the timestamp, so a key that is read often is not swept and is
				// not chosen for eviction; containsKey does not refresh it.
				timeStampObject.touch();
				return timeStampObject.getValue();
			}
			return null;
		}
	}

	public Object put(Object key, Object value) {
		synchronized (m_mutex) {
			// A capacity of zero or less means unbounded; with a capacity of 3 and 3 entries, the
			// oldest entry is removed before the new one is stored.
			if (size() >= maxCapacity && maxCapacity > 0) {
				removeLastUsed();
			}
			TimeStampObject timeStampObject = (TimeStampObject)m_map.put(key, new TimeStampObject(value));
			if (timeStampObject != null) {
				return timeStampObject.getValue();
			}
			return null;
		}
	}

	/**
	 * The caller must hold the lock. The method keeps the key with the smallest timestamp; on
	 * ties, the first one seen wins, and the order comes from a HashSet. Null keys are never
	 * chosen because entrySet skips them.
	 */
	private void removeLastUsed() {
		Object smallestTimeStampAdded = null;
		long timeStamp = 0;

		Iterator it = entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			TimeStampObject timestampObject = (TimeStampObject)m_map.get(entry.getKey());
			long currentTimeStamp = timestampObject.getTimeStamp();
			if (smallestTimeStampAdded != null) {
				//current entry is not last to be used, previous entry will be removed
				if (currentTimeStamp >= timeStamp) {
					continue;
				}
			}
			smallestTimeStampAdded = entry.getKey();
			timeStamp = currentTimeStamp;

		}
		if (smallestTimeStampAdded != null) {
			remove(smallestTimeStampAdded);
		}
	}

	public void clear() {
		synchronized(m_mutex) {
			m_map.clear();
		}
	}

	public boolean containsKey(Object key) {
		synchronized(m_mutex) {
			return m_map.containsKey(key);
		}
	}

	public boolean containsValue(Object value) {
		synchronized(m_mutex) {
			// stored values are wrapped in timestamp objects
			for (Iterator it = m_map.values().iterator(); it.hasNext();) {
				Object storedValue = ((TimeStampObject)it.next()).getValue();
				if (value == null ? storedValue == null : value.equals(storedValue)) {
					return true;
				}
			}
			return false;
		}
	}

	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		// Values are unwrapped into a plain HashMap so the comparison follows the usual Map
		// contract rather than comparing timestamp wrappers.
		Map unwrapped = new HashMap();
		synchronized(m_mutex) {
			// stored values are wrapped in timestamp objects
			for (Iterator it = m_map.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry)it.next();
				unwrapped.put(entry.getKey(), ((TimeStampObject)entry.getValue()).getValue());
			}
		}
		return unwrapped.equals(obj);
	}

	public int hashCode() {
		int hash = 0;
		synchronized(m_mutex) {
			// stored values are wrapped in timestamp objects
			for (Iterator it = m_map.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry)it.next();
				Object value = ((TimeStampObject)entry.getValue()).getValue();
				// Each entry contributes key hash XOR value hash, summed, matching the standard
				// Map hash rule on the unwrapped values.
				hash += (entry.getKey() == null ? 0 : entry.getKey().hashCode()) ^ (value == null ? 0 : value.hashCode());
			}
		}
		return hash;
	}

	public boolean isEmpty() {
		synchronized(m_mutex) {
			return m_map.isEmpty();
		}
	}

	public void putAll(Map t) {
		synchronized(m_mutex) {
			for (Iterator it = t.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry)it.next();
				put(entry.getKey(), entry.getValue());
			}
		}
	}

	public Object remove(Object key) {
		synchronized(m_mutex) {
			TimeStampObject timeStampObject = (TimeStampObject)m_map.remove(key);
			if (timeStampObject != null) {
				return timeStampObject.getValue();
			}
			return null;
		}
	}

	public int size() {
		synchronized (m_mutex) {
			return m_map.size();
		}
	}

	public String toString() {
		synchronized(m_mutex) {
			// Shows the wrapped form, so each value prints as [value|timestamp].
			return m_map.toString();
		}
	}

	public Collection values() {
		Collection copy = new ArrayList();
		// unwrap the values from the timestamp objects
		synchronized (m_mutex) {
			Collection values = m_map.values();
			for (Iterator it = values.iterator(); it.hasNext();) {
				TimeStampObject timeStampObject = (TimeStampObject)it.next();
				copy.add(timeStampObject.getValue());
			}
		}
		return copy;
	}

	public Set keySet() {
		Set copy = null;
		synchronized(m_mutex) {
			// keySet and values return copies, so changing them does not change the cache.
			copy = new HashSet(m_map.keySet());
		}
		return copy;
	}

	public Set entrySet() {
		Set entrySet = new HashSet();
		synchronized(m_mutex) {
			Iterator iterator = m_map.keySet().iterator();
			while (iterator.hasNext()) {
				Object key = iterator.next();
				//null keys are skipped
				if (key != null)
					entrySet.add(new CacheEntry(key));
			}
		}
		return entrySet;
	}

	public void terminate() {
		if (m_expiryThread != null) {
			m_expiryThread.terminate();
		}
	}

	/**
	 * Keys are collected and then removed under the same lock, one call at a time.
	 */
	void cleanExpiredItems(long expiryTime) {
		List objectsToBeRemove = new ArrayList();

		synchronized(m_mutex) {
			Set entries = m_map.entrySet();
			long currentTime = System.currentTimeMillis();
			for (Iterator it = entries.iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry)it.next();
				TimeStampObject object = (TimeStampObject)entry.getValue();
				// For example, a 60000 ms expiry and a last touch at 1000 ms means the entry is
				// removed by the first sweep at or after 61000 ms; keys are only collected in this
				// loop so that the map is not changed while its entry set is being iterated.
				long temp = object.getTimeStamp() + expiryTime;
				if (temp <= currentTime)
					objectsToBeRemove.add(entry.getKey());
			}
			for (int i = 0; i < objectsToBeRemove.size(); i++) {
				remove(objectsToBeRemove.get(i));
			}
		}
	}

}
