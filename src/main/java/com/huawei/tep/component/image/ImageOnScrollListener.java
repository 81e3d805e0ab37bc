/*
 * Pauses image loading while a ListView scrolls. On touch scroll or fling it calls
 * setCacheOnly(true) on the add-on. On any other state it calls setCacheOnly(false) and then
 * notifyDataSetChanged on the list's own adapter, so visible rows bind again. A fling also starts
 * a watcher thread that polls the first visible position. Once the position settles, the watcher
 * reports SCROLL_STATE_IDLE on the UI thread through AbsListView's non-public
 * reportScrollStateChange, which brings this listener back to its idle branch.
 */
package com.huawei.tep.component.image;

import android.os.Handler;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import java.lang.reflect.Method;

/**
 * 用来配合ImageLoader实现ListView的平滑滚动
 * 
 */
public class ImageOnScrollListener implements AbsListView.OnScrollListener {

    private static final String TAG = "ImageOnScrollListener";

    /**
     * Parameter types for looking up reportScrollStateChange(int) by reflection.
     */
    private static final Class[] INT_CLASS = new Class[] {int.class};

    private ListView listView;

    private ListViewAddOn addOn;

    public ImageOnScrollListener(ListView listView, ListViewAddOn addOn) {
        this.listView = listView;
        this.addOn = addOn;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_FLING || scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            addOn.setCacheOnly(true);
            // 启动检查线程，在列表停止滚动后发送SCROLL_STATE_IDLE
            if (scrollState == SCROLL_STATE_FLING) {
                Thread thread = new Thread(getWatcherRunnable());
                thread.start();
            }
        } else {
            addOn.setCacheOnly(false);
            BaseAdapter adapter;
            // With header or footer views, getAdapter returns the HeaderViewListAdapter wrapper,
            // so the wrapped adapter is taken instead. Either way the cast requires a BaseAdapter.
            if (listView.getHeaderViewsCount() > 0 || listView.getFooterViewsCount() > 0) {
                HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter)listView.getAdapter();
                adapter = (BaseAdapter)headerAdapter.getWrappedAdapter();
            } else {
                adapter = (BaseAdapter)listView.getAdapter();
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    // 判断列表是不是滚动停止了，停止后通知列表滚动状态变为SCROLL_STATE_IDLE
    private Runnable getWatcherRunnable() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Two equal readings 200 ms apart count as stopped. For example, positions 12 then
                // 12 end the loop, while 12 then 15 sleep again.
                int currFirstPos = listView.getFirstVisiblePosition();
                int oldFirstPos;
                // 如果两次位置相同，则列表没有滚动
                do {
                    oldFirstPos = currFirstPos;
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        // In a do-while, continue jumps to the condition. currFirstPos still
                        // equals oldFirstPos there, so an interrupt ends the wait at once.
                        continue;
                    }
                    currFirstPos = listView.getFirstVisiblePosition();
                } while (currFirstPos != oldFirstPos);

                Handler handler = listView.getHandler();
                // A list detached from its window has no handler, and then no idle report is sent.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Method method;
                                method = AbsListView.class.getDeclaredMethod("reportScrollStateChange", INT_CLASS);
                                method.setAccessible(true);
                                // Runs on the list's UI thread through the posted runnable.
                                // Failure to find or call the method is only logged, which leaves
                                // the add-on in cache-only mode until another state change.
                                method.invoke(listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                            } catch (Exception e) {
                                Log.e(TAG, "Failed to change scroll state", e);
                            }
                        }
                    });
                }
            }
        };

        return runnable;
    }

}
