/*
 * Converts between a user's aliId and loginId in both directions, so callers that mix the two
 * kinds of id still work. Each lookup first checks an in-memory cache, then the member module,
 * which also answers directly for the current user's own id. Only after both miss does it reach
 * the blocking utilities or a background task. The WithIOBlock variants block the caller and
 * belong off the main thread. The async variants deliver the result, or null on empty input or
 * failure, to an optional callback, and empty input is reported through ImUtils.monitorUT.
 */
package com.alibaba.im.common.utils;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.support.func.AFunc1;
import android.alibaba.track.base.model.TrackFrom;
import android.alibaba.track.base.model.TrackMap;
import android.nirvana.core.async.TaskFactory;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.hermes.im.util.AliIdToLoginIdUtil;
import com.alibaba.hermes.im.util.LoginIdToAliIdUtil;
import com.alibaba.im.common.api.pojo.ApiTokenParam;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;

import java.util.HashMap;
import java.util.List;

/**
 * 私信在使用过程中，入参可能会混用aliId和loginId。
 * 此类提供连个ID互相转换的方法，使混用的双方都可正常运转。
 */
public class ImIdHelper {
    /**
     * The holder-class idiom creates the instance once, when SingletonInstance is first
     * initialized by this call, with no explicit locking.
     */
    public static ImIdHelper getInstance() {
        return ImIdHelper.SingletonInstance.INSTANCE;
    }

    public static class SingletonInstance {

        private static final ImIdHelper INSTANCE = new ImIdHelper();

        private SingletonInstance() {
        }
    }

    private ImIdHelper() {

    }

    /**
     * IO阻塞线程，子线程中使用
     */
    @Deprecated
    public HashMap<String, String> aliIdByLoginIdWithIOBlock(final List<String> loginIds) {
        // Delegates with a null TrackFrom, so the monitoring data carries no source.
        return aliIdByLoginIdWithIOBlock(loginIds, null);
    }

    /**
     * IO阻塞线程，子线程中使用
     */
    @Deprecated
    public HashMap<String, String> aliIdByLoginIdWithIOBlock(final List<String> loginIds, final TrackFrom trackFrom) {
        // A null or empty list returns null rather than an empty map, so callers must handle null.
        if (loginIds == null || loginIds.isEmpty()) {
            return null;
        }
        return LoginIdToAliIdUtil.getAliIdByLoginIdWithIOBlock(loginIds, trackFrom);
    }

    /**
     * IO阻塞线程，子线程中使用
     *
     * @return 若为自己，则直接返回。No IO
     */
    @Deprecated
    public String aliIdByLoginIdWithIOBlock(String loginId, TrackFrom trackFrom) {
        // An empty id is reported to monitoring and returned unchanged, so null stays null and ""
        // stays "".
        if (TextUtils.isEmpty(loginId)) {
            ImUtils.monitorUT("ImIdHelper", new TrackMap("errorType", "loginIdEmpty").addMap(trackFrom));
            return loginId;
        }

        // Memory cache and member data are tried first, which answers the current user's own
        // loginId without IO.
        String aliId = aliIdBySelfLoginId(loginId);
        if (!TextUtils.isEmpty(aliId)) {
            return aliId;
        }

        return LoginIdToAliIdUtil.getAliIdByLoginIdWithIOBlock(loginId, trackFrom);
    }

    @Deprecated
    public void asyncFetchAliIdByLoginId(final String loginId, TrackFrom trackFrom, AFunc1<String> func) {
        // Wraps the TrackFrom in a new ApiTokenParam so both overloads share one code path.
        asyncFetchAliIdByLoginId(loginId, new ApiTokenParam().trackFrom(trackFrom), func);
    }

