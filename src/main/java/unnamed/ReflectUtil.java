package unnamed;

import java.lang.reflect.Field;

/**
 * Reads a field of an object by name, also a private one of a super class.
 */
public class ReflectUtil {
    public static Object getFieldValue(Object target, String name) throws ReflectiveOperationException {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
