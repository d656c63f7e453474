/*
 * Binds one route, or a set of routes, to a target Activity class and the before steps that guard
 * it. Every RouteApi jump wraps its arguments in a RouteRequest and passes it to invokeBefores.
 * The constructor moves any ObservableBefore classes out of the before list into a map of
 * instances keyed by id; the other classes stay and are instantiated per request. invokeBefores
 * runs the class steps and then the observable instances through a BeforeInvokeHandler whose final
 * handler is startTargetSafely. That handler builds the Intent and starts the Activity, either
 * directly or for a result.
 */
package android.nirvana.core.bus.route;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nirvana.core.bus.route.compat.ICompat;
import android.nirvana.core.bus.util.WorkaroundArrayList;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.fragment.app.FragmentActivity;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.RouteBusLog;
import unnamed.RouteRequest;

public class RouteEntry implements RouteProvider, RouteApi {

    /**
     * Used by getSupportedRoute when no route set is given; create leaves it null.
     */
    public String routeId;
    public Set<String> supportedRoutes = null;
    public Class targetClass;
    public List<Class> befores;
    /**
     * Instances built once in the constructor and shared by every request on this entry; null when
     * the before list is null or empty.
     */
    public Map<String, ObservableBefore> observableBefores;

    public RouteEntry(String runtimeRoute, Class targetClass, List<Class> before) {
        this.routeId = runtimeRoute;
        this.targetClass = targetClass;
        this.befores = before;
        if (before != null && !before.isEmpty()) {
            observableBefores = new ArrayMap<>(before.size());
            // Any failure, such as a class without a usable no-argument constructor, ends the scan
            // silently: instances already made are kept, and classes not yet reached stay in
            // befores.
            try {
                Iterator<Class> iterator = before.iterator();
                while (iterator.hasNext()) {
                    Class beforeCls = iterator.next();
                    if (ObservableBefore.class.isAssignableFrom(beforeCls)) {
                        ObservableBefore observableBeforeHandler = (ObservableBefore) beforeCls.newInstance();
                        observableBefores.put(observableBeforeHandler.getId(), observableBeforeHandler);
                        // Removes the class from the caller's own list, so that list is changed
                        // and must support removal; afterwards befores holds only plain steps.
                        iterator.remove();
                    }
                }
            } catch (Throwable ignore) {

            }
        }

    }

    /**
     * Multi-route form: routeId stays null and getSupportedRoute returns the given set.
     */
    public static RouteEntry create(Set<String> supportedRoutes, Class targetClass, List<Class> before) {
        RouteEntry routeEntry = new RouteEntry(null, targetClass, before);
        routeEntry.supportedRoutes = supportedRoutes;
        return routeEntry;
    }


    public final void invokeBefores(final RouteRequest request) {
        // Snapshot of the observable instances, which the handler runs after all class steps.
        final List<Before> observableBeforeList = observableBefores != null && observableBefores.values() != null
                ? new WorkaroundArrayList<>(observableBefores.values()) :
                Collections.emptyList();
        // Only in debug builds, a route whose total step count reaches request.maxBeforeCount
        // fails fast; with a limit of 5, three classes plus two observables already throw.
        if (RouteConfig.getInstance().isDebug()) {
            int beforeSize = (befores == null ? 0 : befores.size()) + (observableBeforeList != null ? observableBeforeList.size() : 0);
            if (beforeSize >= request.maxBeforeCount) {
                throw new IllegalStateException("单个页面要校验Before已经超过[" + request.maxBeforeCount + "]!!!!这么多before，为了性能，你就不能合并一下么？[" + request.getUrl() + "]");
            }
        }
        // Each request gets a new handler, so its step index starts fresh.
        new BeforeInvokeHandler(befores, observableBeforeList, this::startTargetSafely).invokeNext(request);
    }

