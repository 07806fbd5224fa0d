/*
 * Parses stop descriptor XML into a list of TFPXMLStopDescriptor objects, doing all the work in
 * the constructor so the list is ready when it returns. Each stopdescriptor start tag creates a
 * descriptor from its text attribute and a fresh id list, each entityId end tag adds one integer
 * to that list, and the stopdescriptor end tag attaches the list and appends the descriptor.
 */
package com.calrovio.hplus.data.blacklist.tfp;

import com.calrovio.hplus.data.blacklist.BlackListProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TFPXMLParserStopDesc extends DefaultHandler
{
	private InputStream input 	= null;
	
	private ArrayList<TFPXMLStopDescriptor>  stopDescriptorVector = new ArrayList<TFPXMLStopDescriptor>();
	
	/**
	 * Reset at every start tag and appended to in characters, so at an end tag it holds that leaf
	 * element's text.
	 */
	private String             tmpValue;
	private TFPXMLStopDescriptor     tmpSD;
	/**
	 * Replaced for each descriptor instead of cleared, because the descriptor keeps this list
	 * object itself rather than a copy.
	 */
	private ArrayList<Integer> tmpEntities = new ArrayList<Integer>();
	
	
	public TFPXMLParserStopDesc(InputStream ip) throws Exception 
	{
		input = ip;
		parse();
	}
	
	private SimpleDateFormat formatter =  new SimpleDateFormat("hh:mm:ss SSS a");
	
	private void log(String s)
	{
		BlackListProcessor.log(getClass().getSimpleName() + " >> " + s + " >> " + formatter.format(new Date()));
	}
	
	// called from the constructor
	private void parse() throws Exception
	{
		SAXParserFactory 	factory   = SAXParserFactory.newInstance();
		
		log("new factory instance for stop desc created!!");
		
		// Parse errors are logged and thrown on, so no partial descriptor list is handed out.
		try 
		{
			// external entities and DTDs are never resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    SAXParser 			parser    = factory.newSAXParser(); 
			log("parser parsing");
			parser.parse(input, this);
		      
		 }
		 catch (ParserConfigurationException e) 
		 {
		      log("ParserConfig error");
		      throw e;
		 }
		 catch (SAXException e) 
		 {
		      log("SAXException : xml not well formed");
		      throw e;
		 }
		 catch (IOException e) 
		 {
		      log("IO error");
		      throw e;
		 }
		 log("SD Parser parsed!!");
		 
	}
	
	public void startElement(String uri, String localName, String elementName, Attributes atts) throws SAXException 
	{
		tmpValue = "";
		if(elementName.equalsIgnoreCase("stopdescriptor"))
		{
			// A missing text attribute passes null, which makes the descriptor constructor throw
			// NullPointerException.
			String stopCombination = atts.getValue("text");
			tmpSD = new TFPXMLStopDescriptor(stopCombination);
			tmpEntities = new ArrayList<Integer>();
		}
	}
	
	public void endElement(String uri, String localName, String element) throws SAXException 
	{
		// The entityId text must be an integer, or NumberFormatException propagates out of parse.
		if(element.equals("entityId"))
			tmpEntities.add(Integer.parseInt(tmpValue));
		else if(element.equals("stopdescriptor"))
		{
			tmpSD.setEntitiesAssociated(this.tmpEntities);
			stopDescriptorVector.add(tmpSD);
		}
	}
	
	public void characters(char[] ch, int start, int length) throws SAXException 
	{
		this.tmpValue = this.tmpValue + new String(ch, start, length);
	}
	
	public ArrayList<TFPXMLStopDescriptor> getStopDescriptors()
	{
		return this.stopDescriptorVector;
	}
}
