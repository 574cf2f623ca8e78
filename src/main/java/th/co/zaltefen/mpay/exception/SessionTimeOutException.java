/*
 * Checked exception type that adds nothing beyond its serialization version id.
 */
package th.co.zaltefen.mpay.exception;

public class SessionTimeOutException extends Exception  {
	private static final long serialVersionUID = 4121969161297783628L;
}
