/*
 * Part of the org.simalliance.openmobileapi stand-in (see SEService): the simulated SIM card, in
 * memory, with its two applets.
 * - The card applet (AID A000000077010700110000FE00000A00) answers the reads: 80D201 balance,
 *   80D202 history (three parts, one a command, through a cursor reset at each select), 80D205
 *   status, 80D206 card id and type, 80D207 details, each as 00 C8 LL 00 <data> 9000, and 80CF8A
 *   the chip UID. A locked card answers 6985 and a card without its key 6982 to the reads.
 * - The manager applet (AID A0000001515350410010000042535300) runs the commands the card server
 *   sends: 80E0 load key (16-byte key), 80E4 recover (ends the lock an unfinished write left),
 *   80E2 credit (amount, card time, provider, location: four, four, two and two bytes, little
 *   endian), which adds to the balance and writes a top-up record to the history.
 * Records are the card's 32-byte layout: time (local seconds), type, reference, amount, balance
 * and the provider and location ids in the bit fields after it.
 */
package org.simalliance.openmobileapi;

import java.util.Arrays;
import java.util.LinkedList;

public final class SimCard {

    interface Applet {
        byte[] process(byte[] command);
    }

    public static final int ADULT = 0x23;
    /** The record types the card writes. */
    static final int TOPUP = 31, TRANSIT_IN = 21, TRANSIT_OUT = 41;
    private static final byte[] CARD_AID = hex("A000000077010700110000FE00000A00");
    private static final byte[] MANAGER_AID = hex("A0000001515350410010000042535300");
    private static final int HISTORY_SLOTS = 9;

    private static SimCard card = new SimCard();

    private final String uid = "04A1B2C3D4E5F6";
    private final long cardId = 300012345678L;
    private final int cardType = ADULT;
    private final int status = 0x01;
    private final String expiry = "20301231";
    private int balance;
    private final LinkedList<byte[]> history = new LinkedList<byte[]>();
    private int refNo;
    private boolean locked;
    private boolean keyLoaded = true;

    /** The card as issued: a first top-up of 100.00 baht and one ride of 25.00. */
    private SimCard() {
        write(1704441600L, TOPUP, 10000, 10000, 43, 1);       // 2024-01-05 08:00
        write(1704528600L, TRANSIT_IN, 0, 10000, 1, 3);       // 2024-01-06 08:10
        write(1704530400L, TRANSIT_OUT, 2500, 7500, 1, 7);    // 2024-01-06 08:40
        balance = 7500;
    }

    /** The card in the SIM slot. */
    public static synchronized SimCard get() {
        return card;
    }

    /** Puts a new card, as issued, in the slot. */
    public static synchronized SimCard reset() {
        card = new SimCard();
        return card;
    }

    /** Locks the card, as an unfinished write leaves it. */
    public synchronized void setLocked(boolean locked) {
        this.locked = locked;
    }

    public synchronized boolean isLocked() {
        return locked;
    }

    /** Takes the key out of the card (false), as a new SIM comes. */
    public synchronized void setKeyLoaded(boolean keyLoaded) {
        this.keyLoaded = keyLoaded;
    }

    public synchronized boolean isKeyLoaded() {
        return keyLoaded;
    }

    /** The balance in satang. */
    public synchronized int getBalance() {
        return balance;
    }

    public synchronized void setBalance(int satang) {
        balance = satang;
    }

    synchronized Applet select(byte[] aid) {
        if (Arrays.equals(aid, CARD_AID)) {
            return new CardApplet();
        } else if (Arrays.equals(aid, MANAGER_AID)) {
            return new ManagerApplet();
        }
        return null;
    }

    private class CardApplet implements Applet {
        private int cursor;

