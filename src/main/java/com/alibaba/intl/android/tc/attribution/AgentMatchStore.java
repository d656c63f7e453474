/*
 * Keeps a FIFO queue of agent matches per app install, filled from ACTIVATE and LINK flows, and
 * mirrors the ACTIVATE record in TcPreferences under a single key. An ACTIVATE and a LINK with the
 * same content and activation token are paired, so only one queue entry results. All shared static
 * state is guarded by LOCK. save, pendingRecords, consume and acknowledge first call
 * synchronizeInstallation, which resets the state and reloads the persisted record whenever the
 * install id changes. A caller opens a link with beginLinkRequest, records matches with save,
 * reads them through peek or pendingRecords, and removes each by its consumptionId with consume.
 * save and consume send a local AGENT_MATCH_READY broadcast when a record is waiting.
 */
package com.alibaba.intl.android.tc.attribution;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.intl.android.tc.cookie.AppInstallInfo;
import com.alibaba.intl.android.tc.debug.TcLog;
import com.alibaba.intl.android.tc.util.TcPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Install-aware queue of pending agent matches, with the ACTIVATE record persisted in preferences.
 */
public final class AgentMatchStore {
    private static final String KEY_PENDING = "key_pending_agent_match_v1";
    private static final int MAX_QUERY_LENGTH = 4000;
    private static final Object LOCK = new Object();
    /**
     * Install id the in-memory queue is bound to; null until synchronizeInstallation first binds
     * it.
     */
    private static String queueInstallId;
    private static List<JSONObject> pendingMatches = new ArrayList<>();
    /**
     * The link request opened by beginLinkRequest, the activation token a LINK save must carry,
     * and whether a LINK was already saved for that request. Together these limit each request to
     * one LINK record.
     */
    private static String currentLinkRequestId;
    private static long currentLinkActivationToken;
    private static boolean currentLinkRecorded;
    /**
     * Receipts left by unpaired LINK saves while no ACTIVATE was persisted. A later ACTIVATE with
     * the same fingerprint and token takes the receipt's consumptionId instead of queueing a
     * second entry. The list is cleared when an ACTIVATE is recorded.
     */
    private static List<LinkPairingReceipt> linkPairingReceipts = new ArrayList<>();
    /**
     * State of the ACTIVATE recorded in this process: its content fingerprint, consumptionId and
     * token, and whether a LINK has paired with it. Once it is consumed, the link request that was
     * open at that moment is kept, so that request can still pair afterwards.
     */
    private static byte[] activateFingerprint;
    private static String activateConsumptionId;
    private static long recordedActivateToken;
    private static boolean activatePairedWithLink;
    private static boolean activateConsumed;
    private static String linkRequestIdAtActivateConsumption;

    private AgentMatchStore() {
    }

    /**
     * Opening the already open id again does nothing, so it cannot clear currentLinkRecorded and
     * let one request save twice. A new id replaces the previous request and its token.
     */
    public static void beginLinkRequest(String linkRequestId, long activationToken) {
        synchronized (LOCK) {
            if (!isNonblank(linkRequestId) || linkRequestId.equals(currentLinkRequestId)) {
                return;
            }
            currentLinkRequestId = linkRequestId;
            currentLinkActivationToken = activationToken;
            currentLinkRecorded = false;
        }
    }

    public static boolean save(Context context, String installId, String src, String agentType,
            String autoSend, String query) {
        // The short form records an ACTIVATE whose link request id is the install id itself. It is
        // tagged with the current launch token, and launch 1 is started if no launch has begun.
        return save(context, installId, src, agentType, autoSend, query, "ACTIVATE", installId,
                AttrSrcStore.currentOrBeginLaunch());
    }

