package com.welvolor.android.data;

/**
 * 实名认证结果<br>
 * &nbsp;&nbsp;<b>实名认证</b>
 */
public class RealNameInfo {

    /**
     * 真实姓名
     */
    private String realName;
    /**
     * 身份证号
     */
    private String identify;

    @Override
    public String toString() {
        // Both fields are printed as stored; a field never set prints as null.
        return "RealNameInfo{" +
                "realName='" + realName + '\'' +
                ", identify='" + identify + '\'' +
                '}';
    }
}
