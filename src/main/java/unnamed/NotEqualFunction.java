/*
 * Expression function "notEqual" that reports whether its two arguments differ. It returns null on
 * a wrong argument count or on any thrown error.
 */
package unnamed;

import com.taobao.android.dinamicx.DXRuntimeContext;

/**
 *
 * notEqual(object1, object2) 判断不相等
 * 
 *
 **/
public class NotEqualFunction extends BaseExprFunction {
	public static final long ID = 4995563293267863121L;
	public static final Object DEFAULT_RESULT = null;
	@Override
	public Object evalWithArgs(Object[] args, DXRuntimeContext dxRuntimeContext) {
		try {
			if (args == null || args.length != 2) {
				return DEFAULT_RESULT;
			}
			Object arg0 = args[0];
			Object arg1 = args[1];

			// 1.obj null check
			if (arg0 == null && arg1 == null) {
				return Boolean.FALSE;
			}

			if (arg0 == null || arg1 == null) {
				return Boolean.TRUE;
			}

			// 2.types match?
			if (arg0.getClass().equals(arg1.getClass())) {
				return !(arg0.equals(arg1));
			}

			// 3.number priority
			if (arg0 instanceof Number && arg1 instanceof Number) {
				return !NumberChecks.isEqual((Number) arg0, (Number) arg1);
			}

			// 4.default
			return !arg0.equals(arg1);

		} catch (Throwable e) {
			return DEFAULT_RESULT;
		}
	}

	@Override
	public String getDxFunctionName() {
		return "notEqual";
	}
}
