/*
 * Carries the login result: user account and tokens, game info, float-window entries, notices and
 * an optional cover image. The constructor seeds non-null user and game objects and empty lists,
 * so an unfilled instance still answers the getters without null. The is/has methods map the
 * server's string flags onto the prompts the caller should show, and the user-data checks return
 * false when user data is empty. UserData's trumpet record is the only value here with a setter.
 */
package com.welvolor.android.data;

import android.text.TextUtils;

import com.welvolor.android.utils.BRUtils;

import java.util.Collections;
import java.util.List;

/**
 * 登录结果<br>
 * &nbsp;&nbsp;<b>登录，游戏账号自动验证</b>
 */
public class BRLoginResult {

    public static final int CODE_ONE = 1;
    public static final int CODE_TWO = 2;
    public static final int CODE_THREE = 3;

    /**
     * 用户数据
     */
    private UserData userData;
    /**
     * 游戏数据
     */
    private GameData gameData;
    /**
     * 游戏浮窗数据
     */
    private List<FloatItem> floatItemData;
    /**
     * 游戏公告
     */
    private List<Notice> noticeData;

    /**
     * Stays null unless filled; hasCoverData guards reads of it.
     */
    private CoverData kfPicData = null;

    /**
     * Collections.emptyList is immutable, so callers must not add to these default lists.
     */
    public BRLoginResult() {
        userData = new UserData();
        gameData = new GameData();
        floatItemData = Collections.emptyList();
        noticeData = Collections.emptyList();
    }

    public UserData getUserData() {
        return userData;
    }

    public GameData getGameData() {
        return gameData;
    }

    /**
     * Returns null when no cover was filled in; check hasCoverData first.
     */
    public CoverData getCoverData() {
        return kfPicData;
    }

    /**
     * Returns the held list itself, not a copy; the default list is immutable.
     */
    public List<FloatItem> getFloatItems() {
        return floatItemData;
    }

    /**
     * Same as getFloatItems: the held list itself, empty by default.
     */
    public List<Notice> getNotices() {
        return noticeData;
    }

    /**
     * The identity step is shown for flag "1" (required) or "2" (optional); a missing flag hides
     * it.
     */
    public boolean isIdentifyVisible() {
        return BRUtils.isNotEmpty(userData) && (TextUtils.equals(userData.isShowIdentify, "1") ||
                TextUtils.equals(userData.isShowIdentify, "2"));
    }

    /**
     * Required only for "1"; with "2" the step is visible but can be skipped.
     */
    public boolean isIdentifyRequired() {
        return BRUtils.isNotEmpty(userData) && TextUtils.equals(userData.isShowIdentify, "1");
    }

    /**
     * The phone check is shown only for "1"; "3" is handled by isPhoneBindable, and "2" matches
     * neither method.
     */
    public boolean isPhoneVisible() {
        return BRUtils.isNotEmpty(userData) && TextUtils.equals(userData.isShowPhone, "1");
    }

    public boolean isPhoneBindable() {
        return BRUtils.isNotEmpty(userData) && TextUtils.equals(userData.isShowPhone, "3");
    }

    /**
     * False only when closeTrumpet is "1" and a trumpet record is present. Example: closeTrumpet
     * "1" with no record gives true; closeTrumpet "2" gives true whether or not a record exists.
     */
    public boolean isTrumpetVisible() {
        return BRUtils.isNotEmpty(userData) && (!TextUtils.equals(userData.closeTrumpet, "1") ||
                BRUtils.isEmpty(userData.trumpetData));
    }

    /**
     * Requires both the cover object and a non-empty picture address; a cover that holds only a
     * jump address is not enough.
     */
    public boolean hasCoverData() {
        return BRUtils.isNotEmpty(kfPicData) && BRUtils.isNotEmpty(kfPicData.getPicUrl());
    }

    @Override
    public String toString() {
        return "BRLoginResult{" +
                "userData=" + userData +
                ", gameData=" + gameData +
                ", floatItemData=" + floatItemData +
                ", noticeData=" + noticeData +
                '}';
    }

    /**
     * 用户数据<br>
     * &nbsp;&nbsp;<b>登录，游戏账号自动验证</b>
     */
    public static class UserData {

