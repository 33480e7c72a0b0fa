/*
 * Holds the result of one exchange, filled in by KTNetDefaultDispatcher, cached by HttpCache and
 * read by the parsers.
 */
package com.lanvotec.net;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * What came back for a request: the HTTP status, headers and body, or, when no answer came, the
 * exception that stopped it (statusCode is then 0).
 */
public class KTNetResponse {
    public int statusCode;
    public Map<String, List<String>> headers;
    public byte[] data;
    public Exception exception;

    /**
     * The body as UTF-8 text; null when there is none.
     */
    public String getText() {
        // data is null when no body stream was there, for example after an exception or with no
        // error stream.
        if (data == null) {
            return null;
        }
        // The body is always decoded as UTF-8, whatever charset the headers declare.
        return new String(data, StandardCharsets.UTF_8);
    }
}
