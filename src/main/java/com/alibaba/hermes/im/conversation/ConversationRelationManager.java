/*
 * Keeps two kinds of per-partner records, device info and trade process, each in a concurrent
 * in-memory map backed by one preferences file under prefixed keys. Saves write both the map and
 * the file; reads look in the map first and, on a miss, parse the file entry and put it in the
 * map; clears remove both. Every public method ignores an empty ali id, and reads return null for
 * one.
 */
package com.alibaba.hermes.im.conversation;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSON;
import com.alibaba.hermes.im.sdk.pojo.ContactUserDeviceInfo;
import com.alibaba.hermes.im.sdk.pojo.TradeProcess;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.PreferenceHelper;

/**
 * Per chat partner: his device info (for his local time) and the floating trade card, kept in
 * memory and in a preferences file. A copy saved without an expiry time lasts one day.
 */
public class ConversationRelationManager {

    private static final String FILE = "im_conversation_relation";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DEFAULT_TTL = 24L * 60 * 60 * 1000;
    private static final ConversationRelationManager INSTANCE = new ConversationRelationManager();

    /**
     * Keyed by the partner's ali id; concurrent maps allow access from several threads.
     */
    private final Map<String, ContactUserDeviceInfo> mDeviceInfo = new ConcurrentHashMap<>();
    private final Map<String, TradeProcess> mTradeProcess = new ConcurrentHashMap<>();

    public static ConversationRelationManager getInstance() {
        return INSTANCE;
    }

    public void saveUserDeviceInfo(String aliId, ContactUserDeviceInfo info) {
        if (TextUtils.isEmpty(aliId) || info == null) {
            return;
        }
        // A zero or negative expiry is filled in on the caller's own object, so the stored copy
        // carries it too; saved at t ms it becomes t + 86,400,000.
        if (info.expiredTime <= 0) {
            info.expiredTime = System.currentTimeMillis() + DEFAULT_TTL;
        }
        mDeviceInfo.put(aliId, info);
        // The file key is the ali id with a "device_" prefix, so a partner's device and trade
        // records sit side by side in one file without clashing.
        PreferenceHelper.putStringInFile(context(), FILE, "device_" + aliId, JSON.toJSONString(info));
    }

    public ContactUserDeviceInfo getUserDeviceInfoFromMemory(String aliId) {
        return TextUtils.isEmpty(aliId) ? null : mDeviceInfo.get(aliId);
    }

    public ContactUserDeviceInfo getUserDeviceInfo(String aliId) {
        ContactUserDeviceInfo info = getUserDeviceInfoFromMemory(aliId);
        if (info == null && !TextUtils.isEmpty(aliId)) {
            // A file hit is put into the map so later reads skip parsing.
            info = read("device_" + aliId, ContactUserDeviceInfo.class);
            if (info != null) {
                mDeviceInfo.put(aliId, info);
            }
        }
        return info;
    }

    public void clearUserDeviceInfo(String aliId) {
        if (TextUtils.isEmpty(aliId)) {
            return;
        }
        mDeviceInfo.remove(aliId);
        PreferenceHelper.removeKeyInFile(context(), FILE, "device_" + aliId);
    }

    public void saveTradeProcess(String aliId, TradeProcess process) {
        if (TextUtils.isEmpty(aliId) || process == null) {
            return;
        }
        // The same one-day default as for device info.
        if (process.expiredTime <= 0) {
            process.expiredTime = System.currentTimeMillis() + DEFAULT_TTL;
        }
        mTradeProcess.put(aliId, process);
        PreferenceHelper.putStringInFile(context(), FILE, "trade_" + aliId, JSON.toJSONString(process));
    }

    public TradeProcess getTradeProcessFromMemory(String aliId) {
        return TextUtils.isEmpty(aliId) ? null : mTradeProcess.get(aliId);
    }

    public TradeProcess getTradeProcess(String aliId) {
        TradeProcess process = getTradeProcessFromMemory(aliId);
        if (process == null && !TextUtils.isEmpty(aliId)) {
            process = read("trade_" + aliId, TradeProcess.class);
            if (process != null) {
                mTradeProcess.put(aliId, process);
            }
        }
        return process;
    }

    public void clearTradeProcess(String aliId) {
        if (TextUtils.isEmpty(aliId)) {
            return;
        }
        mTradeProcess.remove(aliId);
        PreferenceHelper.removeKeyInFile(context(), FILE, "trade_" + aliId);
    }

    /**
     * Returns null for a missing or empty entry and for text fastjson cannot parse into the type,
     * so a damaged entry reads as absent.
     */
    private <T> T read(String key, Class<T> type) {
        String json = PreferenceHelper.getStringFromFile(context(), FILE, key);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return JSON.parseObject(json, type);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The application context, so the preferences calls hold no screen.
     */
    private static Context context() {
        return SourcingBase.getInstance().getApplicationContext();
    }
}
