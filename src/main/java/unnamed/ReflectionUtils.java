/*
 * Finds a field by name up the class hierarchy and writes it, doing nothing when the field is
 * absent or the write fails.
 */
package unnamed;

import java.lang.reflect.Field;

public class ReflectionUtils {

    public static Field getDeclaredField(Object object, String fieldName) {
        Class<?> clazz = object.getClass();

        // Starts at the runtime class, so a subclass field hides a same-named superclass field;
        // Object's own fields are never searched, and null means no match.
        while (clazz != Object.class) {
            try {
                return clazz.getDeclaredField(fieldName);
            } catch (Exception e) {
                // ignored
            }

            clazz = clazz.getSuperclass();
        }

        return null;
    }

    public static void setFieldValue(Object object, String fieldName, Object fieldValue) {
        Field field = getDeclaredField(object, fieldName);
        if(field == null) {
            return;
        }

        field.setAccessible(true);
        try {
            field.set(object, fieldValue);
        } catch (IllegalArgumentException | IllegalAccessException e) {
            // ignored
        }
    }
}
