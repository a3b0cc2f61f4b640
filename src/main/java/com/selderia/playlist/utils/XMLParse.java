/*
 * Turns a string of XML into a DOM Document with the platform's default JAXP parser, using a new
 * builder on each call.
 */
package com.selderia.playlist.utils;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses the XML answers of 7digital into DOM documents.
 */
public class XMLParse {

	private static final String TAG = "XMLParse";

	/**
	 * The DOM document of xml, or null when xml can't be parsed.
	 */
	public static Document getDomElement(String xml) {
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			// The text is read through a character reader, so no bytes are decoded and the
			// encoding declared in the XML is not used.
			is.setCharacterStream(new StringReader(xml));
			doc = db.parse(is);
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "ParserConfigurationException: " + e.getMessage());
			return null;
		} catch (SAXException e) {
			Log.e(TAG, "SAXException: " + e.getMessage());
			return null;
		} catch (IOException e) {
			Log.e(TAG, "IOException: " + e.getMessage());
			return null;
		}
		return doc;
	}
}
