/*
 * Each constant carries a fixed int code from 0 to 5.
 */
package th.co.zaltefen.mpay.protocol.model;

public enum MPayNotificationType {
	UNKNOWN (0),
	ALERT_TO_PAY (1),
	PROMOTION (2),
	NEW_SERVICE (3),
	NEWS (4),
	AML (5);

	private int code;
	
	private MPayNotificationType(int code) {
		this.code = code;
	}
}
