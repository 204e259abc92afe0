/*
 * Carries the values returned by initialization: game and channel ids, login mode, page title,
 * several page addresses, the update record and a package name. The fields have no setters, so
 * they arrive already filled. The methods turn the string flags into booleans, and they give empty
 * or false answers when the update record is missing.
 */
package com.welvolor.android.data;

import android.text.TextUtils;

import com.welvolor.android.utils.BRUtils;

/**
 * 初始化结果<br>
 * &nbsp;&nbsp;<b>APP初始化</b>
 */
public class BRInitResult {

    /**
     * 游戏id
     */
    private String gameId;
    /**
     * 平台号
     */
    private String channelId;
    /**
     * 登录方式
     */
    private String loginMode;
    /**
     * 启动页标题
     */
    private String sdkTitle;
    /**
     * 防沉迷地址
     */
    private String fcmUrl;
    /**
     * 隐私协议地址
     */
    private String ysUrl;
    /**
     * 用户协议地址
     */
    private String xyUrl;
    /**
     * 获取账号密码界面地址
     */
    private String getPwdUrl;
    /**
     * 升级信息
     */
    private UpGame upGame;
    /**
     * 资源包名盒子
     */
    private String authBox = "com.brgame.store.debug";

    public String getGameId() {
        return gameId;
    }

    public String getChannelId() {
        return channelId;
    }

    /**
     * True only for the exact string "1"; null or any other mode gives false.
     */
    public boolean isLoginModeOne() {
        return TextUtils.equals(loginMode, "1");
    }

    public String getSdkTitle() {
        return sdkTitle;
    }

    public String getFcmUrl() {
        return fcmUrl;
    }

    public String getYsUrl() {
        return ysUrl;
    }

    public String getXyUrl() {
        return xyUrl;
    }

    public String getPwdUrl() {
        return getPwdUrl;
    }

    /**
     * Forced update: needs an update record whose flag is exactly "1".
     */
    public boolean isUpGame() {
        return BRUtils.isNotEmpty(upGame) && TextUtils.equals(upGame.isUp, "1");
    }

    /**
     * True when a record exists, its flag is anything but "3" and a download address is present.
     * Example: flag "2" with an address gives true here but false from isUpGame; a null flag with
     * an address also gives true.
     */
    public boolean isUpdateAvailable() {
        return BRUtils.isNotEmpty(upGame) && !TextUtils.equals(upGame.isUp, "3") && BRUtils.isNotEmpty(getDownloadUrl());
    }

    /**
     * Returns "" when no update record exists; otherwise returns the address passed through
     * BRUtils.fmtNull.
     */
    public String getDownloadUrl() {
        return BRUtils.isNotEmpty(upGame) ? BRUtils.fmtNull(upGame.dUrl) : "";
    }

    public String getAuthBox() {
        return authBox;
    }

    @Override
    public String toString() {
        return "BRInitResult{" +
                "gameId='" + gameId + '\'' +
                ", channelId='" + channelId + '\'' +
                ", loginMode='" + loginMode + '\'' +
                ", sdkTitle='" + sdkTitle + '\'' +
                ", fcmUrl='" + fcmUrl + '\'' +
                ", ysUrl='" + ysUrl + '\'' +
                ", xyUrl='" + xyUrl + '\'' +
                ", getPwdUrl='" + getPwdUrl + '\'' +
                ", upGame=" + upGame +
                ", authBox=" + authBox +
                '}';
    }

    /**
     * 升级信息<br>
     * &nbsp;&nbsp;<b>APP初始化</b>
     */
    public static class UpGame {
        /**
         * 是否更新 1-强更 2-提示更新 3-不更新
         */
        private String isUp;
        /**
         * 升级包下载地址
         */
        private String dUrl;

        @Override
        public String toString() {
            return "UpGame{" +
                    "isUp='" + isUp + '\'' +
                    ", dUrl='" + dUrl + '\'' +
                    '}';
        }
    }
}
