package com.welvolor.android.widget.pager;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the pages of a ViewPager. The pager asks for the pages around the current one and
 * destroys the rest; the object a page is created with identifies it afterwards.
 */
public abstract class PagerAdapter {

    /**
     * Set by ViewPager.setAdapter and cleared when the pager takes another adapter. It is null
     * until then, and notifyDataSetChanged then does nothing.
     */
    private ViewPager viewPager;

    public abstract int getCount();

    /**
     * Adds the page's view to the container and returns the object that stands for it.
     */
    public abstract Object instantiateItem(ViewGroup container, int position);

    /**
     * Removes the page from the container; the object is the one instantiateItem returned.
     */
    public abstract void destroyItem(ViewGroup container, int position, Object object);

    /**
     * Lets the pager match its child views to the objects from instantiateItem when it positions
     * the pages.
     */
    public abstract boolean isViewFromObject(View view, Object object);

    /**
     * Makes the pager load the pages again for the new count. Call on the main thread.
     */
    public void notifyDataSetChanged() {
        if (viewPager != null) {
            viewPager.populate();
        }
    }

    void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }
}
