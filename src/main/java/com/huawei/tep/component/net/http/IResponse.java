/*
 * Carries the status code, headers and body of one response, each with a setter so the response
 * can be filled in step by step.
 */
package com.huawei.tep.component.net.http;

import java.util.Map;

/**
 * HTTP响应接口。响应头名称以小写保存。
 */
public interface IResponse {

    public int getResponseCode();

    public void setResponseCode(int responseCode);

    public Map<String, String> getHeaderFields();

    public void setHeaderFields(Map<String, String> headerFields);

    /**
     * @param name 响应头名称，不区分大小写
     * @return 响应头的值，不存在时返回null
     */
    public String getHeaderField(String name);

    public byte[] getBytes();

    public void setBytes(byte[] bytes);
}
