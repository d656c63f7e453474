/*
 * Looks up the user's country. startLocate gets a device location through LBSManager, and
 * queryCountry then fetches country info on a background queue and hands it to a weakly held
 * LocatedCountryCallback. If the user cancels the location settings, or locating fails while
 * fallback is on (the default), the coordinates 9999.0/9999.0 are sent, and fetchCountryInfo turns
 * them into a default-country request. The listener, callbackRef and locateTask persist across
 * calls, so a service is meant to be reused.
 */
package android.alibaba.support.base.service;

import android.alibaba.support.base.service.api.ApiSourcingBaseService;
import android.alibaba.support.base.service.pojo.LBSCountryInfo;
import android.alibaba.support.location.LBSManager;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.nirvana.core.async.Task;
import android.nirvana.core.async.TaskFactory;

import java.lang.ref.WeakReference;

import unnamed.ApiSourcingBaseServiceImpl;
import unnamed.ExecutorHolder;

public class AliSourcingBaseService {
    public ApiSourcingBaseService apiService;
    /**
     * The last query task; queryCountry drops new requests while it is still running.
     */
    public Task locateTask;

    /**
     * Starts as true. When false, a failed location hands null to the callback instead of asking
     * for the default country.
     */
    public boolean fallbackEnabled;

    public LBSManager locationManager;

    /**
     * The callback is held weakly and can be collected, so each use checks get() again.
     */
    public WeakReference<LocatedCountryCallback> callbackRef;

    public AliSourcingBaseService() {
        fallbackEnabled = true;
        apiService = new ApiSourcingBaseServiceImpl();
    }

    /**
     * Static accessors used by the anonymous listener to reach this instance.
     */
    public static void requestCountryFor(AliSourcingBaseService service, double latitude, double longitude) {
        service.queryCountry(latitude, longitude);
    }

    public static boolean getFallbackEnabled(AliSourcingBaseService service) {
        return service.fallbackEnabled;
    }

    public static WeakReference<LocatedCountryCallback> getCallbackRef(AliSourcingBaseService service) {
        return service.callbackRef;
    }

    public static AliSourcingBaseService newInstance() {
        return new AliSourcingBaseService();
    }

    public void startLocate(Context context, WeakReference<LocatedCountryCallback> callbackWeakRef) {
        // Stored before the null-context return, so even a call that does nothing replaces the
        // previous callback.
        this.callbackRef = callbackWeakRef;
        if (context == null) {
            return;
        }

        // The listener is attached once, on the first call; later calls only swap the context.
        if (locationManager == null) {
            locationManager = new LBSManager(context);
            locationManager.setOnLocateListener(new LBSManager.OnLocateListener() {
                @Override
                public void onCancelSettingLocation() {
                    // Cancelling always asks for the default country, whether or not fallback is
                    // enabled.
                    requestCountryFor(AliSourcingBaseService.this, 9999.0, 9999.0);
                }

                @Override
                public void onFailed() {
                    stopLocating();
                    if (getFallbackEnabled(AliSourcingBaseService.this)) {
                        requestCountryFor(AliSourcingBaseService.this, 9999.0, 9999.0);
                    } else {
                        if (getCallbackRef(AliSourcingBaseService.this) != null
                                && getCallbackRef(AliSourcingBaseService.this).get() != null) {
                            // Failure with fallback off reports null, and no country query runs.
                            getCallbackRef(AliSourcingBaseService.this).get().onPostExecuteCallbackAction(null);
                        }
                    }

                }

                @Override
                public void onGotoSettingLocation() {

                }

                @Override
                public void onLocated(Location location) {
                    stopLocating();

                    double latitude, longitude;

                    if (location != null) {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                    } else {
                        // A null location becomes 0.0/0.0, which is looked up as real coordinates
                        // rather than as the default country.
                        latitude = 0.0;
                        longitude = 0.0;
                    }

                    requestCountryFor(AliSourcingBaseService.this, latitude, longitude);
                }
            });
        } else {
            locationManager.setContext(context);
        }

        // Any earlier locating is stopped before a new one starts; the callback hears
        // onPreExecuteCallbackAction only on this branch.
        if (locationManager.isProviderAvailable(false)) {
            stopLocating();
            locationManager.startLocating();
            if (callbackRef != null && callbackRef.get() != null) {
                if (getCallbackRef(this).get() != null) {
                    getCallbackRef(this).get().onPreExecuteCallbackAction();
                }
            }

        } else {
            // With no provider, a settings dialog is shown, except for an Activity that is
            // finishing; a context that is not an Activity always gets the dialog.
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (activity.isFinishing()) {
                    return;
                }
            }
            locationManager.showLocationSettingsDialog();
        }
    }

    public final void queryCountry(final double latitude, final double longitude) {
        // For example, if the fallback and a located result both arrive while the first query
        // runs, only the first query's result reaches the callback.
        if (locateTask != null && locateTask.isRunning()) {
            return;
        }
        executeAsyncQuery(latitude, longitude);
    }

    public AliSourcingBaseService setFallbackEnabled(boolean enabled) {
        fallbackEnabled = enabled;
        return this;
    }

    public void stopLocating() {
        if (this.locationManager != null) {
            this.locationManager.stopLocating();
        }
    }

    public final void executeAsyncQuery(final double latitude, final double longitude) {
        locateTask = TaskFactory.forJob(
                () -> {
                    try {
                        return fetchCountryInfo(latitude, longitude);
                    } catch (Exception e) {
                        // Any exception becomes a null result, so the callback sees failure as
                        // null, just as in the fallback-off path.
                        return null;
                    }
                })
                .onSuccess(
                        countryInfo -> {
                            if (callbackRef != null && callbackRef.get() != null) {
                                if (getCallbackRef(this).get() != null) {
                                    getCallbackRef(this).get().onPostExecuteCallbackAction(countryInfo);
                                }
                            }
                        })
                .execute(ExecutorHolder.getDefaultQueue());
    }

    public LBSCountryInfo fetchCountryInfo(double latitude, double longitude) throws Exception {
        // 9999.0 for both coordinates requests the default country
        LBSCountryInfo countryInfo = (latitude == 9999.0 && longitude == 9999.0
                ? apiService.getDefaultCountry()
                : apiService.getCountryInfoByLongitudeAndLatitude(latitude, longitude))
                .parseResponseDataAsObject(LBSCountryInfo.class);
        // mapCompat runs only on a parsed, non-null result.
        if (countryInfo != null) {
            countryInfo.mapCompat();
        }
        return countryInfo;
    }

    /**
     * Pre is called only when locating actually starts; post receives the country info, or null on
     * failure.
     */
    public interface LocatedCountryCallback {
        void onPreExecuteCallbackAction();

        void onPostExecuteCallbackAction(LBSCountryInfo data);
    }
}
