/*
 * Array-backed stack base that counts filled slots and leaves storage and growth to GrowableBase.
 */
package com.norbevia.portal.eventstore;

public abstract class StackBase extends GrowableBase
{
	public StackBase(int cap, int blockSize, Class arrayClass)
	{
        super(cap, blockSize, arrayClass);
	}

	public StackBase(int cap, Class arrayClass)
	{
        this(cap, Integer.MAX_VALUE, arrayClass);
	}

	public StackBase(StackBase src)
	{
		super(src);
		// Only the first m_countPresent elements are copied, since slots past the count hold
		// nothing the stack uses.
		System.arraycopy(src.getArray(), 0, getArray(), 0, src.m_countPresent);
		m_countPresent = src.m_countPresent;
	}

	/**
	 * Reserves the next slot and grows storage first if needed: with 3 present, the caller gets
	 * index 3, the count becomes 4, and growArray(4) runs when 4 exceeds m_countLimit.
	 */
	protected int getAddIndex()
	{
		int ret = m_countPresent;
		m_countPresent++;
		if (m_countPresent > m_countLimit)
            growArray(m_countPresent);
		return ret;
	}

	public int size()
	{
		return m_countPresent;
	}

	public boolean isEmpty()
	{
		return (m_countPresent == 0);
	}

	public void clear()
	{
        discardValues(0, m_countPresent);
		m_countPresent = 0;
	}

	protected Object buildArray(Class arrayClass)
	{
		return super.buildArray(arrayClass, 0, m_countPresent);
	}

	protected int m_countPresent;
}
