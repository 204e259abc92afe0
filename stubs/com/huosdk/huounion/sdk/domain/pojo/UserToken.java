// Stand-in for the 7xun (HuoUnion) channel SDK's sign-in result, com.huosdk.huounion.sdk.domain.pojo.UserToken.
package com.huosdk.huounion.sdk.domain.pojo;

public class UserToken {

    /**
     * 渠道用户id
     */
    public String cp_mem_id;

    @Override
    public String toString() {
        return "UserToken{cp_mem_id='" + cp_mem_id + "'}";
    }
}
