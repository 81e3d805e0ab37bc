/*
 * Queues image requests for views and runs at most mMaxThreadCount AsyncTask loads at once.
 * displayImage draws a cache hit at once. Otherwise it shows the default image, records the view's
 * wanted IImageInfo in imageViews and enqueues a request. flushRequests starts tasks while slots
 * are free. Each task loads in the background, merging requests for a URL already being fetched.
 * On the UI thread the task draws only for views whose recorded info still equals the request's,
 * then frees its slot and flushes again. The queue, view map and active count carry no lock, while
 * urlMap is guarded for worker threads.
 */
package com.huawei.tep.component.image;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 图片加载器，这是一个AsyncTask线程池。图片管理器管理所有正在加载的图片，并对加载请求进行限制：将加载请求放入队列，最多支持指定数目的线程同时加载图片，前一个加载任务完成后，自动启动下一个加载任务。
 * 
 */
public class ImageLoader {

    private static final String TAG = "ImageLoader";

    private static ImageLoader instance = new ImageLoader();

    /**
     * Maps each view to the image it should currently show. Weak keys let discarded views drop
     * out, and an absent entry tells a finished task not to draw.
     */
    private Map<View, IImageInfo> imageViews = new WeakHashMap<View, IImageInfo>();

    private Queue<ImageRequest> mRequests = new LinkedList<ImageRequest>();

    private int mMaxThreadCount = 5;

    /**
     * Raised in onPreExecute and lowered in onPostExecute, so it counts tasks started but not yet
     * delivered.
     */
    private int mActiveThreadCount = 0;

    /**
     * Maps a URL being downloaded to every request waiting on it. It is read and written by worker
     * threads, so each access holds its lock.
     */
    private Map<String, List<ImageRequest>> urlMap = new HashMap<String, List<ImageRequest>>();

    /**
     * Stays null when this AsyncTask has no executeOnExecutor method. Tasks then use plain
     * execute.
     */
    private Method executorMethod = null;
    
    private Executor mExecutor = null;

    /**
     * 图片管理器单例
     * 
     * @return
     */
    public static ImageLoader getInstance() {
        return instance;
    }

