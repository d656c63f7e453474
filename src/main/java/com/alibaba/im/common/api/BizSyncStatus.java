package com.alibaba.im.common.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.android.network.http2.observable.BaseApiWorker;

import org.json.JSONObject;

/**
 * The IM data-sync status of an account after account binding: -1 unknown (never stored), 1 to
 * check again, 2 the local IM data must be cleared, -2 cleared, 0 nothing to do. Kept per account
 * on the device; the server's value comes from a sync status API whose name is this build's own,
 * as the tree names none.
 */
public class BizSyncStatus extends BaseApiWorker {

    static final String API_SYNC_STATUS = "mtop.alibaba.icbu.im.data.sync.status";
    private static final String SP_NAME = "im_data_sync_status";

    private static final BizSyncStatus INSTANCE = new BizSyncStatus();

    public static BizSyncStatus getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences preferences() {
        return SourcingBase.getInstance().getApplicationContext()
                .getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static int loadSyncStatusFromLocal(String aliId) {
        return preferences().getInt(String.valueOf(aliId), -1);
    }

    public static void saveSyncStatusToLocal(String aliId, int status) {
        preferences().edit().putInt(String.valueOf(aliId), status).apply();
    }

    public static void clearSyncStatusLocal(String aliId) {
        preferences().edit().remove(String.valueOf(aliId)).apply();
    }

    /** The server's status for the account; throws when the call fails or carries no status. */
    public int fetchSyncStatusFromServer(String aliId) throws Exception {
        MtopRequestWrapper wrapper = MtopRequestWrapper.build(API_SYNC_STATUS, "1.0", "POST");
        wrapper.addRequestParameters("aliId", aliId);
        MtopResponseWrapper response = executeMtopRequest(wrapper, MtopResponseWrapper.class);
        if (response == null || !response.isApiSuccess()) {
            throw new MtopException("sync status request failed");
        }
        JSONObject data = response.getDataJsonObject();
        if (data == null || !data.has("status")) {
            throw new MtopException("sync status missing");
        }
        return data.getInt("status");
    }
}
