/*
 * Builds and checks HMAC-SHA256 authorization values for a Request. sign makes the sorted
 * signed-header list, the SHA-256 body hash and the timestamp, joins them with the method, path,
 * query and headers into a newline-separated canonical request, and writes an authorization string
 * that carries the MAC in hex. verify reads the contain flags, timestamp and signed-header list
 * back out of the received authorization header. It then cuts the request's headers down to that
 * list, signs again with the same secret and compares the whole strings. The two methods agree
 * only if both sides build the canonical request from the same normalised data.
 */
package com.huawei.appgallery.connect.common.signer;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Signer {
    /**
     * sign 对request对象进行签名.
     * @return 签名内容，将用于认证头authorization的值
     */
    public static String sign(Request request) {
        // Any failure, including a missing algorithm or a null secret key, is rethrown as an
        // unchecked SignerException.
        try {
            String signedHeaders = buildSignedHeaders(request);
            String bodyHash = calculateBodyHash(request);
            String timestamp = buildTimestamp(request);

            String canonicalRequest = createCanonicalRequest(request, timestamp, signedHeaders, bodyHash);
            String signValue = sign(canonicalRequest, request.getSecretKey());
            return buildAuthorizationHeader(request, timestamp, signedHeaders, signValue);

        } catch (Exception e) {
            throw new SignerException(e);
        }
    }

    /**
     * verify 验证签名.
     * @return 是否验证通过
     */
    public static boolean verify(Request request) {
        // 获取签名
        String authorization = request.getHeaders().get(Constant.AUTHORIZATION.toLowerCase(Locale.ENGLISH));
        // The flags and the timestamp must be copied onto the request before it is signed again,
        // otherwise the new signature would use the defaults and the current time.
        request.setContainPath(getContainPath(authorization));
        request.setContainBody(getContainBody(authorization));
        request.setContainQuery(getContainQuery(authorization));

        // 获取签名中的时间戳和参与签名的header列表
        request.setTimestamp(String.valueOf(getTimestamp(authorization)));
        List<String> signedHeaders = getSignedHeaders(authorization);

        // 仅保留参与签名的header
        final Map<String, String> headerMap = signedHeaders.stream().collect(HashMap::new,
                (map, headerName) -> map.put(headerName, request.getHeaders().get(headerName)),
                HashMap::putAll);
        // This changes the caller's request: the other headers are removed for good.
        request.getHeaders().clear();
        request.getHeaders().putAll(headerMap);

        // 计算签名
        String signValue = Signer.sign(request);
        // The whole authorization string is compared, including the prefix, the accessId, the
        // timestamp and the header list, not only the signature part.
        return signValue.equals(authorization);
    }

    /**
     * 从authorization中获取时间戳.
     */
    public static Long getTimestamp(String authorization) {
        // Returns null when the field is absent and throws when it is present but not a number.
        String timestamp = getAuthorizationField(authorization, Constant.TIMESTAMP);
        if (timestamp.isEmpty()) {
            return null;
        }

        try {
            return Long.parseLong(timestamp);
        } catch (NumberFormatException e) {
            throw new SignerException("The authorization timestamp is not number");
        }
    }

    /**
     * 从authorization中获取认证ID
     */
    public static String getAccessId(String authorization) {
        return getAuthorizationField(authorization, Constant.ACCESS_ID);
    }

    /**
     * 构建时间戳
     */
    private static String buildTimestamp(Request request) {
        // A null or empty timestamp is replaced by the current epoch milliseconds. A value that is
        // already set is reused, so verify signs with the sender's time.
        if (null == request.getTimestamp() || request.getTimestamp().isEmpty()) {
            return String.valueOf(System.currentTimeMillis());
        } else {
            return request.getTimestamp();
        }
    }

    /**
     * 构建参与签名的Header列表
     */
    private static String buildSignedHeaders(Request request) {
        // Names are sorted case-insensitively and lowercased, so headers "B" and "a" give "a;b".
        // buildCanonicalHeader uses the same order.
        List<String> sortedHeaders = new ArrayList<>(request.getHeaders().keySet());
        sortedHeaders.sort(String.CASE_INSENSITIVE_ORDER);

        StringBuilder sb = new StringBuilder();
        sortedHeaders.forEach(header -> {
            if (sb.length() > 0) {
                sb.append(";");
            }
            sb.append(header.toLowerCase(Locale.ENGLISH));
        });
        return sb.toString();
    }

    /**
     * 从authorization中获取签名Header
     */
    public static List<String> getSignedHeaders(String authorization) {
        String signedHeaders = getAuthorizationField(authorization, Constant.SIGNED_HEADERS);
        if (signedHeaders.isEmpty()) {
            return new ArrayList<>();
        }

        // An absent field yields an empty list. Otherwise the names are split on ";" into a
        // fixed-size list.
        return Arrays.asList(signedHeaders.split(";"));
    }

    /**
     * getContainPath get contain path value from authorization.
     * @param authorization to be parsed
     * @return contain path value from authorization
     */
    public static boolean getContainPath(String authorization) {
        String containPath = getAuthorizationField(authorization, Constant.CONTAIN_PATH);
        // A missing field means the part was signed, because sign writes the flag only when it is
        // false. Any value other than "true", ignoring case, parses as false.
        if (containPath.isEmpty()) {
            return true;
        }

        return Boolean.valueOf(containPath);
    }

    /**
     * getContainBody get contain body value from authorization.
     * @param authorization to be parsed
     * @return if contain body
     */
    public static boolean getContainBody(String authorization) {
        String containBody = getAuthorizationField(authorization, Constant.CONTAIN_BODY);
        if (containBody.isEmpty()) {
            return true;
        }

        return Boolean.valueOf(containBody);
    }

    /**
     * getContainQuery get contain query value from authorization.
     * @param authorization to be parsed
     * @return contain query value from authorization
     */
    public static boolean getContainQuery(String authorization) {
        String containQuery = getAuthorizationField(authorization, Constant.CONTAIN_QUERY);
        if (containQuery.isEmpty()) {
            return true;
        }

        return Boolean.valueOf(containQuery);
    }

    /**
     * 计算body的hash值
     */
    private static String calculateBodyHash(Request request) throws NoSuchAlgorithmException {
        String body = request.getBody();
        // The hash is "" for a null or empty body or when the body is excluded, so those three
        // cases sign alike.
        if (null == body || body.isEmpty() || !request.isContainBody()) {
            return "";
        } else {
            return hash(request.getBody());
        }
    }

    /**
     * 构建包含签名信息的规范化请求
     */
    private static String createCanonicalRequest(Request request, String timestamp, String signedHeaders, String bodyHash) {
        StringBuilder canonicalRequestBuilder = new StringBuilder();
        // Each excluded part adds a leading "false" line. A request that excludes both path and
        // body starts with "false\nfalse\n", which ties the signature to the chosen flags.
        if (!request.isContainPath()) {
            canonicalRequestBuilder.append(request.isContainPath()).append(Constant.LINE_SEPARATOR);
        }

        if (!request.isContainBody()) {
            canonicalRequestBuilder.append(request.isContainBody()).append(Constant.LINE_SEPARATOR);
        }

        if (!request.isContainQuery()) {
            canonicalRequestBuilder.append(request.isContainQuery()).append(Constant.LINE_SEPARATOR);
        }

        // After any flag lines come the timestamp, method, path, query, header block, signed
        // header list and body hash, separated by "\n". The header block ends with its own "\n",
        // so a blank line follows it.
        canonicalRequestBuilder.append(timestamp).append(Constant.LINE_SEPARATOR)
                .append(Optional.ofNullable(request.getMethod()).map(t -> t.toUpperCase(Locale.ENGLISH)).orElse("")).append(Constant.LINE_SEPARATOR)
                .append(buildCanonicalPath(request)).append(Constant.LINE_SEPARATOR)
                .append(buildCanonicalQuery(request)).append(Constant.LINE_SEPARATOR)
                .append(buildCanonicalHeader(request)).append(Constant.LINE_SEPARATOR)
                .append(signedHeaders).append(Constant.LINE_SEPARATOR)
                .append(bodyHash);

        return canonicalRequestBuilder.toString();
    }

    /**
     * 构建规范化的path
     */
    private static String buildCanonicalPath(Request request) {
        if (!request.isContainPath()) {
            return "";
        } else {
            String path = request.getPath();
            // A missing path signs as "/". Otherwise a leading "/" is added and one trailing "/"
            // is removed, so "v1/apps/" becomes "/v1/apps".
            if (path == null || path.isEmpty()) {
                return "/";
            }

            if (!path.startsWith("/")) {
                path = "/".concat(path);
            }

            // 去掉末尾的/
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }

            return path;
        }
    }

    /**
     * 构建规范化的query
     */
    private static String buildCanonicalQuery(Request request) {
        if (!request.isContainQuery()) {
            return "";
        } else {
            // The keys are already URL-encoded and are sorted case-insensitively. Every pair ends
            // in "&", so {b=2, a=1} gives "a=1&b=2&", and no parameters give "".
            List<String> sortedParameters = new ArrayList<>(request.getQueryParams().keySet());
            sortedParameters.sort(String.CASE_INSENSITIVE_ORDER);
            Map<String, String> parameters = request.getQueryParams();

            StringBuilder sb = new StringBuilder();
            sortedParameters.forEach(parameter -> sb.append(parameter).append("=").append(parameters.get(parameter)).append("&"));
            return sb.toString();
        }
    }

    /**
     * 构建规范化的Header
     */
    private static String buildCanonicalHeader(Request request) {
        // Writes one "name:value\n" line per header in sorted order, with the value trimmed. A
        // null value gives "name:" followed by the line break.
        List<String> sortedHeaders = new ArrayList<>(request.getHeaders().keySet());
        sortedHeaders.sort(String.CASE_INSENSITIVE_ORDER);

        Map<String, String> requestHeaders = request.getHeaders();
        StringBuilder sb = new StringBuilder();
        sortedHeaders.forEach(header -> {
            String key = header.toLowerCase(Locale.ENGLISH);
            String value = requestHeaders.get(header);
            sb.append(key).append(":");
            if (value != null) {
                sb.append(value.trim());
            }
            sb.append(Constant.LINE_SEPARATOR);
        });

        return sb.toString();
    }

    /**
     * 构建authorization用的签名值
     */
    private static String buildAuthorizationHeader(Request request, String timestamp, String signedHeaders, String signValue) {
        StringBuilder authHeaderBuilder = new StringBuilder();

        // The result looks like "SDK-HMAC-SHA256
        // [containX=false,]accessId=…,timestamp=…,signedHeaders=…,signature=…". The contain fields
        // appear only when they are false, which matches the defaults the get*Contain methods
        // return.
        authHeaderBuilder.append("SDK-HMAC-SHA256").append(" ");

        if (!request.isContainPath()) {
            authHeaderBuilder.append(Constant.CONTAIN_PATH + request.isContainPath()).append(",");
        }

        if (!request.isContainBody()) {
            authHeaderBuilder.append(Constant.CONTAIN_BODY + request.isContainBody()).append(",");
        }

        if (!request.isContainQuery()) {
            authHeaderBuilder.append(Constant.CONTAIN_QUERY + request.isContainQuery()).append(",");
        }

        authHeaderBuilder.append(Constant.ACCESS_ID + request.getAccessId()).append(",")
                .append(Constant.TIMESTAMP + timestamp).append(",")
                .append(Constant.SIGNED_HEADERS + signedHeaders).append(",")
                .append(Constant.SIGNATURE + signValue);

        return authHeaderBuilder.toString();
    }

    /**
     * 摘要计算
     */
    private static String hash(String text) throws NoSuchAlgorithmException {
        // The SHA-256 digest of the UTF-8 bytes is written as 64 lowercase hex characters.
        MessageDigest md = MessageDigest.getInstance(Constant.HASH);
        md.update(text.getBytes(Constant.UTF_8));
        return new String(encodeHex(md.digest()));
    }

    /**
     * 数据签名
     */
    private static String sign(String data, String secretKey) throws GeneralSecurityException {
        // The HMAC key is the UTF-8 bytes of the secret string. The 32-byte MAC becomes 64 hex
        // characters.
        byte[] dataBytes = data.getBytes(Constant.UTF_8);
        byte[] secretKeyBytes = secretKey.getBytes(Constant.UTF_8);
        SecretKeySpec secretKeySpec = new SecretKeySpec(secretKeyBytes, Constant.ALGORITHM);
        Mac mac = Mac.getInstance(secretKeySpec.getAlgorithm());
        mac.init(secretKeySpec);
        byte[] macData = mac.doFinal(dataBytes);
        return new String(encodeHex(macData));
    }

    /**
     * 将数据转换为十六进制字符串
     */
    private static char[] encodeHex(byte[] data) {
        // Each byte becomes two characters, high nibble first. Masking with 0xF0 before the shift
        // keeps sign extension out of the index, so the byte -1 (0xFF) gives "ff".
        int l = data.length;
        char[] out = new char[l << 1];
        int j = 0;
        for (int i = 0; i < l; i++) {
            out[j++] = Constant.HEX_CODES[(0xF0 & data[i]) >> 4];
            out[j++] = Constant.HEX_CODES[0x0F & data[i]];
        }
        return out;
    }

    /**
     * 从authorization中获取指定字段的值
     */
    private static String getAuthorizationField(String authorization, String field) {
        // A null or empty authorization throws, which also makes verify fail early when the header
        // is missing.
        if (null == authorization || authorization.isEmpty()) {
            throw new SignerException("The authorization is error");
        }

        String result = authorization;
        // Finds the first occurrence of "name=" and returns the text up to the next comma. When no
        // comma follows, such as after the final signature field, the result is "".
        int pos = result.indexOf(field);
        if (pos == -1) {
            return "";
        }

        result = result.substring(pos + field.length());
        pos = result.indexOf(",");
        if (pos == -1) {
            return "";
        }

        result = result.substring(0, pos);
        return result;
    }
}
