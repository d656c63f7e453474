/*
 * Pairs a reflected Field with the object it belongs to, so callers can read it as an expected
 * type or write it without handling checked reflection exceptions. Any failure from either call is
 * rethrown as zzbl with the original exception as its cause.
 */
package unnamed;

import com.google.android.play.core.splitinstall.internal.zzbl;

import java.lang.reflect.Field;

/**
 * 反射Field的帮助类
 * 用于get/set操作
 */
public class ReflectedField
{
    public final Object target;

    public final Field  field;

    public final Class  type;

    public ReflectedField(Object target, Field field, Class type)
    {
        this.target = target;
        this.field = field;
        this.type = type;
    }

    /**
     * 获取值
     */
    public final Object getValue()
    {
        try
        {
            // Class.cast throws ClassCastException when the value is not an instance of type, and
            // lets null through unchanged.
            return this.type.cast(this.field.get(this.target));
        }
        catch (Exception localException)
        {
            throw new zzbl(String.format("Failed to get value of field %s of type %s on object of type %s",
                    new Object[] { this.field.getName(), this.target.getClass().getName(), this.type.getName() }),
                    localException);
        }
    }

    public final Field getField()
    {
        return this.field;
    }

    /**
     * 设置值
     */
    public final void setValue(Object value)
    {
        try
        {
            // No check against type is made here, and Field.set itself rejects values incompatible
            // with the field's declared type.
            this.field.set(this.target, value);
        }
        catch (Exception localException)
        {
            throw new zzbl(String.format("Failed to set value of field %s of type %s on object of type %s",
                    new Object[] { this.field.getName(), this.target.getClass().getName(), this.type.getName() }),
                    localException);
        }
    }
}
