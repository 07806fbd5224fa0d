package com.calrovio.hplus.data.blacklist.tfp;

import com.calrovio.hplus.data.blacklist.BlackListProcessor;
import com.calrovio.hplus.data.blacklist.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Holds a stop combination's text, its encoded descriptor and the entities it belongs to. A
 * repeated token is encoded as a negative multiple, so the descriptor stays a set of distinct
 * ints. For example, the tokens encoding to 5, 5, 5 and 7 build the set {-10, -5, 5, 7}.
 */
public class TFPStopDescriptor implements Comparable{
    
    String stopCombination = null;
    TreeSet<Integer> stopDescriptor = null;
    String[] entitiesAssociated = null;
    ArrayList<Integer> matchedTokenEncoders = null;
    HashMap<Integer,Integer> matchedTokenEncodersTable=null;
    ArrayList<String> stopCombinationTokens = null; // elements of the stopcombination
    StringBuilder approximateMatchText = new StringBuilder();
    
    public static final int TOKENS_EXPECTED = 3;
    public static final String RS = "\036";
    public static final String FS = ",";
    
    
    public TFPStopDescriptor(String stopCombination,String entitiesStr,String stopDescriptorStr) throws Exception{
        this(stopCombination,stopDescriptorStr);
        this.entitiesAssociated = entitiesStr.split(FS);
        if(entitiesAssociated!=null&&entitiesAssociated.length>0){
            // do nothing
        }else{
            throw new Exception("Unexpected entities associated "+entitiesStr);
        }
    }//TFPStopDescriptor - Constructor
    
    public TFPStopDescriptor(String stopCombination,String stopDescriptorStr) throws Exception{
      this.stopCombination = stopCombination;
      this.stopDescriptor = new TreeSet<Integer>();
      String[] descriptorArray = stopDescriptorStr.split(FS);
      if(descriptorArray!=null&&descriptorArray.length>0){
          HashMap<Integer,Integer> occurrences = new HashMap<Integer,Integer>();
          for(int i=0;i<descriptorArray.length;i++){
              // Every comma-separated field must parse as an int after trimming, or
              // NumberFormatException is thrown. This input is normally the descriptor written by
              // getDataAsStream. Its values are already distinct, so each is added once and the
              // set is rebuilt exactly.
              Integer encodedValue = new Integer(descriptorArray[i].trim());
              // add the encoded value to the stopdescriptor
              // if successful that mean first time this
              // encoded value was encountered and if not
              // successful that mean previous occurrences of 
              // this encoded value have the same number as the
              // encoded value - 1. Negate and add.
              // now if a new occurrence happens, this encoded
              // value will not be able to be added to the set
              // hence negate encoded_value * number of occurrences
              // and add. the number of occurrences here should be
              // the number of occurrences including this one.
              // If the occur > 1 then only follow the below procedure
              if(stopDescriptor.add(encodedValue)){
                  occurrences.put(encodedValue,new Integer(1));
              }else{
                  int times = occurrences.get(encodedValue).intValue();
                  // The k-th repeat of value v adds -(k-1)*v. With v=5, the second occurrence adds
                  // -5 and the third adds -10.
                  Integer temp = new Integer(-(times)*encodedValue.intValue());
                  stopDescriptor.add(temp);
                  times++;
                  occurrences.put(encodedValue,new Integer(times));
              }
          }// iterate
          makeStopCombinationTokens();
      }else
        throw new Exception("Unexpected descriptor array  "+stopDescriptorStr);
    }//TFPStopDescriptor - Constructor
    
    private void makeStopCombinationTokens(){
        if(this.stopCombination!=null&&this.stopCombination.trim().length()>0){
           StringTokenizer st = new StringTokenizer(stopCombination,BlackListProcessor.TOKEN_SEPARATORS);
           this.stopCombinationTokens = new ArrayList<String>();
           while(st.hasMoreTokens()){
               String token = st.nextToken().trim();
               if(token!=null&&token.length()>0)this.stopCombinationTokens.add(token);
           }// while loop
        }//valid combination
    }//makeStopCombinationTokens
   
    public TFPStopDescriptor(String stopCombination, String[] entitiesAssociated){
        this.stopCombination  = stopCombination;
        this.entitiesAssociated = entitiesAssociated;
    }//TFPStopDescriptor - Constructor

