/*
 * Holds one blacklist match: the source text, the matched text split into a source part and a
 * bracketed stop combination, the dictionary, entity number and type, fuzzy and exclusion flags,
 * and file and list ids. Two static initializers load the entity type descriptions and the entity
 * names from the database when the class is first used, so a failed or empty query stops the class
 * from loading. Matched text is set either from a combined "text [stop]" string through
 * setMatchedText or from separate parts through parseMatchedText, and both keep matchedText,
 * sourceMatchText and stopCombinationText in step.
 */
package com.calrovio.hplus.data.blacklist;

import comet.SQL;

import java.util.HashMap;

public class BlackListedEntity {
	
    private String sourceText;
    private String matchedText;
    private String stopCombinationText;
    private String sourceMatchText;
    private String dictionaryShortName;
    private boolean isFuzzy = false;
    private int entityNumber = 0;
    private int entityType = 0;
    private boolean matchExcluded;
    private String entityName;
    private int fileId = 0, listId = 0;
    /**
     * Maps a type code to its description; it is filled once by the first static block, and
     * looking up an unknown code returns null.
     */
    private static final  HashMap<Integer,String> entityTypeDescription;

    public static final int INDEX_ENTITY_NO = 0;
    public static final int INDEX_ENTITY_TYPE = 1;
    public static final int INDEX_ENTITY_LIST_ID = 2;
    public static final int INDEX_ENTITY_FILE_ID = 3;
    
    static
    {
        SQL sql = new SQL();
        // If eoq() is true right after execute, the query returned no rows, and that case is
        // treated like a failed query.
        if (!sql.execute("SELECT EntityType, Description FROM BLGWLEntityType") || sql.eoq())
            throw new RuntimeException("Query failed");
        else {
            entityTypeDescription = new HashMap<Integer,String>(6);
            while (!sql.eoq()) {
                entityTypeDescription.put(Integer.parseInt(sql.getColumn(1).trim()), sql.getColumn(2).trim());
                sql.skip();
            }
        }
    }
    
    /**
     * Maps an entity number to its name; getEntityName uses it when no name was set explicitly.
     */
    private static final  HashMap<Integer,String> entityNameMap;
    
    static
    {
        SQL sql = new SQL();
        if (!sql.execute("SELECT EntityNumber, Name FROM BLGWLEntity") || sql.eoq())
            throw new RuntimeException("Query failed");
        else {
            entityNameMap = new HashMap<Integer,String>(80000);
            while (!sql.eoq()) {
                // Names are trimmed and upper-cased, so getEntityName returns upper case unless
                // setEntityName supplied a name.
                entityNameMap.put(Integer.parseInt(sql.getColumn(1).trim()), sql.getColumn(2).trim().toUpperCase());
                sql.skip();
            }
        }
    }

	public String getEntityName() {
		if (entityName == null)
			return entityNameMap.get(entityNumber);
		return entityName;
	}

	public void setEntityName(String name) {
		this.entityName = name;
	}

	public int getFileId() {
		return fileId;
	}

	public int getListId() {
		return listId;
	}

	public int getEntityType() {
		return entityType;
	}

	public void setFileId(int fileId) {
		this.fileId = fileId;
	}

	public void setListId(int listId) {
		this.listId = listId;
	}

    public static String getGWLEntityTypeDescription(int gwlEntityType)
    {
        return entityTypeDescription.get(gwlEntityType);
    }

	@Deprecated
	public static String getEntityTypeDescription(int gwlEntityType)
    {
        return entityTypeDescription.get(gwlEntityType);
    }
	
	public boolean isMatchExcluded() {
		return matchExcluded;
	}

	public void setMatchExcluded(boolean matchExcluded) {
		this.matchExcluded = matchExcluded;
	}

	public void setSourceText(String sourceText)
    {
        this.sourceText = sourceText;
    }

    public void setDictionaryShortName(String dictName)
    {
        // The name is trimmed, so a null argument throws NullPointerException.
        this.dictionaryShortName = dictName.trim();
    }

    public void setMatchedText(String matchText)
    {
        matchedText = matchText;
        sourceMatchText = matchText;
        // Example: "ACME CORP [X Y]" has its only '[' at index 10 and ends with ']', so
        // sourceMatchText becomes "ACME CORP " (the trailing space is kept) and the stop
        // combination becomes "X Y". A '[' at index 0, or no ']' at the very end, makes the whole
        // text both the source match text and the stop combination.
        if (matchText.lastIndexOf("[") > 0 && matchText.lastIndexOf("]") == (matchText.length() -1 )) {
            if(matchText.indexOf("[") == matchText.lastIndexOf("[")) {
                sourceMatchText = matchText.substring(0, matchText.indexOf("["));
            }
            else{
                // With more than one '[' no source part is kept, but the stop combination still
                // comes from the last bracket pair.
                sourceMatchText ="";
            }
            
            setStopCombinationText(matchText.substring(matchText.lastIndexOf("[") + 1, matchText.lastIndexOf("]")));
        }
        else{
            setStopCombinationText(matchText);
        }

    }

    public void setEntityNumber(int entityNumber)
    {
        this.entityNumber = entityNumber;
    }

    public String getSourceText()
    {
        return sourceText;
    }

    public String getDictionaryShortName()
    {
        return dictionaryShortName;
    }

    public String getMatchedText()
    {
        return matchedText;
    }

    /**
     * Returns the matched text without the trailing stop combination part.
     */
    public String getSourceMatchedText()
    {
        return sourceMatchText;
    }

    public int getEntityNumber()
    {
        return entityNumber;
    }
    
    @Override
    public String toString() {
    	return "Dictionary = " + getDictionaryShortName() + " , EntityNo = " + getEntityNumber() + " , Matched Text = " + getMatchedText() + " ,isMatch Excluded "+isMatchExcluded();
    }

	public void setFuzzyMatch(boolean isFuzzy)
	{
		this.isFuzzy = isFuzzy;
	}
	
	public boolean isFuzzyMatch()
	{
		return isFuzzy;
	}
	
	
	public boolean equals(BlackListedEntity entity) {
		// Compares entity number, exclusion, fuzzy flag, matched text, source text and dictionary;
		// this entity's matched text, source text and dictionary must be non-null.
		return (entity != null && entityNumber == entity.getEntityNumber() && matchExcluded == entity.isMatchExcluded() && isFuzzy == entity.isFuzzyMatch()
				&&matchedText.equals(entity.matchedText)) && sourceText.equals(entity.sourceText) && dictionaryShortName.equals(entity.getDictionaryShortName());
	}

	/**
	 * Builds the matched text as "matchText [stopCombination]" and flags fuzzy matches by the stop combination suffix.
	 */
	public void parseMatchedText(String matchText, String stopCombination){
		// The fuzzy flag is only set when the fixed suffix is present and is never cleared here,
		// so a flag set earlier stays.
		if (stopCombination.endsWith("\u001f$AX$\u001f$")) {
			setFuzzyMatch(true);
		}
		// Builds the same "text [stop]" form that setMatchedText splits, but sourceMatchText here
		// has no trailing space.
		matchedText = matchText + " [" + stopCombination + "]";
		sourceMatchText = matchText;
		setStopCombinationText(stopCombination);
	}
	
	public void setStopCombinationText(String stopCombinationText) {
		this.stopCombinationText = stopCombinationText;
	}
	
	public String getStopCombinationText() {
		return stopCombinationText;
	}

	public void setEntityType(int entityType) {
		this.entityType = entityType;
		
	}
}
