package android.nirvana.core.bus.route.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A page field filled from the route: from the first of the names the route carries, else from
 * the converter, else the default value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Param {

    String[] name() default {};

    DefaultValue value() default @DefaultValue;

    Class<? extends ParamConverter> converter() default ParamConverter.class;
}
