package org.bitbucket.dalmero.mongodb.aggregate;

import java.util.Arrays;
import java.util.List;

/**
 * Tiny helper class to convert a variable number of arguments into a list, for the purpose of building
 * up projection operators. Ex:
 * {@code $concat: ['$firstName',' ','$lastName']} can be written as
 * {@code DBO.of("$concat", DBL.of("$firstName"," ","$lastName"))}
 */
public class DBL {
	private DBL() {}
	
	/**
	 * Turns a {@code Object...} into a {@code List<Object>}
	 * @param entries
	 *            An object array that contains objects for this list
	 * @return A list compounded of the provided objects
	 */
	public static List<Object> of(Object... entries) {
        // The list is fixed-size and backed by the array: add or remove throw
        // UnsupportedOperationException, and an array passed in directly shares writes with the
        // list.
        return Arrays.asList(entries);
	}
	
}
