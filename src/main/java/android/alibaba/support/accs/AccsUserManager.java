/*
 * Tracks which user ids should be bound to the ACCS connection and to Agoo aliases, and makes the
 * bind and unbind calls. Two static copy-on-write lists hold the state. pendingUserIds holds ids
 * that rebindUsers binds again and unbindAllUsers undoes. boundUserIds records ids whose alias
 * bind succeeded, so bindAgooAlias can skip them. Two static defer flags decide whether a bind
 * call also records its id as pending. Alias results come back asynchronously through callbacks
 * that update boundUserIds and send tracking and alarm events, while ACCS binds report nothing
 * back here.
 */
package android.alibaba.support.accs;

import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.alibaba.track.base.statistic.AlarmObject;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.taobao.accs.ACCSClient;
import com.taobao.agoo.ICallback;
import com.taobao.agoo.TaobaoRegister;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.AlarmReporter;
import unnamed.PreferenceHelper;
import unnamed.AccsLogger;

/**
 * Manager responsible for Agoo/ACCS server binding operations
 */
public class AccsUserManager {
    /**
     * Modes for rebindUsers: 0 binds on both channels, 1 binds only on ACCS and 2 binds only the
     * Agoo alias. Any other value binds nothing.
     */
    public static final int MODE_BOTH = 0;
    public static final int MODE_ACCS = 1;
    public static final int MODE_AGOO = 2;

    /**
     * Copy-on-write lists let loops over them run while callbacks add or remove ids; each loop
     * walks the snapshot taken when it began.
     */
    public static final List<String> pendingUserIds = new CopyOnWriteArrayList<>();
    public static final List<String> boundUserIds = new CopyOnWriteArrayList<>();

    /**
     * While a flag is true, the matching bind call does not add its id to pendingUserIds.
     * rebindUsers and unbindAllUsers then only see that id if the other bind call or
     * addPendingUserId added it.
     */
    public static boolean deferAgooBind = false;
    public static boolean deferAccsBind = false;

    /**
     * Returns the live list, not a copy, so adds and removes made through it change the shared
     * state; the alias callbacks rely on this.
     */
    public static List getBoundUserIds() {
        return boundUserIds;
    }

    public static JSONObject bindUserMessage(String userId) {
        // {"type":"push","subType":"accsBindUser","aliId":<userId>}
        return createBindUserMessage(userId);
    }

    /**
     * A null context and an empty or null id are ignored. The id is recorded as pending before the
     * bind is tried, so it stays pending even if getting the client or binding throws.
     */
    public static void bindAccsUser(Context context, String userId) {
        if (context == null || TextUtils.isEmpty(userId)) {
            return;
        }
        if (!isAccsBindDeferred()) {
            addPendingUserId(userId);
        }
        try {
            // Exceptions are logged and swallowed, and a null client skips the bind without any
            // log.
            ACCSClient client = ACCSClient.getAccsClient("default");
            if (client != null) {
                client.bindUser(userId);
            }
        } catch (Exception e) {
            AccsLogger.error(e, "ACCSClient.bindUser error-->");
            return;
        }
    }

