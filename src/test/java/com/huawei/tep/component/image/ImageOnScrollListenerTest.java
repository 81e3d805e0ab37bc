/*
 * Checks ImageOnScrollListener against a real ListView in a Robolectric activity. Scrolling must
 * switch the adapter to cache-only, and going idle must switch it back and refresh the adapter
 * once. The second test has the list itself report a fling and then waits, with no idle report,
 * for the flag to clear.
 */
package com.huawei.tep.component.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageOnScrollListenerTest {

    /**
     * An app's adapter: it takes the cache-only flag and counts its refreshes.
     */
    static class Adapter extends BaseAdapter implements ListViewAddOn {
        /**
         * Read again and again by the polling loop in watcherReportsIdleOnceFlingStops().
         */
        volatile boolean cacheOnly;

        int refreshes;

        Adapter() {
            // notifyDataSetChanged() reaches registered observers, so refreshes counts the
            // adapter's refreshes.
            registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    refreshes++;
                }
            });
        }

        @Override
        public void setCacheOnly(boolean cacheOnly) {
            this.cacheOnly = cacheOnly;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows hold no images; only the adapter's flag and refresh count matter here.
            return new TextView(parent.getContext());
        }
    }

    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

    private ListView list(Adapter adapter, boolean withHeader) {
        ListView list = new ListView(mActivity);
        if (withHeader) {
            // A header makes ListView wrap the adapter in a HeaderViewListAdapter, so the loop
            // covers both the plain case and the wrapped case.
            list.addHeaderView(new TextView(mActivity));
        }
        list.setAdapter(adapter);
        mActivity.setContentView(list);
        return list;
    }

    @Test
    public void scrollingSetsCacheOnlyAndIdleRefreshesAdapter() {
        for (boolean withHeader : new boolean[] {false, true}) {
            Adapter adapter = new Adapter();
            ListView list = list(adapter, withHeader);
            ImageOnScrollListener listener = new ImageOnScrollListener(list, adapter);

            // The listener is called directly here, without being registered on the list.
            listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            assertTrue(adapter.cacheOnly);

            listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            assertFalse(adapter.cacheOnly);
            // One refresh in total across the touch-scroll and idle states.
            assertEquals(1, adapter.refreshes);
        }
    }

    @Test
    public void watcherReportsIdleOnceFlingStops() throws Exception {
        Adapter adapter = new Adapter();
        ListView list = list(adapter, false);
        list.setOnScrollListener(new ImageOnScrollListener(list, adapter));
        // reportScrollStateChange is not public, so it is made accessible to let the list deliver
        // a state through its own listener.
        Method report = AbsListView.class.getDeclaredMethod("reportScrollStateChange", int.class);
        report.setAccessible(true);

        // Only FLING is reported and no IDLE follows, so the flag can clear only when the listener
        // notices that the fling has stopped.
        report.invoke(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        assertTrue(adapter.cacheOnly);

        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5 seconds, running the main looper every 20 ms so work queued there can
        // run.
        while (adapter.cacheOnly && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(adapter.cacheOnly);
        assertEquals(1, adapter.refreshes);
    }
}
