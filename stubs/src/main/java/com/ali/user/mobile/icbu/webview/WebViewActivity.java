// Stand-in for the login SDK's WebViewActivity: the login web page. The app opens login pages in
// its own web container (HybridInterface); this class only names the target of the extras built
// for it.
package com.ali.user.mobile.icbu.webview;

import android.app.Activity;

public class WebViewActivity extends Activity {
}
