/*
 * Receives WebView console messages and discards them, since the override is empty.
 */
package unnamed;

import android.webkit.ConsoleMessage;

public class ConsoleLogChromeClient extends WebChromeClientBase {

    @Override
    public void onConsoleMessage(ConsoleMessage consoleMessage) {
    }

}
