package unnamed;

import java.lang.reflect.Method;

/** Calls a method found by name on an object's class or its superclasses, also a hidden one. */
public final class ReflectionHelper {

    public static <R, P> R invokeMethod(Object target, String name, Class<R> resultType,
                                        Class<P> paramType, P arg) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, paramType);
                method.setAccessible(true);
                return resultType.cast(method.invoke(target, arg));
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (Exception e) {
                throw new IllegalStateException("Failed to invoke " + name + " on "
                        + target.getClass().getName(), e);
            }
        }
        throw new IllegalStateException("No method " + name + "(" + paramType.getName() + ") on "
                + target.getClass().getName());
    }
}