    /**
     * Builds the same Intent as buildStartIntent, step for step; startTarget calls
     * buildStartIntent.
     */
    public Intent buildIntent(RouteRequest target) {
        Context ctx = target.getContext();
        Intent intent = new Intent(ctx, this.targetClass);
        String preSchema = null;
        if (!TextUtils.isEmpty(target.getUrl())) {
            Uri uri = target.getUri();
            intent.setData(uri);
            if (uri != null) {
                preSchema = uri.getScheme() + "://" + uri.getHost();
            }
        }
        Bundle bundle = target.getParams();
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        intent.setFlags(target.getFlags());
        if (isHomeTarget(this.targetClass, preSchema)) {
            try {
                intent.putExtra("clearActivity", "true");
                Uri uri = intent.getData();
                intent.setData(uri.buildUpon().appendQueryParameter("clearActivity", "true").build());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            } catch (Exception xe) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            }
        }
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Targets the bound class, carries the request's Uri as data and its params as extras, then
     * applies flags in the order below.
     */
    public Intent buildStartIntent(RouteRequest target) {
        Context ctx = target.getContext();
        Intent intent = new Intent(ctx, this.targetClass);
        String preSchema = null;
        if (!TextUtils.isEmpty(target.getUrl())) {
            Uri uri = target.getUri();
            intent.setData(uri);
            if (uri != null) {
                preSchema = uri.getScheme() + "://" + uri.getHost();
            }
        }
        Bundle bundle = target.getParams();
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // setFlags replaces every flag, so it must run before the home and new-task flags are
        // added.
        intent.setFlags(target.getFlags());
        // For the home class the target is brought to the top, and clearActivity=true is set both
        // as an extra and as a query parameter. If the data Uri is null, the append throws after
        // the extra is already set, and the fallback also excludes the page from recents.
        if (isHomeTarget(this.targetClass, preSchema)) {
            try {
                intent.putExtra("clearActivity", "true");
                Uri uri = intent.getData();
                intent.setData(uri.buildUpon().appendQueryParameter("clearActivity", "true").build());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            } catch (Exception xe) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            }
        }
        // Android requires FLAG_ACTIVITY_NEW_TASK when an Activity is started from a context that
        // is not an Activity.
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public void startTarget(RouteRequest target) {
        RouteBusLog.logRouteFound(target, this.targetClass);
        if (target.getRouteCallback() != null) {
            target.getRouteCallback().onFind(target, this.targetClass);
        }

        // Request code 0 means a plain start; any other value starts for a result through the
        // request's compat object.
        if (target.getRequestCode() == 0) {
            Intent intent = buildStartIntent(target);
            Context context = target.getContext();
            // When the request asks to return home and the target is not the home class, the home
            // Intent is placed beneath the target, so Back lands on home.
            if (target.shouldBackHome() && !isHomeTarget(targetClass, null)) {
                context.startActivities(new Intent[]{target.getHomeIntent(), intent});
                RouteBusLog.logDebug("use startActivities to back home");
            } else {
                context.startActivity(intent, target.getOptions());
            }
        } else {
            ICompat compat = target.getCompat();
            // Without a compat a start for a result cannot be made, so the failure is reported
            // through the callback and the log instead of being thrown.
            if (compat != null) {
                compat.startActivityForResult(buildStartIntent(target), target.getRequestCode(), target.getOptions());
            } else {
                Context context = target.getContext();
                RouteException e = new RouteException(context.getClass().getName() + " cannot use startForResult");
                if (target.getRouteCallback() != null) {
                    target.getRouteCallback().onException(target, e);
                }
                RouteBusLog.logError(e);
            }
        }
    }

    /**
     * Matches by class identity or by class name, so the same class from another class loader also
     * counts; the scheme argument is not read, and a null home class never matches.
     */
    public final boolean isHomeTarget(Class needCmpClz, String scheme) {
        Class<?> cls = RouteConfig.homeConfig.getHomeClass();
        return needCmpClz != null && cls != null && (cls.equals(needCmpClz) || cls.getName().equals(needCmpClz.getName()));
    }


