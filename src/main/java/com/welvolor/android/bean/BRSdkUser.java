/*
 * User record holding an id and a token; getUid returns the openId field. No constructor or setter
 * here assigns either field.
 */
package com.welvolor.android.bean;

/**
 * 用户信息
 */
public class BRSdkUser {

    /**
     * 用户id
     */
    private String openId;
    private String token;

    public String getToken() {
        return token;
    }

    public String getUid() {
        return openId;
    }

    @Override
    public String toString() {
        return "BRSdkUser{" +
                "openId='" + openId + '\'' +
                ", token='" + token + '\'' +
                '}';
    }
}
