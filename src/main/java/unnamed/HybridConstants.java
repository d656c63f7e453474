/*
 * Collects the message keys, module names, action names and event names used by bridge messages in
 * one place, so that senders and readers share the same spellings. The fields are static but not
 * final, so an assignment anywhere changes the value for every user, and they cannot serve as
 * compile-time constants such as switch case labels.
 */
package unnamed;

public class HybridConstants {

    public static String paramsKey = "params";
    public static String statusKey = "status";
    public static String resultKey = "result";

    public static String protectionKey = "protection";
    public static String dataKey = "data";
    public static String contentKey = "content";
    public static String urlKey = "url";
    public static String containerKey = "container";
    public static String contentTypeKey = "contentType";
    public static String mainFrameKey = "mainFrame";
    public static String mainStageKey = "mainStage";
    public static String cancelKey = "cancel";
    public static String redirectKey = "redirect";
    public static String methodKey = "method";
    public static String headerKey = "header";
    public static String bodySizeKey = "bodySize";
    /**
     * The string is isHTML with capitals, so match the value rather than the field name.
     */
    public static String isHtmlKey = "isHTML";
    public static String statusCodeKey = "statusCode";
    public static String dataSizeKey = "dataSize";
    public static String bridgeName = "Bridge";

    /**
     * jsb 模块名
     */
    public static String jsEventModule = "JS/Event";
    /**
     * Module names follow the same slash-separated form, such as JS/Log and WindVane/Network.
     */
    public static String jsLogModule = "JS/Log";
    public static String windVaneNetworkModule = "WindVane/Network";
    public static String appPageModule = "ICBU/App_Page";

    /**
     * jsb action
     */
    public static String invokeAction = "invoke";
    /**
     * Actions are bare lowercase verbs, kept separate from the module names they are paired with.
     */
    public static String callbackAction = "callback";
    public static String eventAction = "event";
    public static String logAction = "log";
    public static String requestAction = "request";
    public static String responseAction = "response";
    public static String finishedAction = "finished";

    /**
     * Event names keep their exact camelCase spelling, such as onCreateStart; any change here must
     * match on the side that sends or reads them.
     */
    public static String onCreateStartEvent = "onCreateStart";
    public static String onCreateEndEvent = "onCreateEnd";
    public static String onStartEvent = "onStart";
    public static String loadRequestEvent = "loadRequest";
    public static String interceptStartEvent = "interceptStart";
    public static String interceptEndEvent = "interceptEnd";
    public static String receiveResponseEvent = "receiveResponse";
    public static String startLoadEvent = "startLoad";
    public static String finishLoadEvent = "finishLoad";
    public static String deallocEvent = "dealloc";
    public static String pageEmptyEvent = "pageEmpty";
    public static String onResumeEvent = "onResume";
    public static String onPauseEvent = "onPause";
    /**
     * nameKey is a key like those at the top of the class, even though it sits after the event
     * names.
     */
    public static String nameKey = "name";
}