        /**
         * 账号名
         */
        private String account;
        /**
         * 用户token
         */
        private String userToken;
        /**
         * 用户id
         */
        private String userId;
        /**
         * 游戏token
         */
        private String gameToken;
        /**
         * 是否展示手机号弹窗：1-展示验证弹窗 2-不展示 3.游客补充手机号登录
         */
        private String isShowPhone;
        /**
         * 是否要实名认证 1-必填 2-选填 无该参数则啥都不显示
         */
        private String isShowIdentify;
        /**
         * 是否弹窗提现 1-否
         */
        private String closeTrumpet;
        /**
         * 提现账号数据
         */
        private TrumpetData trumpetData;
        /**
         * 用户临时密码（Base64）
         */
        private String userTemp;

        public String getUserId() {
            return userId;
        }

        /**
         * The only mutator in UserData; attaching a record after login changes the result of
         * isTrumpetVisible.
         */
        public void setTrumpetData(TrumpetData data) {
            trumpetData = data;
        }

        public String getAccount() {
            return account;
        }

        public String getUserToken() {
            return userToken;
        }

        public String getGameToken() {
            return gameToken;
        }

        public TrumpetData getTrumpetData() {
            return trumpetData;
        }

        /**
         * Returns the stored string as is; no Base64 decoding happens here.
         */
        public String getUserTemp() {
            return userTemp;
        }

        @Override
        public String toString() {
            return "UserData{" +
                    "account='" + account + '\'' +
                    ", userToken='" + userToken + '\'' +
                    ", userId='" + userId + '\'' +
                    ", gameToken='" + gameToken + '\'' +
                    ", isShowPhone='" + isShowPhone + '\'' +
                    ", isShowIdentify='" + isShowIdentify + '\'' +
                    ", closeTrumpet='" + closeTrumpet + '\'' +
                    '}';
        }

    }

    /**
     * 游戏数据<br>
     * &nbsp;&nbsp;<b>登录，游戏账号自动验证</b>
     */
    public static class GameData {

        /**
         * 游戏名称
         */
        private String gameName;

        public String getGameName() {
            return gameName;
        }

        @Override
        public String toString() {
            return "GameData{" +
                    "gameName='" + gameName + '\'' +
                    '}';
        }
    }

    /**
     * 浮窗数据<br>
     * &nbsp;&nbsp;<b>登录，游戏账号自动验证</b>
     */
    public static class FloatItem {

        /**
         * 浮窗名称
         */
        private String name;
        /**
         * 浮窗图片a
         */
        private String iconA;
        /**
         * 浮窗图片b
         */
        private String iconB;
        /**
         * 浮窗跳转地址
         */
        private String url;

        public String getName() {
            return name;
        }

        public String getIconA() {
            return iconA;
        }

        public String getIconB() {
            return iconB;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public String toString() {
            return "FloatItem{" +
                    "name='" + name + '\'' +
                    ", iconA='" + iconA + '\'' +
                    ", iconB='" + iconB + '\'' +
                    ", url='" + url + '\'' +
                    '}';
        }
    }

    /**
     * 游戏公告<br>
     * &nbsp;&nbsp;<b>登录，游戏账号自动验证</b>
     */
    public static class Notice {
        /**
         * 主键id
         */
        private String id;
        /**
         * 标题
         */
        private String title;
        /**
         * URL
         */
        private String url;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public String toString() {
            return "Notice{" +
                    "id='" + id + '\'' +
                    ", title='" + title + '\'' +
                    ", url='" + url + '\'' +
                    '}';
        }
    }

    /**
     * 封面数据<br>
     * &nbsp;&nbsp;<b>登录，游戏封面跳转</b>
     */
    public static class CoverData {

        /**
         * 图片路径
         */
        private String picUrl;
        /**
         * 跳转地址
         */
        private String skipUrl;

        /**
         * May be null; hasCoverData is the check that guards it.
         */
        public String getPicUrl() {
            return picUrl;
        }

        public String getSkipUrl() {
            return skipUrl;
        }

        /**
         * True when the jump address is non-empty; hasCoverData does not require it.
         */
        public boolean hasSkipUrl() {
            return BRUtils.isNotEmpty(getSkipUrl());
        }

        @Override
        public String toString() {
            return "CoverData{" +
                    "picUrl='" + picUrl + '\'' +
                    ", skipUrl='" + skipUrl + '\'' +
                    '}';
        }
    }
}
