package android.alibaba.track.base.statistic;

/**
 * One success-or-failure sample of a module's monitor point, with the failure's code and
 * message and a free-form argument.
 */
public class AlarmObject {
    public String module;
    public String monitorPoint;
    public String arg;
    public boolean success;
    public String errorCode;
    public String errorMsg;
}
