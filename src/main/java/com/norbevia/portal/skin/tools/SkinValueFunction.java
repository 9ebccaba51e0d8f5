/*
 * Resolves a skinValue element to a CSS value by looking up its path attribute in the skin
 * specification. In variable mode it records a VariableInfo and emits the id as a placeholder
 * instead. Colour references resolve through CssUtils. Image elements yield "none" and store extra
 * CSS in the parse state, which parseText then inserts after the next semicolon in the following
 * text.
 */
package com.norbevia.portal.skin.tools;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.Node;

class SkinValueFunction implements ISkinFunction
{
    private Map<String, String> macros;

	public String execute(Element skinRootElement, Map <String, String> parameters, SkinParseState stateMap)
    {
    	// A null variable list selects resolve mode, producing real values rather than
    	// placeholders.
    	return executeImpl(skinRootElement, parameters, stateMap, null);
    }
    public String generateSmuVariables(Element skinRootElement, Map <String, String> parameters, SkinParseState stateMap, List<SkinGenerator.VariableInfo> variables)
    {
    	return executeImpl(skinRootElement, parameters, stateMap, variables);
    }
    
	public String getName()
    {
        return "skinValue";
    }
	/**
	 * Checks run in order: ref attribute, image element, macro-expanded node text, then fixed red.
	 * With a variable list, every branch except the image one yields the placeholder.
	 */
	private String executeImpl(Element skinRootElement, Map <String, String> parameters, SkinParseState stateMap, List<SkinGenerator.VariableInfo> variables)
    {
		String useVariable = null;
		if (variables != null) {
			SkinGenerator.VariableInfo vi = new SkinGenerator.VariableInfo(getName(), parameters);
			variables.add(vi);
			// Ids come from a static counter, so the fourth VariableInfo created gets id3 and the
			// placeholder "#id3".
			useVariable = "#" + vi.id;
		}
        String value = null;
        String path = parameters.get("path");
        if(path != null)
        {
            // The path is an XPath expression evaluated against the skin root; a missing node
            // falls to the red fallback.
            Node node = skinRootElement.selectSingleNode(path);
            if(node != null)
            {
            	if (node.getNodeType() == Element.ELEMENT_NODE) {
            		Element e = (Element) node;
            		
            		// handle color reference
            		String colorRef = e.attributeValue("ref");
            		if (colorRef != null) {
            			Set<String> referenceChain = new HashSet<String>();
            			referenceChain.add(path); // first reference
                		value = (useVariable != null) ? useVariable : CssUtils.getColor(e, skinRootElement, referenceChain);
                	} else {
                		// if it's an image, the value is "none" and the image CSS is
                		// inserted after the next declaration by parseText
                		if(CssUtils.isImageElement(e)) {
                			value = "none";
                			if (variables == null) {
	                			String imageCss = CssUtils.getImageCss(e, skinRootElement, macros, parameters);
	                			stateMap.setStateValue("additionalCss", imageCss);
                			} else {
                				StringBuilder additionalStyles = new StringBuilder();
                                additionalStyles.append("\n\tbackground-image: ");
                                additionalStyles.append(useVariable);
                                additionalStyles.append(";\n");
	                			// This CSS is emitted only when parseText later meets a semicolon.
	                			stateMap.setStateValue("additionalCss", additionalStyles.toString());
                			}
                		}
                	
            		}
            	}
            	// fall back to the node text
            	if (value == null) {
            		// Non-element nodes such as attributes also land here.
            		value = (useVariable != null) ? useVariable : SkinGenerator.expandMacros(node.getText(), macros);
            	}
            }
        }
        if(value == null)
        {
        	value = (useVariable != null) ? useVariable : "#FF0000";
        }

        return value;
    }
	
	public void setMacros(Map <String, String> macros)
    {
    	this.macros = macros;
    }
	
	
	public String parseText(String xmlStringFragment, SkinParseState stateMap) {

		
		// checking only for image element css
		if ((stateMap.getStateValue("additionalCss"))==null){
			return xmlStringFragment;
		} else {
			// Only the first semicolon gets the CSS: "red; color: blue;" with stored X becomes
			// "red;", a newline, X, then " color: blue;".
			boolean containsSemiColon = xmlStringFragment.contains(";");
			if(containsSemiColon){
				String cssValue = stateMap.getStateValue("additionalCss");
				
				int indexOfSemiColon = xmlStringFragment.indexOf(";");
				StringBuffer xmlSb = new StringBuffer(xmlStringFragment);
				xmlSb.insert(indexOfSemiColon+1, "\n"+cssValue);
				
				// Clearing makes the insertion happen once; fragments without a semicolon keep it
				// pending.
				stateMap.clearState();
				return xmlSb.toString();
			} else {
				return xmlStringFragment;
			}
		}
	}
}