    private ImageLoader() {
        try {
            executorMethod = AsyncTask.class.getMethod("executeOnExecutor", Executor.class, Object[].class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (executorMethod != null) {
            Log.i(TAG, "Using AsyncTask.executeOnExecutor");
        } else {
            Log.i(TAG, "Using AsyncTask.execut");
        }

    }

    /**
     * 设置最大线程数目。
     * 
     * @param maxThreadCount 最大线程数目
     */
    public void setMaxThreadCount(int maxThreadCount) {
        // Values outside 1 to 50 are ignored and the previous limit is kept.
        if (maxThreadCount < 1 || maxThreadCount > 50) {
            return;
        }
        mMaxThreadCount = maxThreadCount;
    }

    /**
     * 显示图片
     * 
     * @param view 显示图片的view
     * @param imageInfo 图片信息
     */
    public void displayImage(View view, IImageInfo imageInfo) {
        displayImage(view, imageInfo, false);
    }

    /**
     * 显示图片
     * 
     * @param view 显示图片的view
     * @param imageInfo 图片信息
     * @param cacheOnly 若为True，则仅从Cache中获取图片，不启动加载过程
     */
    public void displayImage(View view, IImageInfo imageInfo, boolean cacheOnly) {
        // Unregistering first means any earlier request still in flight for this view finds no
        // entry and skips drawing, even when the new image comes straight from the cache.
        imageViews.remove(view);

        Bitmap bmp = imageInfo.readFromCache();
        if (bmp != null) {
            drawBitmap(view, imageInfo, bmp);
        } else {
            // The default image stays up until a load finishes. With cacheOnly true, the view is
            // also left unregistered and nothing is queued.
            imageInfo.getCallback().showDefaultImage(view, imageInfo);
            if (!cacheOnly) {
                imageViews.put(view, imageInfo);
                enqueueRequest(new ImageRequest(view, imageInfo));
            }
        }
    }

    /**
     * 清空所有待加载的图片请求。
     * 
     * 调用此方法会导致imageview不再绘制图片，通常在Cursor或数据的变化时调用
     */
    public void cancelRequest() {
        // 此方法只在UI Thread中调用
        assertUiThread();
        // Only queued requests are dropped. Tasks already running still draw into views whose
        // registration matches.
        mRequests.clear();
    }

    // 结束：供外部调用的方法
    // *****************************************************************************

    // *****************************************************************************
    // 开始：线程池实现
    // 将加载请求放入队列
    private void enqueueRequest(ImageRequest request) {
        mRequests.add(request);
        flushRequests();
    }

    // 将未执行的请求加载到线程池中
    private void flushRequests() {
        // execute and executeOnExecutor call onPreExecute synchronously, so mActiveThreadCount
        // rises inside each pass and the loop stops once the limit is reached.
        while (mActiveThreadCount < mMaxThreadCount && !mRequests.isEmpty()) {
            ImageRequest request = mRequests.remove();
             
            if (executorMethod == null) {
                new ImageLoadTask().execute(request);
            } else {
                ImageLoadTask task = new ImageLoadTask();
                try {
                    // The executor is sized from mMaxThreadCount at first use. A later
                    // setMaxThreadCount changes how many tasks start but not the pool size.
                    executorMethod.invoke(task, getExecutor(), new ImageRequest[] {request});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    // 结束： 线程池实现
    // *****************************************************************************

    // *****************************************************************************
    // 开始： 内部类
    private class ImageRequest {
        /**
         * Weak, so a queued or running request does not keep a discarded view alive; onPostExecute
         * treats a cleared reference as nothing to draw.
         */
        WeakReference<View> viewRef;

        IImageInfo imageInfo;

        Bitmap bitmap;

        /**
         * @param view
         * @param imageInfo
         */
        public ImageRequest(View view, IImageInfo imageInfo) {
            this(view, imageInfo, null);
        }

        /**
         * @param view
         * @param imageInfo
         * @param bitmap
         */
        public ImageRequest(View view, IImageInfo imageInfo, Bitmap bitmap) {
            super();
            viewRef = new WeakReference<View>(view);
            this.imageInfo = imageInfo;
            this.bitmap = bitmap;
        }

        @Override
        public String toString() {
            StringBuffer buf = new StringBuffer(64);
            buf.append('{');
            buf.append(imageInfo.getImageID());
            buf.append(", ");
            buf.append(viewRef.get());
            buf.append('}');
            return buf.toString();
        }

    }

    /**
     * 线程池实现类。
     * 
     */
    class ImageLoadTask extends AsyncTask<ImageRequest, Void, List<ImageRequest>> {

        @Override
        protected void onPreExecute() {
            mActiveThreadCount++;
        }

        @Override
        protected List<ImageRequest> doInBackground(ImageRequest... params) {
            // 单个ImageInfo执行
            if (params.length > 1) {
                // Each task carries exactly one request; flushRequests always passes a single
                // element.
                throw new RuntimeException("Too many request.");
            }
            ImageRequest request = params[0];
            IImageInfo imageInfo = request.imageInfo;
            String url = imageInfo.getUrl();

            // 被合并的那些相同url的图片请求
            List<ImageRequest> requests = new ArrayList<ImageRequest>();
            if (url != null) {
                List<ImageRequest> sameUrlRequests;
                synchronized (urlMap) {
                    sameUrlRequests = urlMap.get(url);
                    // A download of this URL is already running. This request joins its list, and
                    // this task returns an empty list, so its onPostExecute only frees the slot.
                    // For example, three views asking for URL U: the first task registers [r1],
                    // the next two append r2 and r3, and the first task later returns all three.
                    if (sameUrlRequests != null) {
                        // 如果已经在执行下载，则将此请求合并
                        sameUrlRequests.add(request);
                        return requests;
                    }
                    sameUrlRequests = new ArrayList<ImageRequest>();
                    sameUrlRequests.add(request);
                    urlMap.put(url, sameUrlRequests);
                }
                // 加载图片，这里是阻塞方法
                Bitmap bitmap = loadBitmap(imageInfo);
                synchronized (urlMap) {
                    // Removing the entry before distributing the result means requests for U
                    // arriving after this point start a fresh load.
                    sameUrlRequests = urlMap.remove(url);
                }
                // Every merged request's info is cached separately, since each may use a different
                // ID. On failure all of them are still returned with a null bitmap.
                if (bitmap != null) {
                    for (ImageRequest req : sameUrlRequests) {
                        req.imageInfo.writeToCache(bitmap);
                        req.bitmap = bitmap;
                    }
                }
                requests.addAll(sameUrlRequests);
            } else {
                // A request without a URL is never merged, because there is no shared key.
                request.bitmap = loadBitmap(imageInfo);
                if (request.bitmap != null) {
                    imageInfo.writeToCache(request.bitmap);
                }
                requests.add(request);
            }
            return requests;
        }

        /**
         * Throwable is caught, so errors such as OutOfMemoryError while decoding become a null
         * bitmap instead of ending the task.
         */
        private Bitmap loadBitmap(IImageInfo imageInfo) {
            Bitmap bitmap = null;
            try {
                bitmap = imageInfo.loadBitmap();
            } catch (Throwable e) {
                Log.e(TAG, "Failed to load bitmap", e);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(List<ImageRequest> requests) {
            for (ImageRequest request : requests) {
                View view = request.viewRef.get();
                // A null view, a view no longer registered, or one now registered for a different
                // image is skipped, so a recycled row never gets a stale picture.
                if (isViewReused(view, request.imageInfo)) {
                    continue;
                }
                drawBitmap(view, request.imageInfo, request.bitmap);
                // Unregistering after drawing stops a later duplicate result for the same view
                // from drawing again.
                imageViews.remove(view);
            }
            // 检查是否有新的加载任务
            mActiveThreadCount--;
            flushRequests();
        }

    }

    // 结束： 内部类
    // *****************************************************************************

    // 开始：私有方法
    // *****************************************************************************
    /**
     * 绘制一张图片到某个View上
     * 
     * @param view
     * @param imageInfo
     * @param bitmap
     */
    private void drawBitmap(View view, IImageInfo imageInfo, Bitmap bitmap) {
        imageInfo.getCallback().showImage(view, imageInfo, bitmap);
    }

    // 判断View中的图片是否跟imageInfo一致，
    private boolean isViewReused(View view, IImageInfo imageInfo) {
        // Returning true means "do not draw"; only a live view still mapped to an equal info
        // returns false.
        if (view == null) {
            return true;
        }
        IImageInfo tag = imageViews.get(view);
        if (tag == null) {
            return true;
        }
        if (!tag.equals(imageInfo)) {
            return true;
        }

        return false;
    }

    private Executor getExecutor() {
        if (mExecutor == null) {
            ThreadFactory tf = new ThreadFactory() {
                private final AtomicInteger mCount = new AtomicInteger(1);
                public Thread newThread(Runnable r) {
                    return new Thread(r, "Image #" + mCount.getAndIncrement());
                }
            };
            // The worker threads are named "Image #1", "Image #2" and so on, with the counter
            // shared by this factory.
            mExecutor = Executors.newFixedThreadPool(mMaxThreadCount, tf);
        }
        return mExecutor;
    }

    private void assertUiThread() {
        long uiId = Looper.getMainLooper().getThread().getId();
        long currId = Thread.currentThread().getId();
        // A Java assert, so the check runs only when assertions are enabled for this code.
        assert uiId == currId;
    }

    // 结束：私有方法
    // *****************************************************************************

}
