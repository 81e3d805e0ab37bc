/*
 * Checks MemoryCache's byte-sized LRU eviction, that replacing and removing keep its size count
 * right, that eviction still works while another thread reads, and that image infos are cached by
 * id. All sizes come from 400-byte bitmaps.
 */
package com.huawei.tep.component.image;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemoryCacheTest {

    /**
     * 10x10 ARGB_8888: 400 bytes.
     */
    private static Bitmap bitmap() {
        return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void evictsLeastRecentlyUsedByteCountOnceLimitIsReached() {
        // A 1000-byte limit holds two 400-byte bitmaps, and a third would make 1200.
        MemoryCache cache = new MemoryCache(1000);
        Bitmap a = bitmap();
        cache.put("a", a);
        cache.put("b", bitmap());
        // Reading a makes b the least recently used.
        cache.get("a");

        // 1200 bytes exceeds the limit, so b is evicted and a stays.
        cache.put("c", bitmap());

        assertNull(cache.get("b"));
        assertSame(a, cache.get("a"));
        assertNotNull(cache.get("c"));
    }

    @Test
    public void replaceAndRemoveKeepTheSizeRight() {
        MemoryCache cache = new MemoryCache(1000);
        cache.put("a", bitmap());
        cache.put("b", bitmap());
        Bitmap replaced = bitmap();
        // Replacing a must subtract the old 400 bytes, leaving 800 rather than 1200.
        cache.put("a", replaced);
        // 800 bytes held: one more evicts only the least recently used, b.
        cache.put("c", bitmap());
        assertNull(cache.get("b"));
        assertSame(replaced, cache.get("a"));

        cache.remove("a");
        // 400 bytes held: one more fits.
        cache.put("d", bitmap());
        assertNotNull(cache.get("c"));
        assertNotNull(cache.get("d"));
    }

    @Test
    public void getOnAnotherThreadDoesNotStopEviction() throws Exception {
        // 400000 bytes hold 1000 small bitmaps, so the 500 puts alone never evict anything.
        final MemoryCache cache = new MemoryCache(1000 * 400);
        final AtomicBoolean running = new AtomicBoolean(true);
        final AtomicInteger gets = new AtomicInteger();
        // Keeps calling get() on the same keys from a second thread while the main thread puts.
        Thread reader = new Thread(() -> {
            while (running.get()) {
                cache.get("s" + (gets.incrementAndGet() % 500));
            }
        });
        reader.start();
        try {
            for (int round = 0; round < 10; round++) {
                for (int i = 0; i < 500; i++) {
                    cache.put("s" + i, bitmap());
                }
                int seen = gets.get();
                // Waits for 100 more reads so the reader is active before the big put.
                while (gets.get() < seen + 100) {
                    Thread.yield();
                }
                // 999 x 400 bytes fits alone, so every small entry has to go.
                cache.put("big", Bitmap.createBitmap(100, 999, Bitmap.Config.ARGB_8888));
                for (int i = 0; i < 500; i++) {
                    assertNull(cache.get("s" + i));
                }
                // Removing big frees room for the next round's 500 puts.
                cache.remove("big");
            }
        } finally {
            running.set(false);
            reader.join();
        }
    }

    @Test
    public void imageInfoCachesByIdAndNotWithoutOne() {
        MemoryCache.DEFAULT_CACHE.clear();
        Bitmap bitmap = bitmap();
        // The null read below checks that an image without an id does not use the cache.
        new ImageLoaderTest.TestImage(null, null, null, null).writeToCache(bitmap);
        new ImageLoaderTest.TestImage("id", null, null, null).writeToCache(bitmap);

        // The key is the id alone, so a different URL still finds the bitmap stored under "id".
        assertSame(bitmap, new ImageLoaderTest.TestImage("id", "other", null, null).readFromCache());
        assertNull(new ImageLoaderTest.TestImage(null, null, null, null).readFromCache());
    }
}
