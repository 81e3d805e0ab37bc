/*
 * Keeps bitmaps by key in an access-ordered LinkedHashMap and tracks their total byte size. When a
 * put brings the total to the limit or above, entries are dropped from the least recently used end
 * until it is below. The map and every public method are synchronized, so get, put, remove and
 * clear update size atomically.
 */
package com.huawei.tep.component.image;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 内存图片缓存工具类。
 * 
 * 图片按访问顺序保存在Map中，缓存大小超过容量时，清理最近最少使用的图片。
 */

public class MemoryCache {

    private static final String TAG = "MemoryCache";

    /**
     * The third constructor argument, true, orders iteration by access, so each get moves its
     * entry to the newest end and eviction starts from the oldest use.
     */
    private Map<String, Bitmap> cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(
            32, 0.75f, true));

    // current allocated size
    private long size = 0;

    // max memory in bytes
    private long limit;

    /**
     * 默认内存缓存类
     */
    public static MemoryCache DEFAULT_CACHE = new MemoryCache(1048576);

    /**
     * @param limit 内存缓存的容量大小，以byte为单位
     */
    public MemoryCache(long limit) {
        this.limit = limit;
    }
 
    /**
     * 设置内存缓存值，以byte为单位
     * 
     * @param limit 内存缓存大小
     */
    public void setLimit(long limit) {
        // The new limit is applied only at the next put; shrinking it evicts nothing right away.
        this.limit = limit; 
    }

    /**
     * 从内存缓存中获取图片
     * 
     * @param key 图片的key
     * @return 缓存中的图片，不存在时返回null
     */
    public synchronized Bitmap get(String key) {
        return cache.get(key);
    }

    /**
     * 将图片放到内存缓存中
     * 
     * @param key 图片的key
     * @param bitmap 要放入缓存的图片
     */
    public synchronized void put(String key, Bitmap bitmap) {
        try {
            Bitmap oldCacheBmp = cache.get(key);
            // Storing null or the bitmap already held is ignored, which avoids counting the same
            // bitmap's bytes twice.
            if (oldCacheBmp == bitmap || bitmap == null) {
                return;
            }
            if (oldCacheBmp != null) {
                // On replacement the old bitmap's bytes are subtracted first, so size reflects
                // only what the map holds.
                size -= getSizeInBytes(oldCacheBmp);
            }

            cache.put(key, bitmap);
            size += getSizeInBytes(bitmap);
             
            checkSize();

        } catch (Throwable th) {
           th.printStackTrace();
        }
    }

    /**
     * 从内存缓存中删除图片
     * 
     * @param key 图片的key
     */
    public synchronized void remove(String key) {
        Bitmap removed = cache.remove(key);
        if (removed != null) {
            size -= getSizeInBytes(removed);
        }
    }

    private void checkSize() {
         
        // Eviction starts when size reaches the limit, not only when it exceeds it.
        if (size < limit) {
            return;
        }

        Iterator<Map.Entry<String, Bitmap>> iter = cache.entrySet().iterator(); // least recently accessed
        // The just-inserted entry is evicted too if the rest is not enough. For example, a 512x512
        // ARGB_8888 bitmap is 2048 row bytes times 512 rows, exactly 1048576. That equals the
        // default limit, so the cache ends up empty.
        while (iter.hasNext() && size >= limit) {
            Map.Entry<String, Bitmap> entry = iter.next();
            Bitmap bitmap = entry.getValue();
            size -= getSizeInBytes(bitmap);
            iter.remove();
        }
        Log.i(TAG, "Clean cache. New size=" + size + ", length=" + cache.size());
    }

    /**
     * 清空内存缓存
     */
    public synchronized void clear() {
        cache.clear();
        size = 0;
    }

    private long getSizeInBytes(Bitmap bitmap) {
        if (bitmap == null)
            return 0;
        
        // The byte count is the row stride times the height, so row padding is included.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }
}