    public static boolean save(Context context, String installId, String src, String agentType,
            String autoSend, String query, String flowType, String linkRequestId,
            long activationToken) {
        // LAUNCH flows are never stored. Any flow type other than LINK or ACTIVATE is rejected
        // below.
        if ("LAUNCH".equalsIgnoreCase(flowType)) {
            log("result=ignored reason=launch_ineligible");
            return false;
        }
        boolean link = "LINK".equalsIgnoreCase(flowType);
        boolean activate = "ACTIVATE".equalsIgnoreCase(flowType);
        JSONObject record = validatedSnapshot(
                installId,
                src,
                agentType,
                autoSend,
                query,
                link,
                linkRequestId);
        if (context == null || !(link || activate) || record == null) {
            log("result=rejected reason=invalid_match_fields agentType=" + safeAgentType(agentType));
            return false;
        }
        // installId is known to be nonblank here, because validatedSnapshot returned a record. A
        // save for an install that is no longer current is dropped.
        if (!installId.equals(AppInstallInfo.getAppInstallId(context))) {
            log("result=rejected reason=install_changed");
            return false;
        }
        synchronized (LOCK) {
            // Passing installId stops the queue from being rebound to a different install reported
            // by the platform. If the platform reports none, installId is used.
            synchronizeInstallation(context, installId);
            JSONObject activatePersisted = persistedRecord(context, installId);
            // True for a full ACTIVATE record and for a consumed marker alike, since
            // persistedRecord returns both. So once any ACTIVATE is persisted, later ACTIVATE
            // saves for this install are ignored.
            boolean activateAlreadyPersisted = activatePersisted != null
                    && "ACTIVATE".equals(activatePersisted.optString("flowType"));
            // A LINK must belong to the open request, carry that request's token, and be its first
            // save.
            if (link
                    && (!linkRequestId.equals(currentLinkRequestId)
                    || currentLinkActivationToken != activationToken
                    || currentLinkRecorded)) {
                log("result=rejected reason=stale_or_duplicate_link agentType="
                        + safeAgentType(agentType));
                return false;
            }
            if (activate && activateAlreadyPersisted) {
                log("result=ignored reason=activate_already_recorded agentType="
                        + safeAgentType(agentType));
                return false;
            }
            // The fingerprint covers only install id, agent type, autoSend and query, so src and
            // savedAt never affect pairing.
            byte[] fingerprint = fingerprint(record);
            if (fingerprint == null) {
                return false;
            }
            LinkPairingReceipt receipt = activate
                    ? findPairingReceipt(fingerprint, activationToken)
                    : null;
            boolean pair;
            // A LINK pairs with the recorded ACTIVATE when that ACTIVATE is unpaired, has the same
            // token and fingerprint, and is either still pending or was consumed while this same
            // link request was open. An ACTIVATE pairs when an earlier LINK left a matching
            // receipt.
            if (link) {
                pair = !activatePairedWithLink
                        && recordedActivateToken == activationToken
                        && (!activateConsumed
                        || linkRequestId.equals(linkRequestIdAtActivateConsumption))
                        && Arrays.equals(activateFingerprint, fingerprint);
            } else {
                pair = receipt != null;
            }
            // A paired record reuses its partner's consumptionId, so one consume covers both.
            // Otherwise a LINK gets "link:" plus its request id and an ACTIVATE gets the install
            // id. Example: LINK r1 saved first gets "link:r1"; a matching ACTIVATE with the same
            // token then also takes "link:r1" and is not queued.
            String linkConsumptionId = "link:" + linkRequestId;
            String consumptionId = pair
                    ? link ? activateConsumptionId : receipt.consumptionId
                    : link ? linkConsumptionId : installId;
            String pairedLinkRequestId = pair
                    ? link ? linkRequestId : receipt == null ? null : receipt.requestId
                    : linkRequestId;
            put(record, "consumptionId", consumptionId);
            put(record, "flowType", link ? "LINK" : "ACTIVATE");
            if (pair && activate) {
                put(record, "linkRequestId", pairedLinkRequestId);
            }
            // A paired ACTIVATE is persisted only as a consumed marker, because its LINK partner
            // already holds the queue entry. If the write does not read back, save returns before
            // any in-memory state changes.
            if (activate && !persistActivate(context, record, pair)) {
                return false;
            }
            if (activate) {
                activateFingerprint = fingerprint;
                activateConsumptionId = consumptionId;
                recordedActivateToken = activationToken;
                activatePairedWithLink = pair;
                // Once an ACTIVATE is recorded, pairing by receipts ends for this install.
                linkPairingReceipts = new ArrayList<>();
            } else {
                currentLinkRecorded = true;
                // No receipt is kept once an ACTIVATE is persisted, because later ACTIVATE saves
                // are ignored anyway.
                if (!activateAlreadyPersisted) {
                    linkPairingReceipts.add(new LinkPairingReceipt(
                            fingerprint,
                            activationToken,
                            linkConsumptionId,
                            linkRequestId));
                }
                if (pair) {
                    activatePairedWithLink = true;
                }
            }
            // Paired records are not queued. Instead the queued partner gets the link request id,
            // and an ACTIVATE partner is also rewritten to preferences with it.
            if (pair) {
                mergePairedLink(consumptionId, pairedLinkRequestId, context);
            } else {
                pendingMatches.add(record);
            }
            log("result=saved flowType=" + (link ? "LINK" : "ACTIVATE")
                    + " paired=" + (pair ? "yes" : "no")
                    + " agentType=" + safeAgentType(agentType));
        }
        // The broadcast is sent outside LOCK. peek takes LOCK again through pendingRecords.
        announce(context, peek(context));
        return true;
    }

