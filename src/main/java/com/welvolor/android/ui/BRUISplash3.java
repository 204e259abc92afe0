/*
 * Shows the splash image in its own full-screen activity instead of a window overlay, using the
 * same shared flag and a static callback. show() runs the callback at once if the splash was
 * already shown; otherwise it stores the callback and starts this activity from the application
 * context. onCreate picks the portrait or landscape drawable, displays it and schedules run()
 * after the configured delay, or calls run() at once when no drawable exists. run() finishes the
 * activity, notifies the platform and invokes onFinish.
 */
package com.welvolor.android.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welvolor.android.core.SdkCore;
import com.welvolor.android.core.SdkData;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRUtils;

public class BRUISplash3 extends FullScreenActivity implements Runnable {

    /**
     * Static because show() runs before any instance exists; the activity created later reads it
     * in run(). An empty runnable leaves a previously stored callback in place.
     */
    private static Runnable onFinish;

    private int findDrawableId(String resName) {
        return getAppContext().getResources().getIdentifier(resName, "drawable", getAppContext().getPackageName());
    }

    public static void show(Runnable runnable) {
        if (SdkData.isSplashShown()) {
            if (BRUtils.isNotEmpty(runnable))
                runnable.run();
        } else {
            if (BRUtils.isNotEmpty(runnable)) onFinish = runnable;
            Context context = SdkCore.getApplication();
            Intent intent = new Intent(context, BRUISplash3.class);
            // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK;
            // without it startActivity throws.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    private Context getAppContext() {
        return SdkCore.getApplication();
    }

    /**
     * Called only from onCreate after a drawable was set; if postDelayed throws, the flag is
     * cleared and run() is not called, so the activity stays open.
     */
    public void showSplash() {
        // 标记启动页正在展示
        SdkData.getInstance().setSplashShown(true);

        BRLogger.d("[onSplash] showing...");
        try {
            // 动态获取启动页显示时间
            int splashTime = SdkData.getSplashMode() * 1000;
            // The delay is getSplashMode() times 1000, so a mode of 2 gives 2000.
            BRUtils.postDelayed(new BRUtils.Worker() {
                @Override
                protected void onRunning() throws Throwable {
                    BRUISplash3.this.run();
                }
            }, splashTime);
        } catch (Throwable e) {
            // 发生异常，恢复启动页尚未展示的标识
            SdkData.getInstance().setSplashShown(false);
            BRLogger.w(e);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation is read once at creation; for example, a portrait screen resolves
        // welvolor_splash_port.
        String resName = "welvolor_splash_" + (BRUtils.isPortrait() ? "port" : "land");
        int resId = findDrawableId(resName);
        if (resId != 0) {
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setBackgroundColor(Color.WHITE);
            imageView.setImageResource(resId);

            setContentView(imageView);
            showSplash();
        } else {
            // 没有闪屏图片也标记已展示，否则游戏每次恢复都会再次打开闪屏
            SdkData.getInstance().setSplashShown(true);
            run();
        }
    }

    @Override
    public void run() {
        BRLogger.d("[onSplash] closed.");
        // finishAfterTransition only starts closing the activity, so the platform notice and the
        // callback run while it is still finishing.
        finishAfterTransition();
        SdkCore.getPlatform().splash();
        if (BRUtils.isNotEmpty(onFinish)) {
            onFinish.run();
        }
    }

}
