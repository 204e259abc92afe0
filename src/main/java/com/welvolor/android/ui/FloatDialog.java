/*
 * Builds the floating-button panel: a web view plus a RadioGroup tab bar made from the login
 * result's float items. The bar sits below the web view in portrait and beside it in landscape, on
 * the floating button's side. Each tab carries its item URL as a tag, and checking a tab loads
 * that URL with the current role's server and role ids added. Tab icons are fetched over HTTP and
 * swapped in on the main thread, and until both have arrived the tab keeps transparent
 * placeholders. The web view is resumed on start, paused on stop and released on dismiss, and the
 * dialog itself is registered as the page's JavaScript bridge.
 */
package com.welvolor.android.ui;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import okhttp3.Response;
import com.welvolor.android.R;
import com.welvolor.android.core.SdkData;
import com.welvolor.android.data.BRLoginResult;
import com.welvolor.android.data.SdkConstants;
import com.welvolor.android.event.BRHttpListener;
import com.welvolor.android.event.BRValueListener;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRUtils;
import com.welvolor.android.widget.BRWebView;

import java.util.List;

/**
 * Dialog opened from the floating button: a web view with a tab bar of menu items.
 */
public class FloatDialog extends BaseDialog implements RadioGroup.OnCheckedChangeListener {

    private final boolean isPortrait;
    private BRWebView webView;
    private RadioGroup tabGroup;

    public FloatDialog() {
        // This flag is true when the screen is taller than it is wide. Every layout decision below
        // uses it.
        isPortrait = BRUtils.getScreenHeight() > BRUtils.getScreenWidth();
        setContentView(R.layout.welvolor_control);
    }

    private RadioButton createTabButton(final BRLoginResult.FloatItem item) {
        final Resources res = getAppContext().getResources();
        // Subclassed so adjustTabDrawing can pad and shift the canvas before the normal drawing.
        final RadioButton tabButton = new RadioButton(getAppContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                adjustTabDrawing(this, canvas);
                super.onDraw(canvas);
            }
        };

        applyButtonPadding(tabButton);

        // Transparent placeholders give the tab an icon-sized drawable until the real icons
        // arrive.
        setStateDrawables(tabButton, res.getDrawable(R.drawable.welvolor_transparent), res.getDrawable(R.drawable.welvolor_transparent));
        // Load both tab icons, then swap them in on the main thread.
        BRUtils.httpGet(item.getIconA(), null, new BRHttpListener() {
            @Override
            protected void handleResponseBody(Response response) throws Throwable {
                Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                final Drawable uncheckedIcon = new BitmapDrawable(res, bitmap);
                // The checked icon is requested only after the unchecked one has been decoded; if
                // either request fails, the placeholders stay.
                BRUtils.httpGet(item.getIconB(), null, new BRHttpListener() {

                    @Override
                    protected void handleResponseBody(Response response) throws Throwable {
                        Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                        final Drawable checkedIcon = new BitmapDrawable(res, bitmap);
                        BRUtils.mainThread(new BRUtils.Worker() {
                            @Override
                            protected void onRunning() throws Throwable {
                                setStateDrawables(tabButton, uncheckedIcon, checkedIcon);
                            }
                        });
                        response.close();
                    }

                    @Override
                    public boolean checkNetwork(BRValueListener<ConfirmDialog> listener) {
                        return true;
                    }

                    @Override
                    protected void onFailure(Throwable e, String errMsg) {
                    }
                });
                // Closes the first response; the nested request closes its own.
                response.close();
            }

            @Override
            public boolean checkNetwork(BRValueListener<ConfirmDialog> listener) {
                return true;
            }

            @Override
            protected void onFailure(Throwable e, String errMsg) {
            }
        });

