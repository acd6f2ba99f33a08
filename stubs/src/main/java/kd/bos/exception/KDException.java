// Stand-in of the platform's KDException: an error with an ErrorCode.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage(), cause);
        this.errorCode = errorCode;
    }

    public KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("", message);
    }
}
