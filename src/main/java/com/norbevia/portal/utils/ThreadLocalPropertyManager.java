/*
 * Keeps a separate name-to-object map for each thread, created on that thread's first get or set,
 * so a value set on one thread is never seen on another.
 */
package com.norbevia.portal.utils;

import java.util.HashMap;

public class ThreadLocalPropertyManager {

	static ThreadLocal threadLocal = new ThreadLocal()
	{
		protected Object initialValue()
		{
			return new HashMap();
		}
	};

	public static Object get(String name)
	{
		return ((HashMap)threadLocal.get()).get(name) ;
	}
	
	public static  void set (String name,Object value)
	{
		((HashMap)threadLocal.get()).put(name, value);
  
	}

	

}
