package com.norbevia.portal.skin.upgrade;

import com.norbevia.portal.utils.StringUtils;

import java.io.Reader;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.jaxen.SimpleVariableContext;

/**
 * In the older skin definition style (a.k.a Intermediate) palette colors section looked like this:
 * 
 * <skin overrides="classic" scaleCbPWFs="1">
 *   <palette>
 *   	<color name="logo_placeholder_color">#ff0000</color>
 *   	...
 *   </palette>
 * </skin>
 * 
 * This has been replaced with the new <namedColors/> structure:
 * 
 * <uiSkin overrides="base">
 * 		<namedColors>
 * 			<namedColor name="application_container_bg_color" value="#ffffff" 
 * 					description="Border color for the right front edge of application container"/>
 * 		</namedColors>
 * </uiSkin>
 */
public class SkinConverter {

	/**
	 * Placeholder in an item's newValue pattern; with no pattern the found value is used
	 * unchanged.
	 */
	private static final String MACRO_VALUE = "$value$";

	// Represents the skin translation information necessary for upgrading a skin from one version to another.
	private Document skinUpgradeMapping = null;

	// Represents the skin style template necessary for upgrading a skin from one version to another.
	private Document skinTemplate = null;

	// Represents an older skin version (old meaning, a previous version).
	private Document oldSkin = null;

	// Represents a new version of the skin.
	private Document newSkin = null;



	/**
	 * Defines an instance of SkinConverter.
	 * @param skinUpgradeMapping a reader for a skin upgrade mapping.
	 * @param skinTemplate a reader for a skin template file for converting the skin to the new version.
	 */
	public SkinConverter(Reader skinUpgradeMapping, Reader skinTemplate) {
		this.skinUpgradeMapping = Utils.loadDoc(skinUpgradeMapping);
		this.skinTemplate = Utils.loadDoc(skinTemplate);
	}

	/**
	 * This is the only API that the user of SkinConverter if suppose to use, which will upgrade and return a new string representaion of the skin.
	 * 
	 * @param skin a string reference of the skin to be converted to a new version.
	 * @return a string with the new skin format.
	 */
	public String convertSkinString(String skin) {
		this.oldSkin = Utils.loadDocFromString(skin);
		// The template is cloned so every conversion starts from the same document. Each call
		// replaces oldSkin and newSkin, so one instance must not convert two skins at the same
		// time.
		this.newSkin = (Document) this.skinTemplate.clone();
		doConversion();

		return newSkin.asXML();
	}

	private void doConversion() {
		// copy the skin name and overridden skin
		copyCommonAttributes();
		// Must run before copyMappedItems: it clears namedColors, which would wipe any values the
		// mapping items wrote there.
		copyPalette2NamedColors();
		copyMappedItems();
	}

	private void copyCommonAttributes() {
		Element oldSkinRootElement = oldSkin.getRootElement();

		// copy the overrides attribute
		String baseSkin = oldSkinRootElement.attributeValue("overrides");

		Element newSkinRootElement = newSkin.getRootElement();

		if (baseSkin != null) {
			newSkinRootElement.addAttribute("overrides", baseSkin);
		}

		// copy the name attribute value
		String name = oldSkinRootElement.attributeValue("name");
		if (name != null) {
			newSkinRootElement.addAttribute("name", name);
		}
	}

	private List selectNodes(Document doc, String xPath) {
		return doc.selectNodes(xPath);
	}

	/**
	 * Converts the old style palette colors into new namedColors.
	 * 
	 * <skin>
	 * <palette>
	 * 		<color name="page_bg_color">#ffffff</color>
	 * 		<color name="logo_placeholder_color">#ffffff</color>
	 * ...
     * </palette>
	 * </skin>
	 * 
	 * It is converted to ...     
	 * 
	 * <uiSkin>
	 * 		<namedColors>
	 * 			<namedColor name="page_bg_color" value="#ffffff"/>
	 * 		</namedColors>
	 * 
	 */
	private void copyPalette2NamedColors() {
		Element namedColorElement = (Element) newSkin.selectSingleNode("/uiSkin/namedColors");
		// A template without /uiSkin/namedColors gets no colours at all, neither from the palette
		// nor from the mapping.
		if (namedColorElement != null) {

			List<Element> oldSkinColorList = selectNodes(oldSkin, "/skin/palette/color");

			// Drops the template's own entries, so the result holds only the old palette followed
			// by the skin-specific colours. Duplicates between the two are kept.
			namedColorElement.clearContent();

			Element nameColorTemplate = this.createNamedColorTemplate();

			// Now copy current elements from the old skin format.
			for (Element colorElement : oldSkinColorList) {
				// Every old palette color must carry a name attribute. Its text becomes the value.
				String colorName = colorElement.attribute("name").getValue();
				String colorValue = colorElement.getText();
				// Cloning the template gives each entry both attributes, so setValue has something
				// to set.
				Element newNamedColor = (Element) nameColorTemplate.clone();
				newNamedColor.attribute("name").setValue(colorName);
				newNamedColor.attribute("value").setValue(colorValue);
				namedColorElement.add(newNamedColor);
			}

			// Now copy skin specific namedColor elements.
			String skinName = extractCurrentSkin();

			if (skinName != null) {
				// the skin name is bound as a variable so it can't alter the expression
				XPath paletteXPath = this.skinUpgradeMapping.createXPath("/skinUpgrade/skinPalette[@skinName=$skinName]/namedColor");
				SimpleVariableContext variables = new SimpleVariableContext();
				variables.setVariableValue("skinName", skinName);
				paletteXPath.setVariableContext(variables);
				List<Element> newColors = paletteXPath.selectNodes(this.skinUpgradeMapping);

				for (Element colorElement : newColors) {
					// Cloned because the mapping document still owns the original, and a dom4j
					// node can have only one parent.
					namedColorElement.add((Element) colorElement.clone());
				}
			}
		}
	}



