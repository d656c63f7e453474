package android.nirvana.core.task.annotation;

/**
 * The startup flows; each name is the flow's group name in the task loader. BUSINESS runs after
 * BASE, BUSINESS_ASYNC after BUSINESS without holding the startup.
 */
public enum StartupTaskFlowEnum {
    BASE, BUSINESS, BUSINESS_ASYNC
}
