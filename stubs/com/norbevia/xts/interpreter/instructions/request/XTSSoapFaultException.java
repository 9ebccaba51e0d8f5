// Stand-in for the maker's XTS SOAP fault error (not available): carries the text of the fault a service returned.
package com.norbevia.xts.interpreter.instructions.request;

import com.norbevia.xts.XTSException;

import java.io.Reader;
import java.io.StringReader;

public class XTSSoapFaultException extends XTSException
{
    private final String fault;

    public XTSSoapFaultException(String key, String fault)
    {
        super(key, null);
        this.fault = fault;
    }

    /** A fresh reader over the fault text each time, so several readers may read it. */
    public Reader getFaultReaderCopy()
    {
        return new StringReader(fault != null ? fault : "");
    }
}
