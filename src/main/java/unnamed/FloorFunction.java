/*
 * Expression function "floor" that rounds its single argument down and accepts numbers or numeric
 * strings.
 */
package unnamed;

import com.taobao.android.dinamicx.DXRuntimeContext;

/**
 * floor(object) 返回object向下取整的值
 *
 **/


public class FloorFunction extends BaseExprFunction {

	public static final long ID = 17607284869383L;
	public static final long DEFAULT_RESULT = 0;
	@Override
	public Object evalWithArgs(Object[] args, DXRuntimeContext dxRuntimeContext) {
		// Valid input returns a Double: 3.7 or "3.7" gives 3.0, and -1.2 gives -2.0. A wrong
		// argument count, another type or an unparsable string returns the long 0 instead.
		try {
			if (args == null || args.length != 1) {
				return DEFAULT_RESULT;
			}
			Object arg0 = args[0];
			if (arg0 instanceof Number) {
				double numeric = ((Number) arg0).doubleValue();
				return new Double(Math.floor(numeric));
			} else if (arg0 instanceof String) {
				double numeric = Double.parseDouble((String) arg0);
				return new Double(Math.floor(numeric));
			}

		} catch (Throwable e) {
			return DEFAULT_RESULT;
		}

		return DEFAULT_RESULT;
	}

	@Override
	public String getDxFunctionName() {
		return "floor";
	}

}
