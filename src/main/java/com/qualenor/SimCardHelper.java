/*
 * Talks to a SIM applet through the SIM Alliance Open Mobile API, holding one logical channel in a
 * static field shared by every method. openChannel must succeed before transmit is used; it closes
 * any previous channel, opens a session on a reader whose name starts with sim and opens the
 * applet by a hex id. transmit sends one hex APDU and may send one follow-up, collecting the
 * answers in an ApduResponse. A locked card or a missing key closes the channel and throws, so it
 * must be reopened.
 */
package com.qualenor;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.github.sahasbhop.flog.FLog;
import com.qualenor.exception.CardLockedException;
import com.qualenor.exception.KeyNotLoadException;
import com.qualenor.exception.SimConnectException;
import com.qualenor.exception.TransmitException;
import com.qualenor.struct.ApduResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

@SuppressLint("DefaultLocale")
public class SimCardHelper {
    /**
     * Null until openChannel first runs and replaced by each openChannel call; transmit uses
     * whatever channel is held here.
     */
    private static Channel channel;

    /**
     * Closes the channel and then its whole session; does nothing when the channel is null or
     * already closed, and errors are only logged.
     */
    public static void closeChannel() {
        try {
            if (channel != null && channel.isClosed() == false) {
                channel.close();

                FLog.l("Channel is closed");

                Session session = channel.getSession();
                if (session != null && session.isClosed() == false) {
                    session.closeChannels();
                    session.close();

                    FLog.l("Session is closed");
                }
            }
        } catch (Exception ex) {
            FLog.m("Error", ex);
        }
    }

    /**
     * Returns true only when a logical channel was opened; any exception is logged and gives
     * false, and a session opened during a failed attempt is closed again.
     */
    public static boolean openChannel(String channelId, SEService seService) {
        boolean result = false;
        Session session = null;
        try {
            // Closing first means a previous channel is released even when this attempt fails.
            closeChannel();

            FLog.l("Open session");
            session = openSession(seService);
            FLog.l("Session is opened");

            channelId = normalizeHex(channelId);
            byte[] appId = CryptoUtil.hexToBytes(channelId);
            FLog.l("Channel: %s", channelId);
            // A null result leaves the static channel null, so a later transmit fails with
            // TransmitException.
            channel = session.openLogicalChannel(appId);
            if (channel == null) {
                FLog.n("Connect FAILED!!");
                result = false;
            } else {
                FLog.l("Channel is opened");
                result = true;
            }
        } catch (Exception ex) {
            FLog.n("Error: %s", ex.toString());
        }

        if (!result && session != null) {
            try {
                session.close();
            } catch (Exception ex) {
                FLog.m("Error", ex);
            }
        }

        return result;
    }

    /**
     * Tries readers in order, using those whose names start with sim in any case, and returns the
     * first session that opens. An IOException moves on to the next reader; if none opens, the
     * last IOException is thrown, or a plain Exception when no such reader raised one.
     */
    private static Session openSession(SEService seService) throws Exception {
        Session session = null;

        Reader[] readers = seService.getReaders();
        IOException processException = null;

        for (int i = 0; i < readers.length; i++) {
            Reader reader = readers[i];
            if (reader != null) {
                String nickname = reader.getName();
                if (!TextUtils.isEmpty(nickname) && nickname.toLowerCase().startsWith("sim")) {
                    try {
                        session = reader.openSession();
                        break;
                    } catch (IOException ex) {
                        processException = ex;
                        FLog.n("Open session failed (readerName: %s) - %s", nickname, ex.toString());
                    }
                }
            }
        }

        if (session == null) {
            throw (processException == null) ? new Exception("Open session failed!") :
                    processException;
        }

        return session;
    }

    /**
     * Null becomes an empty string; otherwise spaces are removed and letters uppercased with
     * Locale.US, e.g. "a0 00 01" becomes "A00001".
     */
    public static String normalizeHex(String hex) {
        if (hex == null) {
            return "";
        }

        try {
            hex = hex.replace(" ", "").toUpperCase(Locale.US);
        } catch (Exception ex) {
            FLog.m("Error", ex);
        }
        return hex;
    }

    /**
     * Reverses the order of two-digit hex pairs after trimming and removing spaces, e.g. "A1B2C3"
     * becomes "C3B2A1"; when CryptoUtil.mod(length, 2) is 1 the result is empty.
     */
    public static String reverseHexPairs(String hex) {
        String result = "";
        try {
            hex = "" + hex;
            hex = hex.trim().replace(" ", "");
        } catch (Exception ex) {
            FLog.m("Error", ex);
            return result;
        }

        if (CryptoUtil.mod(hex.length(), 2) == 1) {
            return result;
        }

        int i = hex.length();
        result = "";
        // Walks back from the end two characters at a time: for length 6, i takes 6, 4 and 2, and
        // the loop stops when j would be -2.
        while (i >= 0) {
            int j = i - 2;
            if (j < 0) {
                break;
            } else {
                try {
                    result += hex.substring(j, i);
                } catch (Exception ex) {
                    FLog.m("Error", ex);
                    break;
                }
                i = j;
            }
        }

        return result;
    }

