/*
 * Wraps an outcome as a success flag plus either an error message or a data value; each static
 * factory sets only its own field and leaves the other null.
 */
package unnamed;

/**
 * 通用返回包装类
 */
public class ParallelDataResult<T> {
    public boolean success;        // 是否成功
    public String errorMessage;    // 错误信息（失败时有值）
    public T data;                 // 返回数据（成功时有值）

    /**
     * 创建失败结果
     * @param error 错误信息
     */
    public static <T> ParallelDataResult<T> error(String error) {
        ParallelDataResult<T> result = new ParallelDataResult<>();
        result.success = false;
        result.errorMessage = error;
        return result;
    }

    /**
     * 创建成功结果
     * @param data 返回数据
     */
    public static <T> ParallelDataResult<T> success(T data) {
        ParallelDataResult<T> result = new ParallelDataResult<>();
        result.success = true;
        result.data = data;
        return result;
    }
}
