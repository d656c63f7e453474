/*
 * Forwards WindVane log events to TTraceLog.event, but only when the static block finds that class
 * by name. setTLogEnabled can switch forwarding off, but it cannot switch it back on after the
 * probe failed or forwarding was disabled.
 */
package unnamed;

import android.taobao.windvane.log.IWMLog;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;

import com.taobao.tao.log.TTraceLog;

public class TLogWriter implements IWMLog {

    public static boolean tLogSupported;

    static {
        try {
            Class.forName("com.taobao.tao.log.TTraceLog");
            tLogSupported = true;
        } catch (Throwable e) {
            tLogSupported = false;
            RuntimeException wtf = new AndroidRuntimeException("NewTLogUnSupportWarning");
            wtf.addSuppressed(e);
        }
    }

    public static void setTLogEnabled(boolean enabled) {
        tLogSupported = tLogSupported && enabled;
    }

    @Override
    public void writeLog(LogEvent event) {
        if (tLogSupported) {
            String extra;
            // A null or empty extension is passed on as an empty string.
            if(!TextUtils.isEmpty(event.getExt())){
                extra = event.getExt();
            }else{
                extra = "";
            }
            TTraceLog.event(event.getId(), event.getParentId(), event.getModule(), event.getTime(), event.getEvent(), event.getErrorCode(), event.getErrorMsg(), extra);
        }
    }
}
