/*
 * A payout account record: the base user fields from BRSdkUser plus an editable remark and a
 * read-only token; toString labels itself BRTrumpet and appends the base class's text.
 */
package com.welvolor.android.data;

import com.welvolor.android.bean.BRSdkUser;

/**
 * 提现账号数据
 */
public class TrumpetData extends BRSdkUser {

    /**
     * 备注名称
     */
    private String remark;
    /**
     * 提现凭证
     */
    private String trumpetToken;

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getTrumpetToken() {
        return trumpetToken;
    }

    @Override
    public String toString() {
        return "BRTrumpet{" +
                "remark='" + remark + '\'' +
                ", trumpetToken='" + trumpetToken + '\'' +
                "} " + super.toString();
    }
}
