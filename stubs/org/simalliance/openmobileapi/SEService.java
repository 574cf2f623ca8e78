/*
 * Stand-in for the handset's SIM Alliance Open Mobile API service (org.simalliance.openmobileapi,
 * a shared library of the device, not in any registry). Only the members the app calls. It
 * "binds" at once and reports the connection on the main thread, as the platform service does,
 * and gives one reader, the SIM, whose card is the simulated one of SimCard.
 */
package org.simalliance.openmobileapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SEService {

    /** Told when the service is bound. */
    public interface CallBack {
        void serviceConnected(SEService service);
    }

    private volatile boolean connected;

    public SEService(Context context, final CallBack listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                if (listener != null) {
                    listener.serviceConnected(SEService.this);
                }
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public Reader[] getReaders() {
        if (!connected) {
            throw new IllegalStateException("service not connected");
        }
        return new Reader[]{new Reader(this, "SIM1")};
    }

    public void shutdown() {
        connected = false;
    }
}
