/*
 * Environment condition that compares the screen width, supplied by a subclass, with an integer
 * threshold.
 */
package unnamed;

abstract public class ScreenWidthCondition extends EnvCondition {
    /**
     * Example: op ">" and value "360" on a 400-wide screen gives true. A non-integer value, or any
     * other operator such as ">=", gives false.
     */
    @Override
    public boolean processEnv(String op, String value) {
        int widthValue;

        try {
            widthValue = Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return false;
        }

        int myWidth = getScreenWidth();

        if ("==".equalsIgnoreCase(op)) {
            return myWidth == widthValue;
        } else if ("!=".equalsIgnoreCase(op)) {
            return myWidth != widthValue;
        } else if (">".equalsIgnoreCase(op)) {
            return myWidth > widthValue;
        } else if ("<".equalsIgnoreCase(op)) {
            return myWidth < widthValue;
        }
        return false;
    }

    abstract public int getScreenWidth();
}
