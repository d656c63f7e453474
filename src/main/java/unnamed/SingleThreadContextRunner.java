/*
 * Creates a ContextTaskRunnerBase for the given context and always passes 1 as its second
 * argument.
 */
package unnamed;

import android.content.Context;

public class SingleThreadContextRunner extends ContextTaskRunnerBase {

    public SingleThreadContextRunner(Context context) {
        super(context, 1);
    }
}
