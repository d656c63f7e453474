package unnamed;

import com.taobao.android.dinamicx.DXRuntimeContext;

public class ToDoubleDxFunction extends BaseExprFunction {

    public static final long serialVersionUid = 6762231815649095238L;
    public static final double DEFAULT_VALUE = 0.0d;

    /**
     * Never throws: null, a wrong argument count, an unparsable string or any other type all yield
     * 0.0, so a parsed zero cannot be told apart from a failure.
     */
    @Override
    public Object evalWithArgs(Object[] params, DXRuntimeContext contextV2) {
        try{
            // 参数不合法
            if(params == null || params.length != 1){
                return DEFAULT_VALUE;
            }

            Object obj = params[0];
            // 如果是数字类型，直接转化为double类型即可
            if(obj instanceof Number){
                // Long values above 2^53 lose precision in doubleValue().
                Number number = (Number) obj;
                return number.doubleValue();
            }
            // 如果是字符串先尝试直接解析
            else if(obj instanceof String){
                String objStr = (String) obj;
                double value = DEFAULT_VALUE;
                try {
                    // parseDouble trims whitespace and accepts forms like "1e3" and "NaN", so "
                    // 1e3 " yields 1000.0.
                    value = Double.parseDouble(objStr);
                } catch (Throwable e) {
                    // not a number, keep the default value
                }
                return value;
            }

            return DEFAULT_VALUE;
        } catch (Exception e){
            return DEFAULT_VALUE;
        }
    }

    @Override
    public String getDxFunctionName() {
        return "toDouble";
    }
}
