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

/**
 * Adds dashboard script and subfragment-buffer handling to the URL rewrite callbacks, plus writing
 * controller scripts. That writing can fail with DashboardException or XMLStreamException.
 */
public interface IDashboardURLRewriter extends URLRewriteHandler
{
	public boolean isAdditionalScripts();
	public String getAdditionalScripts();
	public void resetScripts();
	
	public Map getSubfragmentBuffers();
	
	public void setValidationDocument(Validator validateDoc);
	
	public void writeControllerScripts(
			XMLStreamWriter writer,
			String controllerId,
			String fragmentKey,
			Info info, 
			Meta meta, 
			Parameters rbxParams, 
			Parameters portletParams,
			final Parameters localParams,
			String locale,
			Environment env,
			boolean debug,
			String customizeScript,
			String dojoBaseScript,
			String themeScript,
			String minorGenScript,
			boolean isNoCheck,
			FragmentTransients transiients) throws DashboardException, XMLStreamException;
	
}
