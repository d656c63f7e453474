/*
 * Decides whether a string condition is true. Empty, "null" and "false", in any case, are false. A
 * string wrapped in parentheses is evaluated as an "and" chain of "key operator value" tests
 * through registered processors. Any other string is true.
 */
package unnamed;

import android.text.TextUtils;

import com.tmall.wireless.vaf.expr.parser.condition.CondHandler;
import com.tmall.wireless.vaf.expr.parser.condition.env.EnvProcessor;

public class StringConditionHandler implements CondHandler {
    @Override
    public boolean canHandle(Object o) {
        return o instanceof String;
    }

    @Override
    public boolean getResult(Object o) {
        if(o == null){
            return false;
        }
        String condition = (String)o;
        // The comparisons ignore case, so "FALSE" is false while "0" is true.
        if (TextUtils.isEmpty(condition) || TextUtils.equals("null", condition.toLowerCase()) || TextUtils.equals("false", condition.toLowerCase())) {
            return false;
        } else {
            if (condition.startsWith("(") && condition.endsWith(")")) {
                // 只支持 and
                return evaluateAndChain(condition);
            }
            return true;
        }
    }

    /**
     * e.g."(biology CONTAIN chinese and a2=b2 and a3=b3)"
     * Items that are not of the form "key operator value", or whose key has no processor, are ignored.
     */
    public final boolean evaluateAndChain(String condition) {
        if (TextUtils.isEmpty(condition)) {
            return false;
        }
        condition = condition.toLowerCase();
        // The input is lowercased first, so keys, operators and values reach processors in
        // lowercase. The split only matches "and" as a whole word, so "brand" stays intact. For
        // example, "(a = b and c contain d)" splits into "(a = b " and " c contain d)".
        String[] todo = condition.split("\\band\\b");
        boolean result = true;
        // An input made only of "and" splits into an empty array and returns false here.
        if (todo.length < 1) {
            return false;
        }
        for (String item : todo) {
            // Evaluation stops at the first false result.
            if (!result ) {
                break;
            }
            if (!TextUtils.isEmpty(item)) {
                // All parentheses are removed, then the text is split on the first two single
                // spaces, so the value may itself contain spaces. "a2=b2" has no spaces, yields
                // one part and is skipped.
                String[] sub = item.trim().replace("(", "").replace(")", "").trim().split(" ", 3);
                if (sub.length == 3) {
                    String key = sub[0].trim();
                    if (TextUtils.isEmpty(key)) {
                        result = false;
                        continue;
                    }

                    String operator = sub[1].trim();
                    String value = sub[2].trim();
                    EnvProcessor processor = EnvProcessorRegistry.getProcessor(key);
                    // A key with no processor leaves the current result unchanged.
                    if (processor != null) {
                        result = processor.process(operator, value);
                    }
                }
            }
        }
        return result;
    }
}
