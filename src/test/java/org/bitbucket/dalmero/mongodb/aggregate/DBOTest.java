/*
 * Checks that DBO.of keeps key/value pairs in argument order and rejects an argument list that
 * ends with a key lacking a value.
 */
package org.bitbucket.dalmero.mongodb.aggregate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.List;

import org.junit.Test;

import com.mongodb.BasicDBObject;

public class DBOTest {
	@Test
	public void keepsPairsInOrder() {
		BasicDBObject dbo = DBO.of("g", 1, "f", 2, "e", 3, "d", 4, "c", 5, "b", 6, "a", 7);

		assertEquals(List.of("g", "f", "e", "d", "c", "b", "a"), List.copyOf(dbo.keySet()));
		assertEquals(List.of(1, 2, 3, 4, 5, 6, 7), List.copyOf(dbo.values()));
	}

	@Test
	public void refusesOddCountOfExtraArguments() {
		// Eleven arguments make five pairs plus a lone key "f".
		assertThrows(IllegalArgumentException.class,
				() -> DBO.of("a", 1, "b", 2, "c", 3, "d", 4, "e", 5, "f"));
	}
}