    /**
     * Returns the current install's immutable FIFO snapshot.
     */
    public static List<String> pendingRecords(Context context) {
        if (context == null) {
            return Collections.emptyList();
        }
        synchronized (LOCK) {
            synchronizeInstallation(context, null);
            // Records are copied out as strings, so callers cannot alter the queued JSONObjects.
            List<String> records = new ArrayList<>(pendingMatches.size());
            for (JSONObject record : pendingMatches) {
                records.add(record.toString());
            }
            return Collections.unmodifiableList(records);
        }
    }

    public static String peek(Context context) {
        List<String> records = pendingRecords(context);
        return records.isEmpty() ? null : records.get(0);
    }

    public static boolean consume(Context context, String consumptionId) {
        if (context == null || !isNonblank(consumptionId)) {
            return false;
        }
        String nextRecord;
        synchronized (LOCK) {
            synchronizeInstallation(context, null);
            int index = indexOfConsumptionId(consumptionId);
            if (index < 0) {
                return false;
            }
            // If the id belongs to the persisted ACTIVATE, the stored record is first replaced by
            // a consumed marker. If that write does not read back, the record stays queued and
            // false is returned.
            JSONObject persisted = installationSnapshot(context, queueInstallId);
            if (persisted != null && consumptionId.equals(persisted.optString("consumptionId"))) {
                JSONObject terminal = new JSONObject();
                put(terminal, "appInstallId", queueInstallId);
                put(terminal, "flowType", "ACTIVATE");
                put(terminal, "consumed", Boolean.TRUE);
                TcPreferences.putString(context, KEY_PENDING, terminal.toString());
                if (!terminal.toString().equals(TcPreferences.getString(context, KEY_PENDING))) {
                    return false;
                }
            }
            pendingMatches.remove(index);
            // Keeping the open link request lets a LINK from that same request still pair after
            // consumption. LINKs of later requests are queued separately.
            if (consumptionId.equals(activateConsumptionId)) {
                activateConsumed = true;
                linkRequestIdAtActivateConsumption = currentLinkRequestId;
            }
            // nextRecord is read under the lock, so the broadcast reflects the queue right after
            // the removal.
            nextRecord = pendingMatches.isEmpty()
                    ? null
                    : pendingMatches.get(0).toString();
        }
        announce(context, nextRecord);
        return true;
    }

    /**
     * Matches on the exact JSON string as returned by peek or pendingRecords. Any difference in a
     * field, including savedAt, gives false.
     */
    public static boolean acknowledge(Context context, String recordJson) {
        if (context == null || TextUtils.isEmpty(recordJson)) {
            return false;
        }
        synchronized (LOCK) {
            synchronizeInstallation(context, null);
            for (JSONObject record : pendingMatches) {
                if (recordJson.equals(record.toString())) {
                    return true;
                }
            }
            return false;
        }
    }

    public static void resetForTests() {
        synchronized (LOCK) {
            resetState();
        }
    }

    private static void resetState() {
        queueInstallId = null;
        pendingMatches = new ArrayList<>();
        currentLinkRequestId = null;
        currentLinkActivationToken = 0L;
        currentLinkRecorded = false;
        linkPairingReceipts = new ArrayList<>();
        activateFingerprint = null;
        activateConsumptionId = null;
        recordedActivateToken = 0L;
        activatePairedWithLink = false;
        activateConsumed = false;
        linkRequestIdAtActivateConsumption = null;
    }

    /**
     * Scans from the head and returns the first match, or -1 when no queued record carries the id.
     */
    private static int indexOfConsumptionId(String consumptionId) {
        for (int index = 0; index < pendingMatches.size(); index++) {
            if (consumptionId.equals(pendingMatches.get(index).optString("consumptionId"))) {
                return index;
            }
        }
        return -1;
    }

