// Stand-in for the ANR canary SDK's reflection helper: reads a declared field, null on any failure.
package com.alibaba.android.dingtalk.anrcanary.base.reflect;

import java.lang.reflect.Field;

public final class ReflectUtils {
    private ReflectUtils() {
    }

    public static Object getWithoutThrow(Class<?> clazz, String fieldName, Object target) {
        try {
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(target);
        } catch (Throwable t) {
            return null;
        }
    }
}
