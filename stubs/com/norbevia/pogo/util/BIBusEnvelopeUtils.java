// Stand-in for the maker's BIBusEnvelopeUtils (not available): copies namespace declarations between envelopes.
package com.norbevia.pogo.util;

import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.util.Iterator;

import org.dom4j.Element;
import org.dom4j.Namespace;

public class BIBusEnvelopeUtils
{
    /** Declares on the target's SOAP Envelope each prefix the source's Envelope declares and the target lacks. */
    public static void copyNamespacesTo(BIBusEnvelope from, BIBusEnvelope to)
    {
        Element source = from.getBIBusHeader().getDocument().getRootElement();
        Element target = to.getBIBusHeader().getDocument().getRootElement();
        for (Iterator it = source.declaredNamespaces().iterator(); it.hasNext();)
        {
            Namespace namespace = (Namespace)it.next();
            if (target.getNamespaceForPrefix(namespace.getPrefix()) == null)
                target.add(Namespace.get(namespace.getPrefix(), namespace.getURI()));
        }
    }
}
