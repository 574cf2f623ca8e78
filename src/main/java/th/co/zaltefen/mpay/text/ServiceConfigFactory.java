package th.co.zaltefen.mpay.text;

import android.content.Context;

import com.brirotec.mpay.R;

public class ServiceConfigFactory {

    public static ProfileSettings getConfig(Context context) {
        String configName = context.getResources()
                .getString(R.string.service_configuration);

        if ("production".equalsIgnoreCase(configName) || "productionlog".equalsIgnoreCase(configName)) {
            return new StringDecoder();
        } else if ("test".equalsIgnoreCase(configName)) {
            return new TestServiceConfig();
        } else if ("dev".equalsIgnoreCase(configName)) {
            return new Utf8TextSource();
        } else {
            return null;
        }
    }
}
