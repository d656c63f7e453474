package unnamed;

import com.alibaba.analytics.AnalyticsMgr;
import com.alibaba.android.sourcingbase.SourcingBase;

/**
 * Binds the analytics service for the app's context when it is not bound yet.
 */
public class AnalyticsInitializer {

    public static void initialize() {
        AnalyticsMgr.init(SourcingBase.getInstance().getApplicationContext());
    }
}
