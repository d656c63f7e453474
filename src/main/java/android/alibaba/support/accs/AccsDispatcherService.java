/*
 * Receives ACCS push-channel callbacks and hands each one to the base Agoo service first; in debug
 * builds it then logs what arrived. Only onData does more. After the base handling it reads the
 * extension header of the incoming message. It then forwards the payload, with the application
 * context, either to the business-data listeners or to the tag listeners registered with
 * AccsInterfaceImpl. The other callbacks only forward and log.
 */
package android.alibaba.support.accs;

import android.alibaba.support.accs.impl.interfaces.AccsInterfaceImpl;
import android.content.Context;

import com.alibaba.android.intl.accs.interfaces.AccsBusinessDataListener;
import com.alibaba.android.intl.accs.interfaces.AccsTagListener;
import com.taobao.accs.base.TaoBaseService;

import java.util.List;

import org.android.agoo.accs.AgooService;

import unnamed.AccsLogger;

public class AccsDispatcherService extends AgooService {

    private static final String TAG = "accs.pushDispatcher";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Formats the extra info for log lines; a null input returns null, which the concatenation
     * prints as "null". The four label-value pairs are joined without any comma or space, so each
     * label follows the previous value directly.
     */
    private String getExtraInfo(TaoBaseService.ExtraInfo extraInfo) {
        if (extraInfo == null) {
            return null;
        }
        return "connType: " + extraInfo.connType +
                "fromHost: " + extraInfo.fromHost +
                "fromPackage: " + extraInfo.fromPackage +
                "extHeader: " + extraInfo.extHeader;
    }

    @Override
    public void onAntiBrush(boolean isBrushMember, TaoBaseService.ExtraInfo extraInfo) {
        // Every callback calls the base class before anything else, so the Agoo handling runs
        // before logging or dispatch.
        super.onAntiBrush(isBrushMember, extraInfo);
        if (AccsLogger.isDebug()) {
            AccsLogger.debug(TAG, " ret---->>"
                    + "ret: " + isBrushMember
                    + ", info: " + getExtraInfo(extraInfo));
        }
    }

    @Override
    public void onBind(String serviceId, int errorCode, TaoBaseService.ExtraInfo extraInfo) {
        // The error code is only logged here; this class takes no action of its own on it.
        super.onBind(serviceId, errorCode, extraInfo);
        if (AccsLogger.isDebug()) {
            AccsLogger.debug(TAG, " onBind---->>"
                    + "serviceId: " + serviceId
                    + ", errorCode: " + errorCode
                    + ", info: " + getExtraInfo(extraInfo));
        }
    }

    @Override
    public void onConnected(TaoBaseService.ConnectInfo connectInfo) {
        super.onConnected(connectInfo);
        if (AccsLogger.isDebug()) {
            // connectInfo may be null; that case logs a fixed marker instead of reading fields
            // from it.
            if (connectInfo == null) {
                AccsLogger.debug(TAG, " onConnected---->>"
                        + "conninfo: null");
            } else {
                AccsLogger.debug(TAG, " onConnected---->>"
                        + "conninfo host: " + connectInfo.host
                        + " isInapp:" + connectInfo.isInapp
                        + " isCenterHost:" + connectInfo.isCenterHost
                        + "errorCode:" + connectInfo.errorCode
                        + " errordetail:" + connectInfo.errordetail);
            }
        }
    }

    @Override
    public void onDisconnected(TaoBaseService.ConnectInfo connectInfo) {
        super.onDisconnected(connectInfo);
        if (AccsLogger.isDebug()) {
            if (connectInfo == null) {
                AccsLogger.debug(TAG, " onDisconnected---->>"
                        + "conninfo: null");
            } else {
                AccsLogger.debug(TAG, " onDisconnected---->>"
                        + "conninfo host: " + connectInfo.host
                        + " isInapp:" + connectInfo.isInapp
                        + " isCenterHost:" + connectInfo.isCenterHost
                        + "errorCode:" + connectInfo.errorCode
                        + " errordetail:" + connectInfo.errordetail
                );
            }
        }
    }

