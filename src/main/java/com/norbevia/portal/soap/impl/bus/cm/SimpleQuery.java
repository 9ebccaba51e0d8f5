/*
 * Writes a caller-supplied body string verbatim, with no escaping or checking; setBody must be
 * called before writeBody.
 */
package com.norbevia.portal.soap.impl.bus.cm;

import com.norbevia.portal.soap.impl.bus.BusCommand;

import java.io.IOException;
import java.io.Writer;

public class SimpleQuery extends BusCommand {
    private String body;

    public SimpleQuery() {
        super();
        setSOAPAction("http://www.ibm.com/xmlns/prod/norbevia/contentManagerService/201904/");
    }

    public void writeBody(Writer writer) throws IOException {
        writer.write(body);
    }

    public void setBody(String body) {
        this.body = body;
    }
}
