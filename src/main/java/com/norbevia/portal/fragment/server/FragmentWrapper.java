/*
 * An InputStream that wraps the bytes of another stream in a fixed XML fragment envelope inside a
 * CDATA section. read returns the prefix bytes, then the input bytes until the input ends, then
 * the suffix bytes, then -1. The where and pos fields track the stage and the offset in the
 * current constant. Only read() is overridden.
 */
package com.norbevia.portal.fragment.server;

import java.io.IOException;
import java.io.InputStream;

public class FragmentWrapper extends InputStream {
	private final static int IN_PRE_STREAM		= 1;
	private final static int IN_STREAM			= 2;
	private final static int IN_POST_STREAM		= 3;
	
	private InputStream input;
	private int pos, where;

	private final static byte[]	PRE_XML		= "<?xml version=\"1.0\" encoding=\"UTF-8\"?><fragment><markup><markupString><![CDATA[".getBytes();
	private final static byte[]	POST_XML	= "]]></markupString></markup></fragment>".getBytes();
	
	public FragmentWrapper( InputStream input ) {
		this.input = input;
		this.pos = 0;
		this.where = IN_PRE_STREAM;
	}
	
	public int read() throws IOException {
		int c;

		// The cases fall through on purpose, so when one stage runs out the same call goes on to
		// the next stage. pos is reset before the suffix is read.
		switch(where){
		case IN_PRE_STREAM:
			if(pos < PRE_XML.length){
				return PRE_XML[pos++];
			}
			where = IN_STREAM;
		case IN_STREAM:
			c = input.read();
			if(c >= 0){
				return c;
			}
			where = IN_POST_STREAM;
			pos = 0;
		case IN_POST_STREAM:
			if(pos < POST_XML.length){
				return POST_XML[pos++];
			}
		}
		return -1;
	}
}
