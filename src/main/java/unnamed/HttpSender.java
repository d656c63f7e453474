package unnamed;

import android.content.Context;

/**
 * The network SDK client for whole-body requests.
 */
public class HttpSender extends ContextTaskRunnerBase {

    public HttpSender(Context context) {
        super(context, 0);
    }
}
