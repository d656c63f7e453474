package unnamed;

import android.content.Context;
import android.taobao.windvane.extra.uc.WVUCWebChromeClient;

/**
 * The web container's chrome client base: the WindVane chrome client made with the page's context.
 */
public class BaseChromeClient extends WVUCWebChromeClient {
    public BaseChromeClient(Context context) {
        super(context);
    }
}
