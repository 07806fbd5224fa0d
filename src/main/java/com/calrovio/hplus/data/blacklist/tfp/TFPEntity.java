/*
 * Holds one screened entity built from a group of fixed-format records that share an entity
 * number. buildFromRecords first checks that the group carries one consistent non-zero entity
 * number. It then fills the name from the 03 header and its 04 continuations, the listing text
 * from 10 records, the three alias texts from 15 records, and the address from 20 and 22 records,
 * with each private helper scanning the whole array for its own record type. The name and listing
 * text must be non-blank, or the build throws before aliases and address are read. The setters let
 * the same fields be filled directly, and most of them trim the value.
 */
package com.calrovio.hplus.data.blacklist.tfp;

public class TFPEntity
{

    /**
     * Display labels indexed by status code: index 0 pairs with STATUS_ACTIVE and index 1 with
     * STATUS_INACTIVE.
     */
    private static String[] statusValues = {
        "Active", "InActive"
    };
    private long entityNumber;
    private String name;
    private int entityType;
    private int sourceListing;
    private String blockedCountry;
    private String oFACListingText;
    private String aKAText;
    private String fKAText;
    private String nKAText;
    private String addressText;
    /**
     * The address fields start as empty strings so they stay non-null when no 20 record is
     * present, which equals depends on.
     */
    private String addressCity = "";
    private String addressCountry = "";
    private String addressCHIPS = "";
    private String addressSWIFT = "";
    /**
     * Status code, meant to be STATUS_ACTIVE or STATUS_INACTIVE, though setStatus accepts any int.
     */
    private int status;
    int MAX_TYPE = 5;
    public static final int STATUS_ACTIVE = 0;
    public static final int STATUS_INACTIVE = 1;

    public long getEntityNumber()
    {
        return entityNumber;
    }

