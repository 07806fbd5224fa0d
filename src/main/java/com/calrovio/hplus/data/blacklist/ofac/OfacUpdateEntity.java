/*
 * Holds one OFAC entity's number, text, file id, stop combinations and type. The stop-combination
 * array is copied on both get and set, and the setter trims each element, so callers never share
 * the internal array. The type is an index into the labels {"Individual","Entity"}, matching
 * INDIVIDUAL = 0 and ENTITY = 1.
 */
package com.calrovio.hplus.data.blacklist.ofac;

/**
 * Represents an OFAC blacklist entity and its parameters.
 */
public class OfacUpdateEntity {
	
	private int entityNumber;
	private String entityText;
	private int ofacUpdateFileId;
	private String[] stopCombinationText;
	/**
	 * Index order must stay aligned with INDIVIDUAL and ENTITY below.
	 */
	private static String[] typeOfEntityValues = {"Individual","Entity"};
	/**
	 * A new entity defaults to Individual.
	 */
	private int typeOfEntity = 0;
	
	public static int INDIVIDUAL = 0;
	public static int ENTITY = 1;
	
	/**
	 * @return the entityNumber
	 */
	public int getEntityNumber() {
		return entityNumber;
	}
	/**
	 * @return the entityText
	 */
	public String getEntityText() {
		return entityText;
	}
	/**
	 * @param entityNumber the entityNumber to set
	 */
	public void setEntityNumber(int entityNumber) {
		this.entityNumber = entityNumber;
	}
	/**
	 * @param entityText the entityText to set
	 */
	public void setEntityText(String entityText) {
		this.entityText = entityText;
	}
	/**
	 * @return the ofacUpdateFileId
	 */
	public int getOfacUpdateFileId() {
		return ofacUpdateFileId;
	}
	/**
	 * @param fileId the ofacUpdateFileId to set
	 */
	public void setOfacUpdateFileId(int fileId) {
		this.ofacUpdateFileId = fileId;
	}
	/**
	 * @return the stopCombinationText array
	 */
	public String[] getStopCombinationText() {
		// Returns null when unset, otherwise a new array; the String elements themselves are
		// immutable, so sharing them is harmless.
		String[] stopCombinationText = null;
		if (this.stopCombinationText != null) {
			stopCombinationText = new String[this.stopCombinationText.length];
			for (int i = 0; i < this.stopCombinationText.length; i++) {
				stopCombinationText[i] = this.stopCombinationText[i];
			}
		}
		
		return stopCombinationText;
	}
	/**
	 * @param stopCombinationText the stopCombinationText array
	 */
	public void setStopCombinationText(String[] stopCombinationText) {
		if (stopCombinationText == null) {
			this.stopCombinationText = null;
			return;
		}
		// A null element makes trim throw NullPointerException.
		this.stopCombinationText = new String[stopCombinationText.length];
		for(int i = 0 ; i < this.stopCombinationText.length; i++) {
			this.stopCombinationText[i] = stopCombinationText[i].trim();
		}
	}
	
	public int getTypeOfEntity() {
		return typeOfEntity;
	}
	
	public String getTypeOfEntityValue() {
		return getTypeOfEntityValue(this.typeOfEntity);
	}
	
	public static String getTypeOfEntityValue(int index) {
		String[] values = getTypeOfEntityValues();
		// Out-of-range indexes give null, e.g. 2 or -1.
		if (index >= 0 && index < values.length) {
			return values[index];
		}
		
		return null;
	}
	public static String[] getTypeOfEntityValues() {
		return typeOfEntityValues;
	}
	
	public void setTypeOfEntity(int typeOfEntity) {
		// No range check here; getTypeOfEntityValue then returns null for values other than 0 or
		// 1.
		this.typeOfEntity = typeOfEntity;
	}
	
}
