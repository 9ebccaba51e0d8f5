// Stand-in for the maker's MsgBodyGenerator (not available): writes a request body when the request is sent.
package com.norbevia.pogo.http.httpclient;

import java.io.IOException;
import java.io.OutputStream;

public interface MsgBodyGenerator
{
    void writeBody(OutputStream out) throws IOException;
}
