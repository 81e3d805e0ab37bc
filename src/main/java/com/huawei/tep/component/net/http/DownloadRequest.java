/*
 * Adds to Request the settings for saving a response to a file: a file name, a start position, a
 * buffer size and two flags. The class only stores them, and no setter checks its argument, so a
 * null name, a negative position or a negative buffer size is kept as given for the code that
 * reads it.
 */
package com.huawei.tep.component.net.http;

/**
 * 文件下载请求
 */
public class DownloadRequest extends Request {

    /**
     * 保存的文件名；若为已存在的目录，文件名取自响应的Content-Disposition
     */
    private String mFileName;

    private boolean mSupportBreakpoint;

    private long mStartPosition;

    /**
     * 0 表示使用默认缓冲区大小
     */
    private int mBufferSize;

    private boolean mUsingTempDir;

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public boolean isSupportBreakpoint() {
        return mSupportBreakpoint;
    }

    public void setSupportBreakpoint(boolean supportBreakpoint) {
        mSupportBreakpoint = supportBreakpoint;
    }

    public long getStartPosition() {
        return mStartPosition;
    }

    public void setStartPosition(long startPosition) {
        mStartPosition = startPosition;
    }

    public int getBufferSize() {
        return mBufferSize;
    }

    public void setBufferSize(int bufferSize) {
        mBufferSize = bufferSize;
    }

    public boolean isUsingTempDir() {
        return mUsingTempDir;
    }

    public void setUsingTempDir(boolean usingTempDir) {
        mUsingTempDir = usingTempDir;
    }
}
