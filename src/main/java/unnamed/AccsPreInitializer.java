package unnamed;

import android.app.Application;

import com.taobao.accs.client.GlobalClientInfo;

/**
 * Gives the ACCS client the application context before any client is built, also in processes
 * where the foreground tracker is not started.
 */
public class AccsPreInitializer {

    public static void prepare(Application application) {
        if (GlobalClientInfo.mContext == null) {
            GlobalClientInfo.mContext = application;
        }
    }
}
