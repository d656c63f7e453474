// Stand-in for the ANR canary SDK's cached reflected field: looked up once, read with null on failure.
package com.alibaba.android.dingtalk.anrcanary.base.reflect;

import java.lang.reflect.Field;

public class ReflectField<T> {
    private Field field;

    public ReflectField(Class<?> clazz, String fieldName) {
        try {
            field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
        } catch (Throwable t) {
            field = null;
        }
    }

    @SuppressWarnings("unchecked")
    public T getWithoutThrow(Object target) {
        if (field == null) {
            return null;
        }
        try {
            return (T) field.get(target);
        } catch (Throwable t) {
            return null;
        }
    }
}
