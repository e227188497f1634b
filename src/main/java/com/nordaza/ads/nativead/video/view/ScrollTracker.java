/*
 * Reports scroll position changes of views to per-view callbacks by hooking one shared
 * OnScrollChangedListener into each view's ViewTreeObserver. Views are held weakly as map keys, so
 * a view that is garbage collected drops out without untrack. Each entry remembers the last
 * reported scroll, so callbacks receive both the new and the previous position.
 */
package com.nordaza.ads.nativead.video.view;

import android.graphics.Point;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Helper class to get view scroll state
 */
public class ScrollTracker {
    private static class TrackedView {
        Point lastScroll;
        ScrollCallback callback;
        ViewTreeObserver observer;

        public TrackedView(Point scroll, ScrollCallback callback, ViewTreeObserver observer) {
            this.lastScroll = scroll;
            this.callback = callback;
            this.observer = observer;
        }
    }

    private final WeakHashMap<View, TrackedView> trackedViews = new WeakHashMap<View, TrackedView>();

    /**
     * start track a view scroll event
     *
     * @param view    target view
     * @param callback callback on scroll changed
     */
    public void track(View view, ScrollCallback callback) {
        if (view == null || callback == null) {
            return;
        }

        // Removing before adding keeps the single listener registered only once on an observer
        // that another tracked view already uses. Tracking a view again replaces its callback and
        // resets the last position to the current scroll.
        if (!trackedViews.containsKey(view)) {
            view.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            view.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        }

        TrackedView trackedView = new TrackedView(
                new Point(view.getScrollX(), view.getScrollY()), callback, view.getViewTreeObserver());

        trackedViews.put(view, trackedView);
    }

    /**
     * stop track a view scroll event
     * @param view target view
     */
    public void untrack(View view) {
        if (view == null || trackedViews.size() == 0) {
            return;
        }

        // The listener stays on an observer that another tracked view still uses. The check runs
        // before removal and compares only against other keys.
        if (!isObserverShared(view)) {
            view.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        }
        trackedViews.remove(view);
    }

    /**
     * clear all tracked view
     */
    public void clear() {
        // Copies the keys first because untrack removes from the map being looped over.
        for (View view : new ArrayList<View>(trackedViews.keySet())) {
            untrack(view);
        }
    }

    private boolean isObserverShared(View view) {
        for (Map.Entry<View, TrackedView> entry : trackedViews.entrySet()) {
            if (entry.getKey() != view && entry.getKey().getViewTreeObserver() == view.getViewTreeObserver()) {
                return true;
            }
        }

        return false;
    }

    private final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            // A scroll event from any registered observer calls back every tracked view, whether
            // or not its own scroll changed. lastScroll is updated after the callback, so a view
            // moving from (0,0) to (0,120) gets newY 120 and lastY 0, and the next event sees 120
            // as last.
            for (Map.Entry<View, TrackedView> entry : trackedViews.entrySet()) {
                int scrollX = Math.round(entry.getKey().getScrollX());
                int scrollY = Math.round(entry.getKey().getScrollY());
                int lastX = entry.getValue().lastScroll.x;
                int lastY = entry.getValue().lastScroll.y;
                entry.getValue().callback.onScrollChanged(entry.getKey(), scrollX, scrollY, lastX, lastY);
                entry.getValue().lastScroll.set(scrollX, scrollY);
            }
        }
    };
}
