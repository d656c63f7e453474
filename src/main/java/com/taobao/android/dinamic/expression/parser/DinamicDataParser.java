// Stand-in for the Dinamic template SDK's data-parser interface (a function in a template
// expression). It sits in src/main/java because its methods take the app's own unnamed.EvalContext.
package com.taobao.android.dinamic.expression.parser;

import java.util.List;

import unnamed.EvalContext;

public interface DinamicDataParser {

    /** Evaluates the function on its already evaluated arguments. */
    Object evalWithArgs(List args, EvalContext context);

    Object parser(String expression, Object data);

    Object parser(String key, String expression, Object data, Object extraData);

    Object parser(String expression, EvalContext context);
}
