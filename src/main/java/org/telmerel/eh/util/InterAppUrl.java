/*
 * Maps the host and query of a deep link to enum constants and decoded key-value pairs. Host and
 * GetParameter each turn a raw string into a constant by exact, case-sensitive match, fall back to
 * UNKNOWN, and give the raw string back from toString. parseUrlQuery decodes the query into a map.
 */
package org.telmerel.eh.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helper class to handle various deep links to the EH application.
 */
public class InterAppUrl {
    public static final String SCHEME = "telmerel-eh";

    /**
     * Host names supported by this application
     */
    public enum Host {
        /**
         * UNKNOWN holds the empty string, so fromString("") returns it directly, and null matches
         * nothing and also ends at UNKNOWN.
         */
        UNKNOWN(""),
        ENTRY("entry");

        private final String m_rawValue;

        Host(final String rawValue) {
            m_rawValue = rawValue;
        }

        @NonNull
        public static Host fromString(@Nullable final String rawValue) {
            for (Host host : values())
                if (host.m_rawValue.equals(rawValue))
                    return host;

            return UNKNOWN;
        }

        @Override
        public String toString() {
            return m_rawValue;
        }
    }

    /**
     * GET parameters supported by this application
     */
    public enum GetParameter {
        UNKNOWN(""),
        DATA("data");

        private final String m_rawValue;

        GetParameter(final String rawValue) {
            m_rawValue = rawValue;
        }

        /**
         * Works the same way as Host.fromString: "data" gives DATA, while "Data" gives UNKNOWN.
         */
        @NonNull
        public static GetParameter fromString(@Nullable final String rawValue) {
            for (GetParameter parameter : values())
                if (parameter.m_rawValue.equals(rawValue))
                    return parameter;

            return UNKNOWN;
        }

        @Override
        public String toString() {
            return m_rawValue;
        }
    }

    /**
     * Static helper which returns parameters from an UTF-8 encoded query string
     */
    public static Map<String, String> parseUrlQuery(final String query) throws UnsupportedEncodingException {
        // LinkedHashMap keeps pairs in query order. A repeated key keeps its first position but
        // takes the last value.
        final Map<String, String> queryPairs = new LinkedHashMap<String, String>();
        final String[] pairs = query.split("&");

        for (String pair : pairs) {
            final int idx = pair.indexOf("=");
            // Pairs with no "=", an empty key or an empty value are skipped, so "a=1&=2&b=&c"
            // yields only a=1.
            if (idx <= 0 || idx >= (pair.length() - 1))
                continue;

            // Key and value are decoded after the split, so an encoded & or = inside them does not
            // split the pair, and + decodes to a space.
            final String key = URLDecoder.decode(pair.substring(0, idx), "UTF-8");
            final String value = URLDecoder.decode(pair.substring(idx + 1), "UTF-8");
            queryPairs.put(key, value);
        }

        return queryPairs;
    }
}
