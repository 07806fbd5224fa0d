/*
 * Splits a fixed-width string into fields, using a comma-separated list of widths paired with a
 * comma-separated list of type names of the same length. The constructor validates both lists and
 * sums the widths once, and parseSource then cuts each input of exactly that total length into
 * consecutive substrings.
 */
package com.calrovio.hplus.data.blacklist.tfp;

public class TFPFieldParser
{

    String size;
    String type;
    int sizeArray[];
    String typeArray[];
    int totalLength;

    public TFPFieldParser(String size, String type) throws Exception
    {
        this.size = size;
        this.type = type;
        parse();
    }

    /**
     * Both lists must be non-blank and of equal length. A list made only of commas, such as ",",
     * splits to zero elements and is rejected, and a non-numeric width throws
     * NumberFormatException from parseInt.
     */
    private void parse() throws Exception
    {
        if (size == null || size.trim().equals(""))
        {
            throw new Exception("invalid size !!" + type + "," + size);
        }
        if (type == null || type.trim().equals(""))
        {
            throw new Exception("invalid type !!" + type + "," + size);
        }
        typeArray = type.split(",");
        if (typeArray == null || typeArray.length <= 0)
        {
            throw new Exception("invalid type -1 !!" + type + "," + size);
        }
        String sizeArrayStringArray[] = size.split(",");
        if (sizeArrayStringArray == null || sizeArrayStringArray.length <= 0)
        {
            throw new Exception("invalid size -1 !!" + type + "," + size);
        }
        sizeArray = new int[sizeArrayStringArray.length];
        for (int i = 0; i < sizeArrayStringArray.length; i++)
        {
            sizeArray[i] = Integer.parseInt(sizeArrayStringArray[i]);
        }

        if (typeArray.length != sizeArray.length)
        {
            throw new Exception("type and size don't match" + type + "," + size);
        }
        // Widths "2,1,6" sum to 9, the only input length parseSource will accept.
        totalLength = 0;
        for (int i = 0; i < sizeArray.length; i++)
        {
            totalLength += sizeArray[i];
        }
        if (totalLength <= 0)
        {
            throw new Exception("total length invalid" + type + "," + size);
        }
    }

    /**
     * With widths 2,1,6, the input "ABCDEFGHI" yields "AB", "C" and "DEFGHI"; a null input or one
     * of any other length throws.
     */
    public String[] parseSource(String s) throws Exception
    {
        if (s == null || s.length() != totalLength)
        {
            throw new Exception("Invalid source length does not match " + totalLength + "," + s);
        }

        String fieldArray[] = new String[sizeArray.length];
        int startIndex = 0;
        for (int i = 0; i < sizeArray.length; i++)
        {
            fieldArray[i] = s.substring(startIndex, startIndex + sizeArray[i]);
            startIndex += sizeArray[i];
        }

        return fieldArray;
    }

    public static void main(String args[])
    {
        try
        {
            // The empty type string makes the constructor throw, so parseSource is never reached
            // and the catch prints the exception.
            TFPFieldParser f = new TFPFieldParser("2,1,6", "");
            f.parseSource("");
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
