package com.norbevia.portal.eventstore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An append-only recording of XML events. Events, handles and lengths go into one stream of
 * shorts; strings and characters are kept in their own stores and read back in the order they
 * were appended. Namespaces and names are interned and referred to by handle.
 *
 * A store is written by one thread. Once written, any number of StoreReaders may read it at the
 * same time: every cursor lives in its reader.
 */
public class EventStore
{
    public void appendEvent(short event)
    {
        if (m_eventCount == m_events.length)
            m_events = Arrays.copyOf(m_events, m_events.length * 2);
        m_events[m_eventCount++] = event;
    }

    /**
     * Registers a namespace declaration and returns its handle.
     */
    public int appendNs(BasicNamespace ns)
    {
        Integer handle = (Integer) m_nsHandles.get(ns);
        if (handle == null)
        {
            handle = Integer.valueOf(m_namespaces.size());
            m_namespaces.add(ns);
            m_nsHandles.put(ns, handle);
        }
        return handle.intValue();
    }

    /**
     * Writes the element start: event 2, the name handle and the attribute count. The attributes
     * follow as (name handle, string) pairs.
     */
    public void appendElementStart(BasicNamespace ns, String localName, int attCount)
    {
        appendEvent((short) 2);
        appendEvent((short) getNameImpl(ns, localName).getHandle());
        appendEvent((short) attCount);
    }

    /**
     * Interns a qualified name; the qname is "local" or "prefix:local".
     */
    public NameImpl getNameImpl(BasicNamespace ns, String localName)
    {
        List key = Arrays.asList(new String[] { ns.getPrefix(), ns.getUri(), localName });
        NameImpl name = (NameImpl) m_nameMap.get(key);
        if (name == null)
        {
            String qname = ns.getPrefix().length() == 0 ? localName : ns.getPrefix() + ":" + localName;
            name = new NameImpl(ns, localName, qname, m_names.size());
            m_names.add(name);
            m_nameMap.put(key, name);
        }
        return name;
    }

    public void appendString(String s)
    {
        m_strings.add(s);
    }

    public void appendChars(char[] ch, int start, int len)
    {
        if (m_charCount + len > m_chars.length)
            m_chars = Arrays.copyOf(m_chars, Math.max(m_chars.length * 2, m_charCount + len));
        System.arraycopy(ch, start, m_chars, m_charCount, len);
        m_charCount += len;
    }

    public StoreReader createReader()
    {
        return new StoreReader();
    }

    /**
     * A cursor over the store, starting at its first event. It sees events appended after it was
     * created.
     */
    public class StoreReader
    {
        public boolean hasNext()
        {
            return m_eventPos < m_eventCount;
        }

        /**
         * The next short of the event stream. Values are read unsigned, so handles up to 65535
         * come back whole.
         */
        public int readEvent()
        {
            return m_events[m_eventPos++] & 0xFFFF;
        }

        public NameImpl readQName()
        {
            return (NameImpl) m_names.get(readEvent());
        }

        public String readString()
        {
            return (String) m_strings.get(m_stringPos++);
        }

        public int getCharOffset()
        {
            return m_charPos;
        }

        /**
         * Reads a length and moves the character cursor past that many characters.
         */
        public int readChars()
        {
            int len = readEvent();
            m_charPos += len;
            return len;
        }

        /**
         * The store's character array; only the ranges given by offset and length are content.
         */
        public char[] getChars()
        {
            return m_chars;
        }

        public BasicNamespace getNamespace(int handle)
        {
            return (BasicNamespace) m_namespaces.get(handle);
        }

        private int m_eventPos;
        private int m_stringPos;
        private int m_charPos;
    }

    private short[] m_events = new short[256];
    private int m_eventCount;
    private char[] m_chars = new char[1024];
    private int m_charCount;
    private final List m_strings = new ArrayList();
    private final List m_namespaces = new ArrayList();
    private final Map m_nsHandles = new HashMap();
    private final List m_names = new ArrayList();
    private final Map m_nameMap = new HashMap();
}
