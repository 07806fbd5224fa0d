/*
 * Parses a group document with SAX inside the constructor, so a built instance already holds the
 * full map from group id to its entity ids. startElement opens a new list and stores it in the map
 * at once, endElement appends to whichever list was opened last, and characters gathers the text
 * that endElement reads. tmpValue is cleared at every start tag, so it holds only the text since
 * then. Any parse or number error escapes the constructor.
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
 * Collects each group element of GROUP.XML together with the entityId values nested inside it.
 */
public class TFPXMLParserGroup extends DefaultHandler
{
	private HashMap<Integer,ArrayList<Integer>> groupEntities = new HashMap<Integer,ArrayList<Integer>>();

	private String             tmpValue;
	private ArrayList<Integer> tmpEntities;

	public TFPXMLParserGroup(InputStream ip) throws Exception
	{
		SAXParserFactory 	factory   = SAXParserFactory.newInstance();
		// external entities and DTDs are never resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser 			parser    = factory.newSAXParser();
		parser.parse(ip, this);
		BlackListProcessor.log("TFPXMLParserGroup >> groups parsed " + groupEntities.size());
	}

	public void startElement(String uri, String localName, String elementName, Attributes atts) throws SAXException
	{
		tmpValue = "";
		if(elementName.equals("group"))
		{
			tmpEntities = new ArrayList<Integer>();
			// A repeated id replaces the earlier list in the map, and the later entityIds go only
			// to the new one.
			groupEntities.put(Integer.parseInt(atts.getValue("id").trim()), tmpEntities);
		}
	}

	public void endElement(String uri, String localName, String element) throws SAXException
	{
		if(element.equals("entityId"))
			tmpEntities.add(Integer.parseInt(tmpValue.trim()));
	}

	public void characters(char[] ch, int start, int length) throws SAXException
	{
		this.tmpValue = this.tmpValue + new String(ch, start, length);
	}

	public HashMap<Integer,ArrayList<Integer>> getGroupEntities()
	{
		return this.groupEntities;
	}
}
