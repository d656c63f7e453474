/*
 * Registers the member pages with the route config by passing their class names to
 * RouteSchemeRegistrar, which loads each class by reflection and reads its RouteScheme annotation.
 */
package com.alibaba.intl.android.routes;

import android.nirvana.core.bus.route.RouteConfig;

/**
 * Routes of the member pages: sign-in, account pages, addresses and subscription.
 */
public final class AccioMemberRouteProvider {

    public static void registerRouteProvider(RouteConfig routeConfig) {
        // A name whose class is absent from the build, or lacks the annotation, is skipped. The
        // list can therefore name pages some builds don't package, and the names are registered in
        // this order.
        RouteSchemeRegistrar.registerRouteSchemes(routeConfig,
                "android.alibaba.member.activity.ActivityAutoMemberSignIn",
                "android.alibaba.member.activity.ActivityMemberSignIn",
                "android.alibaba.member.activity.ActivityMyQRCode",
                "android.alibaba.member.activity.EmailVerifyActivity",
                "android.alibaba.member.activity.SNSLoginBlankActivity",
                "android.alibaba.member.activity.SubscriptionCouponActivity",
                "android.alibaba.member.address.activity.AddShippingAddressActivity",
                "android.alibaba.member.address.activity.EditShippingAddressActivity",
                "android.alibaba.member.address.activity.ListShippingAddressActivity",
                "android.alibaba.member.inquiry.InquiryAuthorSettingActivity",
                "android.alibaba.member.subscription.ui.SubscriptionPaywallActivity",
                "android.alibaba.member.subscription.ui.SubscriptionPaywallCNActivity");
    }
}
