/*
 * Holds one stop combination text, the distinct parts it splits into (kept sorted in a TreeSet)
 * and the entity ids linked to it. The one-argument constructor splits the text at once. The
 * two-argument constructor leaves the parts null, so that buildStopDescriptor can later tokenize
 * them with separators the caller chooses; buildStopDescriptor refuses to run once parts exist.
 */
package com.calrovio.hplus.data.blacklist.tfp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class TFPXMLStopDescriptor {
	String            stopCombination = null;
	TreeSet<String>      stopDescriptor = null;
	ArrayList<Integer> entitiesAssociated = null;
	
	StringBuilder approximateMatchText = new StringBuilder();
	
	public static final String  FS = ",";

	public TFPXMLStopDescriptor(String stopCombination)
	{
		this.stopCombination = stopCombination;
		
		this.stopDescriptor = new TreeSet<String>();
		// The parts are trimmed and deduplicated, so "B", " A" and "B " give the set {A, B}; a
		// text made only of separator matches splits into zero parts and throws, and a null text
		// throws NullPointerException.
		String descriptorArray[] = stopCombination.split(BlackListSearcherTFPFuzzySearch.STOP_COMBINATION_SPLIT);
		if(descriptorArray!=null && descriptorArray.length>0)
		{
			for(String s : descriptorArray)
			{
				s = s.trim();
				if(this.stopDescriptor.add(s));
			}
		}
		else
		{
			throw new RuntimeException("Unexpected descriptor array  "+stopCombination);
		}
	}
	
	public TFPXMLStopDescriptor(String stopCombination, ArrayList<Integer> entitiesAssociated)
	{
		this.stopCombination = stopCombination;
		this.entitiesAssociated = entitiesAssociated;
	}
			
	public void buildStopDescriptor(HashMap<String, Integer> lookupTable, String tokenSeparators) throws Exception
	{
		if(this.stopCombination==null)
			throw new Exception("Invalid stop combination text !!");
		
		// Guards the one-way build: a descriptor made by the one-argument constructor, or one
		// already built, is rejected.
		if(this.stopDescriptor!=null)
			throw new Exception("Already built !!");
		
		if(tokenSeparators==null)
			throw new Exception("No valid token separators !!");
		
		if(lookupTable==null)
			throw new Exception("Not valid lookup table !!");
		
		if(this.entitiesAssociated==null || this.entitiesAssociated.isEmpty())
			throw new Exception("No valid entities belong to this stop combination!!");
		
		// Each character of tokenSeparators acts as a delimiter; empty tokens are skipped, and
		// duplicate tokens collapse in the set.
		StringTokenizer st = new StringTokenizer(this.stopCombination, tokenSeparators);
		
		this.stopDescriptor = new TreeSet<String>();
		
		while(st.hasMoreTokens())
		{
			String token = st.nextToken();
			if(this.stopDescriptor.add(token))
			{
			}
		}
	}
	
	public String getApproximateMatchText()
	{
		// The builder starts empty and nothing in this class fills it, so the result is the
		// bracketed combination followed by a fixed suffix, for example "[A B]" and then the
		// suffix.
		if(approximateMatchText!=null)
			return 	approximateMatchText.toString().trim()
					+"["+stopCombination+"]"
					+"\u001f$AX$\u001f$";
		else
			return "";
	}
	
	public String toString()
	{
		// With parts {A, B}, ids [1, 2] and combination "A B", this builds "A,B:::[1, 2]:::A B".
		StringBuilder sb = new StringBuilder();
		if(stopDescriptor!=null)
		{
			Iterator<String> i = stopDescriptor.iterator();
			int j = 0;
			while(i.hasNext())
				sb.append(j++==0?i.next().toString():FS+i.next().toString());
		}
		sb.append(":::");
		sb.append(this.entitiesAssociated.toString());
		if(stopCombination!=null)
			sb.append(":::").append(stopCombination);
		return sb.toString();
	}
	
	public String getStopCombinationText()
	{
		return this.stopCombination;
	}
	
	public int compareTo(Object t)
	{
		// Orders by combination text ignoring case; an argument of any other type throws
		// ClassCastException.
		TFPXMLStopDescriptor tfp = (TFPXMLStopDescriptor)t;
		return this.getStopCombinationText().compareToIgnoreCase(tfp.getStopCombinationText());
	}
	
	public ArrayList<Integer> getEntitiesAssociated()
	{
		return this.entitiesAssociated;
	}
	

	public static void main(String[] args) throws Exception
	{
	}

	public void setEntitiesAssociated(ArrayList<Integer> tmpEntities)
	{
		// Stores the caller's list itself, so later changes to that list show through here.
		this.entitiesAssociated = tmpEntities;
		
	}
}
