/*
 * An error code with a format message; KDException puts the code first and fills %s with its args.
 */
package kd.bos.exception;

public class BosErrorCode {
	public static final BosErrorCode bOS = new BosErrorCode("bOS", "business object service error: %s");

	final String code;
	final String message;

	public BosErrorCode(String code, String message) {
		this.code = code;
		this.message = message;
	}
}
