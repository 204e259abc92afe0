/*
 * Confirmation dialog announcing a new version. Its positive button opens the download URL from
 * the init result. Touching outside never closes it, and it cannot be cancelled at all when
 * isUpGame is true.
 */
package com.welvolor.android.ui;

import com.welvolor.android.R;
import com.welvolor.android.core.SdkData;
import com.welvolor.android.utils.BRUtils;

/**
 * 版本更新说明
 */
public class UpdateDialog extends ConfirmDialog {

    public UpdateDialog() {
        super(R.string.welvolor_update_title);

        setMessage(getResString(R.string.welvolor_update_message));

        setCanceledOnTouchOutside(false);
        setCancelable(!SdkData.getInitResult().isUpGame());
    }

    private static void startDownload(ConfirmDialog dialog) {
        BRUtils.openUrl(SdkData.getInitResult().getDownloadUrl());
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        setPositiveButton(R.string.welvolor_update_text, UpdateDialog::startDownload);
    }
}
