/*
 * Pulls the text of one named child element out of a content-manager style XML value, such as the
 * value inside name or the item entries inside permissions. It walks StAX events from just past a
 * start tag until that element closes, leaving the reader after its end tag.
 */
package com.norbevia.portal.fragment.server.pipeline.helper;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class CMParseUtils
{
    public static String readCMValue( XMLStreamReader xsr, String tagName ) throws XMLStreamException
    {
        StringBuffer value = new StringBuffer();
        int level = 0;
        boolean collectData = false;

        while ( xsr.hasNext() )
        {
            switch ( xsr.next() )
            {
                case XMLStreamConstants.START_ELEMENT:
                    if ( tagName.equals( xsr.getLocalName() ) )
                    {
                        collectData = true;
                    }
                    ++level;
                    break;
              case XMLStreamConstants.END_ELEMENT:
                  if ( tagName.equals( xsr.getLocalName() ) )
                  {
                      collectData = false;
                  }
                  // Level counts nested starts from the entry point, so it goes negative only on
                  // the enclosing end tag: for <name><value>Content Manager</value></name>,
                  // </value> returns it to 0 and </name> to -1, giving "Content Manager".
                  if ( --level < 0 )
                  {
                      return value.toString().trim();
                  }
                  break;
              case XMLStreamConstants.CHARACTERS:
              case XMLStreamConstants.CDATA:
                  if ( collectData )
                  {
                      value.append( xsr.getTextCharacters(), xsr.getTextStart(), xsr.getTextLength() );
                  }
                  break;
                  
            }
        }
        
        return value.toString().trim();
    }
}
