/*
 * Keeps one instance that reads this device's A/B bucket for the account_migrate_back_android
 * service and reports it to tracking. The constructor first registers a DataPhant init listener
 * and sends a tracking event. It then reads the bucket and sets isHitMigrateBucket to "true" only
 * when the bucket equals "exp".
 */
package unnamed;

import android.alibaba.ab.interfaces.ABTestInterface;
import android.alibaba.support.analytics.UTPageTrackInfo;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.text.TextUtils;

import com.alibaba.android.intl.dp.DataPhant;
import com.alibaba.android.intl.dp.listner.DPInitListener;

public class AccountMigrationExperiment {
    static final String EXP = "exp";
    public static final String SERVICE_NAME = "account_migrate_back_android";
    /**
     * Set to true only by the listener's onLocalInitialized callback, and nothing in this class
     * resets it.
     */
    public boolean dataPhantReady;

    /**
     * INSTANCE is built the first time InstanceHolder is touched, so the constructor's side
     * effects run once per class loader.
     */
    public static class InstanceHolder {
        public static final AccountMigrationExperiment INSTANCE = new AccountMigrationExperiment();

        public static AccountMigrationExperiment get() {
            return INSTANCE;
        }
    }


    public final String bucket;

    public AccountMigrationExperiment() {
        initTracking();
        this.bucket = ABTestInterface.getInstance().getBucket(SERVICE_NAME);
        // UT埋点
        BusinessTrackInterface.getInstance().setProperty("isHitMigrateBucket", TextUtils.equals(this.bucket, EXP) ? "true" : "false");
    }

    public static AccountMigrationExperiment getInstance() {
        return InstanceHolder.get();
    }

    public String getTag() {
        return EXP;
    }

    public final void initTracking() {
        DataPhant.get().registerInitListener(new DPInitListener() {
            @Override
            public void onInitialized() {
            }

            @Override
            public void onLocalInitialized() {
                dataPhantReady = true;
            }
        });
        // UT埋点
        BusinessTrackInterface.getInstance().trackEvent(new UTPageTrackInfo("Page_Account_Extend"), "account_migrate_back", new TrackMap()
                .addMap("isABTestModuleReady", this.dataPhantReady ? "true" : "false"));
    }
}
