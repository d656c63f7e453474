/*
 * Carries one navigation through the route bus. The constructors capture the caller's context, the
 * caller's startActivityForResult as an ICompat where there is an activity or fragment, and a
 * unique route id. Befores may rewrite the schema, params, flags and class name; a changed schema
 * drops the cached Uri, so getUri parses the new schema lazily. The interrupt and finish flags
 * track the before chain, and the route id and current schema feed the real-time route log.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nirvana.core.bus.realtimelog.IRouteRealTime;
import android.nirvana.core.bus.route.RouteCallback;
import android.nirvana.core.bus.route.RouteConfig;
import android.nirvana.core.bus.route.compat.ICompat;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * One navigation: who asks (context, activity or fragment), the schema, the params and options,
 * the request code (0 for a plain start), the start flags and the before-chain state.
 */
public class RouteRequest implements IRouteRealTime {
    /**
     * The counter is shared by every request and is atomic, so ids stay unique across threads; the
     * first request gets "route_1".
     */
    private static final AtomicLong sNextId = new AtomicLong();

    /** Most befores one route may run. */
    public int maxBeforeCount = 5;

    private final Context mContext;
    private final ICompat mCompat;
    private final String mRouteId;
    private String mSchema;
    private Uri mUri;
    private Bundle mParams;
    private final Bundle mOptions;
    private final int mRequestCode;
    private int mFlags;
    private boolean mForResult;
    private String mClassName;
    private RouteCallback mCallback;
    private boolean mInterrupted;
    private boolean mBeforeFinished;

    public RouteRequest(Context context, String schema, Bundle params, int requestCode, Bundle options) {
        // A plain Context that is not an Activity gets a null compat.
        this(context, context instanceof Activity ? ((Activity) context)::startActivityForResult : null,
                schema, params, requestCode, options);
    }

    public RouteRequest(Fragment fragment, String schema, Bundle params, int requestCode, Bundle options) {
        // The context is the fragment's host activity, while the compat starts from the fragment
        // itself, so the fragment receives the result.
        this(fragment.getActivity(), fragment::startActivityForResult, schema, params, requestCode, options);
    }

    public RouteRequest(androidx.fragment.app.Fragment fragment, String schema, Bundle params, int requestCode, Bundle options) {
        this(fragment.getActivity(), fragment::startActivityForResult, schema, params, requestCode, options);
    }

    private RouteRequest(Context context, ICompat compat, String schema, Bundle params, int requestCode, Bundle options) {
        mContext = context;
        mCompat = compat;
        mSchema = schema;
        mParams = params;
        mRequestCode = requestCode;
        mOptions = options;
        mRouteId = "route_" + sNextId.incrementAndGet();
    }

    public Context getContext() {
        return mContext;
    }

    public Activity getActivity() {
        return mContext instanceof Activity ? (Activity) mContext : null;
    }

    public ICompat getCompat() {
        return mCompat;
    }

    public String getSchema() {
        return mSchema;
    }

    public void setSchema(String schema) {
        // TextUtils.equals also compares nulls. Only a different schema clears the cached Uri, so
        // setting the same string keeps the parsed one.
        if (!TextUtils.equals(mSchema, schema)) {
            mUri = null;
        }
        mSchema = schema;
    }

    public String getUrl() {
        return mSchema;
    }

    public void setUrl(String url) {
        setSchema(url);
    }

    public Uri getUri() {
        // The Uri is parsed on first use after each schema change; a null schema gives a null Uri.
        if (mUri == null && mSchema != null) {
            mUri = Uri.parse(mSchema);
        }
        return mUri;
    }

    public Bundle getParams() {
        return mParams;
    }

    /**
     * getBundle returns the same bundle as getParams, and setBundle replaces what both return.
     */
    public Bundle getBundle() {
        return mParams;
    }

    public void setBundle(Bundle bundle) {
        mParams = bundle;
    }

    public Bundle getOptions() {
        return mOptions;
    }

    public int getRequestCode() {
        return mRequestCode;
    }

    public int getFlags() {
        return mFlags;
    }

    public void setFlags(int flags) {
        mFlags = flags;
    }

    public void setForResult(boolean forResult) {
        mForResult = forResult;
    }

    public void setClassName(String className) {
        mClassName = className;
    }

    public RouteCallback getCallback() {
        return mCallback;
    }

    public RouteCallback getRouteCallback() {
        return mCallback;
    }

    public void setRouteCallback(RouteCallback callback) {
        mCallback = callback;
    }

    /**
     * Lets a before skip the befores after it: its next invokeNext goes straight to the target.
     */
    public void interrupt() {
        mInterrupted = true;
    }

    public boolean isInterrupted() {
        return mInterrupted;
    }

    /**
     * resetState clears only the interrupt flag and leaves mBeforeFinished set.
     */
    public void resetState() {
        mInterrupted = false;
    }

    /**
     * finishBefore marks the chain done and clears any pending interrupt.
     */
    public void finishBefore() {
        mBeforeFinished = true;
        mInterrupted = false;
    }

    /**
     * A route asked for from outside any activity (a notification, a service) puts the home page
     * under its target, so Back lands on home.
     */
    public boolean shouldBackHome() {
        // For example, a request built from a Service context, with a home class configured,
        // returns true; one built from an Activity returns false.
        return !(mContext instanceof Activity) && RouteConfig.homeConfig.getHomeClass() != null;
    }

    public Intent getHomeIntent() {
        Intent intent = new Intent(mContext, RouteConfig.homeConfig.getHomeClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity
        // context.
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    public String getRealTimeRouteId() {
        return mRouteId;
    }

    @Override
    public String getRealTimeRouteName() {
        // The name is read at call time, so after a before rewrites the schema the log shows the
        // new one.
        return mSchema;
    }
}
