/*
 * Holds one exclusion row: context, text, entity number and a status that indexes statusValues. It
 * can also test a source against the text's tokens. constructTreeSet splits exclusionText on
 * BlackListProcessor.TOKEN_SEPARATORS and caches the set. Both matches methods ask whether every
 * source token is in that set.
 */
package com.calrovio.hplus.data.blacklist.ex;

import com.calrovio.hplus.data.blacklist.BlackListProcessor;

import comet.StringUtility;

import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class ExclusionText {
	/**
	 * Indexed by status, so STATUS_ACTIVE gives Active and STATUS_INACTIVE gives InActive.
	 */
	private static String[] statusValues = { "Active", "InActive" };
	private String exclusionContext;
	private String exclusionText;
	private int entityNumber;
	private int status;
	public static final int STATUS_ACTIVE = 0;
	public static final int STATUS_INACTIVE = 1;
	TreeSet<String> tokenSet = null;

	public String getExclusionContext() {
		return exclusionContext;
	}

	public void setEntityNumber(int entityNumber) {
		this.entityNumber = entityNumber;
	}

	public int getEntityNumber() {
		return entityNumber;
	}

	public void setExclusionContext(String exclusionContext) {
		this.exclusionContext = exclusionContext.trim();
	}

	public String getExclusionText() {
		return exclusionText;
	}

	public void setExclusionText(String exclusionText) {
		this.exclusionText = exclusionText.trim();
	}

	public int getStatus() {
		return status;
	}

	public String getStatusValue() {
		return getStatusValue(status);
	}

	public static String getStatusValue(int index) {
		String[] values = getStatusValues();
		// An out-of-range status gives null instead of an exception.
		if (index < 0 || index >= values.length)
			return null;
		return values[index];
	}

	/**
	 * Returns the shared static array itself.
	 */
	public static String[] getStatusValues() {
		return statusValues;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String toString() {
		return "Ex Context:" + this.getExclusionContext() + " Ex Text:"
				+ this.getExclusionText() + " Ex entityNumber:"
				+ this.getEntityNumber();
	}

	/**
	 * Built on first use from the current exclusionText; later setExclusionText calls do not
	 * rebuild it.
	 */
	private TreeSet<String> constructTreeSet() {
		if (tokenSet == null) {
			TreeSet<String> tokens = new TreeSet<String>();
			StringTokenizer st = new StringTokenizer(exclusionText,
					BlackListProcessor.TOKEN_SEPARATORS);
			while (st.hasMoreTokens()) {
				tokens.add(st.nextToken().toUpperCase().trim());
			}
			tokenSet = tokens;
		}
		return tokenSet;
	}

	/**
	 * A subset test that ignores order, case and repeats. With text tokens {A, B, C}, the source
	 * {"b", "a"} matches but {"a", "d"} does not. A null or empty array never matches.
	 */
	public boolean matches(String[] source) {
		if (source == null || source.length <= 0)
			return false;
		TreeSet<String> tokens = constructTreeSet();
		for (int i = 0; i < source.length; i++) {
			if (!tokens.contains(source[i].toUpperCase().trim()))
				return false;
		}
		return true;
	}
	
	public boolean matches(String source) {
		constructTreeSet();
		if (StringUtility.isBlank(source))
			return false;
		// Runs of separator characters split the source into tokens, as in constructTreeSet;
		// leading ones are dropped first, so that no empty first token is made.
		String[] s = source.replaceFirst("^[" + Pattern.quote(BlackListProcessor.TOKEN_SEPARATORS) + "]+", "").split("["
				+ Pattern.quote(BlackListProcessor.TOKEN_SEPARATORS) + "]+");
		return matches(s);
	}

	public void deactivate() {
		this.setStatus(STATUS_INACTIVE);
	}
}
