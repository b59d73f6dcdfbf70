/*
 * Defines the request the signer works on. The setters take the method, URL, headers, query
 * parameters and body that make up the canonical request. The getters give the signer the
 * normalised parts, the credentials and the timestamp. The three contain flags choose which parts
 * are signed.
 */
package com.huawei.appgallery.connect.common.signer;

import java.util.Map;

public interface Request {
    /**
     * 设置请求所使用的方法类型.
     */
    void setMethod(String method);

    /**
     * 增加Header
     * @param name header 的名字
     * @param value header的值
     */
    void addHeader(String name, String value);

    /**
     * 设置url的路径
     */
    void setUrl(String url);

    /**
     * 增加url的参数.
     */
    void addQueryParam(String key, String value);

    /**
     * 设置body.
     */
    void setBody(String body);

    String getMethod();

    Map<String, String> getHeaders();

    String getPath();

    String getUrl();

    Map<String, String> getQueryParams();

    String getBody();

    String getAccessId();

    String getSecretKey();

    /**
     * When no timestamp is set, the signer uses the current time in milliseconds. verify sets it
     * from the authorization value.
     */
    void setTimestamp(String timestamp);

    String getTimestamp();

    /**
     * A false flag leaves its part out of the canonical request and is also written into the
     * authorization value, so the verifying side can restore it.
     */
    boolean isContainBody();

    void setContainBody(boolean containBody);

    boolean isContainPath();

    void setContainPath(boolean containPath);

    boolean isContainQuery();

    void setContainQuery(boolean containQuery);
}
