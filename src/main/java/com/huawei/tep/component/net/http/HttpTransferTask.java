/*
 * Adds progress counters, both starting at 0, and pacing settings to HttpRequestTask. The fields
 * are protected and have no accessors, so only subclasses and the package change them.
 */
package com.huawei.tep.component.net.http;

/**
 * 传输任务基类，保存传输进度及其参数
 */
public class HttpTransferTask extends HttpRequestTask {

    /**
     * 已传输的字节数
     */
    protected long mCurrentLength = 0;

    /**
     * 总字节数
     */
    protected long mTotalLength = 0;

    protected int mBuffSize = DEFAULT_BUFFER_SIZE;

    /**
     * 两次进度回调之间的最小间隔，毫秒
     */
    protected long mReportTime = 1000;

    /**
     * 每传输一块后的休眠时间，毫秒，0表示不休眠
     */
    protected long mSleepTime = 0;

    public HttpTransferTask(IHttpRequest request, IHttpCallback callback) {
        super(request, callback);
    }
}
