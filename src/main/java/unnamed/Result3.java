package unnamed;

/**
 * 通用返回包装类
 */
public class Result3<T> {
    public boolean success;        // 是否成功
    public String errorMessage;    // 错误信息（失败时有值）
    public T data;                 // 返回数据（成功时有值）

    /**
     * 创建失败结果
     * @param error 错误信息
     */
    public static <T> Result3<T> error(String error) {
        // Only errorMessage is set and data stays null, so callers check success before reading
        // data.
        Result3<T> result = new Result3<>();
        result.success = false;
        result.errorMessage = error;
        return result;
    }

    /**
     * 创建成功结果
     * @param data 返回数据
     */
    public static <T> Result3<T> success(T data) {
        // A null data still gives success == true.
        Result3<T> result = new Result3<>();
        result.success = true;
        result.data = data;
        return result;
    }
}
