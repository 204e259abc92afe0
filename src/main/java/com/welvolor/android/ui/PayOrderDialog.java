/*
 * Shows a loading dialog while a game order is created on the server, then hands payment to a web
 * page or reports it directly. createAndShow posts the order; on success the server's amount and
 * order number are copied into payInfo, role data is merged in, and handleOrderResult either
 * reports success when the result says isAppstorePay or opens a WebViewDialog on the pay URL. That
 * page reports back through gamePayFinishJS, which maps its result code to success, cancel or
 * error. A failed request shows an error dialog whose buttons report a cancel or retry through the
 * SDK API.
 */
package com.welvolor.android.ui;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import com.welvolor.android.R;
import com.welvolor.android.bean.BRSdkPay;
import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.core.BRSdkApi;
import com.welvolor.android.core.SdkCore;
import com.welvolor.android.core.SdkData;
import com.welvolor.android.data.ApiResponse;
import com.welvolor.android.data.BROrderResult;
import com.welvolor.android.data.SdkConstants;
import com.welvolor.android.event.BRHttpListener;
import com.welvolor.android.utils.BRHashMap;
import com.welvolor.android.utils.BRJson;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRUtils;

import java.lang.reflect.Field;

/**
 * 订单创建dialog
 *
 * @see LoadingDialog
 */
public class PayOrderDialog extends LoadingDialog {
    /**
     * The same object is filled by reflection at several points and carried by every payment
     * report.
     */
    private final BRSdkPay payInfo;
    /**
     * Assigned while the web dialog is built, before any page script can call gamePayFinishJS,
     * which dismisses it.
     */
    private WebViewDialog payDialog;


    public PayOrderDialog(BRSdkPay payment) {
        super(R.string.welvolor_order_create);
        setCanceledOnTouchOutside(false);
        payInfo = payment;
    }

    /**
     * Fills blanks in payInfo from the role by matching field names; any reflection error is
     * logged and the object keeps what was set so far.
     */
    private void mergePayInfo(BRSdkRole roleInfo, BRSdkPay payInfo) {
        if (BRUtils.isNotEmpty(roleInfo) && BRUtils.isNotEmpty(payInfo)) {
            try {
                for (Field field : BRJson.getAllFields(payInfo.getClass())) {
                    String name = field.getName();
                    // Role identity fields keep the values the caller supplied.
                    if (TextUtils.equals(name, "roleId") || TextUtils.equals(name, "roleName") || TextUtils.equals(name, "serverId")) {
                        continue;
                    }

                    field.setAccessible(true);
                    if (TextUtils.equals(name, "roleEvent")) {
                        // roleEvent is forced to other, whatever it held.
                        field.set(payInfo, BRSdkRole.Event.other);
                        continue;
                    }

                    Field roleField;
                    try {
                        // getDeclaredField sees only fields declared on the role's own class, not
                        // inherited ones; a name missing there is logged and skipped.
                        roleField = roleInfo.getClass().getDeclaredField(name);
                    } catch (Throwable e) {
                        BRLogger.d("Get failed：%s", e.getMessage());
                        continue;
                    }

                    roleField.setAccessible(true);
                    // Enum values are always replaced by the role's. A null value here throws, and
                    // the outer catch ends the merge for all remaining fields.
                    if (field.get(payInfo).getClass().isEnum()) {
                        field.set(payInfo, roleField.get(roleInfo));
                        continue;
                    }

                    String text = String.valueOf(field.get(payInfo));
                    // Other values are replaced only when they print as "0" or "无", e.g. an int 0
                    // takes the role's value while 5 is kept.
                    if (TextUtils.equals(text, "0") || TextUtils.equals(text, "无")) {
                        field.set(payInfo, roleField.get(roleInfo));
                    }
                }

                BRLogger.d("%s", BRJson.toJson(payInfo));
            } catch (Throwable e) {
                BRLogger.e(e, "Merge failed");
            }
        }
    }


