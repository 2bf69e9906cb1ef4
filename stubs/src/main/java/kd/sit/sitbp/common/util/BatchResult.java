// Stand-in for the maker's SIT library batch result: success, message and data.
package kd.sit.sitbp.common.util;

public class BatchResult<T> {
    private final boolean success;
    private final String message;
    private final T data;

    public BatchResult(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
