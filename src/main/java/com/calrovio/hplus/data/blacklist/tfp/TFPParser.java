/*
 * Reads a line-based list file in which each line is a fixed-width record, and builds entities,
 * stop-combination descriptors and a token encoder table from it. The 01 record gives the creation
 * date. Records from each 03 header onward are buffered and turned into one TFPEntity when the
 * next 03 or a 31 arrives. Each 31 record reads its following 32 records straight from the same
 * reader to collect its entity list, and 51 records fill the token table. Descriptors are built
 * only after the whole file is read, so they get the complete token table.
 */
package com.calrovio.hplus.data.blacklist.tfp;

import com.calrovio.hplus.data.blacklist.BlackListProcessor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

public class TFPParser
{

    private InputStream input;
    /**
     * Static, and overwritten by each constructor from the RECORDSIZE property, so the value set
     * by one parser stays in effect for later ones.
     */
    static int recordSize = 180;
    /**
     * Also static, replaced from TOKENSEPARATORS with the current value as the default.
     */
    static String tokenSeparators = BlackListProcessor.TOKEN_SEPARATORS;
    private ArrayList<TFPEntity> entityTable;
    private HashMap<String, Integer> tokenEncoderTable;
    private ArrayList<TFPStopDescriptor> stopDescriptorVector;
    private Date creationDate;

    public TFPParser(InputStream inputStream, Properties properties) throws Exception
    {
        input = null;
        entityTable = new ArrayList<>();
        tokenEncoderTable = new HashMap<>();
        stopDescriptorVector = new ArrayList<>();
        creationDate = null;
        input = inputStream;
        // A RECORDSIZE value that is not an integer throws NumberFormatException here.
        recordSize = Integer.parseInt(properties.getProperty("RECORDSIZE", "" + recordSize));
        tokenSeparators = properties.getProperty("TOKENSEPARATORS", tokenSeparators);
        parse();
        buildStopDescriptors();
    }

    public ArrayList<TFPEntity> getEntities()
    {
        return entityTable;
    }

    public Date getCreationDate()
    {
        return creationDate;
    }

