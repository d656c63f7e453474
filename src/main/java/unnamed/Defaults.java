package unnamed;

public final class Defaults
{
    public static final int VALUE;

    static
    {
        // Because it is assigned here rather than inline, VALUE is not a compile-time constant and
        // is not inlined into callers.
        VALUE = 0;
        // Touches the class loader; the result is not used.
        Defaults.class.getClassLoader();
    }
}