    private void handleOrderResult(BROrderResult result) {
        // Runs after createOrder has copied the server's amount and order number, and before
        // either branch reports payInfo.
        mergePayInfo(SdkData.getRole(), payInfo);
        if (result.isAppstorePay()) {
            SdkCore.getPlatform().payment(BRSdkState.success("success"), payInfo);
            return;
        }

        (payDialog = new WebViewDialog(getResString(R.string.welvolor_payment_title)) {

            @Override
            protected void applyLayoutParams(WindowManager.LayoutParams params) {
                super.applyLayoutParams(params);
                // Bottom-left only in landscape when the floating button is on the left; otherwise
                // bottom-right.
                if (BRUtils.getScreenWidth() > BRUtils.getScreenHeight() && BRUIFloating.getInstance().isLeftSide()) {
                    params.gravity = Gravity.BOTTOM | Gravity.LEFT;
                } else {
                    params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                }
            }

            @JavascriptInterface
            public void gamePayFinishJS(String orderNum, int resultCode) {
                BRLogger.d("%s %d", orderNum, resultCode);
                try {
                    Field field = payInfo.getClass().getDeclaredField("orderNum");
                    field.setAccessible(true);
                    field.set(payInfo, orderNum);
                } catch (Throwable e) {
                    BRLogger.w(e, "订单赋值错误!");
                }
                BRUtils.mainThread(new BRUtils.Worker() {
                    @Override
                    protected void onRunning() throws Throwable {
                        payDialog.dismiss();
                        // 1 is success, 2 cancel, and any other code is an error.
                        if (resultCode == 1) {
                            SdkCore.getPlatform().payment(BRSdkState.success(""), payInfo);
                        } else if (resultCode == 2) {
                            SdkCore.getPlatform().payment(BRSdkState.cancel(""), payInfo);
                        } else {
                            SdkCore.getPlatform().payment(BRSdkState.error(""), payInfo);
                        }
                    }
                });
            }


            @JavascriptInterface
            public void hideCloseButtonJS() {
                BRLogger.d("");
                BRUtils.mainThread(new BRUtils.Worker() {
                    @Override
                    protected void onRunning() throws Throwable {
                        // Once the page asks, the dialog can no longer be cancelled.
                        setCancelable(false);
                    }
                });
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                super.onCancel(dialog);
                // A cancel is reported as code 2 with the order number already on payInfo.
                gamePayFinishJS(payInfo.getOrderNum(), 2);
            }

            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Back presses are consumed so they never reach the dialog.
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            }
        }).setCanceledOnTouchOutside(false);
        payDialog.setUrl(result.getPayUrl()).createAndShow();
    }

    private void submitPay(ConfirmDialog dialog) {
        // Retry goes back through the API entry point with the same payInfo rather than calling
        // createOrder directly.
        BRSdkApi.getInstance().onPay(payInfo);
    }

    private void copyField(Object source, String sourceName, Object target, String targetName) {
        try {
            Field sourceField = source.getClass().getDeclaredField(sourceName);
            sourceField.setAccessible(true);
            Field targetField = target.getClass().getDeclaredField(targetName);
            targetField.setAccessible(true);
            // On any failure, such as a missing field or an incompatible type, the error is logged
            // and the target keeps its old value.
            targetField.set(target, sourceField.get(source));
        } catch (Throwable e) {
            BRLogger.e(e, "Order assignment failed");
        }
    }


    private void showError(Throwable error, String message) {
        ConfirmDialog.createError(message)
                .setNegativeButton(R.string.welvolor_cancel_text, this::reportCancel)
                .setPositiveButton(R.string.welvolor_retry_text, this::submitPay)
                .createAndShow();
    }

    private void reportCancel(ConfirmDialog dialog) {
        SdkCore.getInstance().notifyPayEnd(BRSdkState.cancel(""), payInfo);
    }

    private void createOrder() {
        // Amount is sent under orderMoneyFen from productPrice, with the payment code from
        // SdkData.
        BRUtils.httpPost(SdkData.getPayPhoneUrl(SdkConstants.ApiPaths.PATH_GAME_INIT),
                new BRHashMap().put("extInfo", payInfo.getExtInfo())
                        .put("product", payInfo.getProductName()).put("productId", payInfo.getProductId())
                        .put("orderMoneyFen", payInfo.getProductPrice()).put("serverId", payInfo.getServerId())
                        .put("roleId", payInfo.getRoleId()).put("roleName", payInfo.getRoleName())
                        .put("payWayCode", SdkData.getPaymentCode()),

                new BRHttpListener(PayOrderDialog.this) {
                    @Override
                    protected void onFailure(Throwable error, String errorMessage) {
                        super.onFailure(error, errorMessage);
                        showError(error, errorMessage);
                    }

                    @Override
                    protected void onSuccess(String text) throws Throwable {
                        ApiResponse response = checkSuccess(text);
                        BROrderResult result = new BROrderResult();
                        BRJson.toBean(response.getData(), result);
                        // Server values replace productPrice and orderNum before the result is
                        // handled, so later reports carry them.
                        copyField(result, "orderMoneyFen", payInfo, "productPrice");
                        copyField(result, "orderNum", payInfo, "orderNum");
                        handleOrderResult(result);
                    }
                });
    }

    @Override
    public void createAndShow() {
        super.createAndShow();
        // The order request starts only after the loading dialog is shown.
        createOrder();
    }
}
