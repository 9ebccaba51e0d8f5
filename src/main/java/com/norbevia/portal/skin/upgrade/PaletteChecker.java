/*
 * Reads skin XML files and prints warnings about their named colour palette: colour values defined
 * more than once, and palette names that no color element references. checkSkin loads one file
 * through Utils.loadDoc and runs both checks over the same Document. The unused check builds the
 * set of palette names and subtracts the names reached by following each color element's ref
 * XPath, printing each reference that fails to resolve. main runs checkSkin over a fixed list of
 * theme paths.
 */
package com.norbevia.portal.skin.upgrade;

import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class PaletteChecker {
	public PaletteChecker() {
		
	}

	public void checkSkin(String skinFileName) throws FileNotFoundException {
		System.out.println("Skin path: " + skinFileName);
		Document skin = Utils.loadDoc(new InputStreamReader(new FileInputStream(skinFileName), StandardCharsets.UTF_8));
		
		listDuplicatecolours(skin);
		
		listUnusedColours(skin);
	}
	
	private List selectNodes(Document doc, String xPath) {
		return doc.selectNodes(xPath);
	}

	/**
	 * Duplicates are judged by the value attribute, but the warning prints the colour's name; the
	 * first colour with a given value is kept silently, so with three colours sharing "#fff" only
	 * the second and third are reported.
	 */
	private void listDuplicatecolours(Document skin) {
		List<Element> namedColorNodes = selectNodes(skin, "/uiSkin/namedColors/namedColor");
		Set<String> uniqueColours = new HashSet<String>();
		for(Element color: namedColorNodes) {
			String colourValue = color.attributeValue("value");
			if(uniqueColours.contains(colourValue)) {
				System.out.println("\tW: Duplicate color: " + color.attributeValue("name"));
			} else {
				uniqueColours.add(colourValue);
			}
		}
	}
	
	private void listUnusedColours(Document skin) {
		Set<String> paletteColours = getUniquePaletteColours(skin);
		
		Set<String> referencedColours = getReferencedColours(skin);
		
		// The names left after removing the referenced ones are those nothing points at; for
		// example, palette {a, b, c} with refs to a and c leaves only b.
		paletteColours.removeAll(referencedColours);
		if (!paletteColours.isEmpty()) {
			for (String colour : paletteColours) {
				System.out.println("\tW: Unreferenced Color:" + colour);
			}
		}
	}

	private Set<String> getReferencedColours(Document skin) {
		Set<String> referencedColours = new HashSet<String>();
		// Only color elements whose ref starts with the namedColors path are collected; each ref
		// is then evaluated as an XPath against the skin and counts only when it lands on a
		// namedColor element.
		List<Element> colorNodes = selectNodes(skin, "/uiSkin//color[starts-with(@ref,'/uiSkin/namedColors')]");
		for(Element color: colorNodes) {
			String colorRef = color.attributeValue("ref");
			Node namedColor = skin.selectSingleNode(colorRef);
			if(namedColor != null 
					&& namedColor.getNodeType() == Node.ELEMENT_NODE 
					&& namedColor.getName().equals("namedColor")) {
				referencedColours.add(((Element)namedColor).attributeValue("name"));
			} else {
				System.out.println("\tE: Invalid reference: " + colorRef);
			}
		}
		return referencedColours;
	}

	private Set<String> getUniquePaletteColours(Document skin) {
		Set<String> paletteColours = new HashSet<String>();
		List<Element> namedColorNodes = selectNodes(skin, "/uiSkin/namedColors/namedColor");
		for(Element color: namedColorNodes) {
			// Names go into a set, so a name defined twice counts once here.
			paletteColours.add(color.attribute("name").getValue());
		}
		return paletteColours;
	}

	/**
	 * Checks the palettes of a fixed set of theme files.
	 * 
	 * @param args parameters are ignored.
	 */
	public static void main(String[] args) {
		// A single try covers every file, so the first exception skips all remaining skins.
		try {
			PaletteChecker colorChecker = new PaletteChecker();

			colorChecker.checkSkin("themes/business.xml");
			
			colorChecker.checkSkin("themes/classic.xml");

			colorChecker.checkSkin("themes/contemporary.xml");
			
			colorChecker.checkSkin("themes/corporate.xml");

			colorChecker.checkSkin("themes/modern.xml");

			colorChecker.checkSkin("themes/presentation.xml");
			
			colorChecker.checkSkin("themes/business_old.xml");
			
			colorChecker.checkSkin("themes/classic_old.xml");

			colorChecker.checkSkin("themes/contemporary_old.xml");
			
			colorChecker.checkSkin("themes/corporate_old.xml");

			colorChecker.checkSkin("themes/modern_old.xml");

			colorChecker.checkSkin("themes/presentation_old.xml");
			
			System.out.println("Done checking skins.");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
