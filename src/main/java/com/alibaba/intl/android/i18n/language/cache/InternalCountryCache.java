/*
 * Keeps the user's selected country, shipping zip code and shipping address id in static fields
 * backed by shared preferences, so reads come from memory after the first preference lookup. The
 * getters fill their cache lazily, from preferences or from the cached country model. The save
 * methods write the cache and preferences together. When values change, they also update default
 * request parameters and analytics global properties. A server sync fetches the ship-to country,
 * compares it with the cached values and saves it; if the country or zip changed, it sends a local
 * broadcast and, after a short delay on the main thread, a Flutter event. Writes of the country
 * code take mLock so they do not interleave with the background preference load.
 */
package com.alibaba.intl.android.i18n.language.cache;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.support.analytics.UTPageTrackInfo;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nirvana.core.async.TaskFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.android.intl.teldrassil.base.FlutterInterface;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.i18n.CountryChooserItem;
import com.alibaba.intl.android.i18n.localization.sdk.biz.BizI18n;
import com.alibaba.intl.android.i18n.sdk.pojo.ShipToCountryAddress;
import com.alibaba.intl.android.network.extras.DefaultParamsUtil;
import com.alibaba.intl.android.rate.sdk.biz.BizRate;

import java.util.HashMap;
import java.util.Objects;

import unnamed.ExecutorRegistry;
import unnamed.PreferenceHelper;

public class InternalCountryCache {
    /**
     * Intent action used by both sendCountryChangedBroadcast overloads; receivers must register
     * for this exact string.
     */
    private static final String ACTION_CHANGE_COUNTRY = "action_change_country";
    /**
     * Marks that the background preference load has begun; loadSelectCountryCodeAsync stops
     * scheduling loads once it is true.
     */
    private static boolean mLoaded = false;
    /**
     * Guards mLoaded and the country code writes made during load and save; notifyAll is called on
     * it when a load finishes.
     */
    private static final Object mLock = new Object();
    private static Handler mUiHandler = null;
    /**
     * One shared mutable model; the save methods update its fields in place, so a caller holding
     * the returned object sees later saves.
     */
    private static CountryChooserItem sCountryChooserItem = null;
    /**
     * Read without the lock on the getter paths; volatile so that writes from a save or from the
     * background load are visible to other threads.
     */
    private static volatile String sSelectedCountryCode = null;
    /**
     * Null means not yet read from preferences; if preferences also return null, the next call
     * reads them again.
     */
    private static String sSelectedShippingAddressId = null;
    private static String sSelectedZipCode = null;

    /**
     * Returns the cached id and touches preferences only while the cache is null.
     */
    public static String getSelectShippingAddressId(Context context) {
        String cached = sSelectedShippingAddressId;
        if (cached != null) {
            return cached;
        }
        sSelectedShippingAddressId = PreferenceHelper.getString2(context, "_selected_shipping_address_id");
        return sSelectedShippingAddressId;
    }

    /**
     * Lookup order is the cached code, then the cached model's code, then preferences. A cached
     * empty string is returned as is, but an empty code taken from the model falls through to
     * preferences.
     */
    public static String getSelectedCountryCode(Context context) {
        String cached = sSelectedCountryCode;
        if (cached != null) {
            return cached;
        }
        CountryChooserItem countryChooserItem = sCountryChooserItem;
        if (countryChooserItem != null) {
            // May copy null or an empty code; the emptiness check below then sends the lookup on
            // to preferences.
            sSelectedCountryCode = countryChooserItem.code;
        }
        if (!TextUtils.isEmpty(sSelectedCountryCode)) {
            return sSelectedCountryCode;
        }
        sSelectedCountryCode = PreferenceHelper.getString2(context, "_selected_country_code");
        return sSelectedCountryCode;
    }

    /**
     * Never reads preferences on the calling thread. If neither the cache nor the model has a
     * code, it schedules a background load and returns "". Callers must treat "" as not yet known
     * and ask again later.
     */
    public static String getSelectedCountryCodeAsync(Context context) {
        String cached = sSelectedCountryCode;
        if (cached != null) {
            return cached;
        }
        CountryChooserItem countryChooserItem = sCountryChooserItem;
        if (countryChooserItem != null) {
            sSelectedCountryCode = countryChooserItem.code;
        }
        String current = sSelectedCountryCode;
        // Unlike the blocking getter, this returns an empty code taken from the model instead of
        // looking further.
        if (current != null) {
            return current;
        }
        loadSelectCountryCodeAsync();
        return "";
    }

