/*
 * Reports a game role to the server. createAndShow stores the role in SdkData, then posts its
 * fields to the role path without calling the base createAndShow. Either outcome, the server's
 * success message or the error message, is passed back through SdkCore's platform upRole together
 * with the same role.
 */
package com.welvolor.android.ui;

import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.core.SdkCore;
import com.welvolor.android.core.SdkData;
import com.welvolor.android.data.ApiResponse;
import com.welvolor.android.data.SdkConstants;
import com.welvolor.android.event.BRHttpListener;
import com.welvolor.android.utils.BRHashMap;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRUtils;

/**
 * Role uploader dialog.
 */
public class RoleUploader extends BaseDialog {
    /**
     * Kept so that both result callbacks can hand the role back with the state.
     */
    private final BRSdkRole role; // 角色信息

    /**
     * 构造Dialog对象
     */
    public RoleUploader(BRSdkRole role) {
        this.role = role; // 保存角色资料
    }

    @Override
    public void createAndShow() {
        // The role is stored before the upload starts, so SdkData holds it whatever the upload
        // result is.
        SdkData.getInstance().setRole(role); // 保存角色资料

        uploadRole(role);
    }

    /**
     * 角色上报
     */
    private void uploadRole(BRSdkRole role) {
        String url = SdkData.getUserPhoneUrl(SdkConstants.ApiPaths.PATH_GAME_ROLE);

        // onFailure does not call super.onFailure. It logs the error and reports it through
        // upRole.
        BRHttpListener listener = new BRHttpListener() {
            @Override
            protected void onFailure(Throwable e, String errorMessage) {
                BRLogger.e(e, errorMessage);

                onUploadFailure(errorMessage);
            }

            @Override
            protected void onSuccess(String response) throws Throwable {
                ApiResponse ret = checkSuccess(response);

                onUploadSuccess(ret);
            }
        };

        // The gender and event enums are sent through value(). The role power is sent as
        // "fightingCapacity" and the event as "uploadType".
        BRUtils.httpPost(url, new BRHashMap()
                .put("sex", role.getGender().value())
                .put("roleId", role.getRoleId())
                .put("roleName", role.getRoleName())
                .put("roleLevel", role.getRoleLevel())
                .put("roleVip", role.getVipLevel())
                .put("serverId", role.getServerId())
                .put("serverName", role.getServerName())
                .put("balance", role.getBalance())
                .put("fightingCapacity", role.getRolePower())
                .put("partyId", role.getPartyId())
                .put("partyName", role.getPartyName())
                .put("reincarnation", role.getReincarnation())
                .put("profession", role.getProfession())
                .put("createTime", role.getCreateTime())
                .put("uploadType", role.getRoleEvent().value())
                , listener);
    }

    /**
     * Success and failure both call upRole and differ only in the state built from the message.
     */
    private void onUploadSuccess(ApiResponse response) {
        BRLogger.d("%s", response.getMessage());

        // 回调角色上报是否成功
        SdkCore.getPlatform().upRole(BRSdkState.success(response.getMessage()), role);
    }

    private void onUploadFailure(String message) {
        BRLogger.d("%s", message);

        // 回调角色上报是否成功
        SdkCore.getPlatform().upRole(BRSdkState.error(message), role);
    }
}
