/*
 * Gives AbstractPrefixCodec a bracketed prefix and an offset, split at 10000.
 */
package unnamed;

public final class PrefixValueCodec extends AbstractPrefixCodec {
    public PrefixValueCodec(final BitRow source) {
        super(source);
    }

    /**
     * For example, 12345 gets "(3203)" and removeOffset yields 2345, while 9999 gets "(3202)" and
     * stays 9999.
     */
    @Override
    public void appendPrefix(StringBuilder builder, int value) {
        if (value < 10000)
            builder.append("(3202)");
        else
            builder.append("(3203)");
    }

    @Override
    public int removeOffset(int value) {
        if (value < 10000)
            return value;

        return value - 10000;
    }
}
