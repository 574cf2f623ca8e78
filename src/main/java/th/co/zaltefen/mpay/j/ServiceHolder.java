package th.co.zaltefen.mpay.j;

import com.brirotec.mpay.GcmIntentService;

public class ServiceHolder {

	public GcmIntentService.ServiceBinder service;

	public ServiceHolder(GcmIntentService.ServiceBinder service) {
		super();
		this.service = service;
	}

}