    /**
     * Sends cmd and at most one follow-up per call, checked in this order: a 61 status with is61
     * set, then a pending data read, then a 6C status with is6C set. The follow-up's answer goes
     * into r2 or r3 and updates lastResult and lastSw. fullResult keeps the first answer, and only
     * it drives the lock and key checks at the end.
     */
    public static ApduResponse transmit(String cmd, boolean is61, boolean isData, String track2Len,
                                        boolean is6C, boolean isSame6C, String cmd6C, boolean
                                                is6FFF, String nameLen) throws
            CardLockedException, KeyNotLoadException, TransmitException {

        boolean success = false;
        ApduResponse response = new ApduResponse();
        try {
            // A null channel throws NullPointerException here and a closed one
            // SimConnectException; the outer catch turns both into TransmitException.
            if (channel.isClosed()) {
                throw new SimConnectException();
            }

            cmd = normalizeHex(cmd);
            byte[] signal = CryptoUtil.hexToBytes(cmd);
            FLog.l("Command: %s", cmd);
            byte[] resultArr = channel.transmit(signal);
            response.fullResult = CryptoUtil.bytesToHex(resultArr);
            response.fullResult = response.fullResult.toUpperCase().trim().replace(" ", "");
            response.lastResult = response.fullResult;
            FLog.l("Full result: %s", response.fullResult);
            if (response.lastResult.length() >= 4) {
                // The status word is the last four hex digits of the answer; shorter answers skip
                // setting sw and lastSw.
                response.sw = StringUtil.right(response.lastResult, 4);
                response.lastSw = response.sw;
            }

            if (isData) {
                // A track2Len of FF means any length; any other value is an expected data length
                // checked against the answer.
                boolean isFixedLength = !"FF".equalsIgnoreCase(track2Len);
                boolean isDataOk = !isFixedLength;

                if (isFixedLength) {
                    FLog.l("Fixed length");
                    // Expects hexToInt(track2Len) data bytes, twice as many hex digits, before the
                    // four-digit status word: track2Len 10, read as 16, needs a 36-character
                    // answer. On a mismatch the state check is skipped and isData stays as passed
                    // in, so the read follows.
                    isDataOk =
                            (CryptoUtil.hexToInt(track2Len) * 2 == (response.lastResult == null ? 0 :
                                    (response.lastResult.length() - 4)));
                    FLog.l("Length matched: %s", isDataOk);
                }

                if (isDataOk) {
                    List<String> states = new ArrayList<String>();

                    // When track2Len is shorter than two characters, the 61 and 6C entries are two
                    // characters long and never pass the length test below.
                    String lenPrefix = (track2Len != null && track2Len.length() >= 2) ?
                            track2Len.substring(0, 2) : "";

                    states.add("9000");
                    states.add("61" + lenPrefix);
                    states.add("6C" + lenPrefix);

                    // data is read only when the response holds nothing but a status word
                    isData = false;
                    for (String state : states) {
                        if (state.length() == 4 && state.equals(response.lastResult)) {

                            isData = true;
                            break;
                        }
                    }

                    if (isData == false) {
                        FLog.l("Skip reading data!");
                    }
                }// if (isDataOk)
            }// if (isData)

            if (is61 && "61".equals(StringUtil.left(response.lastSw, 2))) {
                FLog.l("Check 61");
                // The last two digits of a 61xx status give the length to fetch, e.g. status 6120
                // sends B1C0000020.
                String nextCmd = "B1C00000" + StringUtil.right(response.lastSw, 2);
                nextCmd = normalizeHex(nextCmd);
                signal = CryptoUtil.hexToBytes(nextCmd);
                FLog.l("Command: %s", nextCmd);
                resultArr = channel.transmit(signal);
                response.r2 = CryptoUtil.bytesToHex(resultArr);
                response.r2 = response.r2.toUpperCase().trim().replace(" ", "");
                response.lastResult = response.r2;
                FLog.l("Full result (61): %s", response.r2);
                if (response.lastResult.length() >= 4) {
                    response.sw2 = StringUtil.right(response.lastResult, 4);
                    response.lastSw = response.sw2;
                }
            } else if (isData) {
                FLog.l("Read data");

                String readLen;
                // The read length is track2Len trimmed and uppercased, or FF when it is null or
                // empty.
                if (!TextUtils.isEmpty(track2Len)) {
                    readLen = track2Len.trim().toUpperCase();
                } else {
                    readLen = "FF";
                }

                String nextCmd = "01C00000" + readLen;

                nextCmd = normalizeHex(nextCmd);

                signal = CryptoUtil.hexToBytes(nextCmd);
                FLog.l("Command: %s", nextCmd);
                resultArr = channel.transmit(signal);
                response.r2 = CryptoUtil.bytesToHex(resultArr);
                response.r2 = response.r2.toUpperCase().trim().replace(" ", "");
                response.lastResult = response.r2;
                FLog.l("Full result (read data): %s", response.r2);
                if (response.lastResult.length() >= 4) {
                    response.sw2 = StringUtil.right(response.lastResult, 4);
                    response.lastSw = response.sw2;
                }
            } else if (is6C && "6C".equals(StringUtil.left(response.lastSw, 2))) {
                FLog.l("Check 6C");
                if (isSame6C) {
                    FLog.l("Same APDU before 6C");
                    try {
                        // Keeps the first eight hex digits of the command and appends the length
                        // from the 6C status: cmd 80CA00001F answered 6C10 is resent as
                        // 80CA000010.
                        String nextCmd = StringUtil.left(cmd, 8);
                        nextCmd += StringUtil.right(response.lastSw, 2);
                        nextCmd = normalizeHex(nextCmd);
                        signal = CryptoUtil.hexToBytes(nextCmd);
                        FLog.l("Command: %s", nextCmd);
                        resultArr = channel.transmit(signal);
                        response.r3 = CryptoUtil.bytesToHex(resultArr);
                        response.r3 = response.r3.toUpperCase().trim().replace(" ", "");
                        response.lastResult = response.r3;
                        FLog.l("Full result (6C): %s", response.r3);
                        if (response.lastResult.length() >= 4) {
                            response.sw3 = StringUtil.right(response.lastResult, 4);
                            response.lastSw = response.sw3;
                        }
                    } catch (Exception ex) {
                        FLog.m("Error", ex);
                        throw new TransmitException(ex);
                    }
                } else {
                    FLog.l("Different APDU before 6C");
                    try {
                        // Without isSame6C the follow-up is the caller's cmd6C, normalized the
                        // same way as cmd.
                        String nextCmd = cmd6C + "";
                        nextCmd = normalizeHex(nextCmd);
                        signal = CryptoUtil.hexToBytes(nextCmd);
                        FLog.l("Command: %s", nextCmd);
                        resultArr = channel.transmit(signal);
                        response.r3 = CryptoUtil.bytesToHex(resultArr);
                        response.r3 = response.r3.toUpperCase().trim().replace(" ", "");
                        response.lastResult = response.r3;
                        FLog.l("Full result (6C): %s", response.r3);
                        if (response.lastResult.length() >= 4) {
                            response.sw3 = StringUtil.right(response.lastResult, 4);
                            response.lastSw = response.sw3;
                        }
                    } catch (Exception ex) {
                        FLog.m("Error", ex);
                        throw new TransmitException(ex);
                    }
                }
            }

            success = true;
            response.success = success;
        } catch (Exception exc) {
            FLog.m("Error", exc);
            throw new TransmitException(exc);
        }

        String sw = response.fullResult;
        // Compares the whole first answer, so only an answer of exactly 6985, with no data, closes
        // the channel and throws CardLockedException.
        if ("6985".equals(sw)) {
            closeChannel();
            throw new CardLockedException();
        } else if (cmd.startsWith("80D201") || cmd.startsWith("80D205") || cmd.startsWith
                ("80D206")) {
            // key commands: a 6C answer is retried with length FF, anything but 00C8 means no key

            if (sw.startsWith("6C") && !cmd.endsWith("FF")) {
                // Example: 80D2010010 answered 6C10 is resent as 80D20100FF; since that ends in
                // FF, a second 6C answer is not retried and fails the key check below.
                FLog.j("Retry transmiting..");
                // Replaces the last byte with FF and returns the retry's response.
                cmd = cmd.substring(0, cmd.length() - 2);
                cmd += "FF";
                return transmit(cmd, is61, isData, track2Len, is6C, isSame6C, cmd6C, is6FFF,
                        nameLen);
            } else { // key is not correct
                // An answer starting 00C8 is accepted; any other, including 9000, closes the
                // channel and throws KeyNotLoadException.
                if (sw.startsWith("00C8") == false) {
                    FLog.n("Key is not loaded!!");
                    FLog.n("cmd: %s", cmd);
                    FLog.n("result: %s", sw);

                    closeChannel();
                    throw new KeyNotLoadException();
                }
            }
        }

        return response;
    }// transmit
}// SimCardHelper
