/*
 * Tracks the active span as a chain of scopes: creating one saves the holder's current scope as
 * previous and installs itself, and close reinstates previous.
 */
package unnamed;

import com.taobao.opentracing.api.Scope;
import com.taobao.opentracing.api.Span;

public class ActiveScope implements Scope {
    public final ThreadBoundScopeManager holder;

    public final Span span;

    public final ActiveScope previous;

    public ActiveScope(ThreadBoundScopeManager holder, Span span) {
        this.holder = holder;
        this.span = span;
        this.previous = holder.scopeHolder.get();
        this.holder.scopeHolder.set(this);
    }

    public Span getSpan() {
        return span;
    }

    @Override
    public void close() {
        // Only the current scope restores; closing an outer or already closed one does nothing.
        if (holder.scopeHolder.get() != this) {
            return;
        }
        holder.scopeHolder.set(previous);
    }
}
