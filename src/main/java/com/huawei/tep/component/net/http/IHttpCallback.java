/*
 * Receives the events of one HTTP request. ImageDownloadCallback is an implementation that clears
 * its result in onStart and reads the body only in onResult.
 */
package com.huawei.tep.component.net.http;

/**
 * HTTP请求回调接口。回调在执行任务的线程中调用：先onStart，然后onResponseCode和onResult，
 * 或onError、onCancel、onPause，最后onFinish。
 */
public interface IHttpCallback {

    public void onStart(IHttpRequest request);

    /**
     * 收到响应码和响应头，尚未读取响应体
     */
    public void onResponseCode(IHttpRequest request, IResponse response);

    public void onResult(IHttpRequest request, IResponse response);

    /**
     * Takes any Throwable, so implementations should not assume an IOException.
     */
    public void onError(IHttpRequest request, Throwable e);

    public void onCancel(IHttpRequest request);

    public void onPause(IHttpRequest request);

    /**
     * 传输进度
     * 
     * @param total 总字节数
     * @param current 已传输字节数
     */
    public void onProcess(IHttpRequest request, long total, long current);

    public void onFinish(IHttpRequest request);
}
