/*
 * Logout entry point: createAndShow never shows the loading dialog and instead asks the platform
 * to log out with a success state.
 */
package com.welvolor.android.ui;

import com.welvolor.android.R;
import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.core.SdkCore;

public class LogoutPage extends LoadingDialog {
    public LogoutPage() {
        super(R.string.welvolor_user_logout);
    }

    @Override
    public void createAndShow() {
        SdkCore.getPlatform().logout(BRSdkState.success(""));
    }
}
