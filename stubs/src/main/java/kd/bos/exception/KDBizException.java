// Stand-in for the host platform's business exception: an error code whose message is formatted with the arguments.
package kd.bos.exception;

import java.text.MessageFormat;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(MessageFormat.format(String.valueOf(errorCode.getMessage()), args));
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(MessageFormat.format(String.valueOf(errorCode.getMessage()), args), cause);
    }
}
