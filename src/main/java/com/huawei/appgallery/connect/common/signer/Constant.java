/*
 * Holds the shared settings for request signing: the UTF-8 charset, the line separator, the HMAC
 * and digest algorithm names, the "name=" prefixes of the fields in the authorization value, the
 * accepted HTTP methods and the hex digits. The request class and the signer read these constants;
 * nothing in this file changes them.
 */
package com.huawei.appgallery.connect.common.signer;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class Constant {
    /**
     * http header中签名使用的属性
     */
    public static final String AUTHORIZATION = "authorization";
    /**
     * 签名使用UTF-8编码
     */
    static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * String形式的UTF-8编码
     */
    static final String UTF_8_STR = UTF_8.name();
    /**
     * 签名使用的换行符
     */
    static final String LINE_SEPARATOR = "\n";
    /**
     * 签名使用的算法
     */
    static final String ALGORITHM = "HmacSHA256";
    /**
     * 摘要算法
     */
    static final String HASH = "SHA-256";
    /**
     * Authorization属性中signedHeaders字段的名字
     */
    static final String SIGNED_HEADERS = "signedHeaders=";
    /**
     * Authorization属性中timestamp字段的名字
     */
    static final String TIMESTAMP = "timestamp=";
    /**
     * Authorization属性中accessId字段的名字
     */
    static final String ACCESS_ID = "accessId=";
    /**
     * Authorization属性中signature字段的名字
     */
    static final String SIGNATURE = "signature=";
    /**
     * Authorization属性中containPath字段的名字
     */
    static final String CONTAIN_PATH = "containPath=";
    /**
     * Authorization属性中containBody字段的名字
     */
    static final String CONTAIN_BODY = "containBody=";
    /**
     * Authorization属性中containQuery字段的名字
     */
    static final String CONTAIN_QUERY = "containQuery=";
    /**
     * 支持的请求method类型
     */
    static final List<String> METHODS = new ArrayList<>();
    static {
        // Entries are uppercase because setMethod uppercases its input before the contains check,
        // so "get" is accepted as "GET". The order of entries has no effect.
        METHODS.add("POST");
        METHODS.add("PUT");
        METHODS.add("PATCH");
        METHODS.add("DELETE");
        METHODS.add("GET");
        METHODS.add("OPTIONS");
        METHODS.add("HEAD");
    }

    /**
     * Lowercase digits indexed by nibble value, so a digest byte 0xFF becomes "ff" and each
     * signature is written in lowercase hex.
     */
    static final char[] HEX_CODES = new char[]{
            '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'a', 'b',
            'c', 'd', 'e', 'f'
    };
}