    /**
     * A blank platform install id falls back to saveInstallId. A save for an install other than
     * the platform's leaves the queue untouched. A rebind discards every in-memory match and all
     * pairing state.
     */
    private static void synchronizeInstallation(Context context, String saveInstallId) {
        String currentInstallId = AppInstallInfo.getAppInstallId(context);
        if (!isNonblank(currentInstallId)) {
            currentInstallId = saveInstallId;
        }
        if (isNonblank(saveInstallId) && !saveInstallId.equals(currentInstallId)) {
            return;
        }
        if (currentInstallId != null && currentInstallId.equals(queueInstallId)) {
            return;
        }
        // The pending link request survives only the first binding of the queue to an install.
        boolean firstInstall = queueInstallId == null;
        String savedLinkRequestId = currentLinkRequestId;
        long savedLinkActivationToken = currentLinkActivationToken;
        boolean savedLinkRecorded = currentLinkRecorded;
        resetState();
        queueInstallId = currentInstallId;
        if (firstInstall) {
            currentLinkRequestId = savedLinkRequestId;
            currentLinkActivationToken = savedLinkActivationToken;
            currentLinkRecorded = savedLinkRecorded;
        }
        // Only an unconsumed, valid persisted ACTIVATE is reloaded, and it becomes the head of the
        // fresh queue. Consumed matches therefore do not return.
        JSONObject persisted = installationSnapshot(context, currentInstallId);
        if (persisted != null) {
            pendingMatches.add(persisted);
        }
    }

