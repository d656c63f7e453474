package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.taobao.windvane.extra.uc.WVUCWebView;
import android.webkit.ValueCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The page of the container-module tests: keeps the scripts the bridge runs and waits for a callback's answer. */
class BridgeTestPage extends WVUCWebView {
    final List<String> scripts = new CopyOnWriteArrayList<>();

    BridgeTestPage(Context context) {
        super(context);
    }

    @Override
    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
    }

    String answer(String callbackId) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String s : scripts) {
                if (s.contains("\"" + callbackId + "\"")) {
                    return s;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return "";
            }
        }
        return "";
    }
}
