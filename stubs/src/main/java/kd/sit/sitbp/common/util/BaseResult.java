// Stand-in for the maker's SIT library result type: success flag and data.
package kd.sit.sitbp.common.util;

public class BaseResult<T> {
    private final boolean success;
    private final T data;

    public BaseResult(boolean success, T data) {
        this.success = success;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }
}
