/*
 * Asks LSDB to compact its databases through compactAll and swallows any Throwable it throws. Both
 * parameters are ignored.
 */
package unnamed;

import android.app.Application;

import com.taobao.android.protodb.LSDB;

import java.util.HashMap;

public class DatabaseCompactor {

    public static void compactDatabases(Application app, HashMap<String, Object> startupInfo) {
        try {
            LSDB.compactAll();
        } catch (Throwable e) {
        }

    }

}
