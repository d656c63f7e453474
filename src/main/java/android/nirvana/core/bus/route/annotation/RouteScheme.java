package android.nirvana.core.bus.route.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a page as the target of the given schema hosts, with the before classes each route to it
 * passes first.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RouteScheme {

    String[] scheme_host();

    Class[] before() default {};
}
