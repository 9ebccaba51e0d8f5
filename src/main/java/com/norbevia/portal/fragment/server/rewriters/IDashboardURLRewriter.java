/*
 * Extends URLRewriteHandler with what a dashboard rewriter exposes: extra scripts that callers can
 * check for, fetch and reset, a map of subfragment buffers, a validator to use, and writing
 * controller scripts for a fragment to an XML stream from its path, unique id, metadata, parameter
 * sets, target, window state, mode, title and environment.
 */
package com.norbevia.portal.fragment.server.rewriters;

import com.norbevia.portal.fragment.Environment;
import com.norbevia.portal.fragment.meta.Info;
import com.norbevia.portal.fragment.meta.Meta;
import com.norbevia.portal.fragment.server.DashboardException;
import com.norbevia.portal.fragment.server.FragmentTransients;
import com.norbevia.portal.fragment.validation.Validator;
import com.norbevia.portal.utils.Parameters;

import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public interface IDashboardURLRewriter extends URLRewriteHandler
{
	public boolean isAdditionalScripts();
	public String getAdditionalScripts();
	public void resetScripts();
	
	public Map getSubfragmentBuffers();
	
	public void setValidationDocument(Validator validateDoc);
	
	public void writeControllerScripts(
			XMLStreamWriter xsw,
			String fragmentPath,
			String uniqueId,
			Info info, 
			Meta meta, 
			Parameters parameters, 
			Parameters customs,
			final Parameters transients,
			String target,
			Environment env,
			boolean isPage,
			String newWindowState,
			String newMode,
			String preferredTitle,
			String state,
			boolean isAttach,
			FragmentTransients globalTransients) throws DashboardException, XMLStreamException;
	
}
