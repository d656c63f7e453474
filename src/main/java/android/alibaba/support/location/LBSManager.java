/*
 * Requests location updates from the best enabled provider, reports outcomes to one
 * OnLocateListener, and can show a dialog that leads to the system location settings.
 * startLocating picks a low-power provider, registers the change listener and posts a timeout on
 * the handler. A fix arriving first cancels the timeout and reports onLocated, while the timeout
 * firing first reports onFailed and stops updates. Both callbacks hold the manager only weakly.
 * The LocationManager is fetched lazily from the application context and dropped by stopLocating,
 * so the next call fetches it again.
 */
package android.alibaba.support.location;

import android.alibaba.support.base.dialog.ConfirmDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;

import com.galnetra.android.app.R;

import java.lang.ref.WeakReference;

import unnamed.Logger;

public class LBSManager {

    public interface OnLocateListener {
        void onLocated(Location location);
        void onFailed();
        void onGotoSettingLocation();
        void onCancelSettingLocation();
    }

    public LocationListener locationListener;

    /**
     * MIN_TIME is zero, so updates are asked for as often as the provider delivers them.
     */
    public static final long DEFAULT_DELAY = 0;

    public LocationManager locationManager;

    public static final String TAG = "LBSManager";

    /**
     * Posted with a delay, it fails the request only if no fix cancelled it first. Once the
     * manager is collected it does nothing.
     */
    public static class TimeoutRunnable implements Runnable {
        public WeakReference<LBSManager> managerRef;

        public TimeoutRunnable(LBSManager manager) {
            this.managerRef = new WeakReference<LBSManager>(manager);
        }

        @Override
        public void run() {
            LBSManager manager = managerRef.get();
            if (manager == null) {
                return;
            }
            manager.onLocateFailed();
        }
    }

    /**
     * Ignores null fixes and provider or status changes, passing only real locations on to
     * deliverLocation.
     */
    public static class LocationChangeListener implements LocationListener {
        public WeakReference<LBSManager> managerRef;

        public LocationChangeListener(LBSManager manager) {
            this.managerRef = new WeakReference<LBSManager>(manager);
        }

