/*
 * Checked exception for failed protocol calls; it keeps its own message and, when one is given, a
 * cause.
 */
package th.co.zaltefen.mpay.protocol;

public class ProtocolException extends Exception {
	private static final long serialVersionUID = -3633927077443245735L;

	private String message;

	private Throwable cause;

	public ProtocolException(String message) {
		this.message = message;
	}

	@Override
	public String getMessage() {
		return message;
	}

	/**
	 * Reports the cause's stack when a cause was passed in, and this exception's own stack
	 * otherwise.
	 */
	@Override
	public StackTraceElement[] getStackTrace() {
		return null != cause ? cause.getStackTrace() : super.getStackTrace();
	}

	public ProtocolException(String message, Throwable cause) {
		this.message = message;
		this.cause = cause;
	}

}
