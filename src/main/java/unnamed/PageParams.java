/*
 * Holds one set of page parameter values; create fills every field, storing the key as mapped by
 * SSRPageUtil.getRealKey, so key may differ from the argument.
 */
package unnamed;

import android.alibaba.support.hybird.ssrpage.base.util.SSRPageUtil;

public class PageParams {
    public String key;
    public boolean enabled;
    public long timestamp;
    public double weight;
    public String value;
    public int count;

    public static PageParams create(String _key, boolean _enabled, long _timestamp, double _weight, String _value, int _count) {
        PageParams pageParams = new PageParams();
        pageParams.key = SSRPageUtil.getRealKey(_key);
        pageParams.enabled = _enabled;
        pageParams.timestamp = _timestamp;
        pageParams.weight = _weight;
        pageParams.value = _value;
        pageParams.count = _count;
        return pageParams;
    }
}