    @Override
    public void onResponse(String
                                   serviceId, String dataId, int errorCode, byte[] data, TaoBaseService.ExtraInfo extraInfo) {
        // extraInfo is concatenated directly here rather than through getExtraInfo, so its own
        // toString is what gets printed.
        super.onResponse(serviceId, dataId, errorCode, data, extraInfo);
        if (AccsLogger.isDebug()) {
            AccsLogger.debug(TAG, " onResponse---->>"
                    + "serviceId: " + serviceId
                    + ", errorCode: " + errorCode
                    + ", dataId: " + dataId
                    + ", info: " + extraInfo
            );
        }
    }

    @Override
    public void onData(String serviceId, String userId, String dataId, byte[] data, TaoBaseService.ExtraInfo extraInfo) {
        // Anything thrown by the base handling, errors included, is discarded so the listener
        // dispatch below still runs.
        try {
            super.onData(serviceId, userId, dataId, data, extraInfo);
        } catch (Throwable ignored) {

        }
        // For the log, the payload bytes are decoded with the platform default charset.
        if (AccsLogger.isDebug()) {
            AccsLogger.debug(TAG, " onData online---->>"
                    + "serviceId: " + serviceId
                    + ", dataId: " + dataId
                    + ", userId: " + userId
                    + ", info: " + getExtraInfo(extraInfo)
                    + ", data: " + new String(data)
            );
        }
        // A message without extra info or without an extension header reaches no listener.
        if (extraInfo != null
                && extraInfo.extHeader != null) {
            // A business type takes precedence: when present, only the business listeners are
            // called and the tag is never read.
            Object businessType = extraInfo.extHeader.get(TaoBaseService.ExtHeaderType.TYPE_BUSINESS);
            if (businessType != null) {
                List<AccsBusinessDataListener> accsBusinessDataListeners = AccsInterfaceImpl.getAccsBusinessDataListeners();
                // A null list means no listeners are registered, and null entries in the list are
                // skipped. Every listener receives the same data array, so changes one listener
                // makes to it are visible to the ones after it.
                if (accsBusinessDataListeners != null) {
                    Context context = getApplicationContext();
                    for (AccsBusinessDataListener listener : accsBusinessDataListeners) {
                        if (listener != null) {
                            listener.onBusinessDataArrived(context, serviceId, businessType, dataId, data, userId);
                        }
                    }
                }
            } else {
                // Tag listeners are consulted only when the header has no business type.
                Object accsTag = extraInfo.extHeader.get(TaoBaseService.ExtHeaderType.TYPE_TAG);
                if (accsTag != null) {
                    List<AccsTagListener> accsTagListeners = AccsInterfaceImpl.getAccsTagListeners();
                    if (accsTagListeners != null) {
                        Context context = getApplicationContext();
                        for (AccsTagListener listener : accsTagListeners) {
                            if (listener != null) {
                                listener.onAccsDataArrived(context, userId, accsTag, dataId, data);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onSendData(String serviceId, String dataId, int errorCode, TaoBaseService.ExtraInfo extraInfo) {
        // Success or failure of an outgoing message arrives here only as errorCode, and it is only
        // logged.
        super.onSendData(serviceId, dataId, errorCode, extraInfo);
        if (AccsLogger.isDebug()) {
            AccsLogger.debug(TAG, " onSendData---->>"
                    + "serviceId: " + serviceId
                    + ", dataId: " + dataId
                    + ", errorCode: " + errorCode
                    + ", info: " + getExtraInfo(extraInfo)
            );
        }
    }

    @Override
    public void onUnbind(String serviceId, int errorCode, TaoBaseService.ExtraInfo extraInfo) {
        // Like onBind, this forwards and logs; the error code has no effect in this class.
        super.onUnbind(serviceId, errorCode, extraInfo);
        if (AccsLogger.isDebug()) {
            AccsLogger.debug(TAG, " onUnbind---->>"
                    + "serviceId: " + serviceId
                    + ", errorCode: " + errorCode
                    + ", info: " + getExtraInfo(extraInfo)
            );
        }
    }
}
