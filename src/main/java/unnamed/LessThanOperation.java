/*
 * Implements less-than for every int/float operand pairing, pushing 1 when the left operand is
 * smaller and 0 otherwise.
 */
package unnamed;

public class LessThanOperation extends CompareOperation {
    public LessThanOperation() {
    }

    @Override
    public int compareFloatFloat(BooleanSink output, float l, float r) {
        output.push(l < r ? 1 : 0);
        return 1;
    }

    @Override
    public int compareFloatInt(BooleanSink output, float l, int r) {
        output.push(l < r ? 1 : 0);
        return 1;
    }

    @Override
    public int compareIntFloat(BooleanSink output, int l, float r) {
        output.push(l < r ? 1 : 0);
        return 1;
    }

    @Override
    public int compareIntInt(BooleanSink output, int l, int r) {
        output.push(l < r ? 1 : 0);
        return 1;
    }
}
