/*
 * Keeps install attribution data taken from a launch URL. saveAttributeUrlParams records the URL
 * and the product and category IDs from its query, both in static fields and in the preference
 * file sp_file_tc_install_attribution. getAttributeUrlParams returns those values, preferring the
 * static copies and reading the file when they are empty, as after a process restart. attribute
 * runs FacebookAttrHandler and then GoogleAttrHandler.
 */
package com.alibaba.intl.android.tc.attribution;

import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.tc.attribution.facebook.FacebookAttrHandler;
import com.alibaba.intl.android.tc.attribution.google.GoogleAttrHandler;

import java.util.HashMap;
import java.util.Map;

import unnamed.PreferenceHelper;

public class InstallAttribution {

    private static final String FILE_NAME_OF_INSTALL_ATTR = "sp_file_tc_install_attribution";
    private static final String KEY_LAUNCH_URL = "launchUrl";
    private static final String KEY_PRODUCT_ID = "productId";
    private static final String KEY_CATEGORY_ID = "categoryId";

    /**
     * These are process-wide caches shared by both methods; null or empty means not loaded, so the
     * next read falls back to the file.
     */
    public static String sLaunchUrl;
    public static String sProductId;
    public static String sCategoryId;

    public static void attribute() {
        FacebookAttrHandler fbAttrHandler = new FacebookAttrHandler();
        fbAttrHandler.attribute();

        GoogleAttrHandler googleAttrHandler = new GoogleAttrHandler();
        googleAttrHandler.attribute();
    }

    public static Map<String, String> getAttributeUrlParams() {
        // A key with no cached or stored value is left out, so the returned map can be empty.
        Map<String, String> result = new HashMap<>();
        //1. prepare launchUrl
        if (!TextUtils.isEmpty(sLaunchUrl)) {
            result.put(KEY_LAUNCH_URL, sLaunchUrl);
        } else {
            String launchUrl = PreferenceHelper.getStringFromFile(SourcingBase.getInstance().getApplicationContext(), FILE_NAME_OF_INSTALL_ATTR, KEY_LAUNCH_URL);
            if (!TextUtils.isEmpty(launchUrl)) {
                // Caching the file value lets later calls skip the preference read.
                sLaunchUrl = launchUrl;
                result.put(KEY_LAUNCH_URL, sLaunchUrl);
            }
        }

        //2. prepare productId
        if (!TextUtils.isEmpty(sProductId)) {
            result.put(KEY_PRODUCT_ID, sProductId);
        } else {
            String product = PreferenceHelper.getStringFromFile(SourcingBase.getInstance().getApplicationContext(), FILE_NAME_OF_INSTALL_ATTR, KEY_PRODUCT_ID);
            if (!TextUtils.isEmpty(product)) {
                sProductId = product;
                result.put(KEY_PRODUCT_ID, sProductId);
            }
        }

        //3. prepare categoryId
        if (!TextUtils.isEmpty(sCategoryId)) {
            result.put(KEY_CATEGORY_ID, sCategoryId);
        } else {
            String categoryId = PreferenceHelper.getStringFromFile(SourcingBase.getInstance().getApplicationContext(), FILE_NAME_OF_INSTALL_ATTR, KEY_CATEGORY_ID);
            if (!TextUtils.isEmpty(categoryId)) {
                sCategoryId = categoryId;
                result.put(KEY_CATEGORY_ID, sCategoryId);
            }
        }

        return result;
    }

    public static void saveAttributeUrlParams(String url) {
        // A null url changes nothing, but an empty one still overwrites the stored launch URL with
        // "", which getAttributeUrlParams then treats as absent.
        if (url != null) {
            try {
                sLaunchUrl = url;
                // The launch URL is persisted before parsing, so it is kept even if reading the
                // query throws below.
                PreferenceHelper.putStringInFile(SourcingBase.getInstance().getApplicationContext(), FILE_NAME_OF_INSTALL_ATTR, KEY_LAUNCH_URL, url);
                // Uri.getQueryParameter throws UnsupportedOperationException for a
                // non-hierarchical URI such as "mailto:x"; the catch swallows it, and only the
                // launch URL is saved.
                Uri uri = Uri.parse(url);

                //productId
                String productId = uri.getQueryParameter("productId");
                // The three spellings are tried in order and the first non-empty one wins:
                // "?product_id=12&product_Id=34" gives "12".
                if (TextUtils.isEmpty(productId)) {
                    productId = uri.getQueryParameter("product_id");
                }

                if (TextUtils.isEmpty(productId)) {
                    productId = uri.getQueryParameter("product_Id");
                }
                // A URL without a product ID leaves any earlier stored product ID in place rather
                // than clearing it.
                if (!TextUtils.isEmpty(productId)) {
                    sProductId = productId;
                    PreferenceHelper.putStringInFile(SourcingBase.getInstance().getApplicationContext(), FILE_NAME_OF_INSTALL_ATTR, KEY_PRODUCT_ID, sProductId);
                }

                //categoryId
                String categoryId = uri.getQueryParameter("categoryId");
                if (TextUtils.isEmpty(categoryId)) {
                    categoryId = uri.getQueryParameter("category_id");
                }

                if (TextUtils.isEmpty(categoryId)) {
                    categoryId = uri.getQueryParameter("category_Id");
                }
                // Categories follow the same rule: a URL with no category ID keeps the previous
                // one.
                if (!TextUtils.isEmpty(categoryId)) {
                    sCategoryId = categoryId;
                    PreferenceHelper.putStringInFile(SourcingBase.getInstance().getApplicationContext(), FILE_NAME_OF_INSTALL_ATTR, KEY_CATEGORY_ID, sCategoryId);
                }

            } catch (Exception ex) {
                //  do nothing
            }
        }
    }

}
