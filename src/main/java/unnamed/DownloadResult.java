package unnamed;

/**
 * One template download as {@link PreloadMonitor} reports it: the url and business it was for,
 * whether it succeeded, the HTTP status, the time it took (ms) and the bytes received.
 */
public class DownloadResult {
    public String url;
    public String biz;
    public boolean success;
    public int status;
    public long costTime;
    public long size;
}
