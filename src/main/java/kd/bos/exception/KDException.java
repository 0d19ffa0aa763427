/*
 * Unchecked exception with a message of the form "code: message", for example "bOS: business
 * object service error: x".
 */
package kd.bos.exception;

public class KDException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public KDException(Throwable cause, BosErrorCode errorCode, Object... args) {
		super(errorCode.code + ": " + String.format(errorCode.message, args), cause);
	}
}
