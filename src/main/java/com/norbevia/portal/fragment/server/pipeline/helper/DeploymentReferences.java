/*
 * Collects deployment references from the XML of a deploymentReferences element into a map keyed
 * by each reference's name, with a DeploymentReference holding the searchPath and storeID values
 * as the map value. The read method consumes events up to the end of the element the reader was
 * on, using CMParseUtils to take each name, searchPath and storeID value.
 */
package com.norbevia.portal.fragment.server.pipeline.helper;

import java.util.HashMap;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

class DeploymentReferences extends HashMap
{
    public static class DeploymentReference
    {
        String searchPath;
        String storeID;
    }
    
    private static final long serialVersionUID = 2131173151427081552L;

    /*
	<deploymentReferences>
	<deploymentReference>
		<name><value>Content Manager</value></name>
		<objects type="collection">
			<searchPath><value>CAMID(&quot;:['Package']&quot;)</value></searchPath>
			<storeID><value>16_{0F87179E-8597-0000-0105-02308FE96003}</value></storeID>
		</objects>
	</deploymentReference>
	</deploymentReferences>
     */

    
    public void read( XMLStreamReader xsr ) throws XMLStreamException
    {
        // Level balances only elements whose start is not consumed by readCMValue; in the sample
        // above, deploymentReference raises it to 1, objects to 2, and the closing
        // deploymentReferences tag takes it to -1, ending the read.
        int level = 0;
        String name = null;
        DeploymentReference value = null;
        while( xsr.hasNext() )
        {
            switch ( xsr.next() )
            {
              case XMLStreamConstants.START_ELEMENT:
                  String localName = xsr.getLocalName();
                  if ( "name".equals( localName ) )
                  {
                      name = CMParseUtils.readCMValue( xsr, "value" );
                  }
                  else if ( "objects".equals( localName ) )
                  {
                      value = new DeploymentReference();
                      ++level;
                  }
                  else if ( value != null && "searchPath".equals( localName ) )
                  {
                      value.searchPath = CMParseUtils.readCMValue( xsr, "value" );
                  }
                  else if ( value != null && "storeID".equals( localName ) )
                  {
                      value.storeID = CMParseUtils.readCMValue( xsr, "value" );
                  }
                  else
                  {
                      ++level;
                  }
                  break;
              case XMLStreamConstants.END_ELEMENT:
                  if ( value != null && "objects".equals( xsr.getLocalName() ) )
                  {
                      // A name read earlier stays in effect for later objects blocks, and a
                      // repeated name replaces the earlier entry.
                      put( name, value );
                      value = null;
                  }

                  if ( --level < 0 )
                  {
                      return;
                  }
                  break;
            }
        }
    }
}
