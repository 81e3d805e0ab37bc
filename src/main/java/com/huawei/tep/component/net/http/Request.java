/*
 * Mutable IHttpRequest whose defaults are GET, connect type 0, followed redirects, 30-second
 * timeouts, and no body, headers or params. Callers fill it through setters. getParamsString()
 * builds the query string from the params again on every call.
 */
package com.huawei.tep.component.net.http;

import java.util.List;

/**
 * HTTP请求
 */
public class Request implements IHttpRequest {

    private String mRequestUrl;

    private String mRequestMethod = "GET";

    /**
     * 0 selects HttpURLConnection, as IHttpRequest states; any other value selects HttpClient.
     */
    private int mHttpConnectType = 0;

    private boolean mFollowRedirects = true;

    /**
     * Milliseconds: 30000 is 30 seconds, and the same value is used for both timeouts.
     */
    private int mConnectTimeout = 30000;

    private int mReadTimeout = 30000;

    private byte[] mBody;

    private List<NameValuePair> mRequestProperties;

    private List<NameValuePair> mParams;

    private boolean mWriteWithGzip = false;

    private String mRequestID;

    /**
     * 判断请求方法是否发送请求体
     */
    public static boolean canOutput(String method) {
        // Case-sensitive exact match, so "post" or "PATCH" count as methods without a body.
        return "POST".equals(method) || "PUT".equals(method);
    }

    @Override
    public String getRequestUrl() {
        return mRequestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        mRequestUrl = requestUrl;
    }

    @Override
    public String getRequestMethod() {
        return mRequestMethod;
    }

    public void setRequestMethod(String requestMethod) {
        // Any string is accepted; canOutput() treats only exact "POST" and "PUT" as sending a
        // body.
        mRequestMethod = requestMethod;
    }

    @Override
    public int getHttpConnectType() {
        return mHttpConnectType;
    }

    public void setHttpConnectType(int httpConnectType) {
        mHttpConnectType = httpConnectType;
    }

    @Override
    public boolean isFollowRedirects() {
        return mFollowRedirects;
    }

    public void setFollowRedirects(boolean followRedirects) {
        mFollowRedirects = followRedirects;
    }

    @Override
    public int getConnectTimeout() {
        return mConnectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        mConnectTimeout = connectTimeout;
    }

    @Override
    public int getReadTimeout() {
        return mReadTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        mReadTimeout = readTimeout;
    }

    @Override
    public int getSocketBufferSize() {
        // Always returns the shared default, whatever the request; there is no setter.
        return HttpRequestTask.DEFAULT_BUFFER_SIZE;
    }

    @Override
    public byte[] getBody() {
        return mBody;
    }

    public void setBody(byte[] body) {
        mBody = body;
    }

    @Override
    public List<NameValuePair> getRequestProperties() {
        return mRequestProperties;
    }

    /**
     * Stored by reference, so later changes to the list show up in the request.
     */
    public void setRequestProperties(List<NameValuePair> requestProperties) {
        mRequestProperties = requestProperties;
    }

    /**
     * 设置请求参数，URL中没有查询串时作为查询串发送
     */
    public void setParams(List<NameValuePair> params) {
        mParams = params;
    }

    @Override
    public String getParamsString() {
        if (mParams == null) {
            // Null means no params were set, whereas an empty list gives "".
            return null;
        }
        StringBuilder buf = new StringBuilder();
        for (NameValuePair p : mParams) {
            // The separator goes before every pair except the first.
            if (buf.length() > 0) {
                buf.append('&');
            }
            // Appended as given, not URL-encoded: [(a,1),(b,2)] gives "a=1&b=2", and a null value
            // prints as "null".
            buf.append(p.getName()).append('=').append(p.getValue());
        }
        return buf.toString();
    }

    @Override
    public boolean isWriteWithGzip() {
        return mWriteWithGzip;
    }

    public void setWriteWithGzip(boolean writeWithGzip) {
        mWriteWithGzip = writeWithGzip;
    }

    @Override
    public String getRequestID() {
        return mRequestID;
    }

    public void setRequestID(String requestID) {
        mRequestID = requestID;
    }
}
