/*
 * Shows a full-screen splash image as an overlay view added straight to the current activity's
 * window manager, then removes it after a configurable delay and runs the finish callback. show()
 * runs the callback at once when the shared splash-shown flag is already set; otherwise it stores
 * the callback in the static onFinish and builds an instance, whose constructor picks the portrait
 * or landscape drawable. showSplash() sets the flag, attaches the view and schedules run(), and
 * run() detaches the view, notifies the platform and calls onFinish. With no drawable, or when
 * attaching fails, run() is called at once so the callback still fires.
 */
package com.welvolor.android.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.welvolor.android.core.LifecycleDispatcher;
import com.welvolor.android.core.SdkCore;
import com.welvolor.android.core.SdkData;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRUtils;

public class BRUISplash2 extends ImageView implements Runnable {

    /**
     * Zero means no drawable of that name exists, because getIdentifier returns 0 when nothing
     * matches; showSplash then skips the overlay entirely.
     */
    private int splashResId = 0;
    /**
     * Static, so it outlives the view and is shared by every instance; a show() call with an empty
     * runnable leaves a previously stored callback in place, and run() invokes that one.
     */
    private static Runnable onFinish;

    private BRUISplash2() {
        super(SdkCore.getApplication());
        setScaleType(ScaleType.CENTER_CROP);
        if (BRUtils.isPortrait()) {
            splashResId = findDrawableId("welvolor_splash_port");
        } else {
            splashResId = findDrawableId("welvolor_splash_land");
        }
        if (splashResId != 0) {
            setImageResource(splashResId);
        }
    }

    /**
     * Resolved by name in the app package at runtime, so the image is optional and its absence
     * yields 0 instead of an exception.
     */
    private int findDrawableId(String resName) {
        return getAppContext().getResources().getIdentifier(resName, "drawable", getAppContext().getPackageName());
    }

    public static void show(Runnable runnable) {
        if (SdkData.isSplashShown()) {
            if (BRUtils.isNotEmpty(runnable))
                runnable.run();
        } else {
            if (BRUtils.isNotEmpty(runnable)) onFinish = runnable;
            new BRUISplash2().showSplash();
        }
    }

    private Context getAppContext() {
        return SdkCore.getApplication();
    }


    private WindowManager getWindowManager() {
        return (WindowManager) LifecycleDispatcher.getCurrentActivity().getSystemService(Context.WINDOW_SERVICE);
    }

    private void addToWindow() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // NOT_FOCUSABLE and NOT_TOUCH_MODAL keep key focus with the activity beneath and let
        // touches outside this window pass to the windows behind it.
        params.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.format = PixelFormat.RGBA_8888;
        // layoutInDisplayCutoutMode exists only from API 28, so the version check guards the
        // field; it lets the image extend into the cutout on the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        getWindowManager().addView(BRUISplash2.this, params);
    }

    public void showSplash() {
        // 标记启动页正在展示
        SdkData.getInstance().setSplashShown(true);
        if (splashResId != 0) {
            BRLogger.d("[onSplash] showing...");
            try {
                addToWindow();
                // 动态获取启动页显示时间
                int splashTime = SdkData.getSplashMode() * 1000;
                // The delay is getSplashMode() multiplied by 1000, so a mode of 3 closes the
                // splash after 3000; the return below skips the immediate run() at the end.
                BRUtils.postDelayed(new BRUtils.Worker() {
                    @Override
                    protected void onRunning() throws Throwable {
                        BRUISplash2.this.run();
                    }
                }, splashTime);
                return;
            } catch (Throwable e) {
                // 发生异常，恢复启动页尚未展示的标识
                SdkData.getInstance().setSplashShown(false);
                BRLogger.w(e);
            }
        }
        // Reached when no drawable was found or attaching failed, so the callback still runs now;
        // if the view did get attached before the failure, run() removes it.
        run();
    }

    @Override
    public void run() {
        BRLogger.d("[onSplash] closed.");
        // A non-empty parent means the view was added to the window manager, so removal is skipped
        // when addToWindow never succeeded.
        if (BRUtils.isNotEmpty(getParent())) {
            getWindowManager().removeViewImmediate(this);
        }
        SdkCore.getPlatform().splash();
        if (BRUtils.isNotEmpty(onFinish)) {
            onFinish.run();
        }
    }
}
