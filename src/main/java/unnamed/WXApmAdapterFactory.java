/*
 * An APM adapter factory whose page method delegates to createAdapter with the type string
 * "weex_page".
 */
package unnamed;

import com.taobao.monitor.performance.IApmAdapterFactory;
import com.taobao.monitor.performance.IWXApmAdapter;

public class WXApmAdapterFactory implements IApmAdapterFactory {

    public IWXApmAdapter createPageAdapter() {
        return createAdapter("weex_page");
    }

    public IWXApmAdapter createAdapter(String type) {
        throw null;
    }

}
