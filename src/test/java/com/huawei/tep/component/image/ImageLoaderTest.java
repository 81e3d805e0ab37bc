/*
 * Drives the shared ImageLoader under Robolectric, using images from temporary files or a local
 * HTTP server. The tests check cache hits, default drawables, shared downloads, rebound views and
 * the thread limit. Loads finish on worker threads and draw through the main looper, so the tests
 * poll that looper with waitFor() and settle(). Two static counters updated in
 * TestImage.loadBitmap() show how many loads started and how many are running at once.
 */
package com.huawei.tep.component.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import com.huawei.tep.test.LocalServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    /**
     * Counts every loadBitmap() call; setUp() resets it so each test starts at 0.
     */
    static final AtomicInteger sLoads = new AtomicInteger();

    /**
     * Loads currently inside loadBitmap(); the finally block lowers it again even when a load is
     * interrupted.
     */
    static final AtomicInteger sRunning = new AtomicInteger();

    /**
     * An app's image: a file in a folder and a URL; loads wait for its gate when one is set.
     */
    static class TestImage extends BaseImageInfo {
        private final String mDir;

        ImageDecorator decorator;

        /**
         * When set, every load of this image blocks until the latch is counted down, which lets a
         * test hold loads in flight.
         */
        CountDownLatch gate;

        TestImage(String id, String url, String dir, String fileName) {
            setImageID(id);
            setUrl(url);
            setFileName(fileName);
            mDir = dir;
        }

        @Override
        protected String getFilePath() {
            return mDir;
        }

        @Override
        public int getDefaultResourceID() {
            return android.R.color.black;
        }

        @Override
        public ImageDecorator getDecorator() {
            return decorator;
        }

        @Override
        public Bitmap loadBitmap() {
            sLoads.incrementAndGet();
            sRunning.incrementAndGet();
            try {
                // Both counts are raised before waiting, so a load blocked on the gate already
                // counts as running.
                if (gate != null) {
                    gate.await();
                }
                return super.loadBitmap();
            } catch (InterruptedException e) {
                return null;
            } finally {
                sRunning.decrementAndGet();
            }
        }
    }

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * The loader is a singleton, so any setting a test changes must be put back in tearDown().
     */
    private final ImageLoader mLoader = ImageLoader.getInstance();

    private LocalServer mServer;

    private String mDir;

    @Before
    public void setUp() {
        // The default cache is shared by every test, and a bitmap left over from an earlier test
        // would be shown at once.
        MemoryCache.DEFAULT_CACHE.clear();
        sLoads.set(0);
        mDir = mFolder.getRoot().getPath();
    }

    @After
    public void tearDown() {
        // Sets the thread limit back to 5 after the test that lowers it to 2.
        mLoader.setMaxThreadCount(5);
        if (mServer != null) {
            mServer.stop();
        }
    }

    private static byte[] png(int width) {
        Bitmap bitmap = Bitmap.createBitmap(width, 2, Bitmap.Config.ARGB_8888);
        // Width is the only thing the tests read back, so each image gets a distinct width and one
        // fixed colour.
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private TestImage fileImage(String id, int width) throws Exception {
        Files.write(new File(mDir, id + ".png").toPath(), png(width));
        return new TestImage(id, null, mDir, id + ".png");
    }

    private static ImageView view() {
        return new ImageView(RuntimeEnvironment.getApplication());
    }

    private static int shownWidth(ImageView view) {
        Drawable drawable = view.getDrawable();
        // Gives 0 when the view shows no bitmap, for example the default colour.
        return (drawable instanceof BitmapDrawable) ? ((BitmapDrawable)drawable).getBitmap().getWidth() : 0;
    }

    private static boolean showsDefault(ImageView view) {
        // The default resource is android.R.color.black, which an ImageView shows as a
        // ColorDrawable.
        return view.getDrawable() instanceof ColorDrawable;
    }

    /**
     * Runs the main looper, where finished loads draw, until the condition holds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private static void settle() throws InterruptedException {
        // Gives worker threads 200 ms and then runs the main looper once, to catch anything that
        // would draw late.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cachedBitmapShowsAtOnceAndCacheOnlyLoadsNothing() throws Exception {
        Bitmap cached = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        new TestImage("cached", null, null, null).writeToCache(cached);
        ImageView view = view();

        mLoader.displayImage(view, new TestImage("cached", null, null, null));

        // Checked right after the call with no looper run, so a cached image must be drawn during
        // the call itself.
        assertSame(cached, ((BitmapDrawable)view.getDrawable()).getBitmap());

        // With cacheOnly true and "other" not in the cache, the view must fall back to the default
        // and no load may start.
        mLoader.displayImage(view, fileImage("other", 4), true);
        settle();

        assertTrue(showsDefault(view));
        assertEquals(0, sLoads.get());
    }

    @Test
    public void defaultShowsThenFileIsLoadedAndCached() throws Exception {
        ImageView view = view();

        mLoader.displayImage(view, fileImage("file", 4));

        assertTrue(showsDefault(view));
        waitFor(() -> shownWidth(view) == 4);
        assertEquals(4, MemoryCache.DEFAULT_CACHE.get("file").getWidth());
    }

    @Test
    public void oneDownloadServesViewsOfOneUrlSavesFileAndDecorates() throws Exception {
        mServer = new LocalServer(exchange -> {
            try {
                // The 300 ms delay keeps the first download open while the second view asks for
                // the same URL.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            LocalServer.respond(exchange, 200, png(5));
        });
        TestImage decorated = new TestImage("u1", mServer.url("/img"), mDir, "u.png");
        // The decorator shrinks the image to 1x1. Width 1 on the first view shows it was
        // decorated, and width 5 on the second shows the other image was not.
        decorated.decorator = bitmap -> Bitmap.createScaledBitmap(bitmap, 1, 1, false);
        ImageView first = view();
        ImageView second = view();

        mLoader.displayImage(first, decorated);
        mLoader.displayImage(second, new TestImage("u2", mServer.url("/img"), mDir, "u.png"));

        waitFor(() -> shownWidth(first) == 1 && shownWidth(second) == 5);
        // A single request for two views shows they shared the download, which also saved u.png.
        assertEquals(1, mServer.requests.get());
        assertTrue(new File(mDir, "u.png").isFile());

        // Without a file name the bitmap is decoded from the response.
        ImageView third = view();
        mLoader.displayImage(third, new TestImage("u3", mServer.url("/img"), null, null));

        waitFor(() -> shownWidth(third) == 5);
    }

    @Test
    public void reboundViewShowsOnlyItsNewImage() throws Exception {
        TestImage slow = fileImage("slow", 6);
        // The gate keeps the first image's load blocked while the view is rebound to "quick".
        slow.gate = new CountDownLatch(1);
        ImageView view = view();

        mLoader.displayImage(view, slow);
        mLoader.displayImage(view, fileImage("quick", 7));
        waitFor(() -> shownWidth(view) == 7);
        slow.gate.countDown();
        // Once the slow load has finished and been cached, settle() gives it time to draw; the
        // view must still show width 7.
        waitFor(() -> MemoryCache.DEFAULT_CACHE.get("slow") != null);
        settle();

        assertEquals(7, shownWidth(view));
    }

    @Test
    public void maxThreadCountBoundsLoadsAndCancelDropsQueuedOnes() throws Exception {
        // Four loads all wait on one gate, but only two may run, so sRunning must stay at 2.
        mLoader.setMaxThreadCount(2);
        CountDownLatch gate = new CountDownLatch(1);
        ImageView[] views = new ImageView[4];
        for (int i = 0; i < views.length; i++) {
            TestImage info = fileImage("q" + i, i + 1);
            info.gate = gate;
            views[i] = view();
            mLoader.displayImage(views[i], info);
        }
        waitFor(() -> sRunning.get() == 2);
        settle();
        assertEquals(2, sRunning.get());

        // Cancelling before the gate opens must drop the two queued loads. Only the two running
        // loads finish and draw, so sLoads stays 2 and views 2 and 3 keep the default.
        mLoader.cancelRequest();
        gate.countDown();

        waitFor(() -> shownWidth(views[0]) == 1 && shownWidth(views[1]) == 2);
        settle();
        assertEquals(2, sLoads.get());
        assertTrue(showsDefault(views[2]));
        assertTrue(showsDefault(views[3]));
    }
}