    public static void bindAgooAlias(final Context context, final String userId) {
        if (context == null || TextUtils.isEmpty(userId)) {
            return;
        }
        // The pending entry is made before the already-bound check, so an id bound earlier is
        // still recorded for later rebinds and unbinds.
        if (!isAgooBindDeferred()) {
            addPendingUserId(userId);
        }
        // Skipping already-bound ids stops repeated rebinds from calling setAlias again. An id
        // leaves boundUserIds only after a failed bind, a successful removal or a clear.
        if (boundUserIds.contains(userId)) {
            return;
        }

        try {
            TaobaoRegister.setAlias(context, userId, new ICallback() {
                @Override
                public void onSuccess() {
                    if (AccsLogger.isDebug()) {
                        AccsLogger.debug("TaobaoRegister.setAlias success!!! userId:" + userId);
                    }
                    // The id is marked bound only when success arrives later; until then, another
                    // call for the same id calls setAlias again.
                    AccsUserManager.getBoundUserIds().add(userId);
                    TrackMap trackMap = new TrackMap();
                    trackMap.addMap("aliId", userId)
                            .addMap("result", "alias_bind_success");
                    MonitorTrackInterface.getInstance().sendCustomEvent("agoo_bind_alias_info", trackMap);
                    AlarmObject alarmObject = new AlarmObject();
                    alarmObject.success = true;
                    alarmObject.module = "ASApp";
                    alarmObject.monitorPoint = "External";
                    // The alarm argument is the bind message as JSON text, for id "42"
                    // {"type":"push","subType":"accsBindUser","aliId":"42"}.
                    alarmObject.arg = bindUserMessage(userId).toJSONString();
                    AlarmReporter.report(alarmObject);
                }

                @Override
                public void onFailure(final String errorCode, final String errorMsg) {
                    if (AccsLogger.isDebug()) {
                        AccsLogger.debug("TaobaoRegister.setAlias onFailure--->"
                                + "errorCode: " + errorCode
                                + ", errorMsg: " + errorMsg);
                    }
                    // Removing the id on failure lets the next bindAgooAlias or rebindUsers try it
                    // again.
                    AccsUserManager.getBoundUserIds().remove(userId);
                    TrackMap trackMap = new TrackMap();
                    trackMap.addMap("aliId", userId)
                            .addMap("result", "alias_bind_failed");
                    MonitorTrackInterface.getInstance().sendCustomEvent("agoo_bind_alias_info", trackMap);
                    AlarmObject alarmObject = new AlarmObject();
                    alarmObject.success = false;
                    alarmObject.errorCode = errorCode;
                    alarmObject.errorMsg = errorMsg;
                    alarmObject.module = "ASApp";
                    alarmObject.monitorPoint = "External";
                    alarmObject.arg = bindUserMessage(userId).toJSONString();
                    AlarmReporter.report(alarmObject);
                }
            });
        } catch (Exception e) {
            AccsLogger.error(e, "TaobaoRegister.setAlias error-->");
            return;
        }
    }

    /**
     * Does nothing when no ids are pending. In MODE_BOTH each id is bound to ACCS and then to Agoo
     * before the loop moves to the next id. The bind calls may add to pendingUserIds, but the loop
     * walks its starting snapshot and addPendingUserId skips ids already present, so no duplicates
     * arise.
     */
    public static void rebindUsers(Context context, int requestCode) {
        if (pendingUserIds.size() <= 0) {
            return;
        }
        try {
            for (String userId : pendingUserIds) {
                if (requestCode == MODE_BOTH || MODE_ACCS == requestCode) {
                    try {
                        bindAccsUser(context, userId);
                    } catch (Exception e) {
                        AccsLogger.error(e, "ACCSClient.bindAccsUserId error-->");
                    }
                }
                if (requestCode == MODE_BOTH || MODE_AGOO == requestCode) {
                    try {
                        bindAgooAlias(context, userId);
                    } catch (Exception e) {
                        AccsLogger.error(e, "ACCSClient.bindAgooUserId error-->");
                    }
                }
            }
        } catch (Throwable e) {

        }
    }

    public static void clearBoundUserIds() {
        boundUserIds.clear();
    }

    public static void clearPendingUserIds() {
        pendingUserIds.clear();
    }

    /**
     * Builds a new object on each call, so callers may change the result without affecting others.
     */
    public static JSONObject createBindUserMessage(String userId) {
        JSONObject submsg = new JSONObject();
        submsg.put("type", "push");
        submsg.put("subType", "accsBindUser");
        submsg.put("aliId", userId);
        return submsg;
    }

    public static boolean isAgooBindDeferred() {
        return deferAgooBind;
    }

    public static boolean isAccsBindDeferred() {
        return deferAccsBind;
    }

    // The defer flags are set once the app is bound (AccsBindCallback) and Agoo registered
    // (AgooRegisterCallback).
    public static boolean isAppBound() {
        // Returns the ACCS defer flag, the same value as isAccsBindDeferred; isAgooRegistered
        // likewise returns the Agoo defer flag.
        return deferAccsBind;
    }

    public static boolean isAgooRegistered() {
        return deferAgooBind;
    }

    /**
     * An id already pending is not added again, so remove() drops it for good.
     */
    public static void addPendingUserId(String userId) {
        if (TextUtils.isEmpty(userId) || pendingUserIds.contains(userId)) {
            return;
        }
        pendingUserIds.add(userId);
    }

    public static void setDeferAccsBind(boolean defer) {
        deferAccsBind = defer;
    }

    public static void setDeferAgooBind(boolean defer) {
        deferAgooBind = defer;
    }

    /**
     * userId is not used here: the default client's unbindUser takes no id, so every call is the
     * same whatever id is passed.
     */
    public static void unbindAccsUser(Context context, String userId) {
        if (context == null) {
            return;
        }
        try {
            ACCSClient client = ACCSClient.getAccsClient("default");
            if (client != null) {
                client.unbindUser();
            }
        } catch (Exception e) {
            AccsLogger.error(e, "unBindUser error-->");
        }
    }

