package android.alibaba.support.retry.pojo;

/**
 * One pending retry: its row id, the attempts made, when it is next due (ms) and its data.
 */
public class RetryItem {
    public long id;
    public int retryTime;
    public long wakeUpTime;
    public Object data;

    @Override
    public String toString() {
        return "RetryItem{id=" + id + ", retryTime=" + retryTime + ", wakeUpTime=" + wakeUpTime
                + ", data=" + data + '}';
    }
}
