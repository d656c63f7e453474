/*
 * Describes one targeting rule as a condition name plus a single value or a list of values. It
 * also defines string constants for the condition names and the $-prefixed operator tokens.
 * Nothing in this class evaluates a rule.
 */
package unnamed;

import java.util.List;

/**
 * 条件规则，支持多种操作符
 */
public class TargetCondition {
    /**
     * 条件名称
     */
    public String name;

    /**
     * 值
     */
    public String value;

    /**
     * 多个值时使用
     */
    public List<String> values;

    /**
     * Condition names that a rule can carry in its name field.
     */
    public static final String KEY_COUNTRY = "country";
    public static final String KEY_LANGUAGE = "language";
    public static final String KEY_VERSION = "version";
    public static final String KEY_CHANNEL = "channel";
    public static final String KEY_TERMINAL = "terminal";
    public static final String KEY_WHITELIST = "whitelist";

    /**
     * Operator tokens; each one is a string that starts with $.
     */
    public static final String OP_EQ = "$eq";
    public static final String OP_REGEX = "$re";
    public static final String OP_IN = "$in";
    public static final String OP_GT = "$gt";
    public static final String OP_GTE = "$gte";
    public static final String OP_LT = "$lt";
    public static final String OP_LTE = "$lte";
}
