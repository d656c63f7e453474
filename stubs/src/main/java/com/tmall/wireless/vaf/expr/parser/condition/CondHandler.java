// Stand-in for Tmall VirtualView's condition handler: turns a template's condition value into a
// boolean, for the value types it can handle.
package com.tmall.wireless.vaf.expr.parser.condition;

public interface CondHandler {

    /** True: this handler understands the value's type. */
    boolean canHandle(Object value);

    /** The condition's outcome for the value. */
    boolean getResult(Object value);
}