    /**
     * Builds the model from four preference keys, with "" as the default for each, and caches it.
     * Later calls return that same object until a save changes its fields.
     */
    public static CountryChooserItem getSelectedCountryModel(Context context) {
        CountryChooserItem countryChooserItem = sCountryChooserItem;
        if (countryChooserItem != null) {
            return countryChooserItem;
        }
        CountryChooserItem item = new CountryChooserItem();
        SharedPreferences prefsChecked = PreferenceHelper.getPrefsChecked(context);
        item.code = prefsChecked.getString("_selected_country_code", "");
        item.name = prefsChecked.getString("_selected_country_name", "");
        item.icon = prefsChecked.getString("_selected_country_icon", "");
        item.phoneCode = prefsChecked.getString("_selected_country_phone_code", "");
        sCountryChooserItem = item;
        return sCountryChooserItem;
    }

    /**
     * Same lazy, null-sensitive caching as the address id getter, using the zip code key.
     */
    public static String getSelectedZipCode(Context context) {
        String cached = sSelectedZipCode;
        if (cached != null) {
            return cached;
        }
        sSelectedZipCode = PreferenceHelper.getString2(context, "_selected_shipping_zip_code");
        return sSelectedZipCode;
    }

    /**
     * The first locked block returns early once a load has run. The second sets the flag before
     * reading, so a call that arrives later skips the read.
     */
    private static void initFromLocalPref() {
        synchronized (mLock) {
            if (mLoaded) {
                return;
            }
        }
        synchronized (mLock) {
            mLoaded = true;
            try {
                String countryCode = PreferenceHelper.getString2(SourcingBase.getInstance().getApplicationContext(), "_selected_country_code");
                // Fills the code only if it is still null, so a value saved while this task was
                // queued is not replaced by the older stored one.
                if (countryCode != null && sSelectedCountryCode == null) {
                    sSelectedCountryCode = countryCode;
                }
            } catch (Exception e) {
                // a failed read leaves the cached code unset
            } finally {
                // Runs in finally, so threads waiting on mLock are woken even when the read
                // throws.
                mLock.notifyAll();
            }
        }
    }

    private static void loadSelectCountryCodeAsync() {
        // Read without the lock; initFromLocalPref checks the flag again under mLock.
        if (mLoaded) {
            return;
        }
        TaskFactory.forJob(() -> {
            initFromLocalPref();
            return null;
        }).execute();
    }

    /**
     * Logs a tracking event with the old and new codes, saves the model, and applies the country
     * side effects only on a real change.
     */
    public static void saveSelectedCountryModel(Context context, String countryCode, String icon, String name, String phoneCode) {
        boolean countryChanged;
        // Must be read before the cache is overwritten below, or the old code needed for the
        // comparison is lost.
        String selectedCountryCode = getSelectedCountryCode(context);
        TrackMap trackMap = new TrackMap();
        trackMap.put("oldCountryCode", selectedCountryCode);
        trackMap.put("newCountryCode", countryCode);
        BusinessTrackInterface.getInstance().trackCustomEvent("saveSelectedCountryModel", trackMap);
        // Null and "" count as the same empty value. For example, old null and new "" means no
        // change, while old "US" and new "DE" means changed.
        if (TextUtils.isEmpty(selectedCountryCode) && TextUtils.isEmpty(countryCode)) {
            countryChanged = false;
        } else {
            countryChanged = !Objects.equals(selectedCountryCode, countryCode);
        }
        // Locked so this write cannot interleave with the check-and-set in initFromLocalPref.
        synchronized (mLock) {
            sSelectedCountryCode = countryCode;
        }
        SharedPreferences.Editor editor = PreferenceHelper.getEditor(context);
        editor.putString("_selected_country_code", countryCode);
        editor.putString("_selected_country_icon", icon);
        editor.putString("_selected_country_name", name);
        editor.putString("_selected_country_phone_code", phoneCode);
        // apply persists asynchronously; the memory caches are set directly, so reads see the new
        // values at once.
        editor.apply();
        // Creates the shared model only when none is cached; otherwise it mutates the existing
        // instance.
        CountryChooserItem countryChooserItem = sCountryChooserItem;
        if (countryChooserItem == null) {
            countryChooserItem = new CountryChooserItem();
            sCountryChooserItem = countryChooserItem;
        }
        countryChooserItem.code = countryCode;
        countryChooserItem.icon = icon;
        countryChooserItem.name = name;
        countryChooserItem.phoneCode = phoneCode;
        if (countryChanged) {
            DefaultParamsUtil.changeAppCountry(countryCode);
            BusinessTrackInterface.getInstance().setGlobalProperty("appCountry", countryCode);
        }
    }

