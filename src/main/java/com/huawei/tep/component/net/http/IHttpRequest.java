/*
 * Describes, read-only, everything needed to send one request. Request is the mutable
 * implementation; its defaults are GET, followed redirects and 30-second timeouts.
 */
package com.huawei.tep.component.net.http;

import java.util.List;

/**
 * HTTP请求接口
 */
public interface IHttpRequest {

    public String getRequestUrl();

    public String getRequestMethod();

    /**
     * @return 0 表示使用 HttpURLConnection，其余使用 HttpClient
     */
    public int getHttpConnectType();

    public boolean isFollowRedirects();

    public int getConnectTimeout();

    public int getReadTimeout();

    public int getSocketBufferSize();

    /**
     * @return 请求体，null表示没有请求体
     */
    public byte[] getBody();

    /**
     * Request returns null here until properties are set.
     */
    public List<NameValuePair> getRequestProperties();

    /**
     * @return URL中没有查询串时使用的查询串，如 a=1&b=2，未编码
     */
    public String getParamsString();

    public boolean isWriteWithGzip();

    public String getRequestID();
}
