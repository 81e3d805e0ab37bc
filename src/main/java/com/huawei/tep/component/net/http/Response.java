/*
 * Plain holder of one response, filled through setters and read back unchanged apart from the
 * case-insensitive header lookup.
 */
package com.huawei.tep.component.net.http;

import java.util.Locale;
import java.util.Map;

/**
 * HTTP响应
 */
public class Response implements IResponse {

    private int mResponseCode;

    private Map<String, String> mHeaderFields;

    private byte[] mBytes;

    @Override
    public int getResponseCode() {
        return mResponseCode;
    }

    @Override
    public void setResponseCode(int responseCode) {
        mResponseCode = responseCode;
    }

    @Override
    public Map<String, String> getHeaderFields() {
        return mHeaderFields;
    }

    @Override
    public void setHeaderFields(Map<String, String> headerFields) {
        mHeaderFields = headerFields;
    }

    /**
     * Locale.US keeps the lower-casing the same on every device, so "TITLE" becomes "title" even
     * under a Turkish locale. The method returns null when no header map has been set.
     */
    @Override
    public String getHeaderField(String name) {
        // The tasks store names lower-cased, so the lookup is lower-cased too.
        return (mHeaderFields == null) ? null : mHeaderFields.get(name.toLowerCase(Locale.US));
    }

    @Override
    public byte[] getBytes() {
        return mBytes;
    }

    @Override
    public void setBytes(byte[] bytes) {
        mBytes = bytes;
    }
}