    /**
     * Does nothing unless countryCode, icon and name are all non-empty; phoneCode, address id and
     * zip may be empty. The previous values are read before anything is overwritten, so each field
     * can be compared.
     */
    public static void saveSelectedCountryModelAndShipTo(final Context context, final String countryCode, final String icon, final String name, final String phoneCode, final String shippingAddressId, final String zipCode) {
        boolean countryChanged;
        boolean zipCodeChanged;
        boolean addressIdChanged;
        if (!TextUtils.isEmpty(countryCode) && !TextUtils.isEmpty(icon) && !TextUtils.isEmpty(name)) {
            String selectedZipCode = getSelectedZipCode(context);
            String selectedCountryCode = getSelectedCountryCode(context);
            String selectShippingAddressId = getSelectShippingAddressId(context);
            boolean isUpdated = false;
            if (TextUtils.isEmpty(selectedCountryCode) && TextUtils.isEmpty(countryCode)) {
                countryChanged = false;
            } else {
                countryChanged = !Objects.equals(selectedCountryCode, countryCode);
            }
            // Zip and address id use the same rule, where null and "" are equal.
            if (TextUtils.isEmpty(selectedZipCode) && TextUtils.isEmpty(zipCode)) {
                zipCodeChanged = false;
            } else {
                zipCodeChanged = !Objects.equals(selectedZipCode, zipCode);
            }
            if (TextUtils.isEmpty(selectShippingAddressId) && TextUtils.isEmpty(shippingAddressId)) {
                addressIdChanged = false;
            } else {
                addressIdChanged = !Objects.equals(selectShippingAddressId, shippingAddressId);
            }
            TrackMap trackMap = new TrackMap();
            trackMap.addMap("aliId", MemberInterface.getInstance().getAliId());
            // The tracked isUpdated is true when any one of the three fields changed.
            if (countryChanged || zipCodeChanged || addressIdChanged) {
                isUpdated = true;
            }
            trackMap.addMap("isUpdated", isUpdated);
            trackMap.addMap("appShippingAddressId", selectShippingAddressId);
            trackMap.addMap("targetShippingAddressId", shippingAddressId);
            trackMap.addMap("targetCountry", countryCode);
            trackMap.addMap("targetZipCode", zipCode);
            UTPageTrackInfo uTPageTrackInfo = new UTPageTrackInfo("Page_CountrySetting");
            BusinessTrackInterface.getInstance().trackPageEvent(uTPageTrackInfo, "sync_from_server", trackMap);
            // Saves every value even when nothing changed; the side effects that follow run only
            // for the fields that did change.
            saveSelectedCountryModelAndShipToInfo(context, countryCode, icon, name, phoneCode, shippingAddressId, zipCode);
            if (countryChanged) {
                DefaultParamsUtil.changeAppCountry(countryCode);
                BusinessTrackInterface.getInstance().setGlobalProperty("appCountry", countryCode);
            }
            if (zipCodeChanged) {
                BusinessTrackInterface.getInstance().setGlobalProperty("appZipCode", zipCode);
                DefaultParamsUtil.changeAppZipCode(zipCode);
            }
            if (addressIdChanged) {
                DefaultParamsUtil.changeAppAddressId(shippingAddressId);
            }
            // A change to the address id alone sends neither the broadcast nor the Flutter event.
            if (countryChanged || zipCodeChanged) {
                // passive=true tags the broadcast as coming from the server sync path.
                sendCountryChangedBroadcast(context, true);
                // The current currency settings are read here and sent in the event payload
                // together with the new location data.
                String selectCurrencySettings = BizRate.getSelectCurrencySettings(context);
                String selectCurrencyFlagUrl = BizRate.getSelectCurrencyFlagUrl(context);
                final HashMap hashMap = new HashMap();
                HashMap hashMap2 = new HashMap();
                hashMap2.put("countryCode", countryCode);
                hashMap2.put("countryIcon", icon);
                hashMap2.put("countryName", name);
                hashMap2.put("phoneCode", phoneCode);
                hashMap2.put("zipCode", zipCode);
                hashMap2.put("shippingAddressId", shippingAddressId);
                hashMap2.put("currencyCode", selectCurrencySettings);
                hashMap2.put("currencyIcon", selectCurrencyFlagUrl);
                hashMap.put("data", hashMap2);
                // Posted to the main looper and delayed by 200 ms; the payload map is final so the
                // Runnable can capture it.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        FlutterInterface.getInstance().postFlutterEvent("ASCLocaleCountryChangeEvent", hashMap);
                    }
                }, 200L);
            }
        }
    }

    /**
     * Overwrites the country, zip and address caches and six preference keys without comparing
     * them; change side effects are left to callers such as saveSelectedCountryModelAndShipTo. The
     * old code is read first only for the tracking event.
     */
    public static void saveSelectedCountryModelAndShipToInfo(Context context, String countryCode, String icon, String name, String phoneCode, String shippingAddressId, String zipCode) {
        String selectedCountryCode = getSelectedCountryCode(context);
        TrackMap trackMap = new TrackMap();
        trackMap.put("oldCountryCode", selectedCountryCode);
        trackMap.put("newCountryCode", countryCode);
        BusinessTrackInterface.getInstance().trackCustomEvent("saveSelectedCountryModelAndShipToInfo", trackMap);
        synchronized (mLock) {
            sSelectedCountryCode = countryCode;
        }
        sSelectedZipCode = zipCode;
        sSelectedShippingAddressId = shippingAddressId;
        SharedPreferences.Editor editor = PreferenceHelper.getEditor(context);
        editor.putString("_selected_country_code", countryCode);
        editor.putString("_selected_country_icon", icon);
        editor.putString("_selected_country_name", name);
        editor.putString("_selected_country_phone_code", phoneCode);
        editor.putString("_selected_shipping_address_id", shippingAddressId);
        editor.putString("_selected_shipping_zip_code", zipCode);
        editor.apply();
        CountryChooserItem countryChooserItem = sCountryChooserItem;
        if (countryChooserItem == null) {
            countryChooserItem = new CountryChooserItem();
            sCountryChooserItem = countryChooserItem;
        }
        countryChooserItem.code = countryCode;
        countryChooserItem.icon = icon;
        countryChooserItem.name = name;
        countryChooserItem.phoneCode = phoneCode;
    }

    /**
     * Updates only the zip cache and preference; no default parameter, analytics property or
     * broadcast is changed.
     */
    public static void saveSelectedZipCode(Context context, String zipCode) {
        sSelectedZipCode = zipCode;
        SharedPreferences.Editor editor = PreferenceHelper.getEditor(context);
        editor.putString("_selected_shipping_zip_code", zipCode);
        editor.apply();
    }

    /**
     * Sends the broadcast without a "passive" extra, so receivers get whatever default they pass
     * when reading it.
     */
    public static void sendCountryChangedBroadcast(Context context) {
        Intent intent = new Intent(ACTION_CHANGE_COUNTRY);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Updates only the address id cache and preference; default request parameters are left
     * unchanged.
     */
    public static void setSelectShippingAddressId(Context context, String shippingAddressId) {
        sSelectedShippingAddressId = shippingAddressId;
        SharedPreferences.Editor editor = PreferenceHelper.getEditor(context);
        editor.putString("_selected_shipping_address_id", shippingAddressId);
        editor.apply();
    }

    public static void syncCountryFromServer() {
        // The query runs on the network queue. Its result goes through the full compare, save and
        // notify path, using the application context.
        TaskFactory.forJob(() -> BizI18n.getInstance().queryNewShipToCountry()).onSuccess(result -> {
            ShipToCountryAddress shipToCountryAddress = (ShipToCountryAddress) result;
            // A null result leaves all cached and stored values unchanged.
            if (shipToCountryAddress != null) {
                InternalCountryCache.saveSelectedCountryModelAndShipTo(SourcingBase.getInstance().getApplicationContext(), shipToCountryAddress.appCountry, shipToCountryAddress.countryIcon, shipToCountryAddress.countryName, shipToCountryAddress.phoneCode, shipToCountryAddress.appAddressId, shipToCountryAddress.appZipCode);
            }
        }).onError(e -> {
            // sync failures are ignored
        }).submit(ExecutorRegistry.getNetworkQueue());
    }

    /**
     * Attaches the passive flag so receivers can tell sync-driven changes from other country
     * changes.
     */
    public static void sendCountryChangedBroadcast(Context context, boolean passive) {
        Intent intent = new Intent(ACTION_CHANGE_COUNTRY);
        intent.putExtra("passive", passive);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
