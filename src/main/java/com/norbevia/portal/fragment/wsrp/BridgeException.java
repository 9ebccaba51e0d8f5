/*
 * An exception identified by a message key, with optional message arguments, root cause or
 * free-text detail, that can render itself as an XML error document. toXML writes the localized
 * message, then a details element when there is a root cause or detail, then the full stack trace,
 * XML-encoding each text part into one buffer.
 */
package com.norbevia.portal.fragment.wsrp;

import com.norbevia.portal.utils.EncodingUtils;
import com.norbevia.portal.utils.LocalizableException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

public class BridgeException extends LocalizableException
{
	private static final long serialVersionUID = -6024128825734938100L;
	
	private String detail;

	public BridgeException(String msgKey)
	{
		super(msgKey);
	}

	public BridgeException(String msgKey, Throwable rootCause)
	{
		super(msgKey, rootCause);
	}
	
	public BridgeException(String msgKey, String detail)
	{
		super(msgKey);
		// Only this constructor sets detail, and toXML uses it only when getRootCause returns
		// null.
		this.detail = detail;
	}
	
	public BridgeException(String msgKey, Object[] msgArgs)
	{
		super(msgKey, msgArgs);
	}

	public BridgeException(String msgKey, Object[] msgArgs, Throwable rootCause)
	{
		super(msgKey, msgArgs, rootCause);
	}

	/**
     * Return an XML representation of the exception, containing the
     * localized message, the details and the stack trace.
     * 
     * @return an XML document describing the exception.
     */
    public String toXML(Locale locale)
    {
        StringBuffer buffer = new StringBuffer();
        
        buffer.append("<error>");
        
        buffer.append("<message>");
        EncodingUtils.xmlEncode(getLocalizedMsgString(locale), buffer);
        buffer.append("</message>");
        
        Throwable rootCause = getRootCause();
        // The details element is left out when neither value exists; when both exist, the root
        // cause's toString wins over detail.
        if( rootCause != null || detail != null ) {
        	buffer.append("<details>");
            if( rootCause != null ) {
            	EncodingUtils.xmlEncode(rootCause.toString(), buffer);
            } else {
            	EncodingUtils.xmlEncode(detail, buffer);
            }
            buffer.append("</details>");
        }
        
        // The trace is always written: printStackTrace fills a StringWriter, and the text is
        // XML-encoded so characters such as '<' in it cannot break the document.
        buffer.append("<trace>");
        StringWriter s = new StringWriter();
    	printStackTrace(new PrintWriter(s));
    	EncodingUtils.xmlEncode(s.getBuffer().toString(), buffer);
        buffer.append("</trace>");
        buffer.append("</error>");
        
        return buffer.toString();
    }
}
