// Stand-in for the host platform: an error with an error code; getMessage gives the code's message.
package kd.bos.exception;

public class KDException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final ErrorCode errorCode;

	public KDException(ErrorCode errorCode, Object... args) {
		this((Throwable) null, errorCode, args);
	}

	public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(ErrorCode.format(errorCode == null ? null : errorCode.getMessage(), args), cause);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
