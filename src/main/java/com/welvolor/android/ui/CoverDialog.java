/*
 * Shows the image named by the login result's cover data. createAndShow downloads and decodes the
 * picture first and calls the base createAndShow on the main thread only once it is ready, so a
 * failed download means the dialog is never shown and no error appears. Tapping the cover opens
 * its skip URL and closes the dialog.
 */
package com.welvolor.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import okhttp3.Response;
import com.welvolor.android.R;
import com.welvolor.android.data.BRLoginResult;
import com.welvolor.android.event.BRHttpListener;
import com.welvolor.android.event.BRValueListener;
import com.welvolor.android.utils.BRUtils;

public class CoverDialog extends BaseDialog {

    private final BRLoginResult.CoverData coverData;

    public CoverDialog(BRLoginResult.CoverData coverData) {
        setContentView(R.layout.welvolor_cover);
        setCanceledOnTouchOutside(false);
        this.coverData = coverData;
    }

    /**
     * Sets the image and then really shows the dialog; it is called on the main thread.
     */
    private void showCover(Drawable drawable) {
        ((ImageView) findViewById(R.id.brCover)).setImageDrawable(drawable);
        super.createAndShow();
    }

    // The dialog is only shown once the cover image has been downloaded.
    @Override
    public void createAndShow() {
        BRUtils.httpGet(coverData.getPicUrl(), null, new BRHttpListener() {
            @Override
            protected void handleResponseBody(Response response) throws Throwable {
                // Decoded on the callback's thread; only the finished drawable is handed to the
                // main thread, and the response is closed after that hand-off is queued.
                Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                final Drawable cover = new BitmapDrawable(getAppContext().getResources(), bitmap);
                BRUtils.mainThread(new BRUtils.Worker() {
                    @Override
                    protected void onRunning() throws Throwable {
                        showCover(cover);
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
    }

    @Override
    protected void applyLayoutParams(WindowManager.LayoutParams params) {
        super.applyLayoutParams(params);
        // Square: width and height are both the shorter screen side minus 64dp.
        int dialogWidth = Math.min(BRUtils.getScreenWidth(), BRUtils.getScreenHeight());
        params.width = dialogWidth - BRUtils.dpToPx(64);
        params.height = params.width;
        params.gravity = Gravity.CENTER;
    }

    @Override
    public void onClick(View v) {
        // A tap on the cover with no skip URL returns early and leaves the dialog open; any other
        // view routed here only dismisses.
        if (v.getId() == R.id.brCover) {
            if (!coverData.hasSkipUrl()) {
                return;
            }
            BRUtils.openUrl(coverData.getSkipUrl());
        }
        dismiss();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        BRUtils.setSafeClickListener(findViewById(R.id.brCover), this::onClick);
    }
}
