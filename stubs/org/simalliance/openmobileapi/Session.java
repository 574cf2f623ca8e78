/*
 * Stand-in for org.simalliance.openmobileapi.Session (see SEService): opens logical channels to
 * the applets of the simulated SIM card by their AID.
 */
package org.simalliance.openmobileapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Session {
    private final Reader reader;
    private final List<Channel> channels = new ArrayList<Channel>();
    private boolean closed;

    Session(Reader reader) {
        this.reader = reader;
    }

    /** Selects the applet of the AID; null when the card holds none. */
    public synchronized Channel openLogicalChannel(byte[] aid) throws IOException {
        if (closed) {
            throw new IllegalStateException("session closed");
        }
        SimCard.Applet applet = SimCard.get().select(aid);
        if (applet == null) {
            return null;
        }
        Channel channel = new Channel(this, applet);
        channels.add(channel);
        return channel;
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    public synchronized void closeChannels() {
        for (Channel channel : channels) {
            channel.close();
        }
        channels.clear();
    }

    public synchronized void close() {
        closeChannels();
        closed = true;
    }
}
