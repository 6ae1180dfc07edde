/*
 * Reorders a map by its values into a new map and leaves the input unchanged.
 */
package com.pelvara.awaaz.customclasses;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapUtil {

    /**
     * Returns the entries of the map ordered by value, largest first.
     */
    public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map) {
        // The entries are copied into a list because a map cannot be sorted in place.
        List<Map.Entry<K, V>> entries = new ArrayList<Map.Entry<K, V>>(map.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<K, V>>() {
            public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
                // The arguments are swapped to give descending order. A null value throws here.
                // Collections.sort is stable, so entries with equal values keep the input map's
                // iteration order.
                return o2.getValue().compareTo(o1.getValue());
            }
        });

        // A LinkedHashMap keeps the sorted insertion order when iterated. Example: {a=1, b=3, c=2}
        // comes back as {b=3, c=2, a=1}.
        Map<K, V> result = new LinkedHashMap<K, V>();
        for (Map.Entry<K, V> entry : entries) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }
}
