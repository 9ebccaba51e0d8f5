/*
 * An exception that wraps a SOAPFault and gets its message from the fault's detail XML. The detail
 * is parsed lazily, on the first call to getLocalizedMsgString. The text of the first
 * messageString becomes the message, and the text of each later one is appended to details with no
 * separator. getDetails does not start parsing, so it returns "" until getLocalizedMsgString has
 * run. Any parse failure replaces the message with a localized parse-error text.
 */
package com.norbevia.portal.fragment.server;

import com.norbevia.portal.soap.SOAPFault;
import com.norbevia.portal.utils.MessagesManager;
import com.norbevia.portal.xml.stream.StaxUtils;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.StringReader;
import java.util.Locale;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

public class SOAPFaultException extends DashboardException
{
  private static final long serialVersionUID = 1L;
  private String message = null;
  private StringBuffer details = null;
  private boolean parsed = false;
  
	public SOAPFaultException( String message, SOAPFault rootCause )
	{
		super( message, rootCause );
	}
	public SOAPFaultException( String key, Object[] args, SOAPFault rootCause )
	{
		super( key, args, rootCause );
	}
	
	public String getLocalizedMsgString(Locale locale)
	{
	    parseError(locale);
		return (message != null) ? message : "";
	}
	
	public String getDetails()
	{
		return (details != null) ? details.toString() : "";
	}
	
	private void parseError(Locale locale)
	{
	    try
	    {
	        if (parsed)
	        {
	            return;
	        }
	        // parsed is set before the work starts, so a failed parse is never retried. The locale
	        // of the first call fixes the error text.
	        parsed = true;
	        SOAPFault soapFault = (SOAPFault)getRootCause();
	        String soapDetails = soapFault.getDetail();
	        int level = 0;
	        XMLStreamReader reader = XMLStreamFactory.createXMLStreamReader(new StringReader(soapDetails));
	        // If there is no "message" element, the message stays null and getLocalizedMsgString
	        // returns "".
	        if (StaxUtils.moveToElement("message", reader))
	        {
	            String message = null;
	            // The reader starts on the "message" start tag, so level becomes 1 on the first
	            // pass. For
	            // <message><messageString>A</messageString><messageString>B</messageString></message>,
	            // the message becomes "A", details becomes "B", and the closing tag brings level
	            // to 0 and ends the loop.
	            int event = reader.getEventType();
	            while (reader.hasNext())
	            {
	                switch (event)
	                {
	                    case XMLEvent.START_ELEMENT:
	                        if ("messageString".equals(reader.getLocalName()))
	                        {
	                            message = reader.getElementText();
	                            if (this.message == null)
	                            {
	                                this.message = message;
	                            }
	                            else
	                            {
	                                if (details == null)
	                                {
	                                    details = new StringBuffer();
	                                }
	                                details.append(message);
	                            }
	                        }
	                        else
	                        {
	                            // getElementText consumed the messageString end tag, so it adds no depth.
	                            level++;
	                        }
	                        break;
	                    case XMLEvent.END_ELEMENT:
	                        level--;
	                        if (level <= 0)
	                        {
	                            return;
	                        }
	                        break;
	                }
	                event = reader.next();
	            }
	        }
	    }
	    catch(Throwable e)
	    {
	        // Throwable covers every failure here, including the cast of the root cause and reader
	        // errors.
	        this.message = MessagesManager.getInstance().getMessage(locale, "pf.common.soapfault.parse.error");
	    }
	}
}
