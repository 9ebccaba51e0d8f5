// Stand-in for the maker's XTS request environment (not available): holds the settings of one morphlet run.
package com.norbevia.xts;

import com.norbevia.xts.output.XTSOutputObject;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class XTSEnvironment
{
    private final Map settings = new HashMap();

    public XTSEnvironment(String callerId)
    {
        settings.put("caller", callerId);
    }

    public void setMorphletName(String name)
    {
        settings.put("morphlet", name);
    }

    public void setLocale(Locale locale)
    {
        settings.put("locale", locale);
    }

    public void setLookupList(List lookupList)
    {
        settings.put("lookupList", lookupList);
    }

    public void setRequestContext(String requestId)
    {
        settings.put("request", requestId);
    }

    public void setSessionContext(String sessionId)
    {
        settings.put("session", sessionId);
    }

    public void setStepContext(String step)
    {
        settings.put("step", step);
    }

    public void setSubRequestContext(String subRequest)
    {
        settings.put("subRequest", subRequest);
    }

    /** The stand-in engine writes its results inline and keeps no content streams, so none is found. */
    public XTSOutputObject getContentStream(String refId) throws XTSException
    {
        return null;
    }

    /** Releases the settings of the run. */
    public void cleanup()
    {
        settings.clear();
    }
}
