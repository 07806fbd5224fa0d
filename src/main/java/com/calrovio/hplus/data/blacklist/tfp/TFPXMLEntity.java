/*
 * Holds one listed entity read from a GWL XML file: its name, dates, list and source codes,
 * address parts and identifiers, all filled in through setters. When the class loads, a static
 * block runs two queries once and fills three lookup tables: source code to description, GWL list
 * id to internal list id, and internal list id to description. If either query fails, the class
 * cannot load. setListId turns a GWL id into the internal id through these tables. The listing
 * text built from all fields is made on first request and then kept, so every setter has to run
 * before it is read.
 */
package com.calrovio.hplus.data.blacklist.tfp;

import comet.SQL;

import java.util.HashMap;

public class TFPXMLEntity{
        private int entityNumber;
        private String version;
        private String lastUpdateDate;
        private String createdDate;
        private String name;
        // the list id as defined the gwl xml file, remapped to blgwllistid
        private int listId; 
        private int entityType;
        private String sourceList;
        private String affiliatedCountry;
        private String affiliatedCountryName;
        private String oFACListingText;
        private String addressCity;
        private String addressState;
        private String addressProvince;
        private String addressCountry;
        private String addressFED;
        private String addressCHIPSUID;
        private String addressSWIFT;
        private String dob;
        private String passportNum;
        private String ssn;
        private String title;
        private String address1;
        private String address2;
        private String countryName;
        private String postalCode;
        /**
         * Gathers the text from every setSdfText call rather than holding only the latest value.
         */
        private StringBuilder sdfText = new StringBuilder();

        private static final String BLANK = " ";
        private static final HashMap<String,String> sourceListMap = new HashMap<String,String>(15);
        private static final HashMap<Integer,Integer> listIdMap = new HashMap<Integer,Integer>(15);
        private static final HashMap<Integer,String> listIdDescription = new HashMap<Integer,String>(15);
        
        static{
            // A RuntimeException thrown here escapes the static initializer, so the first use of
            // the class fails with an ExceptionInInitializerError and no entity can be made.
            SQL sql = new SQL();
            if(!sql.execute("SELECT Code,Description FROM BLGWLSourceList ")){
                throw new RuntimeException("Error in query!!!!! BLGWLSourceList");
            }
            while(!sql.eoq()){
                // Codes are stored trimmed and upper-cased. That is why getSourceListDescription
                // retries a lookup in upper case.
                TFPXMLEntity.sourceListMap.put(sql.getColumn(1).trim().toUpperCase(),sql.getColumn(2).trim());
                sql.skip();
            }
            
            if(!sql.execute("SELECT ListId,GWLId,Description FROM BLGWLListId ")){
                throw new RuntimeException("Error in query!!!!! BLGWLListId");
            }
            while(!sql.eoq()){
                // Column 2 (GWLId) keys the remap table and column 1 (ListId) keys the description
                // table. A non-numeric value in either column throws NumberFormatException while
                // the class is loading.
                TFPXMLEntity.listIdMap.put(new Integer(sql.getColumn(2).trim()),new Integer(sql.getColumn(1).trim()));
                TFPXMLEntity.listIdDescription.put(new Integer(sql.getColumn(1).trim()),sql.getColumn(3).trim().toUpperCase());
                sql.skip();
            }
        }

    public int getEntityNumber(){
         return entityNumber;
    }
    public void setEntityNumber(int entityNumber){
         this.entityNumber = entityNumber;
    }
    
    public String getName(){
         return name;
    }

    public void setName(String name){
         this.name = name;
    }

    public String getVersion(){
         return version;
    }

    public void setVersion(String version){
          this.version = version;
    }

    public int getEntityType(){
         return entityType;
    }//getEntityType

    public void setEntityType(int entityType){
         this.entityType = entityType;
    }//method setEntityType


    public String getOFACListingText(){
         // The text is built once and cached. Setters called after the first call to this method,
         // to toString or to equals do not change what is returned.
         if(this.oFACListingText==null) this.prepareOFACListingText();
         return this.oFACListingText;
    }//method getOFACListingText

    public String getAddressCity(){
          return this.addressCity;
    }

