/*
 * Holds one HTTP request in the form the signer needs: the method, the path, the query parameters,
 * the headers, the body, the credentials, the timestamp and three flags that decide whether path,
 * body and query are signed. setUrl splits a URL into a path and URL-encoded query parameters, and
 * getUrl joins them back together. Header names are lowercased and query keys and values are
 * encoded on the way in, so the maps the signer reads are already normalised. The maps are
 * returned directly, and verification changes them in place.
 */
package com.huawei.appgallery.connect.common.signer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class DefaultRequest implements Request {
    private String accessId;
    private String secretKey;
    private String method;
    private String path;
    private String body;
    /**
     * LinkedHashMap keeps insertion order for getUrl. The signer sorts the keys itself, so this
     * order does not affect the signature.
     */
    private Map<String, String> headers = new LinkedHashMap<>();
    private Map<String, String> queryParams = new LinkedHashMap<>();
    private String timestamp;
    /**
     * All three flags start true, which means path, body and query are all signed unless a caller
     * or verify turns one off.
     */
    private boolean isContainBody = true;
    private boolean isContainPath = true;
    private boolean isContainQuery = true;

    public DefaultRequest(String accessId, String secretKey) {
        this.accessId = accessId;
        this.secretKey = secretKey;
    }

    @Override
    public void setMethod(String method) {
        // A null method is rejected with its own message, and any name outside Constant.METHODS
        // after uppercasing is rejected as unsupported.
        if (null != method) {
            final String httpMethod = method.toUpperCase(Locale.ENGLISH);
            if (Constant.METHODS.contains(httpMethod)) {
                this.method = httpMethod;
            } else {
                throw new SignerException("unsupported method");
            }
        } else {
            throw new SignerException("method can not be empty");
        }
    }

    @Override
    public String getMethod() {
        return this.method;
    }

    @Override
    public void addHeader(String name, String value) {
        if (null != name && !name.trim().isEmpty()) {
            // Names are stored lowercased, so "Content-Type" and "content-type" share one entry
            // and the later value replaces the earlier one. A null value is allowed and is signed
            // as an empty header value.
            headers.put(name.toLowerCase(Locale.ENGLISH), value);
        } else {
            throw new SignerException("header name can not be empty");
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public String getPath() {
        return this.path;
    }

    @Override
    public String getUrl() {
        // Requires setUrl to have run first, because path is the starting text. Each parameter is
        // appended with a trailing "&" and the last character is then removed, so {a=1, b=2} gives
        // "path?a=1&b=2".
        StringBuilder uri = new StringBuilder(path);
        if (queryParams.size() > 0) {
            uri.append("?");
            queryParams.forEach((k, v) -> uri.append(k).append("=").append(v).append("&"));
            uri.deleteCharAt(uri.length() - 1);
        }

        return uri.toString();
    }

    @Override
    public void setUrl(String url) {
        if (null != url && !url.trim().isEmpty()) {
            String request = url;
            // Anything from "#" onward is a fragment and is removed before the query is parsed, so
            // it never reaches the path or the parameters.
            int i = request.indexOf('#');
            if (i >= 0) {
                request = request.substring(0, i);
            }
            i = request.indexOf('?');
            if (i >= 0) {
                String query = request.substring(i + 1);
                try {
                    // Each pair is split at its first "=" only, so "k=a=b" gives the value "a=b"
                    // and a bare "k" gets the value "". Keys and values are decoded and then
                    // encoded again so they all end up in one encoding: "/v1/x?b=1%202&a" gives
                    // the path "/v1/x" with b→"1+2" and a→"".
                    for (String item : query.split("&")) {
                        String[] keyValue = item.split("=", 2);
                        String key = keyValue[0];
                        String value = "";
                        if (keyValue.length > 1) {
                            value = keyValue[1];
                        }
                        // Pairs whose key is blank, such as the empty item in "a=1&&b=2", are
                        // dropped. A repeated key keeps only its last value.
                        if (!key.trim().isEmpty()) {
                            key = URLDecoder.decode(key, Constant.UTF_8_STR);
                            value = URLDecoder.decode(value, Constant.UTF_8_STR);
                            queryParams.put(URLEncoder.encode(key, Constant.UTF_8_STR), URLEncoder.encode(value, Constant.UTF_8_STR));
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    throw new SignerException(e);
                }
                // This runs after the parameters are parsed, so the stored path holds neither the
                // query nor the fragment.
                request = request.substring(0, i);
            }
            this.path = request;
        } else {
            throw new SignerException("url can not be empty");
        }
    }

    @Override
    public void addQueryParam(String key, String value) {
        if (null != key && !key.trim().isEmpty()) {
            try {
                // Callers pass raw text, and both key and value are URL-encoded here with the same
                // encoding setUrl produces, so parameters added either way are signed alike.
                queryParams.put(URLEncoder.encode(key, Constant.UTF_8_STR), URLEncoder.encode(value, Constant.UTF_8_STR));
            } catch (UnsupportedEncodingException e) {
                throw new SignerException(e);
            }
        } else {
            throw new SignerException("query string key can not be empty");
        }
    }

    @Override
    public Map<String, String> getQueryParams() {
        return queryParams;
    }

    @Override
    public void setBody(String body) {
        // The body is stored as given. The signer hashes it only when it is non-empty and
        // isContainBody is true.
        this.body = body;
    }

    @Override
    public String getBody() {
        return this.body;
    }

    @Override
    public String getAccessId() {
        return this.accessId;
    }

    @Override
    public String getSecretKey() {
        return secretKey;
    }

    @Override
    public String getTimestamp() {
        return timestamp;
    }

    @Override
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public boolean isContainBody() {
        return isContainBody;
    }

    @Override
    public void setContainBody(boolean containBody) {
        isContainBody = containBody;
    }

    @Override
    public boolean isContainPath() {
        return isContainPath;
    }

    @Override
    public void setContainPath(boolean containPath) {
        isContainPath = containPath;
    }

    @Override
    public boolean isContainQuery() {
        return isContainQuery;
    }

    @Override
    public void setContainQuery(boolean containQuery) {
        isContainQuery = containQuery;
    }
}
