/*
 * Non-cancellable dialog that shows a single message and sizes itself to fit its content.
 */
package com.welvolor.android.ui;

import android.view.WindowManager;

import com.welvolor.android.R;

public class LoadingDialog extends BaseDialog {
    public LoadingDialog(int message) {
        // Resolves the string resource id to text, then delegates to the String constructor.
        this(getResString(message));
    }

    public LoadingDialog(String message) {
        setContentView(R.layout.welvolor_loading);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setMessage(message);
    }

    @Override
    protected void applyLayoutParams(WindowManager.LayoutParams attributes) {
        super.applyLayoutParams(attributes);
        // Both dimensions wrap content, replacing whatever sizes the base class applied.
        attributes.width = WindowManager.LayoutParams.WRAP_CONTENT;
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }
}
