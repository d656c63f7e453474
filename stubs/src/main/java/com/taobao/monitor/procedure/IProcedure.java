// Stand-in for the APM SDK's procedure: a measured flow that collects properties and timed stages.
package com.taobao.monitor.procedure;

public interface IProcedure {
    IProcedure addProperty(String key, Object value);

    IProcedure stage(String name, long timeMillis);
}
