package com.norbevia.portal.utils.capability;

import com.norbevia.portal.xml.stream.StaxUtils;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.StringReader;
import java.util.HashSet;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A capability requirement: terms separated by blanks or commas. A term is a user capability
 * name (e.g. canUseReportStudio) or "browser:id", which holds when the detected browser has that
 * id (see {@link CapabilityHelpers#detectBrowser}). No term means no requirement.
 */
public class RequiredCapabilities {
    private final String[] terms;
    private final boolean all;

    /**
     * @param all true if every term must hold, false if one is enough
     */
    public RequiredCapabilities(String capabilities, boolean all) {
        String s = (capabilities != null) ? capabilities.trim() : "";
        this.terms = (s.length() > 0) ? s.split("[\\s,]+") : new String[0];
        this.all = all;
    }

    /**
     * @param userCaps the capabilities of the user, null for none
     */
    public boolean hasCapabilities(HashSet userCaps, String browser) {
        if (terms.length == 0) {
            return true;
        }
        for (int i = 0; i < terms.length; i++) {
            boolean holds = terms[i].startsWith("browser:")
                ? terms[i].substring(8).equalsIgnoreCase(browser)
                : userCaps != null && userCaps.contains(terms[i]);
            if (holds != all) {
                return holds;
            }
        }
        return all;
    }

    /**
     * The requirement held in a content manager metadata value: the text of its
     * requiredCapabilities element, as in a fragment's meta. Null when there is none or the value
     * is not XML.
     */
    public static String parseRequiredCapabilities(String cmValue) {
        if (cmValue == null || !cmValue.startsWith("<")) {
            return null;
        }
        try {
            XMLStreamReader xsr = XMLStreamFactory.createXMLStreamReader(new StringReader(cmValue));
            if (StaxUtils.moveToElement("requiredCapabilities", xsr)) {
                String text = xsr.getElementText().trim();
                return (text.length() > 0) ? text : null;
            }
        } catch (XMLStreamException e) {
            // not XML: no requirement
        }
        return null;
    }
}
