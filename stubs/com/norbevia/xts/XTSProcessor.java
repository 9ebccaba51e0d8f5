// Stand-in for the maker's XTS template processor (not available): the renderer is not rebuilt and no template
// language is read, so a morphlet run answers with one output part whose entity body holds a response carrying the
// input document it was handed (its root element, less the "output" the answer goes in).
package com.norbevia.xts;

import com.norbevia.xts.output.XTSConstants;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

public class XTSProcessor
{
    private static final Map instances = new HashMap();

    public static synchronized XTSProcessor getInstance(String callerId)
    {
        XTSProcessor processor = (XTSProcessor)instances.get(callerId);
        if (processor == null)
        {
            processor = new XTSProcessor();
            instances.put(callerId, processor);
        }
        return processor;
    }

    /** Writes the result into the "output" child of the input's root, where callers read it. */
    public void execute(String morphletName, Document input, XTSEnvironment env) throws XTSException
    {
        Element root = input.getRootElement();
        if (root == null)
            throw new XTSException("xts.noinput", null);
        Element output = root.element("output");
        if (output == null)
            output = root.addElement("output");
        Element part = output.addElement(XTSConstants.ELEM_NM_PART);
        Element response = part.addElement(XTSConstants.ELEM_NM_ENTITYBODY).addElement("response");
        Element handed = response.addElement(root.getName());
        for (Object child : root.elements())
            if (child != output)
                handed.add(((Element)child).createCopy());
    }
}