        @Override
        public byte[] process(byte[] c) {
            synchronized (SimCard.this) {
                if (c.length < 4) {
                    return sw(0x6700);
                }
                int ins = c[1] & 0xFF;
                int p1 = c[2] & 0xFF;
                if ((c[0] & 0xFC) != 0x80) {
                    return sw(0x6E00);
                }
                if (ins == 0xCF && p1 == 0x8A) {
                    return concat(hex(uid), sw(0x9000));
                }
                if (ins != 0xD2) {
                    return sw(0x6D00);
                }
                if (locked) {
                    return sw(0x6985);
                }
                if (!keyLoaded) {
                    return sw(0x6982);
                }
                switch (p1) {
                    case 0x01:
                        return read(le(balance, 4));
                    case 0x02: {
                        byte[] part = new byte[3 * 32];
                        for (int i = 0; i < 3; i++) {
                            int slot = cursor * 3 + i;
                            if (slot < history.size()) {
                                System.arraycopy(history.get(slot), 0, part, i * 32, 32);
                            }
                        }
                        cursor = (cursor + 1) % 3;
                        return read(part);
                    }
                    case 0x05:
                        return read(new byte[]{(byte) status});
                    case 0x06: {
                        String id = String.format("%010X", cardId);
                        StringBuilder reversed = new StringBuilder();
                        for (int i = id.length(); i > 0; i -= 2) {
                            reversed.append(id, i - 2, i);
                        }
                        // nibbles: 5 reserved, the id (byte-reversed), 8 reserved, the type, 1 pad
                        return read(hex("00000" + reversed + "00000000" + String.format("%02X", cardType) + "0"));
                    }
                    case 0x07:
                        return read(hex(expiry));
                    default:
                        return sw(0x6A86);
                }
            }
        }
    }

    private class ManagerApplet implements Applet {
        @Override
        public byte[] process(byte[] c) {
            synchronized (SimCard.this) {
                if (c.length < 4) {
                    return sw(0x6700);
                }
                int ins = c[1] & 0xFF;
                byte[] data = new byte[0];
                if (c.length > 5) {
                    int lc = c[4] & 0xFF;
                    if (c.length < 5 + lc) {
                        return sw(0x6700);
                    }
                    data = Arrays.copyOfRange(c, 5, 5 + lc);
                }
                switch (ins) {
                    case 0xE0:
                        if (data.length != 16) {
                            return sw(0x6700);
                        }
                        keyLoaded = true;
                        return sw(0x9000);
                    case 0xE4:
                        locked = false;
                        return sw(0x9000);
                    case 0xE2: {
                        if (locked) {
                            return sw(0x6985);
                        }
                        if (!keyLoaded) {
                            return sw(0x6982);
                        }
                        if (data.length != 12) {
                            return sw(0x6700);
                        }
                        int amount = (int) readLe(data, 0, 4);
                        long time = readLe(data, 4, 4);
                        int provider = (int) readLe(data, 8, 2);
                        int location = (int) readLe(data, 10, 2);
                        balance += amount;
                        write(time, TOPUP, amount, balance, provider, location);
                        return sw(0x9000);
                    }
                    default:
                        return sw(0x6D00);
                }
            }
        }
    }

    /** Appends a record, dropping the oldest when all slots are used. */
    private void write(long cardTime, int type, int amount, int balanceAfter, int provider, int location) {
        byte[] r = new byte[32];
        System.arraycopy(le(cardTime, 4), 0, r, 0, 4);
        r[4] = (byte) type;
        System.arraycopy(le(++refNo, 2), 0, r, 5, 2);
        System.arraycopy(le(amount, 3), 0, r, 11, 3);
        System.arraycopy(le(balanceAfter, 3), 0, r, 14, 3);
        int base = 14 * 8;
        setBits(r, base + 24, 1, balanceAfter < 0 ? 1 : 0);
        // 12-bit ids: the low byte, then the high four bits
        setBits(r, base + 41, 12, ((provider & 0xFF) << 4) | ((provider >> 8) & 0xF));
        setBits(r, base + 53, 12, ((location & 0xFF) << 4) | ((location >> 8) & 0xF));
        if (history.size() == HISTORY_SLOTS) {
            history.removeFirst();
        }
        history.add(r);
    }

    private static void setBits(byte[] r, int pos, int count, int value) {
        for (int i = 0; i < count; i++) {
            int bit = (value >> (count - 1 - i)) & 1;
            int p = pos + i;
            if (bit == 1) {
                r[p / 8] |= (byte) (0x80 >> (p % 8));
            } else {
                r[p / 8] &= (byte) ~(0x80 >> (p % 8));
            }
        }
    }

    /** 00 C8 LL 00 data 90 00 */
    private static byte[] read(byte[] data) {
        byte[] head = {0x00, (byte) 0xC8, (byte) (data.length + 1), 0x00};
        return concat(concat(head, data), sw(0x9000));
    }

    private static byte[] le(long value, int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = (byte) (value >> (8 * i));
        }
        return b;
    }

    private static long readLe(byte[] b, int offset, int length) {
        long v = 0;
        for (int i = length - 1; i >= 0; i--) {
            v = (v << 8) | (b[offset + i] & 0xFF);
        }
        return v;
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
