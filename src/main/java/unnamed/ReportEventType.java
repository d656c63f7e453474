package unnamed;

/** Type codes of the full-trace report events, one per kind of event. */
public final class ReportEventType {
    public static final short TRACE = 1;
    public static final short TEXT = 2;
    public static final short CUSTOM_EVENT = 3;
    public static final short FULLTRACE_EVENT = 4;
    public static final short FULLTRACE_REPORT_EVENT = 5;
}
