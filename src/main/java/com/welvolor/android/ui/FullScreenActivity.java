/*
 * Base activity that switches its window to immersive full screen during onCreate and lets it draw
 * into the short-edge display cutout. Subclasses that call super.onCreate before setting their
 * content get these settings in place first.
 */
package com.welvolor.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.welvolor.android.utils.BRLogger;

import java.lang.reflect.Field;

abstract class FullScreenActivity extends Activity {

    protected void applyFullScreen() {
        // IMMERSIVE keeps the status and navigation bars hidden until the user swipes from an
        // edge.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE //
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION //
                | View.SYSTEM_UI_FLAG_FULLSCREEN //
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION //
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        try {
            // The field exists only from API 28; on older releases reflection throws and the
            // failure is logged, leaving the default cutout mode.
            Field layoutInDisplayCutoutMode = layoutParams.getClass().getDeclaredField("layoutInDisplayCutoutMode");
            layoutInDisplayCutoutMode.setAccessible(true);
            layoutInDisplayCutoutMode.set(layoutParams, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        } catch (Throwable e) {
            BRLogger.w(e, "全屏适配失败");
        }
        getWindow().setAttributes(layoutParams);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyFullScreen();
    }
}