    public void asyncFetchAliIdByLoginId(final String loginId, final ApiTokenParam apiTokenParam, AFunc1<String> func) {
        // The TrackFrom is only used for monitoring; a null apiTokenParam leaves it null.
        TrackFrom trackFrom = null;
        if (null != apiTokenParam) {
            trackFrom = apiTokenParam.getTrackFrom();
        }
        if (TextUtils.isEmpty(loginId)) {
            ImUtils.monitorUT("ImIdHelper", new TrackMap("errorType", "loginIdEmpty").addMap(trackFrom));
            if (null != func) {
                // On empty input the callback gets null; func may be null, so every call to it is
                // guarded.
                func.call(null);
            }
            return;
        }
        String aliId = aliIdBySelfLoginId(loginId);
        if (!TextUtils.isEmpty(aliId)) {
            if (null != func) {
                func.call(aliId);
            }
            return;
        }
        // Effectively final copy so the error lambda can capture it.
        final TrackFrom from = trackFrom;
        // Runs the blocking lookup as a background job; success forwards its result to func, error
        // reports the throwable's message and forwards null.
        TaskFactory.forJob(() -> LoginIdToAliIdUtil.getAliIdByLoginIdWithIOBlock(loginId, apiTokenParam)).success(s -> {
            if (null != func) {
                func.call(s);
            }
        }).error(throwable -> {
            ImUtils.monitorUT("ImIdHelper", new TrackMap("errorType", "LoginIdToAliIdUtilError").addMap("errorMsg", throwable.getMessage()).addMap(from));
            if (null != func) {
                func.call(null);
            }
        }).execute();
    }

    @Deprecated
    public void asyncFetchLoginIdByAliId(final String aliId, TrackFrom trackFrom, AFunc1<String> func) {
        asyncFetchLoginIdByAliId(aliId, new ApiTokenParam().trackFrom(trackFrom), func);
    }

    public void asyncFetchLoginIdByAliId(final String aliId, final ApiTokenParam apiTokenParam, AFunc1<String> func) {
        TrackFrom trackFrom = null;
        if (null != apiTokenParam) {
            trackFrom = apiTokenParam.getTrackFrom();
        }
        if (TextUtils.isEmpty(aliId)) {
            ImUtils.monitorUT("ImIdHelper", new TrackMap("errorType", "aliIdEmpty").addMap(trackFrom));
            if (null != func) {
                func.call(null);
            }
            return;
        }

        // Cache and member data first, mirroring the loginId direction.
        String loginId = loginIdBySelfAliId(aliId);
        if (!TextUtils.isEmpty(loginId)) {
            if (null != func) {
                func.call(loginId);
            }
            return;
        }

        final TrackFrom from = trackFrom;
        // Same background-job shape as asyncFetchAliIdByLoginId: the success path forwards the
        // result, and the error path reports the failure and forwards null.
        TaskFactory.forJob(() -> AliIdToLoginIdUtil.getLoginIdByAliId(aliId, true, apiTokenParam)).success(s -> {
            if (null != func) {
                func.call(s);
            }
        }).error(throwable -> {
            ImUtils.monitorUT("ImIdHelper", new TrackMap("errorType", "AliIdToLoginIdUtilError").addMap("errorMsg", throwable.getMessage()).addMap(from));
            if (null != func) {
                func.call(null);
            }
        }).execute();
    }

    /**
     * IO阻塞线程，子线程中使用
     */
    @Deprecated
    public String loginIdByAliIdWithIOBlock(String aliId, TrackFrom trackFrom) {
        if (TextUtils.isEmpty(aliId)) {
            ImUtils.monitorUT("ImIdHelper", new TrackMap("errorType", "aliIdEmpty").addMap(trackFrom));
            return aliId;
        }

        String loginId = loginIdBySelfAliId(aliId);
        if (!TextUtils.isEmpty(loginId)) {
            return loginId;
        }

        // Both in-memory sources missed, so fall back to the blocking lookup.
        return AliIdToLoginIdUtil.getLoginIdByAliIdWithIOBlock(aliId, trackFrom);
    }

    /**
     * IO阻塞线程，子线程中使用。
     */
    @Deprecated
    public HashMap<String, String> loginIdByAliIdWithIOBlock(final List<String> aliIds) {
        return loginIdByAliIdWithIOBlock(aliIds, null);
    }

