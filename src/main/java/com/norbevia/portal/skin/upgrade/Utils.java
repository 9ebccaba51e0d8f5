package com.norbevia.portal.skin.upgrade;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * Helper class for converting files.
 */
public class Utils {

	/**
	 * Output usage info
	 */
	public static void printHelp() {
		String help = "\n" + "Skeleton and Skin upgrade utility.\n";
		System.out.print(help);
	}


	/**
	 * Creates a SAX reader that doesn't resolve external entities.
	 * 
	 * @return a configured SAX reader.
	 */
	private static SAXReader createSaxReader() {
		SAXReader saxReader = new SAXReader();
		try {
			// Stops the parser from fetching external entities referenced from skin files.
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// A parser that rejects these features is still returned, only with the message
			// printed.
			System.out.println(e.getMessage());
		}
		return saxReader;
	}


	/**
	 * Loads a document from a given reader.
	 * 
	 * @param reader a String reader.
	 * 
	 * @return an instance of a document.
	 */
	public static Document loadDoc(Reader reader) {
		// Parse errors are only printed, so callers receive null instead of an exception.
		Document document = null;

		try {
			SAXReader saxReader = createSaxReader();
			document = saxReader.read(reader);
		} catch (DocumentException e) {
			System.out.println(e.getMessage());
		}

		return document;
	}

	/**
	 * Loads a document from a given string.
	 * 
	 * @param xml a String representing the document.
	 * @return an instance of a document.
	 */
	public static Document loadDocFromString(String xml) {
		// Like loadDoc, this returns null when the string is not well-formed XML.
		Document document = null;

		try {
			SAXReader saxReader = createSaxReader();
			document = saxReader.read(new StringReader(xml));
		} catch (DocumentException e) {
			System.out.println(e.getMessage());
		}

		return document;
	}

	/**
	 * Saves a document to a file.
	 * 
	 * @param document an instance of a document.
	 * @param docFileName a String representing the file name where the document will be saved.
	 */
	public static void saveDoc(Document document, String docFileName) {
		try {

			// lets write to a file
			OutputFormat format = OutputFormat.createPrettyPrint();
			
			// Pretty printing reindents the output and trims text content, so whitespace inside
			// text values is not preserved.
			XMLWriter writer = new XMLWriter(new FileWriter( new File(docFileName), StandardCharsets.UTF_8), format);
			try {
				writer.write(document);
			} finally {
				writer.close();
			}

		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
	}
}
