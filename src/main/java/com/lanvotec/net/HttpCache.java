/*
 * Keeps GET answers in a static map keyed by the full address, query string included, so every
 * dispatcher shares one cache. KTNetDefaultDispatcher calls get before sending and store after a
 * 200 answer. store keeps only answers whose Cache-Control has a positive max-age. get drops an
 * expired entry when it next looks it up, and invalidate drops entries by base URL. All access
 * goes through the class lock.
 */
package com.lanvotec.net;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * In-memory cache of GET answers that the server marked cacheable ("Cache-Control: max-age=N"):
 * while fresh, the same address is answered from here without asking the server.
 */
public class HttpCache {
    /**
     * Every method that touches the map is static synchronized, so the class lock guards it.
     */
    private static final HashMap<String, Entry> entries = new HashMap<String, Entry>();

    /**
     * expiresAt is a wall-clock time in milliseconds, and the entry counts as stale from that
     * instant on.
     */
    static class Entry {
        KTNetResponse response;
        long expiresAt;
    }

    static synchronized KTNetResponse get(String address) {
        Entry entry = entries.get(address);
        if (entry == null) {
            return null;
        }
        // Expired entries are removed only here or by invalidate, so an address that is never
        // asked for again stays in the map.
        if (entry.expiresAt <= System.currentTimeMillis()) {
            entries.remove(address);
            return null;
        }
        // The stored response object itself is returned, so every hit gets the same instance and
        // the same body bytes.
        return entry.response;
    }

    static synchronized void store(String address, KTNetResponse response) {
        // Example: "max-age=60" stored at time T gives expiresAt T + 60000 ms.
        long maxAge = maxAge(response.headers);
        // A missing, zero, negative or unreadable max-age stores nothing and leaves any older
        // entry for the address in place.
        if (maxAge > 0) {
            Entry entry = new Entry();
            entry.response = response;
            entry.expiresAt = System.currentTimeMillis() + maxAge * 1000;
            entries.put(address, entry);
        }
    }

    /**
     * Drops the cached answers for url, whatever query they were asked with.
     */
    public static synchronized void invalidate(String url) {
        Iterator<String> it = entries.keySet().iterator();
        while (it.hasNext()) {
            String address = it.next();
            // Example: url "/items" removes "/items" and "/items?page=2" but keeps "/items/3" and
            // "/itemsx".
            if (address.equals(url) || address.startsWith(url + "?")) {
                it.remove();
            }
        }
    }

    private static long maxAge(Map<String, List<String>> headers) {
        if (headers == null) {
            return 0;
        }
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            // Header names are compared ignoring case, and the null key that HttpURLConnection
            // uses for the status line never matches.
            if ("Cache-Control".equalsIgnoreCase(header.getKey())) {
                for (String value : header.getValue()) {
                    // The first max-age directive found decides the result; if it is not a number,
                    // 0 comes back at once without checking later directives.
                    for (String directive : value.split(",")) {
                        directive = directive.trim();
                        if (directive.startsWith("max-age=")) {
                            try {
                                return Long.parseLong(directive.substring(8));
                            } catch (NumberFormatException e) {
                                return 0;
                            }
                        }
                    }
                }
            }
        }
        return 0;
    }
}
