/*
 * Evaluates trim(): with exactly one argument it returns that argument's string form after
 * String.trim, and it returns null for any other argument count.
 */
package unnamed;

import java.util.List;

/**
 *  用来解析函数  trim()
 *  函数输入是一个字符串，去除首尾空格后返回新字符串
 */
public class TrimFunction extends AbstractDinamicDataParser {
    @Override
    public Object evalWithArgs(List args, EvalContext context) {
        DebugLog.log("TrimEvaluation");
        Object result = null;
        if (args == null || args.size() != 1) {
            return result;
        }

        try {
            // String.valueOf turns a null argument into "null"; an empty string yields null, while
            // all-blank text trims to an empty string.
            String oldString = String.valueOf(args.get(0));
            if (oldString.length() == 0) {
                return result;
            }
            result = oldString.trim();
        } catch (ClassCastException e) {
            DebugLog.log("String cast error!");
        }
        return result;
    }
}
