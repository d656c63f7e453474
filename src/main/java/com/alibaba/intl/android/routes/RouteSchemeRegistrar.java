/*
 * The route providers hand their page class names to this class. For each name it loads the class
 * by reflection and reads its RouteScheme annotation. It then registers a RouteEntry of the scheme
 * hosts, the class and its before classes with the given RouteConfig.
 */
package com.alibaba.intl.android.routes;

import android.nirvana.core.bus.route.RouteConfig;
import android.nirvana.core.bus.route.RouteEntry;
import android.nirvana.core.bus.route.annotation.RouteScheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Registers pages by their RouteScheme annotation: each class named is registered under its
 * schema hosts with its before classes. Names not in the build are skipped.
 */
public final class RouteSchemeRegistrar {

    public static void registerRouteSchemes(RouteConfig routeConfig, String... classNames) {
        for (String className : classNames) {
            Class<?> pageClass;
            RouteScheme routeScheme;
            List<Class> befores;
            try {
                pageClass = Class.forName(className);
                routeScheme = pageClass.getAnnotation(RouteScheme.class);
                if (routeScheme == null) {
                    continue;
                }
                // An empty before array becomes null rather than an empty list.
                befores = routeScheme.before().length == 0
                        ? null : new ArrayList<Class>(Arrays.asList(routeScheme.before()));
            } catch (ClassNotFoundException | LinkageError | TypeNotPresentException e) {
                continue;
            }
            // A host listed twice in scheme_host ends up once in the set.
            Set<String> hosts = new HashSet<>(Arrays.asList(routeScheme.scheme_host()));
            routeConfig.register(RouteEntry.create(hosts, pageClass, befores));
        }
    }
}
