/*
 * Reads the store through a fresh StoreReader and dispatches each event code to the
 * ContentHandler. Three lists work as stacks: namespaces waiting for the next element, the
 * namespaces each open element declared, and the names of open elements. Character and comment
 * events read their offset before their length, because reading the length moves the character
 * cursor.
 */
package com.norbevia.portal.eventstore;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Replays a whole EventStore, from its start, as SAX events. Namespace declarations recorded
 * before an element become prefix mappings around that element.
 */
public class SAXReader
{
    public SAXReader(EventStore store)
    {
        m_store = store;
    }

    public void setContentHandler(ContentHandler handler)
    {
        m_handler = handler;
    }

    public void read() throws SAXException
    {
        // A new reader per call starts at the first event, so read() can replay the same store
        // again.
        EventStore.StoreReader reader = m_store.createReader();
        List pending = new ArrayList();
        List scopes = new ArrayList();
        // End-element events carry no name in the stream, so the name is taken from this stack.
        List open = new ArrayList();
        // One attribute list is reused for every element, so a handler that keeps it past
        // startElement sees it change.
        AttributesImpl atts = new AttributesImpl();
        // These flags decide whether endDocument still has to be sent after the loop.
        boolean started = false;
        boolean ended = false;
        while (reader.hasNext())
        {
            int offset;
            switch (reader.readEvent())
            {
            case 0:
                m_handler.startDocument();
                started = true;
                ended = false;
                break;
            case 1:
                m_handler.endDocument();
                ended = true;
                break;
            case 11:
                pending.add(reader.getNamespace(reader.readEvent()));
                break;
            case 2:
                NameImpl name = reader.readQName();
                int count = reader.readEvent();
                // Cleared first so attributes of the previous element do not carry over.
                atts.clear();
                for (int i = 0; i < count; i++)
                {
                    NameImpl att = reader.readQName();
                    // Attribute values are taken from the string store in recording order, and the
                    // type is always CDATA.
                    atts.addAttribute(att.getNamespace().getUri(), att.getName(), att.getQName(), "CDATA", reader.readString());
                }
                // Prefix mappings are started before startElement, as SAX expects.
                for (int i = 0; i < pending.size(); i++)
                {
                    BasicNamespace ns = (BasicNamespace) pending.get(i);
                    m_handler.startPrefixMapping(ns.getPrefix(), ns.getUri());
                }
                // The collected declarations become this element's scope, and a new list starts so
                // later declarations belong to the next element.
                scopes.add(pending);
                pending = new ArrayList();
                open.add(name);
                m_handler.startElement(name.getNamespace().getUri(), name.getName(), name.getQName(), atts);
                break;
            case 3:
                NameImpl end = (NameImpl) open.remove(open.size() - 1);
                m_handler.endElement(end.getNamespace().getUri(), end.getName(), end.getQName());
                List declared = (List) scopes.remove(scopes.size() - 1);
                // Mappings end in the reverse order they were started.
                for (int i = declared.size() - 1; i >= 0; i--)
                    m_handler.endPrefixMapping(((BasicNamespace) declared.get(i)).getPrefix());
                break;
            case 4:
            case 5:
                // If the offset is 10 and the length is 5, the characters are 10 to 14 and the
                // cursor moves to 15.
                offset = reader.getCharOffset();
                m_handler.characters(reader.getChars(), offset, reader.readChars());
                break;
            case 9:
                offset = reader.getCharOffset();
                // The length is read even without a LexicalHandler, so the event and character
                // cursors stay in step.
                int len = reader.readChars();
                if (m_handler instanceof LexicalHandler)
                    ((LexicalHandler) m_handler).comment(reader.getChars(), offset, len);
                break;
            case 8:
                // Both strings are read every time, so the string cursor stays aligned; a null
                // data string is passed as "".
                String target = reader.readString();
                String data = reader.readString();
                m_handler.processingInstruction(target, data != null ? data : "");
                break;
            default:
                break;
            }
        }
        // a store whose writer was not closed has no end of document
        if (started && !ended)
            m_handler.endDocument();
    }

    private final EventStore m_store;
    private ContentHandler m_handler;
}
