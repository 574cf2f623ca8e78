/*
 * Stand-in for org.simalliance.openmobileapi.Channel (see SEService): a logical channel to one
 * applet of the simulated SIM card.
 */
package org.simalliance.openmobileapi;

import java.io.IOException;

public class Channel {
    private final Session session;
    private final SimCard.Applet applet;
    private volatile boolean closed;

    Channel(Session session, SimCard.Applet applet) {
        this.session = session;
        this.applet = applet;
    }

    public byte[] transmit(byte[] command) throws IOException {
        if (closed) {
            throw new IllegalStateException("channel closed");
        }
        return applet.process(command);
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }

    public Session getSession() {
        return session;
    }
}
