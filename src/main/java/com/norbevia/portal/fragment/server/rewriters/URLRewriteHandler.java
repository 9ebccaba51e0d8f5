/*
 * Callbacks used during rewriting: generateURL writes a URL built from parsed query parameters,
 * and generateUniqueFragmentId writes a generated fragment id.
 */
package com.norbevia.portal.fragment.server.rewriters;

import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.xml.stream.XMLTransactionalStreamWriter;

import javax.xml.stream.XMLStreamWriter;

public interface URLRewriteHandler
{
	public void generateURL(Parameters urlParams, XMLTransactionalStreamWriter xmlWriter)
			throws URLRewriteException;

	public void generateUniqueFragmentId(XMLStreamWriter xmlWriter) throws URLRewriteException;
}
