/*
 * Holds one mutable float as a ValueBase, so it can be copied through the value factory,
 * overwritten from another value, or read back boxed.
 */
package unnamed;

public class FloatValue extends ValueBase {
    public final static String TAG = "FloatValue_TMTEST";
    public float value;

    public FloatValue(float v) {
        value = v;
    }

    @Override
    public ValueBase clone() {
        // Creates a fresh value from the factory carrying the current float.
        return valueFactory.makeFloat(this.value);
    }

    @Override
    public void assign(ValueBase base) {
        // A null source leaves the current value unchanged.
        if (base == null) {
            return;
        }
        // The cast means any non-FloatValue source throws ClassCastException.
        this.value = ((FloatValue) base).value;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public Class<?> getValueType() {
        return float.class;
    }

    @Override
    public String toString() {
        // %f prints six decimals, so 1.5 becomes "value type:float, value:1.500000".
        return String.format("value type:float, value:%f", value);
    }
}
