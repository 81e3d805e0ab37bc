/*
 * Holds one immutable name and value for a header or parameter. Either may be null, and no
 * encoding is applied.
 */
package com.huawei.tep.component.net.http;

/**
 * 名称/值对，用于请求头和请求参数
 */
public class NameValuePair {

    private final String mName;

    private final String mValue;

    public NameValuePair(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }
}
