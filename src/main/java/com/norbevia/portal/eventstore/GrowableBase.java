package com.norbevia.portal.eventstore;

import java.lang.reflect.Array;

/**
 * Base of the growable array collections: holds a backing array of a given component type
 * (primitive or not) and its capacity. The array grows by doubling, but by no more than
 * blockSize elements at a time.
 */
public abstract class GrowableBase
{
    public GrowableBase(int cap, int blockSize, Class arrayClass)
    {
        m_arrayClass = arrayClass;
        m_blockSize = blockSize;
        m_countLimit = cap;
        m_array = Array.newInstance(arrayClass, cap);
    }

    /**
     * A new empty array of the same type and capacity; subclasses copy the values they hold.
     */
    public GrowableBase(GrowableBase src)
    {
        this(src.m_countLimit, src.m_blockSize, src.m_arrayClass);
    }

    protected Object getArray()
    {
        return m_array;
    }

    /**
     * Makes the capacity at least required.
     */
    protected void growArray(int required)
    {
        if (required <= m_countLimit)
            return;
        int size = m_countLimit + Math.max(1, Math.min(m_countLimit, m_blockSize));
        if (size < required)
            size = required;
        Object array = Array.newInstance(m_arrayClass, size);
        System.arraycopy(m_array, 0, array, 0, m_countLimit);
        m_array = array;
        m_countLimit = size;
    }

    /**
     * Drops the values in [from, to) so that referenced objects can be collected.
     */
    protected void discardValues(int from, int to)
    {
        if (!m_arrayClass.isPrimitive())
        {
            Object[] array = (Object[]) m_array;
            for (int i = from; i < to; i++)
                array[i] = null;
        }
    }

    /**
     * A new array of component type arrayClass holding the values in [from, to).
     */
    protected Object buildArray(Class arrayClass, int from, int to)
    {
        Object array = Array.newInstance(arrayClass, to - from);
        System.arraycopy(m_array, from, array, 0, to - from);
        return array;
    }

    protected int m_countLimit;
    private final int m_blockSize;
    private final Class m_arrayClass;
    private Object m_array;
}
