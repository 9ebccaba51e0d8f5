package com.norbevia.portal.schemas.atom;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.stream.XMLStreamException;

/**
 * Atom date constructs: RFC 3339 text (e.g. 2003-12-13T18:30:02Z or 2003-12-13T18:30:02.25+01:00)
 * to Calendar and back.
 */
class Helper
{
    /**
     * Parses an RFC 3339 date-time. The zone is the text's offset; text without one is taken in
     * zone, or in the default zone when zone is null.
     */
    static Calendar toCalendar(String text, TimeZone zone) throws XMLStreamException
    {
        try
        {
            // RFC 3339 allows a lower-case t and z, xsd:dateTime does not.
            XMLGregorianCalendar xgc = factory().newXMLGregorianCalendar(text.trim().toUpperCase());
            return xgc.toGregorianCalendar(xgc.getTimezone() == DatatypeConstants.FIELD_UNDEFINED ? zone : null, null, null);
        }
        catch (IllegalArgumentException e)
        {
            throw new XMLStreamException("Not an RFC 3339 date: '" + text + "'", e);
        }
    }

    /**
     * Formats in the calendar's own zone offset, with milliseconds only when they are not zero.
     */
    static String toCalendarString(Calendar value) throws XMLStreamException
    {
        GregorianCalendar gc = new GregorianCalendar(value.getTimeZone());
        gc.setTimeInMillis(value.getTimeInMillis());
        XMLGregorianCalendar xgc = factory().newXMLGregorianCalendar(gc);
        if (xgc.getMillisecond() == 0)
            xgc.setMillisecond(DatatypeConstants.FIELD_UNDEFINED);
        return xgc.toXMLFormat();
    }

    private static DatatypeFactory factory() throws XMLStreamException
    {
        try
        {
            return DatatypeFactory.newInstance();
        }
        catch (DatatypeConfigurationException e)
        {
            throw new XMLStreamException(e);
        }
    }
}
