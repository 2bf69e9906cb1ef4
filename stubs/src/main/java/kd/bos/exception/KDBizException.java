// Stand-in for the host platform's business exception: its message and error code.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    private ErrorCode errorCode;

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(Throwable cause, ErrorCode code, Object... args) {
        super(code.getMessage(), cause);
        this.errorCode = code;
    }

    public KDBizException(ErrorCode code, Object... args) {
        super(code.getMessage());
        this.errorCode = code;
    }

    /** The error code the exception was raised with, or null. */
    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
