/*
 * Exposes a header map as a TextMapExtract by iterating its entries directly; the map is held, not
 * copied, so later changes show through.
 */
package unnamed;

import com.taobao.opentracing.api.propagation.TextMapExtract;

import java.util.Iterator;
import java.util.Map;

public class MapExtractCarrier implements TextMapExtract {
    public final Map<String, String> headers;

    public MapExtractCarrier(Map<String, String> map) {
        this.headers = map;
    }

    @Override
    public Iterator<Map.Entry<String, String>> iterator() {
        return headers.entrySet().iterator();
    }
}
