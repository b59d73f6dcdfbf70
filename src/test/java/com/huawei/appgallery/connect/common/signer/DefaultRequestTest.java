/*
 * Checks how a request normalizes the method, URL, headers and query parameters it is given, and
 * which parts it refuses with SignerException.
 */
package com.huawei.appgallery.connect.common.signer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class DefaultRequestTest {
    @Test
    public void composesMethodUrlHeadersAndQuery() {
        Request request = new DefaultRequest("id1", "key1");
        request.setMethod("patch");
        // Expected results: "a b" becomes "a+b" and the already-encoded "x%2Fy" is kept. "flag"
        // without "=" gets an empty value, and "=skipped" has no key, so it is dropped.
        // "#part?d=1" is a fragment, so d is not a parameter.
        request.setUrl("/v1/items?b=a b&c=x%2Fy&flag&=skipped#part?d=1");
        request.addHeader("X-Trace", "abc");
        request.addQueryParam("k k", "v/v");

        assertEquals("PATCH", request.getMethod());
        assertEquals("/v1/items", request.getPath());
        Map<String, String> query = new LinkedHashMap<>();
        query.put("b", "a+b");
        query.put("c", "x%2Fy");
        query.put("flag", "");
        query.put("k+k", "v%2Fv");
        assertEquals(query, request.getQueryParams());
        assertEquals("abc", request.getHeaders().get("x-trace"));
        // The rebuilt URL keeps insertion order, with the added parameter last and encoded.
        assertEquals("/v1/items?b=a+b&c=x%2Fy&flag=&k+k=v%2Fv", request.getUrl());
    }

    @Test
    public void refusesUnsupportedOrEmptyParts() {
        Request request = new DefaultRequest("id1", "key1");
        // TRACE is not an accepted method, and blank or null values are refused rather than
        // ignored.
        assertThrows(SignerException.class, () -> request.setMethod("TRACE"));
        assertThrows(SignerException.class, () -> request.setMethod(null));
        assertThrows(SignerException.class, () -> request.setUrl(" "));
        assertThrows(SignerException.class, () -> request.setUrl(null));
        assertThrows(SignerException.class, () -> request.addHeader(" ", "v"));
        assertThrows(SignerException.class, () -> request.addQueryParam("", "v"));
    }
}
