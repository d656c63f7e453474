/*
 * Sends each block report to every registered IBlockListener from inside a task posted to
 * TaskDispatcher, rather than calling the listeners directly within onBlock.
 */
package unnamed;

import com.taobao.application.common.IBlockListener;

import java.util.Map;

public class BlockListenerGroup extends ListenerGroup<IBlockListener> implements IBlockListener {

    @Override
    public void postTask(Runnable runnable) {
        TaskDispatcher.getInstance().post(runnable);
    }

    @Override
    public void onBlock(final Map<String, Object> stack2) {
        // Every listener receives the same stack2 map object, so a listener that changes the map
        // affects the listeners called after it.
        postTask(new Runnable() {
            @Override
            public void run() {
                for (IBlockListener listener : listeners) {
                    listener.onBlock(stack2);
                }
            }
        });
    }
}
