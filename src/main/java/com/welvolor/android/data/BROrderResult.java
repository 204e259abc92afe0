/*
 * Holds an order-creation result: a pay mode flag, the order number, the amount in fen as text,
 * and two nested payment payloads. Callers ask isAppstorePay to choose the flow and getPayUrl for
 * the main-channel jump address.
 */
package com.welvolor.android.data;

import android.text.TextUtils;

import com.welvolor.android.utils.BRUtils;

/**
 * 订单数据<br>
 * &nbsp;&nbsp;<b>订单创建</b>
 */
public class BROrderResult {

    /**
     * 支付方式: 2-AppStore下单
     */
    private String payModel;
    /**
     * 订单编号
     */
    private String orderNum;
    /**
     * 订单价格---(单位 "分")
     */
    private String orderMoneyFen;
    /**
     * 主渠道数据
     */
    private MainPay mainPayData;
    /**
     * AppStore支付数据
     */
    private IOSPay appstorePayData;

    /**
     * Exact match on "2"; null or any other mode gives false.
     */
    public boolean isAppstorePay() {
        return TextUtils.equals(payModel, "2");
    }

    /**
     * Returns "" only when the main-pay object is empty; a present object with no payUrl returns
     * null, so callers check for both.
     */
    public String getPayUrl() {
        return BRUtils.isNotEmpty(mainPayData) ? mainPayData.payUrl : "";
    }

    @Override
    public String toString() {
        return "BROrderResult{" +
                "payModel='" + payModel + '\'' +
                ", orderNum='" + orderNum + '\'' +
                ", orderMoneyFen='" + orderMoneyFen + '\'' +
                ", mainPayData=" + mainPayData +
                ", appStorePayData=" + appstorePayData +
                '}';
    }

    /**
     * 主渠道数据<br>
     * &nbsp;&nbsp;<b>订单创建</b>
     */
    public static class MainPay {
        /**
         * 跳转url
         */
        private String payUrl;

        @Override
        public String toString() {
            return "MainPay{" +
                    "payUrl='" + payUrl + '\'' +
                    '}';
        }
    }

    /**
     * iOS支付信息<br>
     * &nbsp;&nbsp;<b>订单创建</b>
     */
    public static class IOSPay {
        /**
         * 商品id
         */
        private String appstoreId;
        /**
         * 商品名称
         */
        private String productName;

        @Override
        public String toString() {
            return "IOSPay{" +
                    "appstoreId='" + appstoreId + '\'' +
                    ", productName='" + productName + '\'' +
                    '}';
        }
    }
}
