/*
 * Wraps one notification payload in a public, mutable field so it can be handed around as a single
 * object.
 */
package th.co.zaltefen.mpay.j;

import com.brirotec.mpay.GcmIntentService;

public class ServiceHolder {

	public GcmIntentService.NotificationPayload service;

	public ServiceHolder(GcmIntentService.NotificationPayload service) {
		super();
		this.service = service;
	}

}
