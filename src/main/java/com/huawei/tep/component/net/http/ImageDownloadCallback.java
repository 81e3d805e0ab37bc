/*
 * Turns a finished download into a Bitmap by decoding either the saved file or the body bytes, and
 * keeps only the latest result.
 */
package com.huawei.tep.component.net.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.huawei.tep.utils.ImageUtil;

/**
 * 图片下载回调。一个实例可用于多次加载：每次开始时清除上次的图片，结束后由getBitmap()取得本次的图片。
 */
public class ImageDownloadCallback implements IHttpCallback {

    /**
     * 图片保存的文件，null表示从响应数据解码
     */
    private final String mFilePath;

    /**
     * Volatile because the callbacks run on the task's thread, while getBitmap() may be called
     * from another thread.
     */
    private volatile Bitmap mBitmap;

    public ImageDownloadCallback(String filePath) {
        mFilePath = filePath;
    }

    /**
     * @return 本次加载的图片，失败时返回null
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public void onStart(IHttpRequest request) {
        // Clears the previous result first, so a failed, cancelled or paused load leaves
        // getBitmap() returning null.
        mBitmap = null;
    }

    @Override
    public void onResponseCode(IHttpRequest request, IResponse response) {
    }

    @Override
    public void onResult(IHttpRequest request, IResponse response) {
        // A file path takes precedence over the body. When a path is set the bytes are never
        // examined, and a missing file gives null.
        if (mFilePath != null) {
            mBitmap = ImageUtil.getBitmapFromFile(mFilePath);
        } else if (response.getBytes() != null) {
            byte[] bytes = response.getBytes();
            // decodeByteArray returns null for bytes that are not an image.
            mBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
    }

    @Override
    public void onError(IHttpRequest request, Throwable e) {
    }

    @Override
    public void onCancel(IHttpRequest request) {
    }

    @Override
    public void onPause(IHttpRequest request) {
    }

    @Override
    public void onProcess(IHttpRequest request, long total, long current) {
    }

    @Override
    public void onFinish(IHttpRequest request) {
    }
}