    /**
     * Each call grows the array by one and copies it. The number is stored as decimal text, and
     * duplicates are not checked.
     */
    public void addEntity(int entityNumber){
       if(this.entitiesAssociated!=null){ // on the 2nd and more entities the is not null
           String[] oldEntities = entitiesAssociated;
            entitiesAssociated = new String[entitiesAssociated.length+1];
            System.arraycopy(oldEntities,0,entitiesAssociated,0,oldEntities.length);
           entitiesAssociated[entitiesAssociated.length-1] = ""+entityNumber;
       }else{
           entitiesAssociated = new String[1]; // the first entity for this stop desc
           entitiesAssociated[0] = ""+entityNumber;
       }
    }//addEntity

    public void buildStopDescriptor(HashMap<String,Integer> lookupTable,String tokenSeparators) throws Exception{
        if(this.stopCombination==null) throw new Exception ("Invalid stop combination text !!");
        // A descriptor can be built only once. A second call throws, whether the first came from
        // this method or from a parsing constructor.
        if(this.stopDescriptor!=null) throw new Exception("Already built !!");
        if(tokenSeparators==null) throw new Exception("No valid token separators !!");
        if(lookupTable==null) throw new Exception("Not valid lookup table !!");
        if(this.entitiesAssociated!=null&&this.entitiesAssociated.length>0){
           // This tokenizes with the separators passed in. stopCombinationTokens is filled only by
           // the parsing constructor, using BlackListProcessor.TOKEN_SEPARATORS.
           StringTokenizer st = new StringTokenizer(stopCombination,tokenSeparators);
           stopDescriptor = new TreeSet<Integer>();
           HashMap<Integer,Integer> occurrences = new HashMap<Integer,Integer>();
           while(st.hasMoreTokens()){
              String token = st.nextToken();
              // Tokens are trimmed before lookup. Any token missing from the table aborts the
              // whole build.
              Integer encodedValue = lookupTable.get(token.trim());
              if(encodedValue==null){
                  throw new Exception("Token not present in lookup table "+token+","+stopCombination);
              }
              /* add the encoded value to the stopdescriptor
              if successful that mean first time this
              encoded value was encountered and if not
              successful that mean previous occurrences of
              this encoded value have the same number as the
              encoded value - 1. Negate and add.
              now if a new occurrence happens, this encoded
              value will not be able to be added to the set
              hence negate encoded_value * number of occurrences
              and add. the number of occurrences here should be
              the number of occurrences including this one.
              If the occur > 1 then only follow the below procedure*/
             if(stopDescriptor.add(encodedValue)){
                  occurrences.put(encodedValue, new Integer(1));
             }else{
                  // oops we have a occurrence that was already in set 
                  // put the -ve of this occurrence count * encodedValue
                  // back in the set
                  // then increment the occurence count by 1 above the
                  // current level and new occurrence count for this
                  // encoded value to occurence
                  int times = occurrences.get(encodedValue).intValue();
                  Integer temp = new Integer(-(times)*encodedValue.intValue());
                  stopDescriptor.add(temp);
                  times++;
                  occurrences.put(encodedValue,new Integer(times));
             }
           }// while loop
        }else{
            throw new Exception("No valid entities belong to this stop combination!!");
        }
    }//buildStopDescriptor


    public TreeSet<String> buildTreeSetOfEntitiesAssociated(){
        TreeSet<String> entities = new TreeSet<String>();
         entities.addAll(Arrays.asList(entitiesAssociated));
        return entities;
    }//buildTreeSetOfEntitiesAssociated
    
    /**
     * The text gets the bracketed combination appended, followed by a fixed marker wrapped in
     * unit-separator characters.
     */
    public String getApproximateMatchText(){
        String s = "";
        if(approximateMatchText!=null){
            s = approximateMatchText.toString().trim()+"["+stopCombination+"]"+"\u001f$AX$\u001f$";
        }
        return s;
    }

