package com.norbevia.portal.fragment.server.rewriters;

import com.norbevia.portal.utils.Boyer;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.xml.stream.XMLTransactionalStreamWriter;

import javax.xml.stream.XMLStreamException;

/**
 * A parser for URL rewriting. This implementation takes the string to be rewritten complete.
 * 
 */
public final class URLRewriter
{
    private static final String URL_SEARCH_PATTERN     = "_THIS";
    private static final String URL_SEARCH_PATTERN_END = "THIS_";

    private URLRewriteHandler   urlHandler             = null;

    public URLRewriter(final URLRewriteHandler urlHandler)
    {
        this.urlHandler = urlHandler;
    }

    /**
     * Parses the input string and replaces substrings of the form _THIS?p1=v1&p2=v2/THIS_ Output is written to the
     * provided XMLTransactionalstreamWriter. Substrings of the form _THIS_ are replaced with self-generated IDs for
     * blackbox fragments in the page.
     * 
     * @param dataIn
     *            The input string to be parsed for URLs
     * @param offset
     *            The offset within the input string to start parsing at
     * @param count
     *            The number of characters to parse
     * @param dataOut
     *            The XMLTransactionalStreamWriter to use for parsed output. If the rewrites contain invalid data,
     *            rewrite will return with a failure and nothing should be written to the XMLStreamWriter.
     * @throws URLRewriteException
     */
    public void rewrite(final char[] dataIn, final int offset, final int count, final XMLTransactionalStreamWriter dataOut)
            throws URLRewriteException
    {
        // Two scanners run over the same slice: one finds marker starts, the other the matching
        // ends. The positions they return are relative to offset.
        final Boyer boyerStart = new Boyer(dataIn, offset, count);
        final Boyer boyerEnd = new Boyer(dataIn, offset, count);
        // search and currentpos are relative to offset; currentpos marks the first character not
        // yet written.
        int search = 0;
        int currentpos = 0;
        int debugUrlCount = 0, debugIDCount = 0;

        try
        {
            while ((search = boyerStart.indexOf(URL_SEARCH_PATTERN, search)) >= 0)
            {
                if (search >= 0)
                {
                    // Copies the text between the previous marker and this _THIS unchanged.
                    dataOut.writeCharacters(dataIn, offset + currentpos, search - currentpos);
                    search += URL_SEARCH_PATTERN.length();

                    if (search >= count)
                    {
                        throw new URLRewriteException("pf.fragment.server.rewritefailed");
                    }

                    final int starturlpos = offset + search;

                    // We are a UniqueFragmentID
                    if (dataIn[starturlpos] == '_')
                    {
                        urlHandler.generateUniqueFragmentId(dataOut);
                        ++debugIDCount;
                        // Skips the trailing '_' of _THIS_.
                        search = search + 1;
                    }
                    // We are a URL
                    else
                    {
                        if (dataIn[starturlpos] != '?')
                        {
                            throw new URLRewriteException("pf.fragment.server.rewritefailed");
                        }
                        // Skips the '?', so search now points at the first parameter name.
                        search = search + 1;

                        // Example: for "_THIS?a=1/THIS_" at position 0, search goes from 0 to 5,
                        // with '?' at 5 and search then 6. The end marker is at 10, so the handler
                        // gets the 3 characters "a=1" and scanning resumes at 15.
                        final int endurlpos = boyerEnd.indexOf(URL_SEARCH_PATTERN_END, search);
                        // A missing end marker is an error, and nothing further is written.
                        if (endurlpos <= 0)
                        {
                            throw new URLRewriteException("pf.fragment.server.rewritefailed");
                        }

                        // The parameters must be closed by "/THIS_"; the '/' is excluded from what
                        // the handler sees.
                        if (dataIn[offset + endurlpos - 1] != '/')
                        {
                            throw new URLRewriteException("pf.fragment.server.rewritefailed");
                        }

                        // Parse url
                        callURLHandler(dataIn, starturlpos + 1, endurlpos - search - 1, dataOut);
                        ++debugUrlCount;

                        // URL_SEARCH_PATTERN_END has the same length as URL_SEARCH_PATTERN, so
                        // this lands just past THIS_.
                        search = endurlpos + URL_SEARCH_PATTERN.length();

                        // Start writing again
                    }
                    currentpos = search;
                }
            }
            // No more _THIS, just write the rest of the string out
            dataOut.writeCharacters(dataIn, offset + currentpos, count - currentpos);
        }
        catch (final XMLStreamException e)
        {
            // Wrapping the write failure keeps URLRewriteException as the caller's single failure
            // type.
            throw new URLRewriteException("pf.fragment.server.rewritefailed", e);
        }

    }

    /**
     * Utility to create intermediate parameters collection and call the parameter-based URL rewrite handler
     * 
     * @throws URLRewriteException
     *             If the rewrites contain invalid data, rewrite will return with a failure and nothing should be
     *             written to the XMLStreamWriter.
     */
    private void callURLHandler(final char[] dataIn, final int offset, final int count, final XMLTransactionalStreamWriter dataOut)
            throws URLRewriteException
    {
        // Parses "n1=v1&n2=v2" into Parameters, with positions relative to offset. For example,
        // "a=1&b=" yields a with "1" and b with "".
        int currentpos, namestart, equalspos;
        currentpos = namestart = 0;

        final Parameters urlParams = new Parameters();

        while (currentpos < count)
        {
            for (equalspos = namestart; equalspos < count && dataIn[offset + equalspos] != '='
                    && dataIn[offset + equalspos] != '&'; equalspos++)
            {
            }
            // Every pair needs an '='; a pair without one fails the whole rewrite.
            if (equalspos >= count || dataIn[offset + equalspos] == '&')
            {
                throw new URLRewriteException("pf.fragment.server.rewritefailed");
            }

            for (; currentpos < count && dataIn[offset + currentpos] != '&'; currentpos++)
            {
            }

            // We now have a proper equal sign and an ampersand or end-of-string
            // Snip the component and add it to the parameters
            urlParams.setValue(new String(dataIn, offset + namestart, equalspos - namestart), new String(dataIn, offset
                    + equalspos + 1, currentpos - equalspos - 1));

            // Steps past the '&' so the next name starts after it; a trailing '&' simply ends the
            // loop.
            ++currentpos;
            namestart = currentpos;
        }

        // We have a parsed map, call URL-specific handler
        urlHandler.generateURL(urlParams, dataOut);
    }

}
