package com.calrovio.hplus.data.blacklist;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * 
 * This class is utility to spilt a string
 *
 */
public class BlackListUtility {

	public static int SPLIT_STRING_WORD_COUNT = 8;

	
	/**
	 * checks if the source has at most SPLIT_STRING_WORD_COUNT tokens. If so it returns null with out any processing.
	 * Else splits the given string with token saperator into overlapping substrings of SPLIT_STRING_WORD_COUNT consecutive tokens each.
	 * @param source - Source text that would be spilt.
	 * @return Splited string array
	 */
	public static String[] getSplitString(String source) {
		if (source == null || source.length() <= 0) {
			throw new RuntimeException("Invalid source");
		}
		String[] retArray = null;

		StringTokenizer st = new StringTokenizer(source, BlackListProcessor.TOKEN_SEPARATORS);
		if(st.countTokens() <= SPLIT_STRING_WORD_COUNT){
			return null;
		}
		ArrayList<String> subString = new ArrayList<String>();
		ArrayList<String> retArr = new ArrayList<String>();

		int index = 0;

		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			subString.add(token);
			if (index++ < SPLIT_STRING_WORD_COUNT) {
				retArr.add(token);
			}
		}
		index = subString.size() - SPLIT_STRING_WORD_COUNT + 1;
		retArray = new String[index];
		retArray[0] = getString(retArr);
		for (int count = 1; count < index; count++) {
			retArr.remove(0);
			retArr.add(subString.get(SPLIT_STRING_WORD_COUNT + count - 1));
			retArray[count] = getString(retArr);
		}
		return retArray;
	}

	private static String getString(ArrayList<String> subString) {
		StringBuilder sb = new StringBuilder();

		for (String s : subString) {
			sb.append(s).append(" ");
		}
		return sb.toString().trim();
	}

}
