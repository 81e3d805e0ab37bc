/*
 * Describes one image by ID, download URL and file name, and supplies its bitmap. readFromCache
 * and writeToCache use the shared MemoryCache.DEFAULT_CACHE keyed by the ID. loadBitmap first
 * decodes the file under the directory that the subclass returns from getFilePath, and only then
 * downloads the URL. The download runs synchronously on the calling thread, and mDownloadCallback
 * both receives the data and hands back the decoded bitmap. equals compares the three fields, so a
 * loader can tell whether a view still wants the same image.
 */
package com.huawei.tep.component.image;

import android.graphics.Bitmap;

import com.huawei.tep.component.net.http.DownloadRequest;
import com.huawei.tep.component.net.http.HttpDownloadTask;
import com.huawei.tep.component.net.http.HttpRequestTask;
import com.huawei.tep.component.net.http.ImageDownloadCallback;
import com.huawei.tep.component.net.http.Request;
import com.huawei.tep.component.task.ITask;
import com.huawei.tep.utils.ImageUtil;

import java.io.File;

/**
 * 图片信息类
 */
public abstract class BaseImageInfo extends ImageInfoAdapter {
    
    protected String mImageID;

    protected String mUrl;

    protected String mFileName;

    /**
     * Created lazily in loadFromUrl with the file path of the first download, then reused by later
     * downloads unless setDownloadCallback replaces it.
     */
    protected ImageDownloadCallback mDownloadCallback;

    /**
     * 设置下载回调对象
     * 
     * @param callback
     */
    public void setDownloadCallback(ImageDownloadCallback callback) {
        this.mDownloadCallback = callback;
    }

    @Override
    public String getImageID() {
        return mImageID;
    }

    public void setImageID(String imageID) {
        this.mImageID = imageID;
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    @Override
    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        this.mFileName = fileName;
    }

    @Override
    public Bitmap readFromCache() {
        // Without an ID the image is never looked up, so a null ID always misses the cache.
        return (mImageID == null) ? null : MemoryCache.DEFAULT_CACHE.get(mImageID);
    }

    @Override
    public void writeToCache(Bitmap bitmap) {
        // A null ID skips caching, which matches readFromCache never finding it.
        if (mImageID != null) {
            MemoryCache.DEFAULT_CACHE.put(mImageID, bitmap);
        }
    }

    @Override
    public Bitmap loadBitmap() {
        // For example, getFilePath "/sdcard/img" and file name "a.png" give "/sdcard/img/a.png". A
        // null file name gives no path, so the disk read is skipped and the download is not saved
        // to a file.
        String filePath = getFileName() == null ? null : getFilePath() + "/" + getFileName();
        Bitmap bitmap = null;
        if (filePath != null) {
            bitmap = loadFromFile(filePath);
        }
        // The network is used only when the file gave no bitmap and a URL exists. A missing file
        // and a null URL together yield null.
        if (bitmap == null && getUrl() != null) {
            bitmap = loadFromUrl(getUrl(), filePath);
        }
        return bitmap;
    }

    protected Bitmap loadFromFile(String filePath) {
        return ImageUtil.getBitmapFromFile(filePath);
    }

    protected Bitmap loadFromUrl(String url, String filePath) {
        if (mDownloadCallback == null) {
            mDownloadCallback = new ImageDownloadCallback(filePath);
        }

        ITask task;
        // With a path, the download task writes the response to that file. Without one, a plain
        // request task hands the response to the same callback.
        if (filePath != null) {
            DownloadRequest req = new DownloadRequest();
            req.setRequestUrl(url);
            req.setRequestMethod("GET");
            req.setFileName(filePath);
            req.setSupportBreakpoint(false);
            
            task = new HttpDownloadTask(req, mDownloadCallback);
        } else {
            Request req = new Request();
            req.setRequestUrl(url);
            req.setRequestMethod("GET");
            
            task = new HttpRequestTask(req, mDownloadCallback);
        }
        // run() executes the task on the current thread, so the callback holds its result by the
        // next line.
        task.run();
        Bitmap bitmap = mDownloadCallback.getBitmap();
        // Deleting the file when decoding failed keeps a bad or partial file from being read by
        // loadFromFile next time, so the next call downloads again.
        if (bitmap == null && filePath != null) {
            File file = new File(filePath);
            file.delete();
        }
        return bitmap;
    }

    /**
     * Returned without a trailing slash, because loadBitmap inserts "/" before the file name.
     */
    protected abstract String getFilePath();

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer(64);
        buf.append('{');
        buf.append("ID:").append(mImageID);
        buf.append(", URL:").append(mUrl);
        buf.append(", FileName:").append(mFileName);
        buf.append('}');
        return buf.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        BaseImageInfo that = (BaseImageInfo)obj;
        // The ID wins when set: two infos with IDs compare by ID only. URL is compared only when
        // both IDs are null, and file name only when both URLs are also null. Two distinct objects
        // with all three fields null compare unequal. getClass() makes instances of different
        // subclasses unequal.
        if (mImageID != null) {
            return mImageID.equals(that.mImageID);
        } else if (that.mImageID != null) {
            return false;
        }
        if (mUrl != null) {
            return mUrl.equals(that.mUrl);
        } else if (that.mUrl != null) {
            return false;
        }
        if (mFileName != null) {
            return mFileName.equals(that.mFileName);
        } else if (that.mFileName != null) {
            return false;
        }
        return false;
    }

}
