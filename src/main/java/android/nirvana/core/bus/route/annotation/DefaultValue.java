package android.nirvana.core.bus.route.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The value a route parameter takes when the route does not carry it.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface DefaultValue {

    String defaultString() default "";
}
