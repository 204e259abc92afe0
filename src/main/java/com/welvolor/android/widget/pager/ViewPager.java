/*
 * Shows adapter-supplied pages one at a time and turns horizontal drags into page changes.
 * populate keeps a SparseArray from position to adapter object for the pages within offscreenLimit
 * of currentItem, and placePages translates each child by its distance from the current page in
 * whole widths plus the live dragOffset. onInterceptTouchEvent and onTouchEvent share downX,
 * downY, dragging and the velocity tracker. On release the target page goes through setCurrent,
 * which clamps it, reloads the pages and notifies listeners only when the page really changed.
 */
package com.welvolor.android.widget.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal pager. Every page fills the pager; pages beside the current one are shifted out of
 * sight by whole widths, and a horizontal drag or fling moves one page to either side.
 */
public class ViewPager extends FrameLayout {

    /**
     * Page change listener; onPageSelected(position) is called with the new current page.
     */
    public interface OnPageChangeListener {
        void onPageSelected(int position);
    }

    /**
     * Keys are page positions and values are the objects instantiateItem returned; placePages
     * finds each child's position through isViewFromObject.
     */
    private final SparseArray<Object> items = new SparseArray<>();
    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private final int minFlingVelocity;
    private PagerAdapter adapter;
    private int currentItem;
    private int offscreenLimit = 1;
    private float downX, downY;
    /**
     * Horizontal finger distance from downX during a drag, added to every page's translation;
     * reset to 0 whenever the current page is set or a gesture is cancelled.
     */
    private float dragOffset;
    private boolean dragging;
    private VelocityTracker velocityTracker;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        // Four times the platform minimum, so velocity alone turns a page only on a clearly fast
        // swipe.
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
    }

    /**
     * Destroys the pages of an earlier adapter and loads the new one from its first page.
     */
    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null) {
            // The old adapter destroys each object it created before it is detached.
            for (int k = items.size() - 1; k >= 0; k--) {
                this.adapter.destroyItem(this, items.keyAt(k), items.valueAt(k));
            }
            items.clear();
            this.adapter.setViewPager(null);
        }
        this.adapter = adapter;
        currentItem = 0;
        dragOffset = 0;
        if (adapter != null) {
            adapter.setViewPager(this);
            populate();
        }
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * The current page.
     */
    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * How many pages on each side of the current one are kept loaded.
     */
    public void setOffscreenPageLimit(int limit) {
        offscreenLimit = limit;
        populate();
    }

    /**
     * Keeps loaded exactly the pages within the offscreen limit of the current page, destroying
     * the others, then places them.
     */
    void populate() {
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        // If the count shrank below the current page, clamp to the last page; with zero pages
        // first is 0 and last is -1, so every loaded page is destroyed and none created.
        if (currentItem >= count) {
            currentItem = Math.max(0, count - 1);
        }
        // Example: currentItem 5, limit 1, count 10 keeps pages 4 to 6; currentItem 0 keeps 0 to
        // 1.
        int first = Math.max(0, currentItem - offscreenLimit);
        int last = Math.min(count - 1, currentItem + offscreenLimit);
        // Walking backwards lets removeAt(k) drop entries without skipping the next one.
        for (int k = items.size() - 1; k >= 0; k--) {
            int position = items.keyAt(k);
            if (position < first || position > last) {
                adapter.destroyItem(this, position, items.valueAt(k));
                items.removeAt(k);
            }
        }
        for (int position = first; position <= last; position++) {
            // Only missing positions are instantiated, so pages already loaded keep their views.
            if (items.indexOfKey(position) < 0) {
                items.put(position, adapter.instantiateItem(this, position));
            }
        }
        placePages();
    }

    private void placePages() {
        if (adapter == null) {
            return;
        }
        // Before the first layout the width is 0 and every page sits at offset 0 until onLayout
        // places them again.
        int width = getWidth();
        for (int c = 0; c < getChildCount(); c++) {
            View child = getChildAt(c);
            for (int k = 0; k < items.size(); k++) {
                if (adapter.isViewFromObject(child, items.valueAt(k))) {
                    // Example: width 1080, currentItem 2, page 3 and dragOffset -200 give 1080 -
                    // 200 = 880; children matching no item are left where they are.
                    child.setTranslationX((items.keyAt(k) - currentItem) * width + dragOffset);
                    break;
                }
            }
        }
    }

    private void setCurrent(int position) {
        // A fling past the first or last page stays on that page, and populate then runs with
        // dragOffset 0 so the pages settle.
        position = Math.max(0, Math.min(position, adapter.getCount() - 1));
        boolean changed = position != currentItem;
        currentItem = position;
        dragOffset = 0;
        populate();
        if (changed) {
            for (OnPageChangeListener listener : listeners) {
                listener.onPageSelected(position);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        placePages();
    }

    private void track(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    private void endDrag() {
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private boolean isHorizontalDrag(MotionEvent event) {
        float dx = Math.abs(event.getX() - downX);
        // Needs travel past the touch slop and more horizontal than vertical movement, so vertical
        // scrolling inside a page stays with the page.
        return dx > touchSlop && dx > Math.abs(event.getY() - downY);
    }

    /**
     * Takes the gesture from the pages once it moves sideways further than it moves up or down.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (adapter == null || adapter.getCount() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture drops any leftover drag state and tracker before recording its
                // start point.
                endDrag();
                downX = event.getX();
                downY = event.getY();
                track(event);
                break;
            case MotionEvent.ACTION_MOVE:
                track(event);
                if (!dragging && isHorizontalDrag(event)) {
                    dragging = true;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        // Returning true once dragging routes the rest of the gesture to onTouchEvent; until then
        // the child keeps the events.
        return dragging;
    }

    /**
     * The pages follow the finger; on release a fling or a drag over a third of the width moves to
     * the neighbouring page, anything less springs back.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null || adapter.getCount() == 0) {
            return false;
        }
        // Also records ACTION_DOWN when no child consumed it; endDrag recycles the tracker on
        // release or cancel.
        track(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && isHorizontalDrag(event)) {
                    dragging = true;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (dragging) {
                    // Measured from the down point, not from where the slop was crossed.
                    dragOffset = event.getX() - downX;
                    placePages();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // Pixels per second; negative means leftward, towards the next page.
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = velocityTracker.getXVelocity();
                    int target = currentItem;
                    // Example: width 900 makes the drag threshold 300, so a slow release at -350
                    // moves to the next page, while -100 springs back through setCurrent with the
                    // same page.
                    if (velocity < -minFlingVelocity || dragOffset < -getWidth() / 3F) {
                        target = currentItem + 1;
                    } else if (velocity > minFlingVelocity || dragOffset > getWidth() / 3F) {
                        target = currentItem - 1;
                    }
                    setCurrent(target);
                }
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture snaps the pages back without changing the current page.
                dragOffset = 0;
                placePages();
                endDrag();
                break;
        }
        // Consumes every event so the rest of the gesture keeps arriving even before a drag
        // starts.
        return true;
    }
}