    public void setEntityNumber(long entityNumber)
    {
        this.entityNumber = entityNumber;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getEntityType()
    {
        return entityType;
    }

    /**
     * Returns the source listing taken from the 03 header record.
     */
    public int getEntityListing()
    {
        return sourceListing;
    }

    public void setEntityType(int entityType)
    {
        this.entityType = entityType;
    }

    public String getBlockedCountry()
    {
        return blockedCountry;
    }

    /**
     * Because of trim, a null argument throws NullPointerException; the same holds for every
     * trimming setter.
     */
    public void setBlockedCountry(String blockedCountry)
    {
        this.blockedCountry = blockedCountry.trim();
    }

    public String getOFACListingText()
    {
        return oFACListingText;
    }

    public void setOFACListingText(String oFACListingText)
    {
        this.oFACListingText = oFACListingText;
    }

    public String getAKAText()
    {
        return aKAText;
    }

    public void setAKAText(String aKAText)
    {
        this.aKAText = aKAText.trim();
    }

    public String getFKAText()
    {
        return fKAText;
    }

    public void setFKAText(String fKAText)
    {
        this.fKAText = fKAText.trim();
    }

    public String getNKAText()
    {
        return nKAText;
    }

    public void setNKAText(String nKAText)
    {
        this.nKAText = nKAText.trim();
    }

    public String getAddressText()
    {
        return addressText;
    }

    public void setAddressText(String addressText)
    {
        this.addressText = addressText;
    }

    public String getAddressCity()
    {
        return addressCity;
    }

    public void setAddressCity(String addressCity)
    {
        this.addressCity = addressCity.trim();
    }

    public String getAddressCountry()
    {
        return addressCountry;
    }

    public void setAddressCountry(String addressCountry)
    {
        this.addressCountry = addressCountry.trim();
    }

    public String getAddressCHIPS()
    {
        return addressCHIPS;
    }

    public void setAddressCHIPS(String addressCHIPS)
    {
        this.addressCHIPS = addressCHIPS.trim();
    }

    public String getAddressSWIFT()
    {
        return addressSWIFT;
    }

    public void setAddressSWIFT(String addressSWIFT)
    {
        this.addressSWIFT = addressSWIFT.trim();
    }

    public int getStatus()
    {
        return status;
    }

    /**
     * Label for this entity's status, or null when the stored code falls outside the label array.
     */
    public String getStatusValue()
    {
        return getStatusValue(status);
    }

    /**
     * Maps a code to its label by array position: 0 gives "Active", 1 gives "InActive", and any
     * other value, such as -1 or 2, gives null instead of throwing.
     */
    public static String getStatusValue(int i)
    {
        String[] values = getStatusValues();
        if (i >= 0 && i < values.length)
        {
            return values[i];
        } else
        {
            return null;
        }
    }

    /**
     * Returns the shared static array itself, so changing an element changes the labels for every
     * entity.
     */
    public static String[] getStatusValues()
    {
        return statusValues;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    @Override
    public String toString()
    {
        // The name followed by the listing text in brackets, for example "X[Y]".
        return getName() + "[" + getOFACListingText() + "]";
    }

    /**
     * Builds the name by joining header and continuation text in record order, with nothing
     * between them. Exactly one 03 header is allowed, and any 04 continuation seen before it
     * throws. The header also supplies the blocked country, entity type and source listing.
     */
    private void getNameFromRecords(TFPRecord records[]) throws Exception
    {
        TFPRecord03 record;
        StringBuilder sb = new StringBuilder();
        boolean alreadyFound = false;
        for (int i = 0; i < records.length; i++)
        {
            if (records[i] instanceof TFPRecord03)
            {
                record = (TFPRecord03) records[i];
                if (alreadyFound)
                {
                    throw new Exception("Mutiple entity header records found !!");
                }
                alreadyFound = true;
                sb.append(record.getNameText());
                blockedCountry = record.getBlockedCountry();
                entityType = record.getEntityType();
                sourceListing = record.getEntitySource();
            }
            if (records[i] instanceof TFPRecord04)
            {
                if (!alreadyFound)
                {
                    throw new Exception("Entity header record missing !!");
                }
                sb.append(((TFPRecord04) records[i]).getContinuationNameText());
            }
        }

        name = sb.toString();
    }

    /**
     * Accepts the group only when every record has the same non-zero entity number. For numbers
     * 17, 17, 17 it stores 17 and returns true; 17 then 18, or any 0, returns false and leaves the
     * field unchanged.
     */
    private boolean checkEntityNumbers(TFPRecord records[])
    {
        long entityNumber = 0;
        long tempEntityNumber = 0;
        for (int i = 0; i < records.length; i++)
        {
            tempEntityNumber = records[i].getEntityNumber();
            if (tempEntityNumber == 0)
            {
                return false;
            }
            // The local starts at 0, and zeros were rejected just above, so 0 here means no number
            // has been taken yet.
            if (entityNumber == 0)
            {
                entityNumber = tempEntityNumber;
            } else if (entityNumber != tempEntityNumber)
            {
                return false;
            }
        }
        this.entityNumber = entityNumber;
        return true;
    }

    /**
     * Concatenates the listing text of every 10 record in array order; with none it stores an
     * empty string, which buildFromRecords then rejects.
     */
    private void getOFACText(TFPRecord records[])
    {
        TFPRecord10 record;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < records.length; i++)
        {
            if (records[i] instanceof TFPRecord10)
            {
                record = (TFPRecord10) records[i];
                sb.append(record.getOFACText());
            }
        }
        oFACListingText = sb.toString();
    }

    /**
     * Sorts 15 records into three buffers by type code: 1 goes to AKA, 2 to FKA and 3 to NKA, so a
     * type-2 record with text "X" appends "X" to the FKA text. Any other code throws, and a
     * missing kind leaves that text empty rather than null.
     */
    private void getAKA_FKA_NKA_Text(TFPRecord records[]) throws Exception
    {
        TFPRecord15 record;
        StringBuilder akaText = new StringBuilder();
        StringBuilder fkaText = new StringBuilder();
        StringBuilder nkaText = new StringBuilder();
        for (int i = 0; i < records.length; i++)
        {
            if (records[i] instanceof TFPRecord15)
            {
                record = (TFPRecord15) records[i];
                int type = record.getType();
                switch (type)
                {
                    case 1:
                        akaText.append(record.getText());
                        break;

                    case 2:
                        fkaText.append(record.getText());
                        break;

                    case 3:
                        nkaText.append(record.getText());
                        break;

                    default:
                        throw new Exception("Unnown alias type !!");
                }
            }
        }

        aKAText = akaText.toString();
        fKAText = fkaText.toString();
        nKAText = nkaText.toString();
    }

    /**
     * Copies city, CHIPS id, country and SWIFT code from 20 records without trimming. If several
     * are present the last one wins; with none, the empty defaults remain.
     */
    private void getAddressIndentification(TFPRecord records[])
    {
        TFPRecord20 record;
        for (int i = 0; i < records.length; i++)
        {
            if (records[i] instanceof TFPRecord20)
            {
                record = (TFPRecord20) records[i];
                addressCity = record.getCity();
                addressCHIPS = record.getChipsUID();
                addressCountry = record.getCountry();
                addressSWIFT = record.getSWIFT();
            }
        }
    }

    /**
     * Concatenates every 22 record's address text in array order, giving an empty string when
     * there is none.
     */
    private void getAddressText(TFPRecord records[]) throws Exception
    {
        TFPRecord22 record;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < records.length; i++)
        {
            if (records[i] instanceof TFPRecord22)
            {
                record = (TFPRecord22) records[i];
                sb.append(record.getAddressText());
            }
        }

        addressText = sb.toString();
    }

