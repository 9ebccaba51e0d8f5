// Stand-in for the jd.xml XSLT processor (not available), handing on to JAXP: a transformation's output as a StreamResult.
package jd.xml.xslt;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.xml.transform.stream.StreamResult;

public class XsltResult extends StreamResult
{
    private boolean close;

    public XsltResult(String systemId, Writer writer, boolean close)
    {
        super(writer);
        setSystemId(systemId);
        this.close = close;
    }

    public XsltResult(String systemId, OutputStream out, boolean close)
    {
        super(out);
        setSystemId(systemId);
        this.close = close;
    }

    /**
     * Flushes the output, and closes it if it was handed over to be closed.
     */
    void done() throws IOException
    {
        if (getWriter() != null) {
            if (close)
                getWriter().close();
            else
                getWriter().flush();
        } else if (close) {
            getOutputStream().close();
        } else {
            getOutputStream().flush();
        }
    }
}
