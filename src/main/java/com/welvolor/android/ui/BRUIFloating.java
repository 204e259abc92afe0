package com.welvolor.android.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welvolor.android.R;
import com.welvolor.android.core.LifecycleDispatcher;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRUtils;

/**
 * Floating button over the current activity's content; a click opens FloatDialog. The button sits
 * on the left edge, a third of the way down, and is not moved.
 */
public class BRUIFloating implements View.OnClickListener {

    /**
     * Created eagerly; its one TextView moves between activities instead of being rebuilt.
     */
    private static BRUIFloating instance = new BRUIFloating();

    private TextView floatView;
    /**
     * Final and true, so the button and isLeftSide always report the left edge.
     */
    private final boolean leftSide = true;

    private BRUIFloating() {
    }

    public static BRUIFloating getInstance() {
        return instance;
    }

    /**
     * The side of the screen the button sits on; FloatDialog opens from the same side.
     */
    public boolean isLeftSide() {
        return leftSide;
    }

    /**
     * Call on the main thread. Showing attaches the button to the current activity's decor view,
     * moving it there from an earlier activity; hiding detaches it.
     */
    public void show(boolean show) {
        if (!show) {
            detach();
            return;
        }
        // Precondition: LifecycleDispatcher has a current activity; the button goes onto its
        // window.
        Activity activity = LifecycleDispatcher.getCurrentActivity();
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        // Already on this window: repeated show(true) calls do nothing.
        if (floatView != null && floatView.getParent() == decorView) {
            return;
        }
        // A view can have only one parent, so it leaves any earlier window before being added
        // here.
        detach();
        if (floatView == null) {
            floatView = createView(activity);
        }
        // 44 dp square; the params are rebuilt on each attach so the margin follows this
        // activity's display.
        int size = BRUtils.dpToPx(44);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size,
                (leftSide ? Gravity.LEFT : Gravity.RIGHT) | Gravity.TOP);
        // A third of the screen height, e.g. 2400 px tall gives an 800 px top margin.
        params.topMargin = activity.getResources().getDisplayMetrics().heightPixels / 3;
        decorView.addView(floatView, params);
        BRLogger.d("%s", activity);
    }

    private void detach() {
        if (floatView != null && floatView.getParent() != null) {
            ((ViewGroup) floatView.getParent()).removeView(floatView);
        }
    }

    /**
     * The view is created with the application context, so moving it between activities does not
     * keep the first activity alive.
     */
    private TextView createView(Activity activity) {
        TextView view = new TextView(activity.getApplicationContext());
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(activity.getResources().getColor(R.color.welvolor_theme));
        view.setBackground(background);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setText("≡");
        view.setTextSize(20);
        view.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Each click builds and shows a new dialog.
        new FloatDialog().createAndShow();
    }
}
