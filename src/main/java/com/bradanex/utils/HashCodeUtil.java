package com.bradanex.utils;

/**
 * Builds a hash code field by field: start from a seed and fold in each value, e.g.
 * hash(hash(17, a), b).
 */
public class HashCodeUtil {
    private static final int ODD_PRIME_NUMBER = 37;

    public static int hash(int seed, int value) {
        return ODD_PRIME_NUMBER * seed + value;
    }

    /**
     * A null value counts as 0.
     */
    public static int hash(int seed, Object value) {
        return hash(seed, value == null ? 0 : value.hashCode());
    }
}
