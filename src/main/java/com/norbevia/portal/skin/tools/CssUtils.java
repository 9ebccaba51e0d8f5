/*
 * Turns skin-specification XML elements into CSS text. getColor resolves a colour element's ref,
 * an XPath evaluated against the skin root. It follows chained references until a namedColor
 * element supplies a value, and applies each level's HSV offsets and alpha on the way back.
 * getImageCss joins an image element's url children and, when gradient/color children exist,
 * resolves the first two through getColor into gradient declarations. isImageElement tests for the
 * same children that getImageCss reads.
 */
package com.norbevia.portal.skin.tools;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.Node;

public class CssUtils {

	/**
	 * Returns null when there is no ref or the ref selects nothing. The set records each ref
	 * followed through a non-namedColor node. Example: an element refs X, X refs Y and Y refs X; X
	 * and Y are added, X is met again, and IllegalArgumentException is thrown.
	 */
	public static String getColor( Element e, Element skinRootElement, Set<String> referenceChain ) {
		String colorRef = e.attributeValue("ref");
		
		String colorValue = null;
		
        if (colorRef != null && colorRef.length() > 0) {

        	// Retrieve HSV offsets
            String hValue = e.attributeValue("hOffset");
            String sValue = e.attributeValue("sOffset");
            String vValue = e.attributeValue("vOffset");
            
            // Missing or empty offsets count as 0, and non-numeric text makes parseFloat throw.
            float hsvHue = hValue!=null && hValue.length()>0 ? Float.parseFloat(hValue) : 0f,
                  hsvSaturation = sValue!=null && sValue.length()>0 ? Float.parseFloat(sValue) : 0f,
                  hsvValue = vValue!=null && vValue.length()>0 ? Float.parseFloat(vValue) : 0f;

            Element colorNode = (Element) skinRootElement.selectSingleNode(colorRef);
            
            if (colorNode != null) {
            	
            	// Retrieve alpha value
                String alpha = e.attributeValue("alpha");
                
                float alphaValue = 1f;
                if (alpha != null && alpha.length() > 0) {
                	alphaValue = Float.parseFloat(alpha);
                }
            	
            	// A non-namedColor target is itself a reference. Its own offsets are applied
            	// inside the recursion, and this element's offsets are then applied on top of that
            	// result.
            	if( !"namedColor".equals(colorNode.getName()) ) {
                    
            		// Referenced colour is not a direct specification. Make sure there is no circular references (not allowed)
                    if( referenceChain.contains(colorRef) ) {
                        throw new IllegalArgumentException("Skin specification contains a circular reference to " + colorRef);
                    }
                    referenceChain.add(colorRef);
                    
                    // Recursively look for colour value
                    colorValue = getColor( colorNode, skinRootElement, referenceChain );
                    
                } else {
                	
                	// Retrieve colour value
                    colorValue = colorNode.attributeValue("value");
                }
                
                // Apply HSV offsets and compute the colour value
                SkinGenerator.RGBColor color = new SkinGenerator.RGBColor( colorValue, hsvHue, hsvSaturation, hsvValue, alphaValue );
                colorValue = color.toString();
            }
        }
        
        return colorValue;
	}
	
	/**
	 * Compute the CSS to be output for an image.
	 * If the image is a gradient, the correct gradient CSS is computed 
	 */
	public static String getImageCss( Element e, Element skinRootElement, Map<String, String> macros, Map<String, String> parameters ) {
		boolean ie8compatible = false;
		
		List<Node> urlNodes = e.selectNodes("url");
		List<Node> colourNodes = e.selectNodes("gradient/color");
		
		String ie8compatibleValue = parameters.get("ie8compatible");
		// Only a case-insensitive "true" enables the mode.
		if (ie8compatibleValue!=null && "true".equalsIgnoreCase(ie8compatibleValue)) {
			ie8compatible = true;
		}
		
		StringBuffer urlCss = new StringBuffer();
		// URLs are macro-expanded and joined in document order; urls a and b give "a ,b".
		for (int i=0 ; i<urlNodes.size() ; i++) {
			Element url = (Element) urlNodes.get(i);
			urlCss.append(SkinGenerator.expandMacros(url.getText(), macros));
			if (i<(urlNodes.size()-1)) {
				urlCss.append(" ,");
			}
		}

		String css=null;
				
		// Gradient colours present: compute the gradient CSS, otherwise only the URLs are used
		if( colourNodes.size() > 0 ) {
			
			Element beginColourNode = (Element)colourNodes.get(0);
			// With one colour, begin and end are the same node, which gives a flat fill. Any
			// colours after the second are ignored.
			Element endColourNode = (Element)(colourNodes.size()>1 ? colourNodes.get(1) : colourNodes.get(0));
			
			String beginColourRef = beginColourNode.attributeValue("ref");
			String endColourRef = endColourNode.attributeValue("ref");
			
			// Unless both have a ref, css stays null and an empty string is returned.
			if (beginColourRef!=null && endColourRef!=null) {
			
				Set<String> referenceChain = new HashSet<String>();

				String beginColourValue = getColor( beginColourNode, skinRootElement, referenceChain );
				// The chain is cleared so that begin and end sharing a reference path is not taken
				// for a circular reference.
				referenceChain.clear();
				String endColourValue = getColor( endColourNode, skinRootElement, referenceChain );
				if( endColourValue == null )
					endColourValue = beginColourValue;
				
				if (beginColourValue!=null && endColourValue!=null) {
					
					// The separator puts the gradient after the URLs as a further layer of the
					// same background-image list.
					if (urlCss.length()>0) {
						urlCss.append(", ");
					}
					String urlValue = urlCss.toString();
					// Writes one background-image declaration per prefixed gradient syntax, then
					// the standard to-bottom form.
					css =  "	background-image: "+urlValue+"-moz-linear-gradient(top, "+beginColourValue+" 0%, "+endColourValue+" 100%);\n	"+
						   "background-image: "+urlValue+"-webkit-gradient(linear, left top, left bottom, color-stop(0%,"+beginColourValue+"), color-stop(100%,"+endColourValue+"));\n	"+
						   "background-image: "+urlValue+"-webkit-linear-gradient(top, "+beginColourValue+" 0%, "+endColourValue+" 100%);\n	"+
						   "background-image: "+urlValue+"-o-linear-gradient(top, "+beginColourValue+" 0%, "+endColourValue+" 100%);\n	"+
						   "background-image: "+urlValue+"-ms-linear-gradient(top, "+beginColourValue+" 0%, "+endColourValue+" 100%);\n	"+
						   "background-image: "+urlValue+"linear-gradient(to bottom, "+beginColourValue+" 0%, "+endColourValue+" 100%);";
					if (!ie8compatible) {
						// Filter gradients are excluded in IE8-compatible mode
						css += "\n	filter: progid:DXImageTransform.Microsoft.gradient( startColorstr='"+beginColourValue+"', endColorstr='"+endColourValue+"',GradientType=0 );\n	"+
						       "zoom: 1;";
					}
				}
				
			}
		} else {			
			css = "	background-image: "+urlCss.toString()+";";
		}
		
		return (css != null) ? css : "";
	}

	/**
	 * @return true if the passed element describes an image.
	 */
	public static boolean isImageElement( Element element ) {
		List<Node> gradientColors = element.selectNodes("gradient/color");
		List<Node> url = element.selectNodes("url");
		
		// These are the same selections getImageCss reads, so false means getImageCss would emit a
		// background-image with an empty value.
		return !gradientColors.isEmpty() || !url.isEmpty();
	}

}
