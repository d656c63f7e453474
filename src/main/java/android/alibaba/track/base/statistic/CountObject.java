package android.alibaba.track.base.statistic;

/**
 * One counter sample a page reports: the monitor point it belongs to, its argument and the value
 * to add.
 */
public class CountObject {
    public String module;
    public String monitorPoint;
    public String arg;
    public double value;
}
