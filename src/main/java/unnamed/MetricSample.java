/*
 * Holds one metric reading. create fills every field, passing only the key through
 * ReportStringUtils.normalize and storing the label and numbers exactly as given.
 */
package unnamed;

public class MetricSample
{
    public String key;
    public String label;
    public boolean enabled;
    public long timestamp;
    public double ratio;
    public int count;

    public static MetricSample create(String metricKey, boolean enabled, long timestamp, double ratio, String label, int count)
    {
        MetricSample sample = new MetricSample();
        sample.key = ReportStringUtils.normalize(metricKey);
        sample.enabled = enabled;
        sample.timestamp = timestamp;
        sample.ratio = ratio;
        sample.label = label;
        sample.count = count;
        return sample;
    }
}
