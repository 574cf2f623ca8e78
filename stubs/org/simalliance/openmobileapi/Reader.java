/*
 * Stand-in for org.simalliance.openmobileapi.Reader (see SEService): the SIM slot.
 */
package org.simalliance.openmobileapi;

import java.io.IOException;

public class Reader {
    private final SEService service;
    private final String name;

    Reader(SEService service, String name) {
        this.service = service;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Session openSession() throws IOException {
        // A disconnected service throws IOException in this stub, unlike the library, which throws
        // IllegalStateException.
        if (!service.isConnected()) {
            throw new IOException("service not connected");
        }
        return new Session(this);
    }
}
