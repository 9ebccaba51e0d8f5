// Stand-in for the maker's MIMEPartParser (not available): splits a multipart body (javax.mail does the parsing);
// each part comes as a stream of its MIME headers, a blank line and its raw body.
package com.norbevia.pogo.http.mime;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.ParseException;
import javax.mail.util.ByteArrayDataSource;

public class MIMEPartParser implements Iterator
{
    private final MimeMultipart multipart;
    private final int count;
    private int next;

    /** The boundary parameter of a Content-Type value, or null. */
    public static String getBoundaryFromContentType(String contentType)
    {
        try
        {
            return new ContentType(contentType).getParameter("boundary");
        }
        catch (ParseException e)
        {
            return null;
        }
    }

    public MIMEPartParser(InputStream in, String boundary) throws IOException
    {
        try
        {
            multipart = new MimeMultipart(new ByteArrayDataSource(in, "multipart/related; boundary=\"" + boundary + "\""));
            count = multipart.getCount();
        }
        catch (MessagingException e)
        {
            throw new IOException("cannot parse the multipart body", e);
        }
    }

    public boolean hasNext()
    {
        return next < count;
    }

    public Object next()
    {
        if (!hasNext())
            throw new NoSuchElementException();
        try
        {
            MimeBodyPart part = (MimeBodyPart)multipart.getBodyPart(next++);
            StringBuilder headers = new StringBuilder();
            for (Enumeration e = part.getAllHeaderLines(); e.hasMoreElements();)
                headers.append(e.nextElement()).append("\r\n");
            headers.append("\r\n");
            return new SequenceInputStream(new ByteArrayInputStream(headers.toString().getBytes(StandardCharsets.ISO_8859_1)),
                    part.getRawInputStream());
        }
        catch (MessagingException e)
        {
            throw new IllegalStateException("cannot read MIME part " + next, e);
        }
    }
}