    /**
     * Runs in a fixed order: entity number check, then name, then listing text, then aliases and
     * address. A failure in a later step leaves the fields written by earlier steps in place, for
     * example the name and blocked country when the listing text is blank.
     */
    public void buildFromRecords(TFPRecord records[]) throws Exception
    {
        if (records == null || records.length <= 0)
        {
            throw new Exception("Invalid records ");
        }
        if (!checkEntityNumbers(records))
        {
            throw new Exception("Invalid entity number in records ");
        }
        getNameFromRecords(records);
        if (name == null || name.trim().length() <= 0)
        {
            throw new Exception("Invalid name records ");
        }
        getOFACText(records);
        if (oFACListingText == null || oFACListingText.trim().length() <= 0)
        {
            throw new Exception("Invalid ofac listing records ");
        } else
        {
            getAKA_FKA_NKA_Text(records);
            getAddressIndentification(records);
            getAddressText(records);
            return;
        }
    }

    /**
     * Overloads rather than overrides Object.equals, so it is chosen only when the argument's
     * static type is TFPEntity. It compares the entity number and every text field after trimming
     * both sides, and ignores type, source listing and status. Each compared field must be
     * non-null on both entities.
     */
    public boolean equals(TFPEntity other)
    {
        return other.getEntityNumber() == getEntityNumber() && other.getName().trim().equals(getName().trim()) && other.getBlockedCountry().trim().equals(getBlockedCountry().trim()) && other.getOFACListingText().trim().equals(getOFACListingText().trim()) && other.getAKAText().trim().equals(getAKAText().trim()) && other.getFKAText().trim().equals(getFKAText().trim()) && other.getNKAText().trim().equals(getNKAText().trim()) && other.getAddressText().trim().equals(getAddressText().trim()) && other.getAddressCity().trim().equals(getAddressCity().trim()) && other.getAddressCountry().trim().equals(getAddressCountry().trim()) && other.getAddressCHIPS().trim().equals(getAddressCHIPS().trim()) && other.getAddressSWIFT().trim().equals(getAddressSWIFT().trim());
    }

}
