/*
 * Builds a titled message dialog from the confirm layout. The factories pick a notice, warning or
 * error title, and the error version also cannot be closed by back or an outside touch. Both
 * buttons stay hidden until setNegativeButton or setPositiveButton gives them text and a listener
 * and makes them visible; each returns the dialog for chaining. A button click dismisses the
 * dialog before passing the dialog to its listener.
 */
package com.welvolor.android.ui;

import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.welvolor.android.R;
import com.welvolor.android.event.BRValueListener;
import com.welvolor.android.utils.BRUtils;

/**
 * Simple titled message dialog with optional negative and positive buttons.
 */
public class ConfirmDialog extends BaseDialog {

    /**
     * Protected so subclasses can supply their own title, as ExitDialog does.
     */
    protected ConfirmDialog(int titleResId) {
        setContentView(R.layout.welvolor_confirm);
        setTitleText(getResString(titleResId));
    }

    protected ConfirmDialog(int titleResId, String message) {
        this(titleResId);
        setMessage(message);
    }

    public static ConfirmDialog createNotice(String message) {
        return new ConfirmDialog(R.string.welvolor_notice_text, message);
    }

    public static ConfirmDialog createWarning(String message) {
        return new ConfirmDialog(R.string.welvolor_warning_text, message);
    }

    public static ConfirmDialog createError(String message) {
        ConfirmDialog dialog = new ConfirmDialog(R.string.welvolor_error_text, message);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }

    public ConfirmDialog setNegativeButton(int resId, final BRValueListener<ConfirmDialog> listener) {
        TextView negative = findViewById(R.id.brNegative);
        negative.setText(getResString(resId));
        negative.setVisibility(View.VISIBLE);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may be null, in which case the button only closes the dialog.
                dismiss();
                if (BRUtils.isNotEmpty(listener)) {
                    listener.onValue(ConfirmDialog.this);
                }
            }
        });
        return this;
    }

    @Override
    protected void applyLayoutParams(WindowManager.LayoutParams params) {
        super.applyLayoutParams(params);
        // Width is the shorter screen side minus 64dp; for example, 1080px at density 3 gives 1080
        // - 192 = 888px, centred, with the height fitting the content.
        int dialogWidth = Math.min(BRUtils.getScreenWidth(), BRUtils.getScreenHeight());
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = dialogWidth - BRUtils.dpToPx(64);
        params.gravity = Gravity.CENTER;
    }

    public ConfirmDialog setPositiveButton(int resId, final BRValueListener<ConfirmDialog> listener) {
        TextView positive = findViewById(R.id.brPositive);
        positive.setText(getResString(resId));
        positive.setVisibility(View.VISIBLE);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (BRUtils.isNotEmpty(listener)) {
                    listener.onValue(ConfirmDialog.this);
                }
            }
        });
        return this;
    }
}
