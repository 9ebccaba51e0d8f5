/*
 * Converts a map of old property names and string values into parameters on the supplied
 * XMLParameters. Non-empty "title_"/"Title_" entries are collected into one recorded "title" param
 * element, with one value child per language. Several simple keys are copied or remapped
 * one-to-one into named parameters. Four display keys are joined into a single ampersand-separated
 * "dialogCustomizations" string. Keys not listed are dropped, and an XMLStreamException from the
 * title recorder is rethrown as a PipelineException.
 */
package com.norbevia.portal.fragment.producer.process.upgrade;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.producer.helpers.XMLParameter;
import com.norbevia.portal.fragment.producer.helpers.XMLParameters;
import com.norbevia.portal.fragment.producer.process.ContextUpgradeProcess;
import com.norbevia.portal.fragment.server.pipeline.helper.NavHelper;
import com.norbevia.portal.xml.pipeline.PipelineException;
import com.norbevia.portal.xml.stream.StaxUtils;
import com.norbevia.portal.xml.stream.XMLRecorderStreamWriter;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.util.Iterator;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class DefaultContextUpgrade extends ContextUpgradeProcess
{
	public DefaultContextUpgrade(ServiceLogger logger)
	{
		super(logger);
	}
	

	/**
	 * Every key and value is cast to String, so a non-string entry throws ClassCastException, and
	 * a null value on a title key throws NullPointerException at the length check. Map iteration
	 * order decides both the order of the title values and the order of the name=value pairs in
	 * dialogCustomizations.
	 */
	@Override
	protected void upgrade(Map old_properties, XMLParameters customParamsWriter) throws PipelineException
	{
		try
		{
			StringBuffer dialogCustomizations = new StringBuffer();
			XMLRecorderStreamWriter titleWriter = null;
			
				Iterator it = old_properties.entrySet().iterator();
		    while (it.hasNext()) 
		    {
		        Map.Entry pair = (Map.Entry)it.next();
		        String name = (String)pair.getKey();
		        String value = (String)pair.getValue();
		        if ((name.startsWith("title_") || name.startsWith("Title_") ) && value.length() > 0)
		        {
		        	// The language is everything after the first underscore, so "title_en" gives
		        	// "en" and "Title_en_US" gives "en_US". Both accepted prefixes contain an
		        	// underscore, so the index is never -1 here.
		        	int lang_idx = name.indexOf("_");
		        	if (lang_idx != -1)
		        	{
		        		String lang = name.substring(lang_idx+1);
			        	// The recorder is created on the first non-empty title only, so when no
			        	// titles are present no title parameter is emitted.
			        	if (titleWriter == null)
			        	{
		        			titleWriter = XMLStreamFactory.createXMLRecorderStreamWriter();
		        			titleWriter.writeStartElement("param");
		        			titleWriter.writeAttribute("name", "title");		        		
			        	}
		        		
	        			titleWriter.writeStartElement("value");
	        			titleWriter.writeAttribute(XML_LANG_NAMESPACEPRFIX, XML_LANG_NAMESPACEURI, XML_LANG, lang);
	        			titleWriter.writeCharacters(value);
	        			titleWriter.writeEndElement();		        		
	        		}		
		        }
		        else if ("display_height".equals(name))
		        {
		        	customParamsWriter.setParameter("viewerFragmentHeight", value);
		        }
		        else if ("channel".equals(name))
		        {
		        	customParamsWriter.setParameter("channel", value);
		        }
		        else if ("display_settings_max".equals(name))
		        {
		        	// A separator goes in only when a pair already exists. For example,
		        	// display_settings_max=t followed by display_action=view yields
		        	// "p_viewerToolbarMaximizeMode=showMaximize&p_reportLaunchOption=output".
		        	if (dialogCustomizations.length() > 0)
		        		dialogCustomizations.append("&");
		        	dialogCustomizations.append("p_viewerToolbarMaximizeMode");
		        	dialogCustomizations.append("=");
		        	// Any value other than "t", such as "f", produces the pair with an empty
		        	// value, "p_viewerToolbarMaximizeMode=".
		        	dialogCustomizations.append("t".equals(value)?"showMaximize":"");
		        }
		        else if ("display_settings_norm".equals(name))
		        {
		        	if (dialogCustomizations.length() > 0)
		        		dialogCustomizations.append("&");
		        	dialogCustomizations.append("p_viewerToolbarNormalMode");
		        	dialogCustomizations.append("=");
		        	dialogCustomizations.append("t".equals(value)?"showNormal":""); 	        	
		        }
		        else if ("display_action".equals(name))
		        {
		        	if (dialogCustomizations.length() > 0)
		        		dialogCustomizations.append("&");
		        	dialogCustomizations.append("p_reportLaunchOption");
		        	dialogCustomizations.append("=");
		        	// "prompt" maps to runIcon and "view" maps to output; any other value passes
		        	// through unchanged.
		        	if ("prompt".equals(value))
		        		value = "runIcon";
		        	else if ("view".equals(value))
		        		value = "output";
		        	dialogCustomizations.append(value);        	
		        }
		        else if ("view_action".equals(name))
		        {
		        	if (dialogCustomizations.length() > 0)
		        		dialogCustomizations.append("&");
		        	dialogCustomizations.append("p_reportLaunchSubOption");
		        	dialogCustomizations.append("=");	        	
		        	dialogCustomizations.append("prompt".equals(value)?"runIcon":value);
		        }     
		        else if ("use_title".equals(name))
		        {
		        	customParamsWriter.setParameter("viewerTitleOptions",("true".equals(value)?"customTitle":"entryName"));
		        }
		        else if ("display_id".equals(name))
		        {
		        	customParamsWriter.setParameter("navSelectionId",NavHelper.getStoreId(value));
		        }
		        else if ("TitleSource".equals(name))
		        {
		        	customParamsWriter.setParameter("portletTitleType",("Typed".equals(value)?"userEntered":"default"));	        	
		        }
		        else if ("PackageName".equals(name))
		        {
		        	// Single quotes are used unless the value already holds one, in which case
		        	// double quotes are used. For example, O'Brien becomes
		        	// /content/package[@name="O'Brien"].
		        	char delimiter = ((value.indexOf('\'')==-1)?'\'':'"');
		        	customParamsWriter.setParameter("cmmSelectedPackage", "/content/package[@name="+delimiter+value+delimiter+"]");
		        }
		        else if ("rwc".equals(name))
		        {
		        	customParamsWriter.setParameter("rwc", value);
		        }
		    }
		    
		    if (titleWriter != null)
		    {
		    	// Closes the param element opened when the recorder was created; each value child
		    	// was already closed as it was written.
		    	titleWriter.writeEndElement();
		    	XMLStreamReader xsr = titleWriter.toXMLStreamReader();
		    	StaxUtils.moveToNextElement(xsr);		    	
	    		customParamsWriter.add(new XMLParameter(xsr));	    	
		    }
		    
		    // The parameter is set only when at least one of the four display keys was seen.
		    if (dialogCustomizations != null && dialogCustomizations.length() > 0)
		    {
		    	customParamsWriter.setParameter("dialogCustomizations", dialogCustomizations.toString());
		    }
				  
		}
		catch (XMLStreamException e)
		{
			throw new PipelineException("error upgrading cv portlet context", e);
		}
	}

}
