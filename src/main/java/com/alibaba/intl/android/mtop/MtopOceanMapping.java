package com.alibaba.intl.android.mtop;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps the names of the older gateway's APIs to mtop API names, for callers that still send the
 * old names. Mappings are registered at run time; an unmapped name gives null.
 */
public class MtopOceanMapping {

    private static final Map<String, String> sMtopApiNameByOceanApiName = new ConcurrentHashMap<>();

    public static void registerMapping(String oceanApiName, String mtopApiName) {
        if (oceanApiName != null && mtopApiName != null) {
            sMtopApiNameByOceanApiName.put(oceanApiName, mtopApiName);
        }
    }

    public static String getMtopApiNameByOceanApiName(String oceanApiName) {
        return oceanApiName == null ? null : sMtopApiNameByOceanApiName.get(oceanApiName);
    }
}
