/*
 * Tests signing and verification end to end. sent() builds a fixed sender request with a pinned
 * timestamp. verifyReceived rebuilds the same request as a receiver sees it, spelled differently,
 * applies one change and verifies it. The passing and failing cases show what the signature
 * covers: method, path, query, body and the listed headers, minus any part switched off by a
 * contain flag, plus the secret key. The reading tests cover parsing the authorization fields and
 * refusing malformed values.
 */
package com.huawei.appgallery.connect.common.signer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.Consumer;

import org.junit.Test;

public class SignerTest {
    private static final String BODY = "{\"name\":\"book\"}";

    private static Request sent() {
        Request request = new DefaultRequest("id1", "key1");
        request.setMethod("post");
        // The trailing slash, the unsorted and unencoded query and the padded X-Trace value all
        // differ from what verifyReceived sends; the tests expect these to verify anyway.
        request.setUrl("/v1/items/?b=2&a=x y");
        request.addHeader("Content-Type", "application/json");
        request.addHeader("X-Trace", " abc ");
        request.setBody(BODY);
        // A fixed timestamp makes the signature repeatable, so the expected string below can be
        // exact.
        request.setTimestamp("1700000000000");
        return request;
    }

    /**
     * 接收方按收到的内容重建请求, change 模拟传输中的改动后验证.
     */
    private static boolean verifyReceived(String authorization, String secretKey, Consumer<Request> change) {
        // The access id is taken from the authorization, as a receiver would get it; secretKey
        // lets a test pass the wrong key.
        Request request = new DefaultRequest(Signer.getAccessId(authorization), secretKey);
        request.setMethod("POST");
        request.setUrl("/v1/items?a=x+y&b=2");
        request.addHeader("content-type", "application/json");
        request.addHeader("x-trace", "abc");
        // verify needs the authorization among the headers. Headers not listed in its
        // signedHeaders, such as the X-Forwarded-For added in one test, do not affect the result.
        request.addHeader(Constant.AUTHORIZATION, authorization);
        request.setBody(BODY);
        change.accept(request);
        return Signer.verify(request);
    }

    @Test
    public void signsWithKnownSignature() {
        // openssl dgst -sha256 -hmac key1 over the canonical request
        assertEquals("SDK-HMAC-SHA256 accessId=id1,timestamp=1700000000000,signedHeaders=content-type;x-trace,"
                + "signature=7a5f86d5909cd119ae24a2ec60264cf99499e9a8ec3f5b8f026010331ef5efb3", Signer.sign(sent()));
    }

    @Test
    public void signsWithCurrentTimeWhenNoTimestamp() {
        Request request = sent();
        request.setTimestamp(null);
        long before = System.currentTimeMillis();
        // With no timestamp set, signing uses the current time in milliseconds, which is read back
        // here from the authorization.
        long timestamp = Signer.getTimestamp(Signer.sign(request));
        assertTrue(before <= timestamp && timestamp <= System.currentTimeMillis());
    }

    private static Request leaveOutPathBodyAndQuery(Request request) {
        request.setContainPath(false);
        request.setContainBody(false);
        request.setContainQuery(false);
        return request;
    }

    @Test
    public void leavesOutPathBodyAndQueryWhenAsked() {
        String authorization = Signer.sign(leaveOutPathBodyAndQuery(sent()));
        // Contain flags set to false are written at the front of the authorization, before
        // accessId.
        assertTrue(authorization.startsWith("SDK-HMAC-SHA256 containPath=false,containBody=false,containQuery=false,accessId=id1,"));

        Request other = sent();
        other.setUrl("/v2/other?c=3");
        other.setBody("{}");
        // A different path, query and body give the same authorization because none of them is
        // signed. The full request signs differently.
        assertEquals(authorization, Signer.sign(leaveOutPathBodyAndQuery(other)));
        assertNotEquals(authorization, Signer.sign(sent()));
    }

    @Test
    public void verifiesRequestAsSent() {
        String authorization = Signer.sign(sent());
        assertTrue(verifyReceived(authorization, "key1", r -> { }));
        assertTrue(verifyReceived(authorization, "key1", r -> r.addHeader("X-Forwarded-For", "proxy")));
    }

    @Test
    public void refusesChangedSignedPartOrOtherKey() {
        String authorization = Signer.sign(sent());
        assertFalse(verifyReceived(authorization, "key1", r -> r.addHeader("X-Trace", "abd")));
        assertFalse(verifyReceived(authorization, "key1", r -> r.setBody("{}")));
        // Adding b=3 changes the signed query; the other cases change a header value, the body,
        // the path, the method or the key.
        assertFalse(verifyReceived(authorization, "key1", r -> r.addQueryParam("b", "3")));
        assertFalse(verifyReceived(authorization, "key1", r -> r.setUrl("/v1/other")));
        assertFalse(verifyReceived(authorization, "key1", r -> r.setMethod("PUT")));
        assertFalse(verifyReceived(authorization, "key2", r -> { }));
    }

    @Test
    public void verifiesOtherBodyWhenBodyNotSigned() {
        Request request = sent();
        request.setContainBody(false);
        String authorization = Signer.sign(request);
        // The body is left out of signing, so a different body still verifies, while the query is
        // still covered.
        assertTrue(verifyReceived(authorization, "key1", r -> r.setBody("{}")));
        assertFalse(verifyReceived(authorization, "key1", r -> r.addQueryParam("b", "3")));
    }

    @Test
    public void readsAuthorizationFields() {
        String authorization = Signer.sign(sent());
        assertEquals("id1", Signer.getAccessId(authorization));
        assertEquals(Long.valueOf(1700000000000L), Signer.getTimestamp(authorization));
        assertEquals(Arrays.asList("content-type", "x-trace"), Signer.getSignedHeaders(authorization));
        assertTrue(Signer.getContainPath(authorization));
        assertTrue(Signer.getContainBody(authorization));
        assertTrue(Signer.getContainQuery(authorization));

        // A hand-written authorization with no timestamp and an empty signedHeaders list. The
        // getters return null, an empty list, and false for the contain flags, which read as true
        // when absent.
        String partial = "SDK-HMAC-SHA256 containPath=false,containBody=false,containQuery=false,"
                + "accessId=id1,signedHeaders=,signature=00";
        assertNull(Signer.getTimestamp(partial));
        assertEquals(Collections.emptyList(), Signer.getSignedHeaders(partial));
        assertFalse(Signer.getContainPath(partial));
        assertFalse(Signer.getContainBody(partial));
        assertFalse(Signer.getContainQuery(partial));
    }

    @Test
    public void refusesBadAuthorization() {
        // A non-numeric timestamp, an empty string and null all raise SignerException instead of
        // returning null.
        assertThrows(SignerException.class, () -> Signer.getTimestamp("SDK-HMAC-SHA256 timestamp=abc,signature=00"));
        assertThrows(SignerException.class, () -> Signer.getAccessId(""));
        assertThrows(SignerException.class, () -> Signer.getSignedHeaders(null));
    }
}
