package com.norbevia.portal.skin.tools;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * This class is for the "cssStyles" skin function. It generates css properties
 * from the source xml with the following format:
 * 
 * <cssStyles path=”source-xml-path” exclude=”excluded-css-elements”/>
 * 
 * source-xml-path - the path to the xml nodes that *.smu files xml path
 * excluded-css-elements - a space-separated list of elements to exclude. Valid
 * values include "background", "border", "text" and "padding".
 */
public class CSSStylesFunction implements ISkinFunction
{
	private Map<String, String> macros;
	/**
	 * Variables created in variable mode name the SkinValue function, so that function resolves
	 * them later.
	 */
	private String SkinValueName;
	
	public CSSStylesFunction()
	{
		SkinValueFunction skinValue = new SkinValueFunction();
        SkinValueName = skinValue.getName();
	}

	/**
	 * 
	 * @param skinRootElement
	 *            XML root element of the skin spec
	 * @param parameters
	 *            hash of parameter values for function
	 * @param stateMap
	 *            state of resources
	 * @return the generated css properties
	 */
	public String execute(Element skinRootElement,
			Map<String, String> parameters, SkinParseState stateMap)
	{
		// A null variable list selects direct mode, where the spec values are written literally.
		return executeImpl(skinRootElement, parameters, stateMap, null);
	}

	private String executeImpl(Element skinRootElement,
			Map<String, String> parameters, SkinParseState stateMap, List<SkinGenerator.VariableInfo> variables)
	{
		String path = parameters.get("path");
		// Split on single spaces. For example, "border text" gives {border, text}, and extra
		// spaces only add empty entries.
		Set<String> excludes = createExcludesSet(parameters.get("exclude"));

		StringBuilder result = new StringBuilder();
		if (path != null)
		{
			// Find the cssStyles node in the Smu file
			Node node = skinRootElement.selectSingleNode(path);
			// A missing path or a node that doesn't match gives an empty string.
			if (node != null)
			{
				// first thing... generate the background if we have one
				Element skinElement = (Element) node
						.selectSingleNode("background");
				if (skinElement != null && !excludes.contains("background"))
				{
					generateBackgroundCss(skinElement, skinRootElement, result, parameters, variables);
				}

				// next the border if we have one
				skinElement = (Element) node.selectSingleNode("border");
				if (skinElement != null && !excludes.contains("border"))
				{
					generateBorderCss(skinElement, skinRootElement, result, parameters, variables);
				}

				// then the text if we have one
				skinElement = (Element) node.selectSingleNode("text");
				if (skinElement != null && !excludes.contains("text"))
				{
					generateTextCss(skinElement, skinRootElement, result, parameters, variables);
				}

				// then the padding if we have one
				Element paddingElement = excludes.contains("padding") ? null : (Element) node.selectSingleNode("padding");
				String padding = paddingElement == null ? null : variables != null ? createVariable(variables, parameters, "/padding") : paddingElement.getText();
				if (padding != null)
				{
					result.append("	padding: " + padding + ";\n");
				}
			}
		}

		return result.toString();
	}

	/**
	 * Creates a set from the exclude parameter
	 * 
	 * @param excludes
	 * @return
	 */
	private Set<String> createExcludesSet(String excludes)
	{
		Set<String> excludesSet = null;
		// Create an array by splitting up the excludes string
		if (excludes != null)
		{
			String[] excludesArray = excludes.split(" ");
			excludesSet = new HashSet<String>(Arrays.asList(excludesArray));
		}
		else
		{
			excludesSet = new HashSet<String>();
		}
		return excludesSet;
	}

	/**
	 * Generate a SkinValue variable
	 * @param variables list of variables generated for functions in .pcss. SkinValue function (must be
	 * processed by .pcss function)
	 * @param parameters parameter of current function
	 * @param additionalPath additional path to append
	 * @return reference to the generated variable
	 */
	private String createVariable(List<SkinGenerator.VariableInfo> variables, Map<String, String> parameters, String additionalPath)
	{
		// build parameters for SkinValue
		Map<String, String> newParameters = new HashMap<String, String>();
		// For example, path "/skin/header" plus "/border/color" gives "/skin/header/border/color".
		newParameters.put("path", parameters.get("path") + additionalPath);
		SkinGenerator.VariableInfo vi = new SkinGenerator.VariableInfo(SkinValueName, newParameters);			
		variables.add(vi);
		// The emitted CSS holds "#" plus the variable id in place of the value, to be substituted
		// after SkinValue runs.
		return "#" + vi.id;
	}
	
	/**
	 * Generate the CSS3 text element string
	 * 
	 * @param text
	 * @param result
	 */
	private void generateTextCss(Element text, Element skinRootElement, StringBuilder result, Map<String, String> parameters,
			List<SkinGenerator.VariableInfo> variables)
	{
		String colorValue = getSkinColorValue(text, skinRootElement, result, parameters, variables);
		if (colorValue != null)
		{
			result.append("	color: " + colorValue + ";\n");
		}
	}

