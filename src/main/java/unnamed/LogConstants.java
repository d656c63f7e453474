/*
 * Shared string names for real-time log records: network stage fields, log categories, bridge and
 * route event names, and map keys.
 */
package unnamed;

/**
 * 日志事件类型常量
 *
 */
public class LogConstants {


    /**
     * Field names describing a network request and its response.
     */
    public static String MAIN_STAGE = "mainStage";
    public static String CANCEL = "cancel";
    public static String REDIRECT = "redirect";
    public static String METHOD = "method";
    public static String HEADER = "header";
    public static String BODY_SIZE = "bodySize";
    public static String IS_HTML = "isHTML";
    public static String STATUS_CODE = "statusCode";
    public static String DATA_SIZE = "dataSize";

    /**
     * Category strings that group log records by source: bridge calls, JS events, routing and
     * network.
     */
    public static String BRIDGE_CATEGORY = "Bridge";
    public static String JS_EVENT_CATEGORY = "JS/Event";
    public static String ROUTE_LOG_CATEGORY = "ICBU/Route_Log";
    public static String NETWORK_CATEGORY = "WindVane/Network";
    public static String APP_ROUTE_CATEGORY = "ICBU/App_Route";

    /**
     * Event names for a bridge call and its callback.
     */
    public static String INVOKE_EVENT = "invoke";
    public static String CALLBACK_EVENT = "callback";
    public static String EVENT_NAME = "event";

    public static String LOG_EVENT = "log";

    /**
     * Event names for the three points in a network request's life.
     */
    public static String REQUEST_EVENT = "request";
    public static String RESPONSE_EVENT = "response";
    public static String FINISHED_EVENT = "finished";

    /**
     * Event names for the stages of a route lookup.
     */
    public static String ROUTE_START_EVENT = "onRouteStart";
    public static String ROUTE_FIND_EVENT = "onRouteFind";
    public static String ROUTE_LOSS_EVENT = "onRouteLoss";
    public static String ROUTE_EXCEPTION_EVENT = "onRouteException";

    /**
     * Keys for entries inside a log record's data.
     */
    public static String NAME_KEY = "name";
    public static String PARAMS_KEY = "params";
    public static String STATUS_KEY = "status";
    public static String RESULT_KEY = "result";
    public static String PROTECTION_KEY = "protection";
    public static String DATA_KEY = "data";
    public static String CONTENT_KEY = "content";
    public static String URL_KEY = "url";
    public static String CONTENT_TYPE_KEY = "contentType";
    public static String MAIN_FRAME_KEY = "mainFrame";
}
