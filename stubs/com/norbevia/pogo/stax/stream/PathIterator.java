// Stand-in for the maker's stax PathIterator (not available): seeks "/a/b/c" element paths in a StAX stream;
// hands on to the project's own PathIterator, which has the same members.
package com.norbevia.pogo.stax.stream;

import javax.xml.stream.XMLStreamReader;

public class PathIterator extends com.norbevia.portal.xml.stream.PathIterator
{
    public PathIterator(XMLStreamReader reader, String[] paths)
    {
        super(reader, paths);
    }
}
