package android.nirvana.core.task.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a startup task: its unique name, the flow it belongs to, the processes it runs in (bit
 * set, 255 = all), the tasks it waits for, its start order (lower first) and whether a failure
 * crashes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StartupTask {

    String name();

    StartupTaskFlowEnum taskFlow() default StartupTaskFlowEnum.BUSINESS;

    int processMode() default 255;

    String[] preTasks() default {};

    int priority() default 10;

    boolean crashWhenException() default true;
}
