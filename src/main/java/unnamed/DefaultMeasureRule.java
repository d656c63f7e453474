/*
 * Sets the sink from two operands with only the value 1 counting as true; compute always returns
 * 1.
 */
package unnamed;

public class DefaultMeasureRule extends CompareOperation {

    @Override
    public int compute(BooleanSink s1, int lvalue, int rvalue) {

        // 1 if either operand is 1, else 0
        s1.setResult((lvalue == 1) || (rvalue == 1) ? 1 : 0);

        return 1;
    }

}
