// Stand-in for Tmall VirtualView's environment condition: answers "key operator value" items of a
// template condition for one environment key (memory, screen width, ...).
package com.tmall.wireless.vaf.expr.parser.condition.env;

public interface EnvProcessor {

    /** The outcome of comparing the environment's value with value under operator. */
    boolean process(String operator, String value);
}