    private static byte[] fingerprint(JSONObject record) {
        // The array order fixes the hash input, and missing fields hash as empty strings.
        JSONArray array = new JSONArray();
        array.put(record.optString("appInstallId"));
        array.put(record.optString("agentType"));
        array.put(record.optString("autoSend"));
        array.put(record.optString("query"));
        try {
            return MessageDigest.getInstance("SHA-256")
                    .digest(array.toString().getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException ignored) {
            return null;
        }
    }

    private static LinkPairingReceipt findPairingReceipt(byte[] fingerprint, long activationToken) {
        for (LinkPairingReceipt receipt : linkPairingReceipts) {
            if (receipt.activationToken == activationToken
                    && Arrays.equals(receipt.fingerprint, fingerprint)) {
                return receipt;
            }
        }
        return null;
    }

    private static void announce(Context context, String recordJson) {
        // The intent carries no extras, so receivers fetch the record itself through peek or
        // pendingRecords. Nothing is sent for an empty queue.
        if (context == null || recordJson == null) {
            return;
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("com.alibaba.intl.android.tc.action.AGENT_MATCH_READY"));
    }

    private static JSONObject installationSnapshot(Context context, String appInstallId) {
        JSONObject persisted = persistedRecord(context, appInstallId);
        // A consumed marker means nothing is pending for this install. A stored record that fails
        // validation is erased, so it is not parsed again on the next rebind.
        if (persisted == null || persisted.optBoolean("consumed")) {
            return null;
        }
        JSONObject snapshot = validatedStoredSnapshot(persisted.toString(), appInstallId);
        if (snapshot == null) {
            TcPreferences.putString(context, KEY_PENDING, "");
        }
        return snapshot;
    }

    /**
     * Returns full records and consumed markers alike. Anything unparseable, not ACTIVATE, or from
     * another install is erased, so the key only ever holds the current install's ACTIVATE.
     */
    private static JSONObject persistedRecord(Context context, String appInstallId) {
        String stored = TcPreferences.getString(context, KEY_PENDING);
        if (TextUtils.isEmpty(stored) || !isNonblank(appInstallId)) {
            return null;
        }
        try {
            JSONObject snapshot = new JSONObject(stored);
            if (!"ACTIVATE".equals(snapshot.optString("flowType"))
                    || !appInstallId.equals(snapshot.optString("appInstallId"))) {
                TcPreferences.putString(context, KEY_PENDING, "");
                log("result=discarded reason=legacy_or_other_install");
                return null;
            }
            return snapshot;
        } catch (JSONException ignored) {
            TcPreferences.putString(context, KEY_PENDING, "");
            return null;
        }
    }

    private static boolean persistActivate(
            Context context,
            JSONObject preparedRecord,
            boolean terminal) {
        // A terminal write stores a minimal consumed marker in place of the match. Comparing the
        // value read back confirms that the preference write took effect.
        JSONObject persisted = terminal ? new JSONObject() : preparedRecord;
        if (terminal) {
            put(persisted, "appInstallId", preparedRecord.optString("appInstallId"));
            put(persisted, "flowType", "ACTIVATE");
            put(persisted, "consumed", Boolean.TRUE);
        }
        TcPreferences.putString(context, KEY_PENDING, persisted.toString());
        return persisted.toString()
                .equals(TcPreferences.getString(context, KEY_PENDING));
    }

    private static JSONObject validatedSnapshot(String appInstallId, String src, String agentType,
            String autoSend, String query, boolean requireLink, String linkRequestId) {
        // agentType and query are trimmed before storage, but the 4000-character limit applies to
        // the untrimmed query. autoSend must be exactly "true" or "false", and with "false" any
        // query is dropped. Example: autoSend "true" with query "  " is rejected as blank.
        String cleanAgentType = agentType == null ? null : agentType.trim();
        String cleanQuery = query == null ? null : query.trim();
        boolean enabled = "true".equals(autoSend);
        if (!isNonblank(appInstallId) || appInstallId.length() > 256
                || !isNonblank(cleanAgentType) || cleanAgentType.length() > 128
                || (!enabled && !"false".equals(autoSend))
                || (enabled && (!isNonblank(cleanQuery) || query.length() > MAX_QUERY_LENGTH))
                || (requireLink && !isNonblank(linkRequestId))) {
            return null;
        }
        JSONObject record = new JSONObject();
        put(record, "appInstallId", appInstallId);
        put(record, "src", src == null ? "" : src);
        put(record, "agentType", cleanAgentType);
        put(record, "autoSend", enabled ? "true" : "false");
        if (enabled) {
            put(record, "query", cleanQuery);
        }
        if (requireLink) {
            put(record, "linkRequestId", linkRequestId);
        }
        // savedAt changes on each save, so two saves of the same content give different JSON
        // strings but the same fingerprint.
        put(record, "savedAt", System.currentTimeMillis());
        return record;
    }

    /**
     * Applies the same limits as validatedSnapshot to a stored record, and also accepts a query
     * that is missing or JSON null. consumptionId defaults to the install id, so consume can
     * address a record stored without one.
     */
    private static JSONObject validatedStoredSnapshot(String stored, String appInstallId) {
        try {
            JSONObject snapshot = new JSONObject(stored);
            if (!"ACTIVATE".equals(snapshot.optString("flowType"))
                    || !appInstallId.equals(snapshot.optString("appInstallId"))
                    || snapshot.optBoolean("consumed")) {
                return null;
            }
            String autoSend = snapshot.optString("autoSend", null);
            Object query = snapshot.opt("query");
            String agentType = snapshot.optString("agentType", null);
            if (!isNonblank(agentType) || agentType.length() > 128
                    || (!"true".equals(autoSend) && !"false".equals(autoSend))
                    || ("true".equals(autoSend) && (!(query instanceof String)
                    || !isNonblank((String) query)
                    || ((String) query).length() > MAX_QUERY_LENGTH))
                    || (query != null
                    && query != JSONObject.NULL
                    && !(query instanceof String))) {
                return null;
            }
            if (!isNonblank(snapshot.optString("consumptionId"))) {
                put(snapshot, "consumptionId", appInstallId);
            }
            return snapshot;
        } catch (JSONException ignored) {
            return null;
        }
    }

    /**
     * Runs only for paired saves. A partner already removed by consume is not found, and nothing
     * changes.
     */
    private static void mergePairedLink(String activateConsumptionId, String linkId, Context context) {
        int index = indexOfConsumptionId(activateConsumptionId);
        if (index >= 0) {
            JSONObject pending = pendingMatches.get(index);
            put(pending, "linkRequestId", linkId);
            if ("ACTIVATE".equals(pending.optString("flowType"))) {
                TcPreferences.putString(context, KEY_PENDING, pending.toString());
            }
        }
    }

    /**
     * JSONException is swallowed so that records can be built inline; a failed put is ignored.
     */
    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Line breaks become spaces, so one value cannot split a log entry.
     */
    private static String safeAgentType(String agentType) {
        if (agentType == null) {
            return "";
        }
        return agentType.replace('\n', ' ').replace('\r', ' ');
    }

    private static boolean isNonblank(String value) {
        return value != null && !value.trim().isEmpty();
    }

    private static void log(String message) {
        TcLog.d("[AW_AGENT_MATCH] stage=traffic_store " + message);
    }

    /**
     * Left by an unpaired LINK save, so that a later ACTIVATE with the same fingerprint and token
     * can reuse the LINK's consumptionId and request id.
     */
    public static final class LinkPairingReceipt {
        private final byte[] fingerprint;
        private final long activationToken;
        private final String consumptionId;
        private final String requestId;

        private LinkPairingReceipt(
                byte[] fingerprint,
                long activationToken,
                String consumptionId,
                String requestId) {
            this.fingerprint = fingerprint;
            this.activationToken = activationToken;
            this.consumptionId = consumptionId;
            this.requestId = requestId;
        }
    }
}