	/**
	 * Copies items from the mapping file as per instructions in the mapping file. 
	 * 
	 * <skinUpgrade>
	 *	 <!-- SM changes -->
	 *    <item oldXpath="/skin/sm/style[@sm='sm']/background/@changeBackgroundColor" 
	 *          newXpath="/uiSkin/skin[@cbPattern='.*-menubar$']/style[@tabType='sm']/standardState/normal/background/@currentTrigger"/>
	 * ...
	 * </skin>
	 * 
	 * is converted to ...
	 *          
     * <uiSkin overrides="base">
     *   <skin cbPattern=".*-menubar$">
     *     <style tabType="sm">
     *       <standardState>
     *  			<normal>
     *   				<background currentTrigger="true"/>
     *  			</normal>
     *       </standardState>
     * </skin>
	 */
	private void copyMappedItems() {
		List<Element> mappingItems = selectNodes(skinUpgradeMapping, "/skinUpgrade/item");
		for (Element mappingElement : mappingItems) {
			// An override for the current skin takes precedence over the value read through
			// oldXpath. When neither gives a value, the item is skipped.
			String newValue = extractOverrideNewValue(mappingElement);

			if (newValue == null) {
				String oldXpath = mappingElement.attributeValue("oldXpath");
				if (oldXpath != null) {
					Node oldSkinNode = oldSkin.selectSingleNode(oldXpath);
					if (oldSkinNode != null) {
						newValue = oldSkinNode.getText();
					}
				}
			}

			if (newValue != null) {
				String newValuePattern = mappingElement.attributeValue("newValue");
				if (newValuePattern == null)
					newValuePattern = MACRO_VALUE;

				newValue = StringUtils.replaceMacro(newValuePattern, MACRO_VALUE, newValue);
				String newXpathValue = mappingElement.attributeValue("newXpath");
				// When the target node is missing from the new skin, the value is dropped
				// silently.
				Node valueNode = newSkin.selectSingleNode(newXpathValue);
				if (valueNode != null) {
					valueNode.setText(newValue);
				}
			}
		}
	}

	/**
	 * This method extracts overriden skin value as per the current skin property
	 * 
	 * <override skin="executive" newValue="#EBEBEB"/>
     * <override skin="modern" newValue="transparent"/>
     * 
     * @param mappingElement the mapping item element whose override children are checked
     * 
	 * @return the new value of a skin, having precendence over values defined in other overrides 
	 */
	private String extractOverrideNewValue(Element mappingElement) {
		String result = null;

		List<Element> mappingChildren = mappingElement.elements("override");
		// Now check if this element has any sub elements 
		if (mappingChildren != null && mappingChildren.size() > 0) {
			String currentSkin = extractCurrentSkin();

			for (Iterator iterator = mappingChildren.iterator(); iterator.hasNext();) {
				Element overrideElement = (Element) iterator.next();
				String overrideSkin = overrideElement.attributeValue("skin");
				// Matching ignores case and the first matching override wins. A null current skin
				// matches none. An override without newValue yields null, so the caller falls back
				// to oldXpath.
				if (overrideSkin != null && overrideSkin.equalsIgnoreCase(currentSkin)) {
					result = overrideElement.attributeValue("newValue");
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Extracts the current skin from a skin specification.
	 * 
	 * For instance, this <skin overrides="classic"/> is supposed to
	 * return "classic".
	 * 
	 * @return a <code>String</code>representation of the skin. Returns null if nothing else works.
	 */
	private String extractCurrentSkin() {
		String result = null;

		// Only an old-style skin root is read, so a uiSkin document gives null. overrides is
		// preferred over name.
		Element skinElement = (Element) oldSkin.selectSingleNode("/skin");

		if (skinElement != null) {
			if (skinElement.attributeValue("overrides") != null)
				result = skinElement.attributeValue("overrides");
			else if (skinElement.attributeValue("name") != null)
				result = skinElement.attributeValue("name");
		}

		return result;
	}




	/**
	 * Creates an empty namedColor element template.
	 * 
	 * @return a namedColor element with empty name and value attributes.
	 */
	private Element createNamedColorTemplate() {
		// Both attributes exist up front because copyPalette2NamedColors sets them through
		// attribute(), which needs them present.
		Element result = DocumentHelper.createElement("namedColor");
		result.addAttribute("name", "");
		result.addAttribute("value", "");
		return result;
	}

}