    /**
     * Logs and swallows RemoteException, RouteException and any exception whose message contains
     * "Failure from system"; every other exception is rethrown out of the handler call.
     */
    public void startTargetSafely(RouteRequest target) {
        //保证不死的机制
        try {
            startTarget(target);
        } catch (Exception e) {
            if (e instanceof RemoteException) {
                RouteBusLog.logError(e);
            } else if (e instanceof RouteException) {
                RouteBusLog.logError(e);
            } else {
                String msg = e.getMessage();
                if (msg != null && msg.contains("Failure from system")) {
                    RouteBusLog.logError(e);
                } else {
                    throw e;
                }
            }
        }
    }


    @Override
    @Nullable
    public ObservableBefore findBeforeInstance(String routeUri, String sessionId) {
        // Looks up by sessionId alone, against the keys taken from each instance's getId; routeUri
        // is not used.
        if (observableBefores == null || observableBefores.isEmpty()) {
            return null;
        }
        return observableBefores.get(sessionId);
    }

    @Override
    public RouteApi getRouteApi() {
        return this;
    }

    @Override
    public Set<String> getSupportedRoute() {
        // A single-route entry reports a one-element set holding its routeId.
        return supportedRoutes != null ? supportedRoutes : Collections.singleton(routeId);
    }


    @Override
    public void jumpPage(Context context, String routeUri) {
        // Request code 0 and null options make this a plain start.
        invokeBefores(new RouteRequest(context, routeUri, null, 0, null));
    }

    @Override
    public void jumpPage(Context context, String route, String newIntentSchema, Bundle params, boolean isHome) {
        // newIntentSchema and isHome are dropped here.
        jumpPage(context, route, params);
    }

    @Override
    public void jumpPage(RouteRequest request) {
        invokeBefores(request);
    }

    @Override
    public void jumpPage(Context context, String routeUri, Bundle bundle) {
        invokeBefores(new RouteRequest(context, routeUri, bundle, 0, null));
    }

    @Override
    public void jumpPage(Context context, String routeUri, Bundle bundle, Bundle optionsCompat) {
        invokeBefores(new RouteRequest(context, routeUri, bundle, 0, optionsCompat));
    }

    @Override
    public void jumpPageForResult(Activity activity, String routeUri, Bundle bundle, int requestCode) {
        // A nonzero request code takes the for-result path in startTarget, which needs the
        // request's compat; a code of 0 starts the page plainly.
        invokeBefores(new RouteRequest(activity, routeUri, bundle, requestCode, null));
    }

    @Override
    public void jumpPageForResult(androidx.fragment.app.Fragment fragment, String routeUri, Bundle bundle, int requestCode) {
        invokeBefores(new RouteRequest(fragment, routeUri, bundle, requestCode, null));
    }

    @Override
    public void jumpPageForResult(Fragment fragment, String routeUri, Bundle bundle, int requestCode) {
        invokeBefores(new RouteRequest(fragment, routeUri, bundle, requestCode, null));
    }

    @Override
    public void jumpPageForResult(FragmentActivity activity, String routeUri, Bundle bundle, int requestCode) {
        invokeBefores(new RouteRequest(activity, routeUri, bundle, requestCode, null));
    }

    @Override
    public void jumpPageForResult(Activity activity, String routeUri, Bundle bundle, int requestCode, Bundle optionsCompat) {
        invokeBefores(new RouteRequest(activity, routeUri, bundle, requestCode, optionsCompat));
    }

    @Override
    public void jumpPageForResult(Fragment fragment, String routeUri, Bundle bundle, int requestCode, Bundle optionsCompat) {
        invokeBefores(new RouteRequest(fragment, routeUri, bundle, requestCode, optionsCompat));
    }

    @Override
    public void jumpPageForResult(FragmentActivity fragmentActivity, String routeUri, Bundle bundle, int requestCode, Bundle optionsCompat) {
        invokeBefores(new RouteRequest(fragmentActivity, routeUri, bundle, requestCode, optionsCompat));
    }

    @Override
    public void jumpPageForResult(androidx.fragment.app.Fragment fragment, String routeUri, Bundle bundle, int requestCode, Bundle optionsCompat) {
        invokeBefores(new RouteRequest(fragment, routeUri, bundle, requestCode, optionsCompat));
    }

    @Override
    public void jumpPageForResult(RouteRequest request) {
        invokeBefores(request);
    }
}