        @Override
        public void onLocationChanged(Location location) {
            if (location == null) {
                return;
            }
            LBSManager manager = managerRef.get();
            if (manager == null) {
                return;
            }
            manager.deliverLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Constructed without a Looper argument, so it binds to the Looper of the thread that creates
     * the manager, and creating it on a thread without one throws.
     */
    public Handler handler = new Handler();

    public static final long MIN_TIME = DEFAULT_DELAY;
    /**
     * 0 + 10000 gives a 10000 ms, or ten second, wait for a first fix.
     */
    public static final long LOCATE_TIMEOUT = MIN_TIME + 10000;
    public Context context;

    public Runnable timeoutRunnable;

    public OnLocateListener listener;

    public LBSManager(Context context) {
        this.context = context;
        timeoutRunnable = new TimeoutRunnable(this);
        locationListener = new LocationChangeListener(this);
    }

    /**
     * Fine accuracy is requested only when isAccurate is true; otherwise accuracy is left unset.
     * Low power and no cost are always required.
     */
    public static Criteria createCriteria(boolean isAccurate){
        Criteria criteria = new Criteria();
        if (isAccurate) criteria.setAccuracy(Criteria.ACCURACY_FINE);//高精度
        criteria.setAltitudeRequired(false);//无海拔要求
        criteria.setBearingRequired(false);//无方位要求
        criteria.setSpeedRequired(false);//无速度要求
        criteria.setCostAllowed(false);//不允许有话费
        criteria.setPowerRequirement(Criteria.POWER_LOW);//低功耗
        return criteria;
    }

    /**
     * Returns "latitude,longitude", such as "12.5,-3.25", from the best enabled provider's cached
     * fix. It returns an empty string when no provider is enabled or no fix is cached, and starts
     * no new request.
     */
    public String getLastKnownLocationString() {
        Criteria criteria = createCriteria(false);
        LocationManager manager = getLocationManager();
        String provider = manager.getBestProvider(criteria, true);
        String location = "";
        if (provider != null) {
            Location lastKnownLocation = manager.getLastKnownLocation(provider);
            if (lastKnownLocation != null) {
                location = "" + lastKnownLocation.getLatitude() + "," + lastKnownLocation.getLongitude();
            }
        }
        return location;
    }

    public final LocationManager getLocationManager() {
        if (locationManager == null) {
            String service = Context.LOCATION_SERVICE;
            // The application context is used, so the cached manager does not depend on the
            // lifetime of the context passed in.
            locationManager = (LocationManager) context.getApplicationContext().getSystemService(service);
        }
        return locationManager;
    }

    public boolean isLocationAvailable() {
        // Checks with fine-accuracy criteria, while startLocating uses coarse ones, so this can
        // return false on a device where startLocating still finds a provider.
        return isProviderAvailable(true);
    }

    public boolean isProviderAvailable(boolean isAccurate) {
        Criteria criteria = createCriteria(isAccurate);
        LocationManager manager = getLocationManager();
        String provider = manager.getBestProvider(criteria, true);
        if (TextUtils.isEmpty(provider)) {
            return false;
        }
        // The passive provider only receives fixes that other requests produce, so it is treated
        // as unavailable.
        if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Cancels the timeout but keeps the updates registered, so every later fix calls onLocated
     * again until stopLocating is called.
     */
    public void deliverLocation(Location location) {
        if (Logger.isDebug()) {
            location.getLongitude();
            location.getLatitude();
        }
        handler.removeCallbacks(timeoutRunnable);
        if (listener!=null) listener.onLocated(location);
    }

    public void onLocateFailed() {
        // The listener hears about the failure before updates are removed and the manager
        // reference is dropped.
        if (listener!=null) listener.onFailed();
        stopLocating();
    }

    public final void releaseLocationManager() {
        locationManager = null;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setOnLocateListener(OnLocateListener listener){
        this.listener = listener;
    }

    public void showLocationSettingsDialog() {
        if (context == null) {
            return;
        }
        final ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.setMessage(context.getString(R.string.str_location_unaviable_notice));
        dialog.setConfirmText(context.getString(R.string.common_yes));
        dialog.setCancelText(context.getString(R.string.common_no));
        dialog.setOnDialogClickListener(new ConfirmDialog.OnDialogClickListener() {
            @Override
            public void onDialogClick(int which) {
                // Each button notifies the listener and dismisses. The positive branch swallows a
                // RuntimeException from startActivity, such as no settings screen, and still
                // reports onGotoSettingLocation.
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    if (listener!=null) listener.onCancelSettingLocation();
                    dialog.dismiss();
                } else if (which == DialogInterface.BUTTON_POSITIVE) {
                    try {
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    } catch (RuntimeException e) {
                    }
                    if (listener!=null) listener.onGotoSettingLocation();
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    public void startLocating() {
        Criteria criteria = createCriteria(false);
        LocationManager manager = getLocationManager();
        String provider = manager.getBestProvider(criteria, true);
        // Fails synchronously without posting a timeout when no usable provider is enabled.
        if (TextUtils.isEmpty(provider) || LocationManager.PASSIVE_PROVIDER.equals(provider)) {
            if (listener!=null) listener.onFailed();
            return;
        }
        try {
            // An exception here, such as one caused by a missing location permission, reports
            // onFailed before the timeout is posted. Calling startLocating twice posts the same
            // runnable twice, and removeCallbacks clears both.
            manager.requestLocationUpdates(provider, MIN_TIME, 0, locationListener);
            handler.postDelayed(timeoutRunnable, LOCATE_TIMEOUT);
        } catch (Exception e) {
            if(listener!=null) listener.onFailed();
        }
    }

    /**
     * Removing the timeout first keeps it from firing onFailed after a deliberate stop.
     * Unregistering needs the same listener instance that was registered.
     */
    public void stopLocating() {
        handler.removeCallbacks(timeoutRunnable);
        LocationManager manager = getLocationManager();
        manager.removeUpdates(locationListener);
        releaseLocationManager();
    }

}
