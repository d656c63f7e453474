// Stand-in for the crash SDK's business-error reporter. There is no crash server here: each error is
// written to the log and kept in memory (sent()), in the order sent.
package com.alibaba.ha.bizerrorreporter;

import android.content.Context;
import android.util.Log;

import com.alibaba.ha.bizerrorreporter.module.BizErrorModule;

import java.util.ArrayList;
import java.util.List;

public class BizErrorReporter {
    private static final BizErrorReporter INSTANCE = new BizErrorReporter();
    private final List<BizErrorModule> sent = new ArrayList<>();

    public static BizErrorReporter getInstance() {
        return INSTANCE;
    }

    public synchronized void send(Context context, BizErrorModule module) {
        if (module == null) {
            return;
        }
        Log.w("BizErrorReporter", module.businessType + " " + module.exceptionCode + " " + module.exceptionArg2);
        sent.add(module);
    }

    public synchronized List<BizErrorModule> sent() {
        return new ArrayList<>(sent);
    }

    public synchronized void clear() {
        sent.clear();
    }
}
