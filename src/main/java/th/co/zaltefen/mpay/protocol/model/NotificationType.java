/*
 * Notification categories with int codes, convertible from a code or from a localized label.
 */
package th.co.zaltefen.mpay.protocol.model;

import android.content.res.Resources;

import com.brirotec.mpay.R;

public enum NotificationType {	
	UNKNOWN(-1),
	ALERT_TO_PAY(1),
	PROMOTIONS(2),
	SERVICES(3),
	NEWS(4),
	AML(5);
	
	private int value;
	
	private NotificationType(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
	
	public static NotificationType fromValue(int value) {
		NotificationType type = UNKNOWN;
		// Any code other than 1 to 5 gives UNKNOWN, whose value is -1, so fromValue(0).getValue()
		// returns -1, not 0.
		switch (value) {
		case 1:
			type = ALERT_TO_PAY;
			break;
		case 2:
			type = PROMOTIONS;
			break;
		case 3:
			type = SERVICES;
			break;
		case 4:
			type = NEWS;
			break;
		case 5:
			type = AML;
			break;
		}
		return type;
	}
	
	public static int valueForLabel(Resources res, String label) {
		int value = -1;
		if (label != null) {
			// Two labels both map to 1; AML has no label, so it and any null or unmatched label
			// give -1.
			if (res.getString(R.string.alert_to_pay).equals(label)
					|| res.getString(R.string.my_bills).equals(label)) {
				value = ALERT_TO_PAY.getValue();
			} else if (res.getString(R.string.promotions).equals(label)) {
				value = PROMOTIONS.getValue();
			} else if (res.getString(R.string.recommended_services).equals(label)) {
				value = SERVICES.getValue();
			} else if (res.getString(R.string.news).equals(label)) {
				value = NEWS.getValue();
			}
		}
		return value;
	}
}
