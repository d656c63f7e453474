/*
 * Tracks the active span per thread: activeSpan reads the ActiveScope held in a ThreadLocal for
 * the calling thread, or returns null if there is none. activate wraps a span in an ActiveScope
 * bound to this manager.
 */
package unnamed;

import com.taobao.opentracing.api.Scope;
import com.taobao.opentracing.api.ScopeManager;
import com.taobao.opentracing.api.Span;

public class ThreadBoundScopeManager implements ScopeManager {
    public final ThreadLocal<ActiveScope> scopeHolder = new ThreadLocal<ActiveScope>();

    @Override
    public Scope activate(Span span) {
        return new ActiveScope(this, span);
    }

    @Override
    public Span activeSpan() {
        ActiveScope scope = scopeHolder.get();
        if (scope == null) {
            return null;
        }
        return scope.getSpan();
    }
}
