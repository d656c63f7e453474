/*
 * Bundles a key, label and count for reporting; create normalizes only the key, through
 * ReportStringUtils.
 */
package unnamed;

public class TrackingRecord {

    public String key;
    public String label;
    public int count;

    public static TrackingRecord create(String key, String label, int count) {
        TrackingRecord trackingRecord = new TrackingRecord();
        trackingRecord.key = ReportStringUtils.normalize(key);
        trackingRecord.label = label;
        trackingRecord.count = count;
        return trackingRecord;
    }
}
