/*
 * Reports whether external storage is in the MEDIA_MOUNTED state, which Android uses for storage
 * mounted with read and write access.
 */
package unnamed;

import android.os.Environment;

public class ExternalStorageUtils {

    public static final int INVALID_VALUE = -1;

    /**
     * 判断sd卡是否存在
     */
    public static boolean isExternalStorageMounted() {
        boolean mIsSdcardExist = false;
        // A null state or any exception from the query leaves the answer false instead of
        // propagating.
        try {
            String sdcardStatus = Environment.getExternalStorageState();
            if(sdcardStatus != null){
            	mIsSdcardExist = sdcardStatus.equals(Environment.MEDIA_MOUNTED);
            }
        }
        catch (Exception e) {
        }
        return mIsSdcardExist;
    }

}
