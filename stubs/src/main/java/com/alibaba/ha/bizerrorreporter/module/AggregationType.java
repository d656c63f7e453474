// Stand-in for the crash SDK's aggregation kinds of a business error.
package com.alibaba.ha.bizerrorreporter.module;

public enum AggregationType {
    CONTENT, STACK
}