    private void parse() throws Exception
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        ArrayList<TFPRecord> pending = new ArrayList<>();
        TFPRecord recordArray[] = new TFPRecord[1];
        boolean entitiesFinished = false;
        long entityNumber = 0L;
        String record;
        // Every line must be exactly recordSize characters long; otherwise the first 50 characters
        // are logged and parsing stops with an exception.
        while ((record = reader.readLine()) != null) 
        {
            if (record.length() != recordSize)
            {
                String head = record.substring(0, Math.min(50, record.length()));
                BlackListProcessor.log("invalid record len= " + record.length() + " rec = " + head + ",recordSize = " + recordSize);
                throw new Exception("Invalid record lenth = " + record.length() + " rec = " + head + " ,recordSize = " + recordSize);
            }
            TFPRecord parsed = TFPRecord.getTFPRecord(record);
            if (parsed instanceof TFPRecord01)
            {
                creationDate = ((TFPRecord01) parsed).getCreationDate();
                if (creationDate == null)
                {
                    throw new Exception("Could not get creation date!!");
                }
                // The date record never joins an entity's record group.
                continue;
            } else
            if ((parsed instanceof TFPRecord03) || (parsed instanceof TFPRecord31))
            {
                // A 03 header or a 31 record closes the group gathered so far, so the last entity
                // is built when the first 31 arrives. Any record other than 01 that appears before
                // the first header makes this flush throw, because entityNumber is still 0.
                if (!pending.isEmpty())
                {
                    // With one pending record, toArray fills and returns the shared one-element
                    // array; with more, it allocates a new one.
                    TFPRecord[] entityRecords = pending.toArray(recordArray);
                    TFPEntity entity = new TFPEntity();
                    if (entityNumber <= 0L)
                    {
                        throw new Exception("Invalid source file !!");
                    }
                    entity.buildFromRecords(entityRecords);
                    entityTable.add(entity);
                    pending.clear();
                }
            }
            // The number is taken after the flush, so the check above tests the previous group's
            // header.
            if (parsed instanceof TFPRecord03)
            {
                entityNumber = ((TFPRecord03) parsed).getEntityNumber();
            }
            // Once a 31 is seen, no later record is buffered, so 51 and other trailing records
            // never reach an entity.
            if (parsed instanceof TFPRecord31)
            {
                entitiesFinished = true;
            }
            if (!entitiesFinished)
            {
                pending.add(parsed);
            }
            if (parsed instanceof TFPRecord31)
            {
                // Consumes the 32 lines that belong to this 31 from the reader, so the main loop
                // resumes after them.
                processTFPRecord31(reader, (TFPRecord31) parsed);
            }
            if (parsed instanceof TFPRecord51)
            {
                processTFPRecord51((TFPRecord51) parsed);
            }
        }
    }

    public ArrayList<TFPStopDescriptor> getStopDescriptors()
    {
        return stopDescriptorVector;
    }

    public HashMap<String, Integer> getTokenEncoderTable()
    {
        return tokenEncoderTable;
    }

    private void buildStopDescriptors() throws Exception
    {
        for (int i = 0; i < stopDescriptorVector.size(); i++)
        {
            TFPStopDescriptor descriptor = stopDescriptorVector.get(i);
            descriptor.buildStopDescriptor(tokenEncoderTable, tokenSeparators);
        }

    }

    /**
     * The token text must be non-blank and free of the encoder separator, and its value must be
     * positive; a repeated token text overwrites the earlier value.
     */
    private void processTFPRecord51(TFPRecord51 record) throws Exception
    {
        String tokenText = record.getTokenText();
        if (tokenText.indexOf(TFPFileProcessor.TOKEN_ENCODER_SEPARATOR) >= 0)
        {
            throw new Exception("Token contains separator String " + tokenText + "xx" + tokenText.trim() + "xx");
        }
        Integer encoderValue = record.getTokenEncoderValue();
        if (tokenText == null || tokenText.trim().equals(""))
        {
            throw new Exception("Token text invalid while building token encoder lookup table !!");
        }
        if (encoderValue == null || encoderValue.intValue() <= 0)
        {
            throw new Exception("Token encoder value invalid while building token encoder lookup table !!" + encoderValue);
        } else
        {
            tokenEncoderTable.put(tokenText, encoderValue);
            return;
        }
    }

    /**
     * All three counts must be positive. The next numberofEntityRecord lines must each be a 32
     * record, and their entity lists are appended in order, so lists of 3 and 2 entities give 5.
     */
    private void processTFPRecord31(BufferedReader reader, TFPRecord31 record) throws Exception
    {
        int entityCount = record.getEntityCount();
        int numberofEntityRecord = record.getNumberOfEntityRecords();
        int stopCombinationTextSize = record.getStopCombinationTextSize();
        if (entityCount <= 0 | numberofEntityRecord <= 0 | stopCombinationTextSize <= 0)
        {
            throw new Exception("Invalid entitycount or number of entity records " + entityCount + "," + numberofEntityRecord + ", " + stopCombinationTextSize);
        }
        String stopCombinationText = record.getStopCombinationText();
        if (stopCombinationText == null || stopCombinationText.trim().equals(""))
        {
            throw new Exception("Invalid stop combination text !!");
        }
        String totalEntities[] = null;
        for (int i = 0; i < numberofEntityRecord; i++)
        {
            String line = reader.readLine();
            if (line == null)
            {
                throw new Exception("Invalid file entry found while looking for SNCER !!");
            }
            TFPRecord parsed = TFPRecord.getTFPRecord(line);
            if (!(parsed instanceof TFPRecord32))
            {
                throw new Exception("Invalid record type found while looking for SNCER !!");
            }
            TFPRecord32 entityListRecord = (TFPRecord32) parsed;
            String entities[] = entityListRecord.getEntities();
            if (entities == null || entities.length <= 0)
            {
                throw new Exception("could not find list of entities ");
            }
            if (totalEntities == null)
            {
                totalEntities = entities;
                continue;
            }
            // Grows the combined array by copying the old entries first and then the new ones
            // after them.
            String temp[] = totalEntities;
            totalEntities = new String[temp.length + entities.length];
            System.arraycopy(temp, 0, totalEntities, 0, temp.length);
            System.arraycopy(entities, 0, totalEntities, temp.length, entities.length);
        }

        if (totalEntities == null)
        {
            throw new Exception("Total entities for " + stopCombinationText + ", is invalid ");
        } else
        {
            TFPStopDescriptor descriptor = new TFPStopDescriptor(stopCombinationText, totalEntities);
            stopDescriptorVector.add(descriptor);
            return;
        }
    }
}
