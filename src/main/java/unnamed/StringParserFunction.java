/*
 * Gives back the key string itself and ignores the data; evalWithArgs takes its first argument as
 * that key.
 */
package unnamed;

import java.util.List;

public class StringParserFunction extends AbstractDinamicDataParser {
    public StringParserFunction() {
    }

    @Override
    public Object evalWithArgs(List args, EvalContext context) {
        // The first argument must be a String, and an empty argument list throws
        // IndexOutOfBoundsException.
        String key = (String) args.get(0);
        return this.parser(key, context.getData());
    }

    @Override
    public Object parser(String key, Object data) {
        return key;
    }

    @Override
    public Object parser(String key, String item, Object data, Object param) {
        // The four-argument form treats item as the key, so it also returns item unchanged.
        return this.parser(item, data);
    }
}