    public static void unbindAgooAlias(final Context context, final String userId) {
        if (context == null || TextUtils.isEmpty(userId)) {
            return;
        }
        // Unlike the bind, this call has no try around it, so an exception from removeAlias
        // reaches the caller; unbindAllUsers catches it per id.
        TaobaoRegister.removeAlias(context, userId, new ICallback() {
            @Override
            public void onSuccess() {
                if (AccsLogger.isDebug()) {
                    AccsLogger.debug("TaobaoRegister.removeAlias success!!! userId:" + userId);
                }
                // Success drops the id from boundUserIds so a later bindAgooAlias sets the alias
                // again; a failure leaves the id marked bound.
                getBoundUserIds().remove(userId);
                TrackMap trackMap = new TrackMap();
                trackMap.addMap("aliId", userId)
                        .addMap("result", "alias_unbind_success");
                MonitorTrackInterface.getInstance().sendCustomEvent("agoo_bind_alias_info", trackMap);
            }

            @Override
            public void onFailure(final String errorCode, final String errorMsg) {
                if (AccsLogger.isDebug()) {
                    AccsLogger.debug("TaobaoRegister.removeAlias onFailure--->"
                            + "s: " + errorCode
                            + ", s1: " + errorMsg
                            + " userId:" + userId
                    );
                }
                TrackMap trackMap = new TrackMap();
                trackMap.addMap("aliId", userId)
                        .addMap("result", "alias_unbind_failed");
                MonitorTrackInterface.getInstance().sendCustomEvent("agoo_bind_alias_info", trackMap);
            }
        });
    }

    public static void unbindAllAgooAliases(final Context context) {
        // The bound list is cleared before the null check and before the server answers, so it is
        // empty even when the context is null or the removal fails.
        boundUserIds.clear();
        if (context == null) {
            return;
        }
        try {
            TaobaoRegister.removeAllAlias(context, new ICallback() {
                @Override
                public void onSuccess() {
                    if (AccsLogger.isDebug()) {
                        AccsLogger.debug("TaobaoRegister.removeAllAlias success!!!");
                    }
                    // Records in preferences that a full removal completed; the failure branch
                    // below can reach this too.
                    PreferenceHelper.putBoolean(context, "hasUnbindAll", true);
                    TrackMap trackMap = new TrackMap();
                    trackMap.addMap("result", "alias_unbind_all_success");
                    MonitorTrackInterface.getInstance().sendCustomEvent("agoo_bind_alias_info", trackMap);
                }

                @Override
                public void onFailure(final String errorCode, final String errorMsg) {
                    if (AccsLogger.isDebug()) {
                        AccsLogger.debug("TaobaoRegister.removeAllAlias onFailure--->"
                                + "s: " + errorCode
                                + ", s1: " + errorMsg);
                    }
                    // This exact error message counts as success: the preference is set and the
                    // success event is sent in place of the failure event.
                    if ("accs channel disabled!".equals(errorMsg)) {
                        onSuccess();
                    } else {
                        TrackMap trackMap = new TrackMap();
                        trackMap.addMap("result", "alias_unbind_all_failed");
                        MonitorTrackInterface.getInstance().sendCustomEvent("agoo_bind_alias_info", trackMap);
                    }
                }
            });
        } catch (Exception e) {
            AccsLogger.error(e, "TaobaoRegister.removeAlias error-->");
            return;
        }
    }

    /**
     * Each pending id gets an ACCS unbind and an Agoo alias removal, each in its own catch so a
     * failure in one does not skip the other. The list is cleared as soon as the loop ends, before
     * any alias result arrives. It is not cleared if something escapes to the outer catch.
     */
    public static void unbindAllUsers(Context context) {
        AccsLogger.debug("accs unbind user..");
        if (pendingUserIds.size() <= 0) {
            return;
        }
        try {
            for (String userId : pendingUserIds) {
                try {
                    unbindAccsUser(context, userId);
                } catch (Exception e) {
                    AccsLogger.error(e, "ACCSClient.unbindAccsUserId error-->");
                }
                try {
                    unbindAgooAlias(context, userId);
                } catch (Exception e) {
                    AccsLogger.error(e, "ACCSClient.unbindAgooUserId error-->");
                }
            }
            clearPendingUserIds();
        } catch (Throwable e) {

        }
    }

    /**
     * Removes one pending id so that rebindUsers and unbindAllUsers stop handling it; boundUserIds
     * is not touched.
     */
    public static void removePendingUserId(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        pendingUserIds.remove(userId);
    }
}