	/**
	 * Generate the CSS3 border element string
	 * 
	 * @param border
	 * @param skinRootElement
	 * @param result
	 */
	private void generateBorderCss(Element border, Element skinRootElement,
			StringBuilder result, Map<String, String> parameters,
			List<SkinGenerator.VariableInfo> variables)
	{
		// The caller passes the "border" child, so the property names produced here start with
		// "border".
		String baseAttrName = border.getName();

		String colorValue = getSkinColorValue(border, skinRootElement, result, parameters, variables);
		String width = getSkinValue(border, "width", skinRootElement, result, parameters, variables);
		String style = getSkinValue(border, "style", skinRootElement, result, parameters, variables);

		// if color, width and style are specified, use the shorthand property
		// <baseAttrName>: <color> <width> <style>;
		if (colorValue != null && width != null && style != null)
		{
			// For example, this produces "border: #ccc 1px solid;".
			result.append("	" + baseAttrName + ": " + colorValue + " " + width + " " + style + ";\n");
		}
		else
		{
			// otherwise, include any attributes that are specified
			// <baseAttrName>-color: <color>;
			// <baseAttrName>-width: <width>;
			// <baseAttrName>-style: <style>;
			if (colorValue != null)
			{
				result.append("	" + baseAttrName + "-color: " + colorValue
						+ ";\n");
			}
			if (width != null)
			{
				result.append("	" + baseAttrName + "-width: " + width + ";\n");
			}
			if (style != null)
			{
				result.append("	" + baseAttrName + "-style: " + style + ";\n");
			}
		}

		// if we are processing the default border, set the border-radius
		// attributes as well
		if (baseAttrName.equalsIgnoreCase("border"))
		{
			// In variable mode each of the three lookups registers its own variable, so every line
			// carries a distinct reference.
			String radiusValue = getSkinValue(border, "radius", skinRootElement, result, parameters, variables);
			if (radiusValue != null)
			{
				result.append("	-webkit-border-radius: " + radiusValue + ";\n");
				// insert radiusValue variable again instead of reusing generated one.
				radiusValue = getSkinValue(border, "radius", skinRootElement, result, parameters, variables);
				result.append("	-moz-border-radius: " + radiusValue + ";\n");
				// insert radiusValue variable again instead of reusing generated one.
				radiusValue = getSkinValue(border, "radius", skinRootElement, result, parameters, variables);
				result.append("	border-radius: " + radiusValue + ";\n");
			}
		}
	}

	/**
	 * Generate the CSS3 background element string
	 * 
	 * @param background
	 * @param result
	 */
	private void generateBackgroundCss(Element background,
			Element skinRootElement, StringBuilder result, Map<String, String> parameters,
			List<SkinGenerator.VariableInfo> variables)
	{
		String colorValue = getSkinColorValue(background, skinRootElement, result, parameters, variables);
		if (colorValue != null)
		{
			result.append("	background-color: " + colorValue + ";\n");
		}

		Element image = (Element) background.selectSingleNode("image");
		// Only images that CssUtils accepts produce output. A color with no usable image still
		// gives just background-color.
		if (image != null && CssUtils.isImageElement(image))
		{
			if (variables != null)
			{
				// add variable and then lookup value later
				result.append("	background-image: " + 
						createVariable(variables, parameters, "/" + background.getName() + "/image")
						+ ";\n");
			}
			else
			{
				// macros stays null unless setMacros was called before execute.
				result.append(CssUtils.getImageCss(image, skinRootElement, macros, parameters));
				result.append("\n");
			}
		}
	}

	private String getSkinValue(Element element, String tagName, Element skinRootElement, StringBuilder result, Map<String, String> parameters, List<SkinGenerator.VariableInfo> variables)	{
	    Element e = (Element) element.selectSingleNode(tagName);
	    String value = null;
	    if (e != null){
	      if (variables != null){
	        // add variable and then lookup value later
	    	value = createVariable(variables, parameters, "/" + element.getName() + "/" + tagName);
	      }
	      else {
	        // In direct mode the element text is used as-is. In variable mode value is the "#id"
	        // reference instead.
	        value = e.getText();
	      }
	    }
	    return value;
	  }
	
	private String getSkinColorValue(Element element, Element skinRootElement,
			StringBuilder result, Map<String, String> parameters,
			List<SkinGenerator.VariableInfo> variables)
	{
		Element e = (Element) element.selectSingleNode("color");
		String value = null;
		if (e != null)
		{
			if (variables != null)
			{
				// add variable and then lookup value later
				value = createVariable(variables, parameters, "/" + element.getName() + "/color");
			}
			else 
			{
				// A fresh set is used for every color lookup, so nothing from an earlier lookup
				// carries over.
				Set<String> referenceChain = new HashSet<String>();
				value = CssUtils.getColor(e, skinRootElement, referenceChain);
			}
		}
		return value;
	}

	public void setMacros(Map<String, String> macros)
	{
		this.macros = macros;
	}

	public String parseText(String xmlStringFragment, SkinParseState stateMap)
	{
		// Returns the fragment unchanged; this function does not process text.
		return xmlStringFragment;
	}

	public String generateSmuVariables(Element skinRootElement,
			Map<String, String> parameters, SkinParseState stateMap, 
			List<SkinGenerator.VariableInfo> variables)
	{
		// Same generation as execute, but every value becomes a variable reference added to the
		// given list.
		return executeImpl(skinRootElement, parameters, stateMap, variables);
	}

	public String getName()
	{
		// Must match the element name used in the skin spec, <cssStyles>.
		return "cssStyles";
	}
}
