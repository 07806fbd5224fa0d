package com.calrovio.hplus.data.blacklist.inhouse;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calrovio.hplus.data.blacklist.BlackListSearch;
import com.calrovio.hplus.data.blacklist.BlackListedEntity;
import com.calrovio.hplus.data.blacklist.TestProcessor;

import java.util.ArrayList;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

@Order(10)
class InhouseSearchTest
{
	@Test
	void findsEntityWhoseCombinationsAreWholeWordsOfTheText() throws Exception
	{
		TestProcessor.shared();
		ArrayList<BlackListedEntity> found = BlackListSearch.get().searchFor("INHS", "Mr John Smith of Acme", 0, false, false);
		assertEquals(1, found.size());
		assertEquals(7, found.get(0).getEntityNumber());
		assertArrayEquals(new String[] {"JOHN SMITH", "ACME"}, found.get(0).getMatchedText().trim().split(" *\n"));
		assertNull(BlackListSearch.get().searchFor("INHS", "Johnson Smithers", 0, false, false));
		assertEquals(7, BlackListSearch.get().searchFor("INHS", "John-Smith, of ACME Ltd", 0, false, false).get(0).getEntityNumber());
	}
}