    public void setAddressCity(String addressCity){
          // trim on a null argument throws NullPointerException, so this setter and the address
          // country and SWIFT setters need a non-null value.
          this.addressCity = addressCity.trim();
    }//method setAddressCity

    public String getAddressCountry(){
          return this.addressCountry;
    }//method getAddressCountry

    public void setAddressCountry(String addressCountry){
           this.addressCountry = addressCountry.trim();
    }//method setAddressCountry

    public String getAddressSWIFT(){
          return addressSWIFT;
    }//method getAddressSWIFT

    public void setAddressSWIFT(String addressSWIFT){
           this.addressSWIFT = addressSWIFT.trim();
    }//method setAddressSWIFT

    public String toString(){
        return getName()+"["+getOFACListingText()+"]";
   }

    /**
     * Takes a TFPXMLEntity parameter, so it overloads equals and does not replace Object.equals.
     * It matches on entity number plus trimmed listing text, and it builds the listing text for
     * both entities if needed.
     */
    public boolean equals(TFPXMLEntity e){
        return (e.getEntityNumber()==this.getEntityNumber())&&
        (e.getOFACListingText().trim().equals(this.getOFACListingText().trim()));
    }

    public String getLastUpdateDate() {
        return lastUpdateDate;
    }//getLastUpdateDate

    public void setLastUpdateDate(String lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }//setLastUpdateDate