    /**
     * Returns the entities only when every element of this stop descriptor is in the source
     * descriptor. Repeat markers must be present too, so the source needs at least as many copies
     * of each token. A null or empty source gives null.
     */
    public String[] matchASourceDescriptor(TreeSet<Integer> sourceDescriptor) throws Exception{
        if(sourceDescriptor==null||sourceDescriptor.isEmpty()) return null;
        if(this.stopDescriptor!=null&&!stopDescriptor.isEmpty()){
            if(this.entitiesAssociated!=null&&this.entitiesAssociated.length>0){
            Iterator<Integer> it = this.stopDescriptor.iterator();
            /* now for the given source descriptor check whether all
            integers exist in this stop descriptor
            if so return the entities associated with this stop descriptor */
              if(matchedTokenEncoders==null){
                  matchedTokenEncoders = new ArrayList<Integer>();
                  matchedTokenEncodersTable = new HashMap<Integer,Integer>();
              }else{
                  matchedTokenEncoders.clear();
                  matchedTokenEncodersTable.clear();
              }
                while(it.hasNext()){
                   Integer i = it.next();
                   if(!sourceDescriptor.contains(i))
                       return null;
                   else{
                       matchedTokenEncoders.add(i);
                       matchedTokenEncodersTable.put(i,i);
                   }
                }// while loop for all integers
               // The returned array is the internal one, not a copy.
               return this.entitiesAssociated;
            }else{
             throw new Exception("No valid entities belong to this stop combination!!");
            }
        }else{
            throw new Exception("stop descriptors not yet build for this stop combination ");
        }
    }//matchASourceDescriptor

    /**
     * The format is descriptor:::entities:::text, with sections skipped when null.
     */
    public String toString(){
        StringBuilder sb = new StringBuilder();
        if(this.stopDescriptor!=null){
           Iterator<Integer> it = this.stopDescriptor.iterator();
           Integer j = 0;
           while(it.hasNext()){
             Integer i = it.next();
             sb.append((j++)==0?i.toString():","+i.toString());
           }
        }
        sb.append(":::");
        if(this.entitiesAssociated!=null){
          for(int i=0;i<this.entitiesAssociated.length;i++){
               sb.append(i==0?entitiesAssociated[i]:","+entitiesAssociated[i]);
          }
        }
        if(this.stopCombination!=null){
            sb.append(":::").append(this.stopCombination);
        }
        return sb.toString();
    }//toString

    public String getStopCombinationText(){
        return this.stopCombination;
    }//getStopCombinationText
    
    
public String getStopDescriptor(){
        StringBuilder sb = new StringBuilder();
        if(this.stopDescriptor!=null){
           Iterator<Integer> it = this.stopDescriptor.iterator();
           Integer j = 0;
           while(it.hasNext()){
             Integer i = it.next();
             sb.append((j++)==0?i.toString():","+i.toString());
           }
        }
        return sb.toString();
    }//getStopDescriptor
    
    /**
     * Layout is text RS descriptor RS entities, with commas inside the last two fields. For
     * example, "A B" with descriptor {-5,5} and entity 12 gives "A B\036-5,5\03612". Text
     * containing RS is rejected because it would shift the fields.
     */
    public String getDataAsStream() throws Exception{
        if(this.stopCombination==null) throw new Exception ("Invalid stop combination text !!");
        if(this.stopDescriptor==null) throw new Exception ("Not built yet !!");
        if(this.entitiesAssociated!=null&&this.entitiesAssociated.length>0){
        if(this.stopCombination.indexOf(RS)>=0) throw new Exception("Invalid stop combination, it contains separators !!");
        StringBuilder sb = new StringBuilder();
        sb.append(this.stopCombination).append(RS);
        Iterator<Integer> it = this.stopDescriptor.iterator();
        int j = 0;
        while(it.hasNext()){
           Integer i = it.next();
           if(j++>0)
           sb.append(FS).append(i.toString());
           else sb.append(i.toString());
        }//while
        sb.append(RS);
        for(j = 0;j<this.entitiesAssociated.length;j++){
            if(j>0)
               sb.append(FS).append(this.entitiesAssociated[j]);
            else sb.append(this.entitiesAssociated[j]);
        }//for
        return sb.toString();
        }else{
        throw new Exception("No valid entities belong to this stop combination!!");
        }
    }//getDataAsStream


    public int compareTo(Object t){
        TFPStopDescriptor tfp = (TFPStopDescriptor) t;

        // Ordering ignores case, matching equals.
        return this.getStopCombinationText().compareToIgnoreCase(tfp.getStopCombinationText());
    }//compareTo

