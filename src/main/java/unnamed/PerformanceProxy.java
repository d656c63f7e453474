/*
 * Wraps an IPerformance and forwards calls to it. The page name is forwarded whenever a delegate
 * exists, but states, A/B test records and commits are forwarded only when enabled is true. The
 * Builder supplies the delegate, or a DefaultPerformance built with the abTestEnabled flag when
 * none is set.
 */
package unnamed;

import android.alibaba.support.performance.apm.IPerformance;

import com.alibaba.android.sourcingbase.RuntimeContext;
import com.alibaba.android.sourcingbase.SourcingBase;

import java.util.HashMap;

public class PerformanceProxy implements IPerformance {
    public IPerformance delegate;
    public boolean enabled;

    public static final class Builder {
        /**
         * Defaults to true, so the fallback DefaultPerformance gets A/B testing unless
         * setAbTestEnabled(false) is called.
         */
        public boolean abTestEnabled = true;
        public IPerformance performance;
        public boolean enabled;

        public Builder() {
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder setPerformance(IPerformance performance) {
            this.performance = performance;
            return this;
        }

        public Builder setAbTestEnabled(boolean enabled) {
            this.abTestEnabled = enabled;
            return this;
        }

        public PerformanceProxy build() {
            return new PerformanceProxy(this);
        }
    }

    public PerformanceProxy(Builder builder) {
        // A null builder leaves delegate null and enabled false, so every method becomes a no-op.
        if (builder == null) {
            return;
        }
        delegate = builder.performance != null
                ? builder.performance
                : new DefaultPerformance(builder.abTestEnabled);
        enabled = builder.enabled;
    }

    @Override
    public void setPageName(String pageName) {
        // Unlike the other methods, this one does not check enabled.
        if (delegate != null) {
            delegate.setPageName(pageName);
        }
    }

    @Override
    public void addState(String state) {
        if (delegate != null && enabled) {
            delegate.addState(state);
        }
    }

    @Override
    public void addBizAbTest(String abCode, HashMap<String, Object> extraArgs) {
        if (delegate != null && enabled) {
            delegate.addBizAbTest(abCode, extraArgs);
        }
    }

    @Override
    public void commit() {
        try {
            if (delegate != null && enabled) {
                delegate.commit();
            }
        } catch (Throwable t) {
            // Commit failures are swallowed in normal runs and rethrown only when the runtime
            // context reports debug, an HTTPS hook or monkey mode.
            RuntimeContext runtimeContext = SourcingBase.getInstance().getRuntimeContext();
            if (runtimeContext.isDebug()
                    || runtimeContext.isHttpsHook()
                    || runtimeContext.isMonkeyEnable()) {
                throw t;
            }
        }
    }
}