        // Size 0 along the bar's direction with weight 1 splits the bar evenly between tabs; the
        // other side is 36dp.
        RadioGroup.LayoutParams tabLayoutParams = new RadioGroup.LayoutParams(isPortrait ? 0 : BRUtils.dpToPx(36), isPortrait ? BRUtils.dpToPx(36) : 0);
        tabLayoutParams.weight = 1;
        ColorStateList tabTextColor = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{-android.R.attr.state_checked}},
                new int[]{res.getColor(R.color.welvolor_theme), Color.GRAY});

        // 10sp converted to pixels and scaled by the system font scale.
        tabButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, BRUtils.dpToSp(10) * SdkData.getSysFontScale());
        tabButton.setCompoundDrawablePadding(0);
        tabButton.setIncludeFontPadding(false);
        tabButton.setGravity(Gravity.CENTER);
        tabButton.setTextColor(tabTextColor);
        tabButton.setLayoutParams(tabLayoutParams);
        // Removing the radio circle leaves only the icon and the label.
        tabButton.setButtonDrawable(null);
        tabButton.setText(item.getName());
        // Read back in onCheckedChanged to choose the page to load.
        tabButton.setTag(item.getUrl());

        return tabButton;
    }

    /**
     * Portrait adds 8dp of top padding. In landscape, 8dp goes on the right when the floating
     * button is on the left side, and on the left otherwise.
     */
    private void applyButtonPadding(RadioButton tabButton) {
        boolean leftSide = BRUIFloating.getInstance().isLeftSide();
        int top = isPortrait ? BRUtils.dpToPx(8) : 0;
        int bottom = 0;
        int left = isPortrait || leftSide ? 0 : BRUtils.dpToPx(8);
        int right = isPortrait || !leftSide ? 0 : BRUtils.dpToPx(8);

        tabButton.setPadding(left, top, right, bottom);
    }

    // Centres the top icon and the text together vertically.
    private void adjustTabDrawing(RadioButton tabButton, Canvas canvas) {
        // Index 1 is the top compound drawable.
        Drawable topIcon = tabButton.getCompoundDrawables()[1];
        if (BRUtils.isNotEmpty(topIcon)) {
            int textPadding = tabButton.getCompoundDrawablePadding();
            // Example: a 120px tab, 30px text line, 72px icon and no padding give a content height
            // of 102, a top padding of 18 and a canvas shift of -9, leaving 9px above and 9px
            // below.
            float contentHeight = (tabButton.getPaint().getFontMetrics().bottom - tabButton.getPaint().getFontMetrics().top) + topIcon.getBounds().height() + textPadding;
            int top = (int) (tabButton.getHeight() - contentHeight);
            tabButton.setPadding(0, top, 0, 0);
            canvas.translate(0, (contentHeight - tabButton.getHeight()) / 2f);
        }
    }

    private void setStateDrawables(RadioButton tabButton, Drawable uncheckedIcon, Drawable checkedIcon) {
        // setCompoundDrawables uses the drawable's own bounds, so the 24dp bounds must be set
        // here.
        int iconSize = BRUtils.dpToPx(24);
        StateListDrawable drawable = new StateListDrawable();
        drawable.setBounds(0, 0, iconSize, iconSize);
        drawable.addState(new int[]{-android.R.attr.state_checked}, uncheckedIcon);
        drawable.addState(new int[]{android.R.attr.state_checked}, checkedIcon);
        tabButton.setCompoundDrawables(null, drawable, null, null);
    }

    @Override
    public void createAndShow() {
        super.createAndShow();
    }

    @Override
    protected void applyLayoutParams(WindowManager.LayoutParams params) {
        super.applyLayoutParams(params);
        int screenWidth = BRUtils.getScreenWidth();
        int screenHeight = BRUtils.getScreenHeight();
        // Example: portrait 1080x2340 gives 1080 wide and 1458 high. Landscape 2340x1080 at
        // density 3 gives 1080 + 120 = 1200 wide, slid in from the floating button's side.
        params.width = Math.min(screenWidth, screenHeight);
        if (screenHeight > screenWidth) {
            params.windowAnimations = R.style.welvolor_bottom_in_out;
            params.gravity = Gravity.BOTTOM + Gravity.CENTER_HORIZONTAL;
            params.height = (int) (params.width * 1.35F);
        } else {
            params.width = params.width + BRUtils.dpToPx(40);
            if (BRUIFloating.getInstance().isLeftSide()) {
                params.windowAnimations = R.style.welvolor_left_in_out;
                params.gravity = Gravity.LEFT;
            } else {
                params.windowAnimations = R.style.welvolor_right_in_out;
                params.gravity = Gravity.RIGHT;
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The tag is turned into a String by concatenation.
        String url = group.findViewById(checkedId).getTag() + "";
        // With no role set, both ids are empty strings; they are added after the item URL with
        // '&'.
        String serverId = BRUtils.isNotEmpty(SdkData.getRole()) ? SdkData.getRole().getServerId() : "";
        String roleId = BRUtils.isNotEmpty(SdkData.getRole()) ? SdkData.getRole().getRoleId() : "";
        webView.loadUrl(String.format("%s&cpServerId=%s&cpRoleId=%s", url, serverId, roleId));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        webView.release();
        BRLogger.d("");
    }

    @Override
    public void onShow(DialogInterface dialog) {
        super.onShow(dialog);
        List<BRLoginResult.FloatItem> items = SdkData.getLoginResult().getFloatItems();
        // Tabs are built when the dialog is shown. Checking the first one fires onCheckedChanged,
        // which loads its page.
        if (BRUtils.isNotEmpty(items)) {
            for (BRLoginResult.FloatItem item : items) {
                tabGroup.addView(createTabButton(item));
            }
            ((RadioButton) tabGroup.getChildAt(0)).setChecked(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Web view lifecycle follows the dialog's start and stop.
        webView.onResume();
        BRLogger.d("");
    }

    @Override
    protected void onStop() {
        super.onStop();
        webView.onPause();
        BRLogger.d("");
    }

    @Override
    public void setContentView(int layoutResID) {
        // Builds the tab bar right after inflating. isPortrait is set in the constructor before
        // this call, and every choice here depends on it.
        super.setContentView(layoutResID);

        webView = findViewById(R.id.brWebView);
        tabGroup = new RadioGroup(getAppContext());
        // Exposes this dialog to the page's JavaScript under the bridge name constant.
        webView.addJavascriptInterface(this, SdkConstants.JS_BRIDGE_NAME);

        int tabSize = BRUtils.dpToPx(56);
        // The bar is 56dp thick: full width in portrait, full height in landscape.
        tabGroup.setLayoutParams(new FrameLayout.LayoutParams(isPortrait ? FrameLayout.LayoutParams.MATCH_PARENT : tabSize, isPortrait ? tabSize : FrameLayout.LayoutParams.MATCH_PARENT));

        // A vertical content layout stacks the bar under the web view, and a horizontal one places
        // it beside it.
        int layoutOrientation = isPortrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;
        ((LinearLayout) getContentView()).setOrientation(layoutOrientation);
        tabGroup.setOrientation(isPortrait ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        boolean leftSide = BRUIFloating.getInstance().isLeftSide();
        int padding = BRUtils.dpToPx(16);
        // The bar is added after the web view, at the bottom or on the right, except in landscape
        // with the button on the left side, where it goes in at index 0. The 16dp padding is on
        // the side away from the web view.
        if (isPortrait || !leftSide) {
            if (isPortrait) {
                tabGroup.setPadding(0, 0, 0, padding);
            } else {
                tabGroup.setPadding(0, 0, padding, 0);
            }
            ((LinearLayout) getContentView()).addView(tabGroup);
        } else {
            tabGroup.setPadding(padding, 0, 0, 0);
            ((LinearLayout) getContentView()).addView(tabGroup, 0);
        }
        tabGroup.setBackgroundColor(Color.WHITE);
        // Tab selection drives page loading through onCheckedChanged.
        tabGroup.setOnCheckedChangeListener(this);
        int tabGravity = isPortrait ? Gravity.BOTTOM : (leftSide ? Gravity.LEFT : Gravity.RIGHT);
        tabGroup.setGravity(tabGravity);
    }
}