    public String getCreatedDate() {
        return createdDate;
    }//getCreatedDate

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }//setCreatedDate

    public int getListId() {
        return listId;
    }//getListId

    public void setListId(int gwlListId) {
        // gwlListId is boxed to Integer for the lookup. For example, a table row ListId 7 with
        // GWLId 12 turns 12 into 7.
        Integer id = listIdMap.get(gwlListId);
        if(id==null){
            // Users are alerted before the exception is thrown. The entity keeps its earlier
            // listId, which is 0 if it was never set.
            TFPXMLFileProcessor.alertUsers("Unknown List ID from GWL File "+gwlListId);
            throw new RuntimeException("Unknown List ID from GWL File");
        }else{
           this.listId = id.intValue();
        }
    }//setListId

    public void setSourceList(String sourceList) {
        this.sourceList = sourceList;
    }//setSourceList

    public String getAffiliatedCountry() {
        return affiliatedCountry;
    }//getAffiliatedCountry

    public void setAffiliatedCountry(String affiliatedCountry) {
        this.affiliatedCountry = affiliatedCountry;
    }//setAffiliatedCountry

    public String getAffiliatedCountryName() {
        return affiliatedCountryName;
    }//getAffiliatedCountryName

    public void setAffiliatedCountryName(String affiliatedCountryName) {
        this.affiliatedCountryName = affiliatedCountryName;
    }//setAffiliatedCountryName
    
    public String getAddressStateOrProvince(){
        // State wins over province. If both are null, the result is an empty string, not null.
        return (this.addressState!=null)?addressState:(this.addressProvince!=null)?this.addressProvince:"";
    }//getAddressStateOrProvince
    
    public void setAddressState(String addressState) {
        this.addressState = addressState;
    }//setAddressState

    public void setAddressProvince(String addressProvince) {
        this.addressProvince = addressProvince;
    }//setAddressProvince

    public String getAddressFED() {
        return addressFED;
    }//getAddressFED

    public void setAddressFED(String addressFED) {
        this.addressFED = addressFED;
    }//setAddressFED

    public String getAddressCHIPSUID() {
        return addressCHIPSUID;
    }//getAddressCHIPSUID

    public void setAddressCHIPSUID(String addressCHIPSUID) {
        this.addressCHIPSUID = addressCHIPSUID;
    }//setAddressCHIPSUID

    public String getDob() {
        return dob;
    }//getDob

    public void setDob(String dob) {
        this.dob = dob;
    }//setDob

    public String getPassportNum() {
        return passportNum;
    }//getPassportNum

    public void setPassportNum(String passportNum) {
        this.passportNum = passportNum;
    }//setPassportNum

    public String getSsn() {
        return ssn;
    }//getSsn

    public void setSsn(String ssn) {
        this.ssn = ssn;
    }//setSsn

    public String getTitle() {
        return title;
    }//getTitle

    public void setTitle(String title) {
        this.title = title;
    }//setTitle

    public String getAddress1() {
        return address1;
    }//getAddress1

    public void setAddress1(String address1) {
        this.address1 = address1;
    }//setAddress1

    public String getAddress2() {
        return address2;
    }//getAddress2

    public void setAddress2(String address2) {
        this.address2 = address2;
    }//setAddress2

    public String getCountryName() {
        return countryName;
    }//getCountryName

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }//setCountryName

    public String getPostalCode() {
        return postalCode;
    }//getPostalCode

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }//setPostalCode

    public String getSdfText() {
        return this.sdfText.toString();
    }//getSdfText

    public void setSdfText(String sdfText) {
        // Each call appends its text plus a blank. Calls with "a" and then "b" leave "a b ".
        this.sdfText.append(sdfText).append(BLANK);
    }//setSdfText
    
    /**
     * Name, created date, source and list are always written, and StringBuilder prints a null
     * value among them as "null". The other parts appear only when their field is set. For
     * example, name "N1", created "C1", source "s1" (table code "S1", description "D1") and list
     * description "L4" give "N1 Created : C1 Source : D1 List : L4 " before any optional parts.
     */
    private void prepareOFACListingText(){
        StringBuilder sb = new StringBuilder();
        sb.append(this.name).append(BLANK);
        sb.append("Created : ").append(this.createdDate).append(BLANK);
        // The raw code is looked up here. A code with a missing description, or a null code, is
        // written as "null".
        sb.append("Source : ").append(getSourceListDescription(this.sourceList)).append(BLANK);
        sb.append("List : ").append(getListIdDescription(this.listId)).append(BLANK);
        if(this.countryName!=null) sb.append("Country : ").append(this.countryName).append(BLANK);
        if(this.affiliatedCountryName!=null) sb.append("AFF : ").append(this.affiliatedCountryName).append(BLANK);
        if(this.address1!=null) sb.append("ADDR : ").append(this.address1).append(BLANK);
        if(this.address2!=null) sb.append(this.address2).append(BLANK);
        if(this.addressCity!=null) sb.append(this.addressCity).append(BLANK);
        if(this.addressState!=null||this.addressProvince!=null)
              sb.append(getAddressStateOrProvince()).append(BLANK);
        if(this.addressCountry!=null)
            sb.append(this.addressCountry).append(BLANK);
        if(this.postalCode!=null) sb.append(this.postalCode).append(BLANK);
        if(this.title!=null) sb.append("Title : ").append(this.title).append(BLANK);
        if(this.addressFED!=null) sb.append("ABA : ").append(this.addressFED).append(BLANK);
        if(this.addressCHIPSUID!=null)
            sb.append("UID : ").append(this.addressCHIPSUID).append(BLANK);
        if(this.addressSWIFT!=null)
            sb.append("BIC : ").append(this.addressSWIFT).append(BLANK);
        if(this.dob!=null) sb.append("DOB : ").append(this.dob).append(BLANK);
        if(this.passportNum!=null) sb.append("Passport # : ").append(this.passportNum).append(BLANK);
        if(this.ssn!=null) sb.append("SSN : ").append(this.ssn).append(BLANK);
        if(this.sdfText.length()>0)
          sb.append(this.getSdfText()).append(BLANK);
        this.oFACListingText = sb.toString();
    }//prepareOFACListingText

    public String getSourceList() {
        return sourceList;
    }//getSourceList
    
    /**
     * The exact code is tried first, then the upper-cased one to match the upper-cased keys. A
     * null code has no description. Codes are not trimmed here, so padded codes find no
     * description.
     */
    private static String getSourceListDescription(String sourceList){
        String s = sourceListMap.get(sourceList);
        if(s!=null || sourceList==null) return s;
        else{
            return sourceListMap.get(sourceList.toUpperCase());
        }
    }//getSourceListDescription
    
    /**
     * Keyed by the internal ListId, the value getListId returns, not by the GWL id. An unknown id
     * gives null.
     */
    public static String getListIdDescription(int listId){
        return listIdDescription.get(listId);
    }//getListIdDescription

 }//TFPXMLEntity
