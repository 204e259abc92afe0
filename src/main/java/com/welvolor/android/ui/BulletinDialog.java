/*
 * Shows the login result's notices in a pager, one web view per notice, with a dot indicator that
 * follows the current page. The adapter creates web views lazily and caches them by position in a
 * SparseArray, so going back to a page reuses its loaded view; all cached views are released
 * together on dismiss. A notice is recorded as shown in BRShared once its page is current and at
 * least 80 percent loaded, checked both from the page's progress callback and from page selection.
 * Back first steps back through the current page's web history before falling through to the
 * dialog.
 */
package com.welvolor.android.ui;

import android.content.DialogInterface;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.welvolor.android.R;
import com.welvolor.android.core.SdkData;
import com.welvolor.android.data.BRLoginResult;
import com.welvolor.android.utils.BRShared;
import com.welvolor.android.utils.BRUtils;
import com.welvolor.android.widget.BRIndicator;
import com.welvolor.android.widget.BRWebView;
import com.welvolor.android.widget.pager.PagerAdapter;
import com.welvolor.android.widget.pager.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog that pages through the login notices, one web page each.
 */
public class BulletinDialog extends BaseDialog {

    private BRIndicator indicator;
    private ViewPager pager;
    private BulletinAdapter pageAdapter;
    /**
     * Filled in createAndShow; the adapter count and every position lookup index into this list.
     */
    private List<BRLoginResult.Notice> notices = new ArrayList<>();

    public BulletinDialog() {
        setContentView(R.layout.welvolor_bulletin);
        setCanceledOnTouchOutside(false);
        setCancelable(true);
    }

    /**
     * index and notice are captured so the progress callback can test whether this page is the
     * current one.
     */
    private BRWebView createPageView(int index, BRLoginResult.Notice notice) {
        BRWebView pageView = new BRWebView();
        pageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A page still loading when it comes on screen, as the first one always is, counts as shown
        // once it has mostly loaded; the page listener only sees pages reached by a swipe.
        pageView.setWebChromeClient(new BRWebView.BRWebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (newProgress >= 80 && pager.getCurrentItem() == index) {
                    BRShared.getInstance().addShownNotice(notice.getId());
                }
            }
        });
        return pageView;
    }

    @Override
    public void createAndShow() {
        // The dialog is only shown when the login result has notices. The adapter was attached
        // while the list was still empty, so the indicator and adapter are refreshed after super
        // shows the dialog.
        if (BRUtils.isNotEmpty(SdkData.getLoginResult().getNotices())) {
            notices.addAll(SdkData.getLoginResult().getNotices());
            if (BRUtils.isNotEmpty(notices)) {
                super.createAndShow();
                indicator.setCount(notices.size());
                pageAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void applyLayoutParams(WindowManager.LayoutParams params) {
        super.applyLayoutParams(params);
        int screenWidth = BRUtils.getScreenWidth();
        int screenHeight = BRUtils.getScreenHeight();
        // Landscape gives a square the size of the screen height, for example 2340x1080 gives
        // 1080x1080. Otherwise portrait uses two-thirds of the height, so 1080x2340 gives
        // 1080x1560, and a non-portrait screen uses the screen width as the height.
        if (screenWidth > screenHeight) {
            params.gravity = Gravity.BOTTOM + Gravity.CENTER_HORIZONTAL;
            params.width = Math.min(screenHeight, screenWidth);
            params.height = Math.min(screenHeight, screenWidth);
        } else {
            params.gravity = Gravity.BOTTOM + Gravity.CENTER_HORIZONTAL;
            params.height = BRUtils.isPortrait() ? screenHeight * 2 / 3 : screenWidth;
            params.width = Math.min(screenWidth, screenHeight);
        }
        params.windowAnimations = R.style.welvolor_bottom_in_out;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Releases every cached web view, including pages the pager has removed, because
        // destroyItem only detaches a view and keeps it in the cache.
        for (int i = 0; i < pageAdapter.pageViews.size(); i++) {
            pageAdapter.pageViews.get(pageAdapter.pageViews.keyAt(i)).release();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            int position = pager.getCurrentItem();
            // The current position may not be cached yet, hence the empty check before going back.
            BRWebView webView = pageAdapter.pageViews.get(position);
            if (BRUtils.isNotEmpty(webView) && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        super.onShow(dialog);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        setTitleText(getResString(R.string.welvolor_bulletin_text));
        pageAdapter = new BulletinAdapter();
        pager = findViewById(R.id.brViewPage);
        indicator = findViewById(R.id.brIndicator);
        int indicatorDotColor = getAppContext().getResources().getColor(R.color.welvolor_theme50);
        int indicatorSelectedColor = getAppContext().getResources().getColor(R.color.welvolor_theme);
        indicator.setColors(indicatorDotColor, indicatorSelectedColor);
        // With a limit of 1 the pager also instantiates the neighbouring pages, so they start
        // loading before they are swiped to.
        pager.setOffscreenPageLimit(1);
        pager.setAdapter(pageAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                indicator.setCurrent(position);
                BRWebView pageView = pageAdapter.getPageView(position);
                BRLoginResult.Notice notice = notices.get(position);
                // Only count a notice as shown once its page has mostly loaded.
                if (BRUtils.isNotEmpty(pageView) && BRUtils.isNotEmpty(notice)) {
                    if (pageView.getProgress() >= 80) {
                        BRShared.getInstance().addShownNotice(notice.getId());
                    }
                }
            }
        });

    }

    private class BulletinAdapter extends PagerAdapter {
        /**
         * Keyed by position and never cleared by destroyItem, so each notice's web view is created
         * and loaded at most once per dialog.
         */
        private SparseArray<BRWebView> pageViews = new SparseArray<>();

        BRWebView getPageView(int position) {
            return pageViews.get(position);
        }

        @Override
        public int getCount() {
            return notices.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Only the first call for a position builds the view and loads its URL; later calls
            // re-add the cached view.
            if (pageViews.indexOfKey(position) < 0) {
                BRLoginResult.Notice notice = notices.get(position);
                pageViews.put(position, createPageView(position, notice));
                pageViews.get(position).loadUrl(notice.getUrl());
            }
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the web view itself.
            return view == object;
        }
    }
}
