// Stand-in for a player stat key (colomonutils): its name and display divisor; the known keys come from colomonutils.json.
package com.belralor.colomonutils.stats;

import java.util.HashMap;
import java.util.Map;

public record StatKey(String key, long divisor) {
    public static final Map<String, StatKey> KEYS = new HashMap<>();

    /** Null for an unknown key. */
    public static StatKey fromKey(String key) {
        return KEYS.get(key);
    }

    public static long displayDivisor(StatKey key) {
        return key.divisor();
    }
}