    /**
     * IO阻塞线程，子线程中使用。
     */
    @Deprecated
    @Nullable
    public HashMap<String, String> loginIdByAliIdWithIOBlock(final List<String> aliIds, TrackFrom trackFrom) {
        // A null or empty list yields null, not an empty map.
        if (aliIds == null || aliIds.isEmpty()) {
            return null;
        }
        return AliIdToLoginIdUtil.getLoginIdByAliIdWithIOBlock(aliIds, trackFrom);
    }

    /**
     * 仅内存查询，若有需要则访问IO，自适应线程
     *
     * @return 若为自己，则直接返回。No IO
     */
    @Nullable
    public String aliIdBySelfLoginId(@NonNull String loginId) {
        // Empty input is returned as is, without touching any cache.
        if (TextUtils.isEmpty(loginId)) {
            return loginId;
        }

        // A memory cache hit returns immediately.
        String aliId = LoginIdToAliIdUtil.getAliIdByLoginIdFromMemCache(loginId);
        if (!TextUtils.isEmpty(aliId)) {
            return aliId;
        }

        // On a member-data hit, debug builds throw for an aliId ImUtils flags as unsupported;
        // otherwise the pair is cached so the next call is answered from memory. The result is
        // null when neither source knows the loginId.
        aliId = getAliIdByLoginIdFromMember(loginId);
        if (!TextUtils.isEmpty(aliId)) {
            if (ImLog.debug() && ImUtils.isUnSupportAliId(aliId)) {
                throw new RuntimeException("UnSupportAliId. loginId=" + loginId + ",aliId=" + aliId);
            }
            LoginIdToAliIdUtil.saveIdPairToMemCache(loginId, aliId);
        }
        return aliId;
    }

    /**
     * 若是自己，则直接返回。
     */
    @Nullable
    public String loginIdBySelfAliId(@NonNull String aliId) {
        if (TextUtils.isEmpty(aliId)) {
            return aliId;
        }

        // In debug builds an unsupported aliId throws before any lookup; release builds continue.
        if (ImLog.debug() && ImUtils.isUnSupportAliId(aliId)) {
            throw new IllegalArgumentException("UnSupportAliId aliId=" + aliId);
        }

        String loginId = AliIdToLoginIdUtil.getLoginIdByAliIdFromMemCache(aliId);
        if (!TextUtils.isEmpty(loginId)) {
            return loginId;
        }

        loginId = getLoginIdByAliIdFromMember(aliId);
        if (!TextUtils.isEmpty(loginId)) {
            // Stored with LoginIdToAliIdUtil.saveIdPairToMemCache, the same call the loginId
            // direction uses.
            LoginIdToAliIdUtil.saveIdPairToMemCache(loginId, aliId);
        }
        return loginId;
    }

    /**
     * The current user's loginId returns the current user's aliId. Any other loginId returns the
     * member mapping only if it is non-empty and differs from the user's own aliId. Example: own
     * loginId "a" with aliId "1"; querying "b" that maps to "1" returns null.
     */
    public String getAliIdByLoginIdFromMember(@NonNull String loginId) {
        String selfLoginId = MemberInterface.getInstance().getLoginId();
        String selfAliId = MemberInterface.getInstance().getAliIdByLoginId(selfLoginId);
        if (loginId.equals(selfLoginId)) {
            return selfAliId;
        }

        String aliId = MemberInterface.getInstance().getAliIdByLoginId(loginId);

        if (!TextUtils.isEmpty(aliId) && !TextUtils.equals(aliId, selfAliId)) {
            return aliId;
        }

        return null;
    }

    /**
     * Mirror of getAliIdByLoginIdFromMember: the current user's aliId returns the own loginId, and
     * any other result equal to the own loginId is rejected as null.
     */
    public String getLoginIdByAliIdFromMember(@NonNull String aliId) {
        String selfAliId = MemberInterface.getInstance().getAliId();
        String selfLoginId = MemberInterface.getInstance().getLoginIdByAliId(selfAliId);

        if (aliId.equals(selfAliId)) {
            return selfLoginId;
        }

        String loginId = MemberInterface.getInstance().getLoginIdByAliId(aliId);
        if (!TextUtils.isEmpty(loginId) && !TextUtils.equals(loginId, selfLoginId)) {
            return loginId;
        }

        return null;
    }
}
