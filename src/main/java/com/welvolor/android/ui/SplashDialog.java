/*
 * Shows the launch splash. Splash types 2 and 3 are handed to other splash classes. Otherwise a
 * full-screen image chosen by orientation is shown once, guarded by SdkData's splash-shown flag.
 * The image closes after getSplashMode() seconds, then the platform is notified and the stored
 * completion callback runs. The static instance and callback are shared across calls, and each new
 * dialog cancels the one before it.
 */
package com.welvolor.android.ui;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.welvolor.android.core.SdkCore;
import com.welvolor.android.core.SdkData;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRUtils;

/**
 * 游戏启动动画
 */
public class SplashDialog extends BaseDialog implements Runnable {

    private static SplashDialog instance; // 维护一个实例

    /**
     * Static so that run() on the instance can reach it. It is only replaced when a non-empty
     * callback is passed, so a later call with no callback keeps the earlier one.
     */
    private static Runnable onFinished;

    /**
     * The image is found by resource name. A missing drawable gives 0, no content view is set, and
     * createAndShow then finishes at once through run().
     */
    private SplashDialog() {
        int drawable;

        if (BRUtils.isPortrait())
            drawable = getDrawableId("welvolor_splash_port");
        else
            drawable = getDrawableId("welvolor_splash_land");

        if (drawable != 0) {
            setContentView(createSplashView(drawable));
        }
    }

    private View createSplashView(int drawable) {
        ImageView imageView = new ImageView(getAppContext());

        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageResource(drawable);

        return imageView;
    }

    public static void showSplash(Runnable onFinished) {
        if (SdkData.getSplashType() == 2) {
            BRUISplash2.show(onFinished);
        }
        else if (SdkData.getSplashType() == 3) {
            BRUISplash3.show(onFinished);
        }
        else {
            // If the splash was already shown, the callback runs at once and no dialog is created.
            if (SdkData.isSplashShown()) {
                if (BRUtils.isNotEmpty(onFinished))
                    onFinished.run();
            }
            else {
                if (BRUtils.isNotEmpty(onFinished))
                    SplashDialog.onFinished = onFinished;

                // The new dialog is shown before the previous one is cancelled. The cancel removes
                // the old dialog's pending close, so only the new dialog's timer finishes the
                // splash.
                SplashDialog dialog = new SplashDialog();

                dialog.createAndShow();

                if (BRUtils.isNotEmpty(instance))
                    instance.cancel(); // 关闭上一个闪屏

                instance = dialog;
            } // endif
        } // endif
    }

    private int getDrawableId(String name) {
        return getAppContext().getResources()
                .getIdentifier(name, "drawable", getAppContext().getPackageName());
    }

    @Override
    public void createAndShow() {
        // The flag is set before showing. It is cleared again if create or show throws, so a later
        // call can try once more.
        SdkData.getInstance().setSplashShown(true);

        if (BRUtils.isNotEmpty(getContentView())) {
            BRLogger.d("[onSplash] showing...");

            try {
                super.create();
                super.show();
            } catch (Throwable e) {
                SdkData.getInstance().setSplashShown(false);

                BRLogger.w(e);
            }
        }
        else
            run(); // 没有闪屏图片，直接结束
    }

    @Override
    protected void applyWindow(Window dialogWindow) {
        super.applyWindow(dialogWindow);
        // 全屏显示模式，隐藏虚拟按键
        dialogWindow.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        dialogWindow.getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_IMMERSIVE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN
                );
    }

    /**
     * Removing the pending close means a cancelled splash neither calls the platform's splash()
     * nor runs onFinished.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // 移除延时关闭任务
        getContentView().removeCallbacks(this);

        super.onCancel(dialog);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // The splash mode counts seconds: 3 gives a 3000 ms delay, and 0 closes the splash on the
        // next message loop pass.
        int duration = SdkData.getSplashMode() * 1000;

        getContentView().postDelayed(this, duration);
    }

    /**
     * Reached from the delayed post after showing, or directly when there is no image. It notifies
     * the platform, dismisses, and then runs the callback.
     */
    @Override
    public void run() {
        BRLogger.d("[onSplash] closed.");

        SdkCore.getPlatform().splash();

        dismiss();

        if (BRUtils.isNotEmpty(onFinished))
            onFinished.run();
    }

    /**
     * The given params are dropped, so the content always fills the window.
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
