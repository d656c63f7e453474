/*
 * Turns a connection-state callback into an AccsConnectInfo, keeps it as the latest known state
 * and pushes it to the registered connect listeners. onConnectStateChanged is the entry point: it
 * logs the change, clears the saved state when info is null, and otherwise calls
 * dispatchConnectInfo. That method copies the fields, stores the copy in the shared static
 * lastConnectInfo, then notifies the non-null listeners one by one.
 */
package unnamed;

import android.alibaba.support.accs.impl.interfaces.AccsInterfaceImpl;

import com.alibaba.android.intl.accs.interfaces.AccsConnectInfo;
import com.alibaba.android.intl.accs.interfaces.AccsConnectListener;
import com.taobao.accs.base.TaoBaseService;
import com.taobao.tao.log.TLog;

import java.util.List;

public class AccsConnectHandler {

	public static final String logTag = "[ATMAccsConnectChange";

	/**
	 * Shared static state with no locking; each dispatch replaces it and a null info sets it to
	 * null.
	 */
	public static AccsConnectInfo lastConnectInfo;


	@Deprecated
	public static AccsConnectInfo getLastConnectInfo() {
		return lastConnectInfo;
	}
	
	public static void dispatchConnectInfo(TaoBaseService.ConnectInfo info){
		AccsConnectInfo connectInfo = new AccsConnectInfo();
		connectInfo.connected = info.connected;
		connectInfo.host = info.host;
		connectInfo.isCenterHost = info.isCenterHost;
		connectInfo.isInapp = info.isInapp;
		connectInfo.errorCode = info.errorCode;
		connectInfo.errorDetail = info.errordetail;
		// Stored before the listener list is fetched, so the latest state is kept even when no
		// list exists.
		lastConnectInfo = connectInfo;

		List<AccsConnectListener> listeners = AccsInterfaceImpl.getAccsConnectListeners();
		// A null list ends dispatch quietly; null entries inside the list are skipped below.
		if (listeners == null) {
			return;
		}

		for (AccsConnectListener listener : listeners) {
			if (listener != null) {
				try {
					listener.onConnectChanged(connectInfo);
				} catch (Throwable e) {
					TLog.loge("[ATM", "MPMSGS", logTag + " listener error=" + e);
				}
			}
		}
	}
	
	public static void onConnectStateChanged(TaoBaseService.ConnectInfo info, boolean connected) {
		TLog.loge("[ATM", "MPMSGS",logTag+" connected="+connected+", info="+((info!=null) ? info.toString():"ConnectInfoNull"));
		if (AccsLogger.isDebug() && !connected) {
			new IllegalAccessError("onConnectStateChanged");
		}
		if(info == null){
			lastConnectInfo = null;
			return;
		}
		// Throwables from dispatch are logged and swallowed. Each listener is notified even if another throws.
		try {
			dispatchConnectInfo(info);
		}catch (Throwable e){
			TLog.loge("[ATM", "MPMSGS", logTag + " dispatch error=" + e);
		}
	}
}
