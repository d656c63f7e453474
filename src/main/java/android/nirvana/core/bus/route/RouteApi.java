/*
 * Declares the ways a page is opened by route. Plain jumps start from a Context, and jumps for a
 * result start from a platform Activity, an androidx FragmentActivity, a platform Fragment or an
 * androidx Fragment, each with an optional options Bundle. Two overloads take a ready RouteRequest
 * instead. In RouteEntry every overload builds or takes a RouteRequest and runs it through the
 * before chain, where a request code of 0 means a plain start.
 */
package android.nirvana.core.bus.route;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import unnamed.RouteRequest;

public interface RouteApi {

    /*     **      *   context   ****/

    void jumpPage(Context context, String route);

    /**
     * In RouteEntry this overload drops newIntentSchema and isHome and behaves like the
     * three-argument jump.
     */
    void jumpPage(Context context, String route, String newIntentSchema, Bundle params, boolean isHome);

    void jumpPage(RouteRequest request);

    void jumpPage(Context context, String route, Bundle params);

    void jumpPage(Context context, String route, Bundle params, Bundle options);


    /*     **      *   Activity   ****/

    void jumpPageForResult(Activity activity, String runtimeRoute, Bundle params, int requestCode);

    void jumpPageForResult(Activity activity, String routeUri, Bundle bundle, int requestCode, Bundle optionsCompat);

    void jumpPageForResult(FragmentActivity fragmentActivity, String runtimeRoute, Bundle params, int requestCode);

    void jumpPageForResult(FragmentActivity fragmentActivity, String routeUri, Bundle bundle, int requestCode, Bundle optionsCompat);


    /*     **      *   Fragment   ****/

    void jumpPageForResult(Fragment fragment, String runtimeRoute, Bundle params, int requestCode);

    void jumpPageForResult(Fragment fragment, String routeUri, Bundle bundle, int requestCode, Bundle optionsCompat);


    /*     **      *   AndroidxFragment   ****/

    void jumpPageForResult(androidx.fragment.app.Fragment fragment, String runtimeRoute, Bundle params, int requestCode);

    void jumpPageForResult(androidx.fragment.app.Fragment fragment, String routeUri, Bundle bundle, int requestCode, Bundle optionsCompat);


    /*     **      *   RouteRequest   ****/

    void jumpPageForResult(RouteRequest request);

}
