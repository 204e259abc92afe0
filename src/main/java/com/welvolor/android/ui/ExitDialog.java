/*
 * Asks whether to leave the game and reports the answer to the platform's onExit: success when the
 * exit button is pressed, cancel whenever the dialog is cancelled. The negative slot carries the
 * exit action and the positive slot carries staying in the game.
 */
package com.welvolor.android.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.welvolor.android.R;
import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.core.SdkCore;

/**
 * Confirmation dialog shown when the player wants to leave the game.
 */
public class ExitDialog extends ConfirmDialog {

    public ExitDialog() {
        super(R.string.welvolor_exit_game);
        setNegativeButton(R.string.welvolor_exit_define, ExitDialog::exitGame);
        setPositiveButton(R.string.welvolor_exit_cancel, this::cancelDialog);
        setMessage(getResString(R.string.welvolor_exit_message));
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    private void cancelDialog(ConfirmDialog dialog) {
        // Uses cancel rather than dismiss, so onCancel runs and reports the cancel state to the
        // platform.
        cancel();
    }

    private static void exitGame(ConfirmDialog dialog) {
        // The button has already dismissed the dialog without cancelling it, so onCancel does not
        // run and only success is reported.
        SdkCore.getPlatform().onExit(BRSdkState.success(""));
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        SdkCore.getPlatform().onExit(BRSdkState.cancel(""));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back cancels the dialog, so onCancel reports a cancelled exit.
            cancel();
        }
        return super.onKeyDown(keyCode, event);
    }
}