    /**
     * This checks only that each of d's entities is among this descriptor's, not the other way
     * round.
     */
    private boolean compareEntities(TFPStopDescriptor d){
        TreeSet<String> entitySet =  this.buildTreeSetOfEntitiesAssociated();
        String[] entities = d.getEntitiesAssociated();
        for(int i=0;i<entities.length;i++){
            if(!entitySet.contains(entities[i])){
                return false;
            }//entity found
        }//all entities
        return true;
    }//compareEntities

    /**
     * This overloads equals rather than overriding equals(Object), so hash-based collections still
     * compare by identity.
     */
    public boolean equals(TFPStopDescriptor d){
        if(d.getStopCombinationText().equalsIgnoreCase(this.getStopCombinationText())){
            return compareEntities(d);
        }else{
            return false;
        }
    }//equals

    public String[] getEntitiesAssociated(){
        return this.entitiesAssociated;
    }//getEntitiesAssociated
    
    public ArrayList<Integer> getMatchedTokenEncoders(){
        return this.matchedTokenEncoders;
    }//getMatchedTokenEncoders
    /**
     * Encoders come out in ascending descriptor order, not source order. Keys are the decimal text
     * of each encoder, negative repeat markers included.
     */
    public String getMatchedTextFromSource(HashMap<String,String> reverseMapTable){
        ArrayList<Integer> tokenEncoders = getMatchedTokenEncoders();
        String matchedText = null;
        if(tokenEncoders!=null&&!tokenEncoders.isEmpty()){
            StringBuilder sb = new StringBuilder();
            for(int i=0;i<tokenEncoders.size();i++){
                Integer x = tokenEncoders.get(i);
                String s = reverseMapTable.get(""+x);
                if(StringUtility.isWhite(s)){
                    BlackListProcessor.log("In matched text reverse lookup failed !!");
                    return null;
                }
                sb.append(s).append(" ");
            }
           matchedText = sb.toString();
        }//valid tokenEncoders
       return matchedText;
    }//getMatchedTextFromSource
    
    public String getMatchedTextFromSource(HashMap<String,String> reverseMapTable,ArrayList<Integer> sourceTable,boolean approximate){
        if(approximate){
            return getApproximateMatchText();
        }else{
            return getMatchedTextFromSource(reverseMapTable,sourceTable);
        }
    }//getMatchedTextFromSource
    
    /**
     * Must follow a matchASourceDescriptor call, since matchedTokenEncodersTable is null before
     * that. The output keeps source order, lists each matched encoder once and ends with the
     * bracketed stop combination.
     */
    public String getMatchedTextFromSource(HashMap<String,String> reverseMapTable,ArrayList<Integer> sourceTable){
        String matchedText = null;
        if(sourceTable!=null&&!sourceTable.isEmpty()){
           StringBuilder sb = new StringBuilder();
           HashMap<Integer,Integer> seen = new HashMap<Integer,Integer>();
           for(int i=0;i<sourceTable.size();i++){
               Integer x = sourceTable.get(i);
               // A source encoder is used only when it is part of the last match.
               if(seen.get(x)==null&&this.matchedTokenEncodersTable.get(x)!=null){
                   seen.put(x,x);
                   String s = reverseMapTable.get(""+x);
                   // A blank reverse lookup for any encoder discards the whole result.
                   if(StringUtility.isWhite(s)){
                       BlackListProcessor.log("In matched text reverse lookup failed !!");
                       return null;
                   }
                  sb.append(s).append(" ");
               }
           }//for
           matchedText = sb.toString()+"["+this.stopCombination+"]";
           
        }//valid source table
        return matchedText;
    }//getMatchedTextFromSource
    
    private static TFPStopDescriptor constructStopDescriptor(String line) throws Exception{
        // The line must hold at least two fields split on a literal '|': the text, then the
        // descriptor.
        String s[] = line.split("\\|");
        TFPStopDescriptor sd = new TFPStopDescriptor(s[0],s[1]);
        sd.addEntity(10000);
         return sd;
    }//constructStopDescriptor

    private static ArrayList<String> makeList(String source){
       StringTokenizer st = new StringTokenizer(source,BlackListProcessor.TOKEN_SEPARATORS);
       ArrayList<String> al = new ArrayList<String>();
       while(st.hasMoreTokens()){
          al.add(st.nextToken().trim());
       }
       return al;
    }//makeList
    
    public static void main(String args[]) throws Exception{
    }//main
    
    
   }//TFPStopDescriptor
