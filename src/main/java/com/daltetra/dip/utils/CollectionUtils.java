/*
 * Offers a small fluent builder for string-to-string maps: callers chain put calls, then take the
 * finished map.
 */
package com.daltetra.dip.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class CollectionUtils {
    /** A String to String map built by chained put calls. */
    public static class AppendableSSMap {
        /**
         * Insertion order is kept, and putting an existing key again replaces its value without
         * moving it.
         */
        private final Map<String, String> map = new LinkedHashMap<>();

        public AppendableSSMap put(String key, String value) {
            map.put(key, value);
            return this;
        }

        public Map<String, String> get() {
            // Returns the builder's own map rather than a copy, so later puts still show in it.
            return map;
        }
    }

    public static AppendableSSMap appendableSSMap() {
        return new AppendableSSMap();
    }
}
