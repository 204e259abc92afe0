/*
 * Hands login off to another app and waits for that app to broadcast the result back. The
 * constructor registers a receiver for AUTH_ACTION. onShow starts the target package's
 * BRSdkAuthorize activity, passing a random flag and this app's package name. handleAuthResult
 * accepts a reply only when the flag matches, the account, token and signature are present, the
 * signature checks out and the referrer is this package; it then calls onAuthorized.
 * setTargetPackage must be called before the dialog is shown, because onShow builds the component
 * name from it, and onDismiss unregisters the receiver.
 */
package com.welvolor.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.welvolor.android.R;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRUtils;

public class AuthorizeDialog extends LoadingDialog {
    private String targetPackage = null;
    /**
     * A fresh flag for each dialog: "br" followed by BRUtils.randomString(18). It is sent out in
     * onShow and must come back in the reply, so a broadcast carrying any other flag is rejected.
     */
    private final String authFlag = "br" + BRUtils.randomString(18);
    private static final String AUTH_ACTION = "com.brgame.store.AUTH_LOGIN";
    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BRLogger.d("%s", intent);
            if (TextUtils.equals(intent.getAction(), AUTH_ACTION)) {
                AuthorizeDialog.this.handleAuthResult(intent.getExtras());
            }

        }
    };

    AuthorizeDialog(String message) {
        super(message);
        setCancelable(true);
        getAppContext().registerReceiver(resultReceiver, new IntentFilter(AUTH_ACTION));
    }

    private void handleAuthResult(Bundle bundle) {
        // A broadcast with no extras is treated as an empty bundle. Its flag lookup then yields
        // null and it falls through to the invalid toast.
        if (BRUtils.isEmpty(bundle)) {
            bundle = new Bundle();
        }
        String receivedFlag = bundle.getString("brAuthFlag");
        if (TextUtils.equals(this.authFlag, receivedFlag)) {
            String account = bundle.getString("brAccount");
            String token = bundle.getString("brUserToken");
            String signature = bundle.getString("brSignature");
            String referrer = bundle.getString("brReferrer");
            BRLogger.d("%s %s %s", new Object[] { signature, account, referrer });
            // If any of these checks fails, the code falls through to the invalid toast and
            // dismisses the dialog.
            if (BRUtils.isNotEmpty(account) && BRUtils.isNotEmpty(token) &&
                    BRUtils.isNotEmpty(signature) && this.verifySignature(account, token, signature) &&
                    TextUtils.equals(referrer, this.getOwnPackageName())) {
                this.onAuthorized(account, token);
                return;
            }
        }

        BRUtils.shortToast(getResString(R.string.welvolor_auth_invalid));
        this.dismiss();
    }

    // The signature is the MD5 of "flag,account,token".
    private boolean verifySignature(String account, String token, String signature) {
        String data = String.format("%s,%s,%s", this.authFlag, account, token);
        // The expected value is BRUtils.getLongMd5 of the joined string, compared with the
        // received signature after BRUtils.fmtNull.
        return TextUtils.equals(BRUtils.fmtNull(signature), BRUtils.getLongMd5(data));
    }

    private String getOwnPackageName() {
        return getAppContext().getPackageName();
    }

    @Override
    public void createAndShow() {
        super.createAndShow();
    }

    /**
     * The base behaviour only dismisses; the account and token are not used here.
     */
    void onAuthorized(String account, String token) {
        dismiss();
    }

    AuthorizeDialog setTargetPackage(String packageName) {
        this.targetPackage = packageName;
        return this;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Pairs with the registration in the constructor. The receiver stays registered from
        // construction until dismissal.
        getAppContext().unregisterReceiver(this.resultReceiver);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        super.onShow(dialog);
        // With targetPackage "x.y", the activity class is "x.y.BRSdkAuthorize".
        String authActivity = targetPackage + ".BRSdkAuthorize";
        try {
            Intent intent = new Intent();
            intent.setClassName(targetPackage, authActivity);
            intent.putExtra("brAuthFlag", authFlag);
            intent.putExtra("brReferrer", getOwnPackageName());
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
            // application context rather than from an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getAppContext().startActivity(intent);
        } catch (Throwable t) {
            BRUtils.shortToast(getResString(R.string.welvolor_auto_failure));
            BRLogger.e(t, "Authorization failed：" + authActivity);
            dismiss();
        }
    }
}
