/*
 * Runs a chain of connectivity probes and shows the results as colored HTML in the dialog's
 * message view. runChecks first writes the network type, then each step appends a label, resolves
 * and masks a host's IP on the executor, times an HTTP GET to it, and appends the latency. Each
 * step's listener starts the next: two forms of a public host, then the three base URLs from
 * SdkData, ending in onCheckDone. All steps append to the shared message string, and the dismissed
 * flag decides whether it is still rendered. dismiss() does nothing, so closing goes through
 * super.dismiss from the close button or the back key.
 */
package com.welvolor.android.ui;

import android.content.DialogInterface;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.TextView;

import com.welvolor.android.R;
import com.welvolor.android.core.SdkData;
import com.welvolor.android.event.BRHttpListener;
import com.welvolor.android.event.BRValueListener;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRUtils;

import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings("SpellCheckingInspection")
public class NetCheckDialog extends ConfirmDialog {
    /**
     * Starts true, so nothing is rendered until createAndShow clears it; onDismiss sets it again
     * so late callbacks leave the view alone.
     */
    private boolean dismissed = true;
    private TextView messageView;
    /**
     * Accumulated HTML for the current run. Every step appends to it and the whole string is
     * re-rendered each time.
     */
    private String message;
    /**
     * Each pingHost call submits one task here; onDismiss shuts the pool down.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();


    public NetCheckDialog() {
        super(R.string.welvolor_checknet_title);
        setCanceledOnTouchOutside(false);
        messageView = findViewById(R.id.brMessage);
        messageView.setGravity(Gravity.START);
        // Size is set in pixels: dpToSp(14) multiplied by the system font scale, so the text
        // follows the user's font setting.
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, BRUtils.dpToSp(14.0F) * SdkData.getSysFontScale());
        // Retry reruns every probe from the start; close must call super.dismiss because the
        // overridden dismiss() is a no-op.
        setNegativeButton(R.string.welvolor_retry_text, this::retry)
                .setPositiveButton(R.string.welvolor_close_text, this::closeDialog);
    }

    private String formatDelay(long delay) {
        String color = latencyColor(delay);
        return String.format("<font color='%s'>%sms</font>", color, delay);
    }


    // 根据延迟返回对应颜色
    private String latencyColor(long delay) {
        String color;
        // Bands are inclusive at the top: 1000 ms is green, 1001 to 2000 amber, above 2000 red,
        // e.g. 1500 gives #e0aa21.
        if (delay <= 1000) {
            color = "#00CD00";
        } else if (delay <= 2000) {
            color = "#e0aa21";
        } else {
            color = "#EE2C2C";
        }
        return color;
    }


    private void checkBaidu(Boolean result) {
        // Second probe uses the https form of the host probed over http in runChecks; like every
        // step, it ignores the boolean it receives.
        message += formatLabel("<br/>网络测试");
        pingHost("https://m.baidu.com/", value -> checkApiService(value));
    }

    private void checkApiService(Boolean result) {
        message += formatLabel("<br/>服务测试");
        // Probes the base URL from getUserPhoneUrl with an empty path, then hands on to the next
        // step.
        pingHost(SdkData.getUserPhoneUrl(""), value -> checkPayService(value));
    }

    private void checkPayService(Boolean result) {
        message += formatLabel("<br/>服务测试");
        pingHost(SdkData.getUserApiUrl(""), value -> checkLoginService(value));
    }

    private void checkLoginService(Boolean result) {
        message += formatLabel("<br/>服务测试");
        // Last probe; its callback goes to onCheckDone, which does nothing, so the run ends with
        // the message as built.
        pingHost(SdkData.getPayPhoneUrl(""), value -> onCheckDone(value));
    }

    // 监测完成
    private static void onCheckDone(Boolean result) {

    }

    private void runChecks() {
        // Assigning instead of appending clears an earlier run, so retry starts a fresh report.
        message = formatLabel("网络连接");
        message += formatValue(BRUtils.getNetworkType());
        showMessage(message);
        message += formatLabel("<br/>网络测试");
        pingHost("http://m.baidu.com/", value -> checkBaidu(value));
    }

    private void closeDialog(ConfirmDialog dialog) {
        super.dismiss();
    }

    private void retry(ConfirmDialog dialog) {
        runChecks();
    }

    private void pingHost(String url, BRValueListener<Boolean> listener) {
        executor.execute(new BRUtils.Worker() {

            @Override
            protected void onFailure(Throwable e) {
                super.onFailure(e);
                BRUtils.mainThread(new BRUtils.Worker() {
                    @Override
                    protected void onRunning() throws Throwable {
                        // The failure path appends the UNKNOWN marker and still passes true, so
                        // one bad host does not stop the chain.
                        message += "UNKNOWN... -1";
                        showMessage(message);
                        listener.onValue(true);
                    }
                });
            }

            @Override
            protected void onRunning() throws Throwable {
                final String host = InetAddress.getByName(
                        url.replaceAll("^http[s]?://", "")
                                .replaceAll("/$", ""))
                        .getHostAddress()
                        .replaceAll("(?<=\\d)\\d(?=\\d)", "*")
                        .replaceAll("(?<=\\d)\\d", "*");

                BRUtils.mainThread(new BRUtils.Worker() {
                    @Override
                    protected void onRunning() throws Throwable {
                        message += host + "... ";
                        showMessage(message);
                    }
                });
                // Called after resolution has finished, so the timer in timedGet does not include
                // the lookup.
                timedGet(url, listener);
            }
        });
    }


    final void showMessage(String message) {
        // Html.fromHtml turns the font tags into colored spans.
        if (!dismissed) {
            messageView.setText(Html.fromHtml(message));
        }
    }


    private void timedGet(String url, BRValueListener<Boolean> listener) {
        // Timer starts just before the request, and both outcomes report elapsed milliseconds; on
        // failure a minus sign precedes the colored value.
        final long startTime = System.currentTimeMillis();
        BRUtils.httpGet(url, null, new BRHttpListener() {
            @Override
            protected void onFailure(Throwable error, String errorMessage) {
                BRLogger.e(error, errorMessage);
                BRUtils.mainThread(new BRUtils.Worker() {
                    @Override
                    protected void onRunning() throws Throwable {
                        message += "-" + formatDelay(System.currentTimeMillis() - startTime);
                        showMessage(message);
                        listener.onValue(true);
                    }
                });
            }

            @Override
            protected void onSuccess(String text) throws Throwable {
                message += formatDelay(System.currentTimeMillis() - startTime);
                showMessage(message);
                listener.onValue(true);
            }
        });
    }

    private String formatLabel(String label) {
        return String.format("<font color='#FF9800'>%s：</font>", label);
    }

    private String formatValue(String value) {
        return String.format("<font color='white'>%s</font>", value);
    }


    @Override
    public void createAndShow() {
        super.createAndShow();
        // Cleared only after the parent has shown the dialog.
        dismissed = false;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Flag is set before shutting the pool so queued callbacks stop writing; shutdown() does
        // not interrupt a task already running.
        dismissed = true;
        executor.shutdown();
        super.onDismiss(dialog);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Closes via super.dismiss because dismiss() is a no-op here; the event is still passed to
        // the parent.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            super.dismiss();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void dismiss() {
        //禁止退出
    }

    @Override
    public void onShow(DialogInterface dialog) {
        super.onShow(dialog);
        // Probes start every time the dialog is shown.
        runChecks();
    }

}
