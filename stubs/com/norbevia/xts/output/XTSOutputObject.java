// Stand-in for the maker's XTS output object (not available): a content stream produced by a morphlet.
package com.norbevia.xts.output;

import java.io.IOException;
import java.io.InputStream;

public interface XTSOutputObject
{
    InputStream getInputStream() throws IOException;
}
