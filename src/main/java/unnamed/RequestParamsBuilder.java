/*
 * Fills a query-parameter map with language, currency, region, device, network, screen-size and
 * address values read from shared helpers and HybridEnvironment, for use as common request
 * parameters.
 */
package unnamed;

import com.alibaba.android.intl.device.NirvanaDevice;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.network.extras.DefaultParamsUtil;
import com.alibaba.intl.android.network.util.NetworkUtil;

import java.util.HashMap;
import java.util.Map;

public class RequestParamsBuilder {

    public static Map<String, String> addCommonParams(Map<String, String> queryParams) {
        // A null or empty map is replaced by a new HashMap, so callers must use the returned map;
        // a non-empty map is changed in place, and any of the keys below that the caller already
        // set are overwritten.
        if (queryParams == null || queryParams.isEmpty()) {
            queryParams = new HashMap<>();
        }

        queryParams.put("language", DefaultParamsUtil.getCurrentLanguage());
        queryParams.put("currency", DefaultParamsUtil.getCurrentCurrency());
        queryParams.put("region", DefaultParamsUtil.getCurrentAppCountry());
        queryParams.put("utdid", HybridEnvironment.deviceId);
        queryParams.put("statusBarHeight", HybridEnvironment.statusBarHeight);

        queryParams.put("deviceLevel", String.valueOf(NirvanaDevice.getDeviceRangeLevel()));
        queryParams.put("networkType", NetworkUtil.getNetworkType(SourcingBase.getInstance().getApplicationContext()));
        queryParams.put("clientWidth", HybridEnvironment.clientWidth);
        queryParams.put("clientHeight", HybridEnvironment.clientHeight);
        queryParams.put("density", HybridEnvironment.getBaseParam("density"));

        // Index 0 of the returned array becomes appWidth and index 1 becomes appHeight, so the
        // array must hold at least two entries.
        String[] screenSize = HybridEnvironment.getScreenSize(true, null);
        queryParams.put("appWidth", screenSize[0]);
        queryParams.put("appHeight", screenSize[1]);

        queryParams.put("appZipCode", DefaultParamsUtil.getAppZipCode());
        queryParams.put("addressId", DefaultParamsUtil.getAppAddressId());

        return queryParams;
    }
}
