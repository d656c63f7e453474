package unnamed;

import android.util.Log;
import android.webkit.ConsoleMessage;

/** Receives a web page's console messages; this base writes each one to the log. */
public class WebChromeClientBase {

    public void onConsoleMessage(ConsoleMessage consoleMessage) {
        if (consoleMessage != null) {
            Log.d("WebConsole", consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + " " + consoleMessage.message());
        }
    }
}
