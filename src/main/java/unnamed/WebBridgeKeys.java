/*
 * Shared string constants: a prefix, field names such as type, params, action, spec, widget, args,
 * target and source ids, offsets and method, and action values for start, stop and three scroll
 * phases. The class holds nothing but these fixed values, so any change to one must match whatever
 * reads or sends the same string.
 */
package unnamed;

public class WebBridgeKeys {

    public static final String PREFIX = "BNDX";

    public static final String TYPE = "type";
    public static final String PARAMS = "params";

    public static final String ACTION = "action";

    public static final String START = "start";
    public static final String STOP = "stop";
    public static final String SCROLL_BEGIN = "scroll_beigin";
    public static final String SCROLLING = "scrolling";
    public static final String SCROLL_END = "scroll_end";

    public static final String SPEC = "spec";
    public static final String WIDGET = "widget";
    public static final String ARGS = "args";
    public static final String TARGET_ID = "targetId";
    public static final String TARGET = "target";

    public static final String OFFSET_X = "offsetX";
    public static final String OFFSET_Y = "offsetY";

    public static final String SOURCE_ID = "sourceId";

    public static final String GENERAL = "General";

    public static final String METHOD = "method";
}
