/*
 * Parses a synonym document with SAX inside the constructor and keeps, per trimmed key, the
 * trimmed word texts nested under it, in document order. Each synonym start tag puts its fresh
 * list into the map before any word is read, so endElement fills the stored list directly, and the
 * text buffer restarts at every start tag. getKeySynonyms hands out the map itself, not a copy.
 */
package com.calrovio.hplus.data.blacklist.tfp;

import com.calrovio.hplus.data.blacklist.BlackListProcessor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects each synonym element of SYNONYMS.XML: its key and the word values nested inside it.
 */
public class TFPXMLParserSynonyms extends DefaultHandler
{
	private HashMap<String,ArrayList<String>> keySynonyms = new HashMap<String,ArrayList<String>>();

	private String            tmpValue;
	private ArrayList<String> tmpWords;

	public TFPXMLParserSynonyms(InputStream ip) throws Exception
	{
		SAXParserFactory 	factory   = SAXParserFactory.newInstance();
		// external entities and DTDs are never resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser 			parser    = factory.newSAXParser();
		parser.parse(ip, this);
		BlackListProcessor.log("TFPXMLParserSynonyms >> synonym keys parsed " + keySynonyms.size());
	}

	public void startElement(String uri, String localName, String elementName, Attributes atts) throws SAXException
	{
		tmpValue = "";
		if(elementName.equals("synonym"))
		{
			tmpWords = new ArrayList<String>();
			// A repeated key replaces the earlier list, keeping only the words read after it.
			keySynonyms.put(atts.getValue("key").trim(), tmpWords);
		}
	}

	public void endElement(String uri, String localName, String element) throws SAXException
	{
		if(element.equals("word"))
			tmpWords.add(tmpValue.trim());
	}

	public void characters(char[] ch, int start, int length) throws SAXException
	{
		// SAX may deliver one text node in several calls, so the pieces are appended rather than
		// assigned.
		this.tmpValue = this.tmpValue + new String(ch, start, length);
	}

	public HashMap<String,ArrayList<String>> getKeySynonyms()
	{
		return this.keySynonyms;
	}
}
