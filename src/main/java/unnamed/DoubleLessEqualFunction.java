/*
 * Expression function that returns true when the first of two numeric arguments is at most the
 * second, with a 1e-9 tolerance; a wrong argument count or an unparseable number gives false.
 */
package unnamed;

import java.util.List;

public class DoubleLessEqualFunction extends AbstractDinamicDataParser {

    @Override
    public Object evalWithArgs(List args, EvalContext evalContext) {
        DebugLog.log("DoubleLessEqual");
        if (args == null || args.size() != 2) {
            return false;
        }
        try {
            double a = Double.parseDouble(args.get(0).toString());
            double b = Double.parseDouble(args.get(1).toString()) - a;
            // b is second minus first: 2 against 2.0000000001 gives 1e-10, under the tolerance, so
            // true.
            if (b >= 1e-09 || Math.abs(b) < 1e-09) {
                return true;
            } else {
                return false;
            }
        } catch (NumberFormatException e) {
            DebugLog.log("double cast error!");
            return false;
        }
    }
}
