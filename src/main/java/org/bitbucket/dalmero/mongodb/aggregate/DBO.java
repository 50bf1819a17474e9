package org.bitbucket.dalmero.mongodb.aggregate;

import com.mongodb.BasicDBObject;

/**
 * A tiny helper class to make building DBOs more convenient.
 * If written in regular MongoDB, these equate roughly to curly brackets {}
 */
public class DBO {
    /**
     * Static factory methods only.
     */
    private DBO() {
    }

    /**
     * Creates an empty DBO.
     *
     * @return An empty DBO
     */
    public static BasicDBObject of() {
        return new BasicDBObject();
    }

    /**
     * Creates a DBO with the provided key-value pair.
     *
     * @return A DBO with the provided key-value pair
     */
    public static BasicDBObject of(String key, Object value) {
        return new BasicDBObject(key, value);
    }

    /**
     * Creates a DBO with the provided key-value pairs.
     *
     * @return A DBO with the provided key-value pairs
     */
    public static BasicDBObject of(String key1, Object value1, String key2, Object value2) {
        // BasicDBObject keeps insertion order, which matters for stages such as $sort. A repeated
        // key replaces the earlier value and keeps its first position.
        return new BasicDBObject().append(key1, value1).append(key2, value2);
    }

    /**
     * Creates a DBO with the provided key-value pairs.
     *
     * @return A DBO with the provided key-value pairs
     */
    public static BasicDBObject of(String key1, Object value1, String key2, Object value2, String key3, Object value3) {
        return new BasicDBObject().append(key1, value1).append(key2, value2).append(key3, value3);
    }

    /**
     * Creates a DBO with the provided key-value pairs.
     *
     * @return A DBO with the provided key-value pairs
     */
    public static BasicDBObject of(String key1, Object value1, String key2, Object value2, String key3, Object value3,
            String key4, Object value4) {
        return new BasicDBObject().append(key1, value1).append(key2, value2).append(key3, value3).append(key4, value4);
    }

    /**
     * Creates a DBO with the provided key-value pairs.
     *
     * @return A DBO with the provided key-value pairs
     */
    public static BasicDBObject of(String key1, Object value1, String key2, Object value2, String key3, Object value3,
            String key4, Object value4, String key5, Object value5) {
        return new BasicDBObject().append(key1, value1).append(key2, value2).append(key3, value3).append(key4, value4)
                .append(key5, value5);
    }

    /**
     * Creates a DBO with the provided key-value pairs.
     *
     * @param otherPairs Further keys and values of the DBO, which should be supplied in key, value,
     *                   key, value... pairs.
     * @return A DBO with the provided key-value pairs
     */
    public static BasicDBObject of(String key1, Object value1, String key2, Object value2, String key3, Object value3,
            String key4, Object value4, String key5, Object value5, Object... otherPairs) {
        // Checked before anything is built. For example, 3 extra arguments would leave the last
        // key without a value, so they are rejected.
        if (otherPairs.length % 2 != 0) {
            throw new IllegalArgumentException("Arguments must be in pairs");
        }
        final BasicDBObject dbo = new BasicDBObject();
        dbo.append(key1, value1).append(key2, value2).append(key3, value3).append(key4, value4).append(key5, value5);
        // Steps by 2 over key, value pairs. For example, {"a", 1, "b", 2} appends a=1 and then
        // b=2.
        for (int i = 0; i < otherPairs.length; i = i + 2) {
            // A non-String in a key position throws ClassCastException.
            String k = (String) otherPairs[i];
            Object o = otherPairs[i + 1];
            dbo.append(k, o);
        }
        return dbo;
    }
}
