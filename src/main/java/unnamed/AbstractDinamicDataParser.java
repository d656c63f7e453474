/*
 * Base DinamicDataParser whose overloads all end in parser(String, Object), which here returns
 * null, as evalWithArgs does. A subclass that overrides only that method serves every parser
 * overload.
 */
package unnamed;

import com.taobao.android.dinamic.expression.parser.DinamicDataParser;

import java.util.List;

public abstract class AbstractDinamicDataParser implements DinamicDataParser {
    @Override // com.taobao.android.dinamic.expression.parser.DinamicDataParser
    public Object evalWithArgs(List list, EvalContext evalContext) {
        return null;
    }

    @Override // com.taobao.android.dinamic.expression.parser.DinamicDataParser
    public Object parser(String str, Object obj) {
        return null;
    }

    @Override // com.taobao.android.dinamic.expression.parser.DinamicDataParser
    public Object parser(String str, String str2, Object obj, Object obj2) {
        // The key in str and the extra data in obj2 are dropped, so only the expression and the
        // data reach the two-argument form.
        return parser(str2, obj);
    }

    @Override // com.taobao.android.dinamic.expression.parser.DinamicDataParser
    public Object parser(String str, EvalContext evalContext) {
        return parser(evalContext.getKey(), str, evalContext.getData(), evalContext.getExtraData());
    }
}
