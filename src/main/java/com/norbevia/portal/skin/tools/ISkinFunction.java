/*
 * Contract for a skin function: setMacros supplies macros, execute returns text from the skin root
 * and parameters, parseText handles an XML string fragment, and generateSmuVariables also receives
 * the VariableInfo list.
 */
package com.norbevia.portal.skin.tools;

import java.util.List;
import java.util.Map;

import org.dom4j.Element;

interface ISkinFunction {
	public String execute(Element skinRootElement, Map<String, String> parameters, SkinParseState parseState);
	public void setMacros(Map<String, String> macros);
	public String parseText(String xmlStringFragment, SkinParseState parseState);
	public String generateSmuVariables(Element skinRootElement, Map<String, String> parameters, SkinParseState parseState, List<SkinGenerator.VariableInfo> variables);
	public String getName();
}
