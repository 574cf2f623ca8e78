/*
 * Drives a card applet on the SIM through the Open Mobile API SEService and coordinates it with
 * backend services. For reads such as balance, UID, card ID, status, details and history, it sends
 * fixed APDUs to one applet. For key loading, recovery and topup, it opens a second applet,
 * fetches batches of APDUs from the server, runs them in order, and posts the joined results back
 * round after round until the server sends no more. Shared state is the SEService set by connect,
 * two preference keys (a debug breakpoint and the last read UID), and one cache row through
 * MPayCacheDao. topup and confirmTopup write that row; checkLastTopup, recoverTopup and
 * resolveCardId read it. connect must run first, because every channel is opened against the
 * stored seService.
 */
package com.qualenor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.github.sahasbhop.flog.FLog;
import com.qualenor.exception.ApduProcessFailed;
import com.qualenor.exception.BadResultException;
import com.qualenor.exception.CardLockedException;
import com.qualenor.exception.KeyNotLoadException;
import com.qualenor.exception.NoResponseException;
import com.qualenor.exception.NoSimCommandException;
import com.qualenor.exception.NoValueException;
import com.qualenor.exception.QualeNorException;
import com.qualenor.exception.RecoveryLimitException;
import com.qualenor.exception.ServerException;
import com.qualenor.exception.SimConnectException;
import com.qualenor.exception.TopupExceedLimitException;
import com.qualenor.exception.TransmitException;
import com.qualenor.struct.ApduCommand;
import com.qualenor.struct.ApduResponse;
import com.qualenor.struct.CardContentRequest;
import com.qualenor.struct.CardInfo;
import com.qualenor.struct.DesfireTopupRequest;
import com.qualenor.struct.HistoryRecord;
import com.qualenor.struct.LoadKeyRequest;
import com.qualenor.struct.PaymentInfo;
import com.qualenor.struct.RecoveryRequest;
import com.qualenor.struct.ServerResponse;
import com.qualenor.struct.ValidateRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.simalliance.openmobileapi.SEService;

import th.co.zaltefen.mpay.DatabaseManager;
import th.co.zaltefen.mpay.MPayCacheDao;
import th.co.zaltefen.mpay.RabbitCache;
import th.co.zaltefen.mpay.SessionManager;

/**
 * Implements SEService.CallBack so that connect can pass this instance to the SEService
 * constructor and relay serviceConnected to the caller's own callback. The methods that talk to
 * the applet directly are synchronized on the instance. topup, confirmTopup and resolveCardId are
 * not synchronized, but each of their card reads goes through a synchronized reader.
 */
public class RabbitSimManager implements SEService.CallBack {

    /**
     * The type comes from readCardType, which reads the two characters at offsets 23 and 24 of the
     * raw card ID. "23" gives ADULT, "24" gives STUDENT, and anything else, including a raw ID
     * that is too short, gives UNKNOWN.
     */
    public static enum CardType {
        UNKNOWN,
        ADULT,
        STUDENT
    }

    private static RabbitSimManager instance = null;

    /**
     * Lazily creates the single instance. Only the context of the first call is used; contexts
     * passed on later calls are ignored.
     */
    public static RabbitSimManager getInstance(Context context) {
        if (instance == null) {
            instance = new RabbitSimManager(context);
        }
        return instance;
    }

    private Context context;
    private SharedPreferences preferences;
    /**
     * Stays null until connect builds it. isConnected then reports false, and every openChannel
     * call in this class receives this field.
     */
    private SEService seService;
    /**
     * Stored by connect and called from serviceConnected, or called with null when building the
     * service throws.
     */
    private SEService.CallBack callback;
    private MPayCacheDao database;
    private DatabaseManager dbHelper;
    /**
     * Set only while recoverTopup is inside its loadKey fallback. A second KeyNotLoadException in
     * the same chain is then rethrown instead of starting another key load.
     */
    private boolean recoveryLoadingKey = false;

    private RabbitSimManager(Context context) {
        // Keeping the application context means the singleton does not hold the caller's Activity
        // for its whole life.
        this.context = context.getApplicationContext();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.database = new MPayCacheDao();
        this.dbHelper = new DatabaseManager(this.context);
        // Registers the cache DAO as a listener on the database manager, so both are wired
        // together before any cache call below.
        this.dbHelper.addListener(database);
    }

    public boolean isConnected() {
        return seService != null && seService.isConnected();
    }

    /**
     * Reads the card ID only to see what it throws. A CardLockedException gives true. A successful
     * read, or any other QualeNorException, gives false.
     */
    public boolean isCardLocked() {
        try {
            readCardId();
        } catch (QualeNorException e) {
            if (e instanceof CardLockedException) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resets the shared cache row through resetRabbitCache. topup calls this before it writes the
     * new ICCID and amount for the purchase.
     */
    private void clearCache(String uid) {
        database.resetRabbitCache();
    }

    /**
     * Returns whatever string getRabbitSessionId gives for the live card ID. resolveCardId stores
     * that string in the cache as the 13-digit card ID and reformats it.
     */
    private String requestCardId(String msisdn, String email, String cardId) {
        RabbitApiClient api = RabbitApiClient.getInstance(context);
        String response = api.getRabbitSessionId(true, SessionManager.getInstance().getRabbitApiUrl(), msisdn, email, cardId);
        return response;
    }

    /**
     * Turns the stripped balance response into a decimal string such as "123.45", or returns null
     * when the value cannot be converted. The verbose flag is passed in by readBalance, but this
     * body does not read it.
     */
    private String parseBalance(String cardValue, boolean verbose) {
        String balanceText = null;
        try {
            // Hex characters 4 and 5 must be "00" before the value is read; any other pair makes
            // the method return null at once.
            String hstv = cardValue.substring(4, 6);
            if (!hstv.equals("00")) {
                FLog.b("Convert FAILED!! Wrong value");
                return balanceText;
            }

            // Takes the eight hex digits at offsets 6 to 13 and reverses them pair by pair before
            // hexToInt converts them into a whole number of satang.
            String stv = cardValue.substring(6, 14);
            stv = SimCardHelper.reverseHexPairs(stv);
            int balance = CryptoUtil.hexToInt(stv);
            // The satang digits are padded to three, so 5 becomes "0.05" and -120 "-1.20".
            String decimal = CryptoUtil.padLeft("" + Math.abs(balance), 3, true);
            // For 12345 the padded digits are "12345", so integer is "123" and decimal becomes
            // "45", giving "123.45". For -5 the digits pad to "005", so integer is "-0" and the
            // result is "-0.05".
            String integer = (balance < 0 ? "-" : "") + StringUtil.left(decimal, decimal.length() - 2);
            decimal = StringUtil.right(decimal, 2);
            balanceText = integer + "." + decimal;
            FLog.b("Balance: %s", balanceText);
        } catch (Exception e) {
            FLog.m("Error", e);
        }
        return balanceText;
    }

    /**
     * Returns the balance as a float, or 0 when the response cannot be turned into a number.
     * Callers therefore cannot tell an empty card from a failed parse. Exceptions from opening the
     * channel or from transmit are passed on to the caller.
     */
    public synchronized float readBalance()
            throws CardLockedException, KeyNotLoadException, SimConnectException, TransmitException {
        float balance = 0;
        if (!SimCardHelper.openChannel("A0 00 00 00  77 01 07 00  11 00 00 FE  00 00 0A 00", seService)) {
            SimCardHelper.closeChannel();
            throw new SimConnectException();
        }
        String apdu = "80 D2 01 00  00";
        apdu = SimCardHelper.normalizeHex(apdu);
        FLog.b("APDU: %s", apdu);
        ApduResponse apduResponse = SimCardHelper.transmit(apdu, true, false, "00", true, true, "", false, "");
        FLog.b("response: %s", apduResponse.lastResult);

        String resposneHex = apduResponse.lastResult;
        // Drops the last four hex digits, which are the two-byte status word ending every APDU
        // response.
        resposneHex = StringUtil.left(resposneHex, resposneHex.length() - 4);
        // Then drops the first two hex digits, one leading byte, leaving the value field for
        // parseBalance.
        resposneHex = StringUtil.right(resposneHex, resposneHex.length() - 2); // cuts C8
        String balanceText = parseBalance(resposneHex, false);
        // A null from parseBalance leaves balance at 0, and so does a string that Float.parseFloat
        // rejects.
        if (balanceText != null) {
            try {
                balance = Float.parseFloat(balanceText);
            } catch (NumberFormatException e) {
                FLog.n("Error: %s", e.toString());
            }
        }

        SimCardHelper.closeChannel();
        return balance;
    }

    /**
     * Reads the card ID from the applet and hands the stripped hex to CardDataParser.parseCardId.
     * The returned CardInfo supplies value as the usable ID, and raw as the form sent to the
     * server in validation and topup requests.
     */
    private CardInfo readCardId() throws CardLockedException, KeyNotLoadException, SimConnectException, TransmitException {
        FLog.b("ENTER");
        CardInfo result = new CardInfo();
        String aid = "A0 00 00 00  77 01 07 00  11 00 00 FE  00 00 0A 00";
        boolean b = SimCardHelper.openChannel(aid, seService);
        if (!b) {
            SimCardHelper.closeChannel();
            throw new SimConnectException();
        }

        try {
            String apdu = "80 D2 06 00  00";
            apdu = SimCardHelper.normalizeHex(apdu);
            FLog.b("APDU: %s", apdu);
            ApduResponse apduResponse = SimCardHelper.transmit(apdu, true, false, "00", true, true, "", false, "");
            FLog.b("resposne: %s", apduResponse.lastResult);
            String resposneHex = apduResponse.lastResult;
            resposneHex = StringUtil.left(resposneHex, resposneHex.length() - 4);
            String cutC8Result = StringUtil.right(resposneHex, resposneHex.length() - 2);
            CardDataParser cardDataParser = CardDataParser.getInstance();
            result = CardDataParser.parseCardId(cutC8Result);
            FLog.b("Card ID: %s", result.value);
        } finally {
            SimCardHelper.closeChannel();
        }
        FLog.b("EXIT");
        return result;
    }

    /**
     * Reads the card status block. The stripped hex goes through extractChunkData for value, and
     * is also kept unparsed in raw. topup sends value as cardStatus in the validation request.
     */
    private CardInfo readCardStatus(
    ) throws CardLockedException, KeyNotLoadException, SimConnectException, TransmitException {
        FLog.b("ENTER");
        CardInfo result = new CardInfo();
        result.success = false;
        String aid = "A0 00 00 00  77 01 07 00  11 00 00 FE  00 00 0A 00";
        aid = SimCardHelper.normalizeHex(aid);
        boolean b = SimCardHelper.openChannel(aid, seService);
        if (!b) {
            throw new SimConnectException();
        }
        String apdu = "80 D2 05 00  00";
        apdu = SimCardHelper.normalizeHex(apdu);
        FLog.b("APDU: %s", apdu);
        ApduResponse apduResponse = SimCardHelper.transmit(apdu, true, false, "00", true, true, "", false, "");
        FLog.b("Response: %s", apduResponse.lastResult);
        String resposneHex = apduResponse.lastResult;
        resposneHex = StringUtil.left(resposneHex, resposneHex.length() - 4);
        String cutC8Result = StringUtil.right(resposneHex, resposneHex.length() - 2);
        FLog.b("Cut C8: %s", cutC8Result);
        result = CardDataParser.extractChunkData(cutC8Result);
        FLog.b("Result: %s", result.value);
        result.raw = cutC8Result;
        FLog.b("EXIT");
        return result;
    }

    /**
     * Same steps as readCardStatus, but with its own read command. topup sends the extracted value
     * as cardDetails.
     */
    private CardInfo readCardDetails()
            throws CardLockedException, KeyNotLoadException, SimConnectException, TransmitException {
        FLog.b("ENTER");
        CardInfo result = new CardInfo();
        result.success = false;
        String aid = "A0 00 00 00  77 01 07 00  11 00 00 FE  00 00 0A 00";
        aid = SimCardHelper.normalizeHex(aid);
        boolean b = SimCardHelper.openChannel(aid, seService);
        if (!b) {
            throw new SimConnectException();
        }
        String apdu = "80 D2 07 00  00";
        apdu = SimCardHelper.normalizeHex(apdu);
        FLog.b("APDU: %s", apdu);
        ApduResponse apduResponse = SimCardHelper.transmit(apdu, true, false, "00", true, true, "", false, "");
        FLog.b("Response: %s", apduResponse.lastResult);
        String resposneHex = apduResponse.lastResult;
        resposneHex = StringUtil.left(resposneHex, resposneHex.length() - 4);
        String cutC8Value = StringUtil.right(resposneHex, resposneHex.length() - 2);
        FLog.b("Cut C8: %s", cutC8Value);
        result = CardDataParser.extractChunkData(cutC8Value);
        FLog.b("Result: %s", result.value);
        result.raw = cutC8Value;
        FLog.b("EXIT");
        return result;
    }

    /**
     * Derives the card type from the raw card ID. Exceptions from readCardId propagate instead of
     * mapping to UNKNOWN.
     */
    public synchronized CardType readCardType()
            throws CardLockedException, KeyNotLoadException, SimConnectException, TransmitException {
        CardType cardType = CardType.UNKNOWN;
        CardInfo cardId = readCardId();
        // Requiring more than 24 characters guarantees that substring(23, 25) has both characters
        // it needs.
        if (cardId != null && cardId.raw.length() > 24) {
            String result = cardId.raw.substring(23, 25);
            if ("23".equals(result)) {
                cardType = CardType.ADULT;
            } else if ("24".equals(result)) {
                cardType = CardType.STUDENT;
            }
        }
        return cardType;
    }

    /**
     * Reads the card's transaction history into HistoryRecord objects. The record at the end of
     * the returned list is the one checkLastTopup compares against the cache.
     */
    public synchronized ArrayList<HistoryRecord> readHistory()
            throws CardLockedException, KeyNotLoadException, SimConnectException, TransmitException {
        String aid = "A0 00 00 00  77 01 07 00  11 00 00 FE  00 00 0A 00";
        boolean b = SimCardHelper.openChannel(aid, seService);
        if (!b) {
            FLog.n("AID connect Fail !!!!");
            SimCardHelper.closeChannel();
            throw new SimConnectException();
        }

        String apdu = "80 D2 02 00 00";
        apdu = SimCardHelper.normalizeHex(apdu);
        FLog.b("APDU: %s", apdu);
        // The same read command is sent three times on the one open channel. Each response is
        // stripped of its status word and its first byte in the same way.
        ApduResponse apduResponse = apduResponse = SimCardHelper.transmit(apdu, true, false, "00", true, true, "", false, "");
        String resposneHex = apduResponse.lastResult;
        resposneHex = StringUtil.left(resposneHex, resposneHex.length() - 4);
        String c1 = StringUtil.right(resposneHex, resposneHex.length() - 2);
        FLog.b("C1: %s", c1);

        apdu = "80 D2 02 00 00";
        apdu = SimCardHelper.normalizeHex(apdu);
        FLog.b("APDU: %s", apdu);
        apduResponse = apduResponse = SimCardHelper.transmit(apdu, true, false, "00", true, true, "", false, "");
        resposneHex = apduResponse.lastResult;
        resposneHex = StringUtil.left(resposneHex, resposneHex.length() - 4);
        String c2 = StringUtil.right(resposneHex, resposneHex.length() - 2);
        FLog.b("C2: %s", c2);

        apdu = "80 D2 02 00 00";
        apdu = SimCardHelper.normalizeHex(apdu);
        FLog.b("APDU: %s", apdu);
        apduResponse = apduResponse = SimCardHelper.transmit(apdu, true, false, "00", true, true, "", false, "");
        resposneHex = apduResponse.lastResult;
        resposneHex = StringUtil.left(resposneHex, resposneHex.length() - 4);
        String c3 = StringUtil.right(resposneHex, resposneHex.length() - 2);
        FLog.b("C3: %s", c3);

        // The three stripped parts are joined in the order they came back before the chunk data is
        // extracted from the whole.
        String resultHex = c1 + c2 + c3;
        FLog.b("Response = C1+C2+C3 -> Cut C8");
        CardInfo cardInfo = CardDataParser.extractChunkData(resultHex);
        String cutC8Result = cardInfo.value;
        FLog.b("Result: %s", cutC8Result);
        FLog.b("Set data each rows on 32 bytes (64 digits)");
        // The extracted value is cut into 64-hex-digit pieces, 32 bytes each, and each piece is
        // parsed as one history record.
        ArrayList<HistoryRecord> records = CardDataParser.parseRecords(
                CardDataParser.splitIntoChunks(cutC8Result, 64, false), true);
        SimCardHelper.closeChannel();
        return records;
    }

    /**
     * Sends each server-supplied command in list order on whatever channel is open. It builds
     * value as "commandNumber,response,length;" for every command, and the server receives this
     * string back as resimCmd. A command with number "7" answered with "9000" adds "7,9000,4;".
     */
    private CardInfo processApduList(ArrayList<ApduCommand> packageAPDU
    ) throws CardLockedException, KeyNotLoadException, TransmitException {
        FLog.b("ENTER");
        CardInfo result = new CardInfo();
        String all_num_cmd = "";
        // A debug preference. When it is set and matches a command's trimmed number, the batch
        // stops before that command is sent.
        String breakPoint = preferences.getString("com.qualenor.pref_breakpoint", "");
        for (int i = 0; i < packageAPDU.size(); i++) {
            ApduCommand apdu = packageAPDU.get(i);
            // The expected response length is appended to the command bytes to form the APDU
            // actually transmitted.
            String sendAPDU = apdu.apdu + apdu.dataLength;
            FLog.b("Index: %d", i);
            FLog.b(">> num_cmd: %s", apdu.commandNumber);
            FLog.b(">> apdu: %s", apdu.apdu);
            FLog.b(">> data_length: %s", apdu.dataLength);

            // DEBUG ONLY!!! - force stop
            if (breakPoint != null && breakPoint.trim().length() > 0) {
                // Stopping here returns success false with value left unset. Callers treat that as
                // a failed batch; none of the remaining commands is sent.
                if (apdu.commandNumber != null && apdu.commandNumber.trim().equals(breakPoint)) {
                    FLog.b("Force stop at command number: %s", apdu.commandNumber);
                    result.success = false;
                    return result;
                }
            }

            ApduResponse apduResponse = null;
            String status = null;
            String full_value = null;
            // An empty or "00" length marks a command sent without expecting response data. The
            // inverse of this flag is passed to transmit.
            boolean noResponse = (apdu.dataLength.equals("") || apdu.dataLength.equals("00"));
            all_num_cmd += apdu.commandNumber + ",";
            apduResponse = SimCardHelper.transmit(sendAPDU, true, !noResponse, apdu.dataLength, true, true, "", false, "");
            status = apduResponse.lastSw;
            full_value = apduResponse.lastResult;
            // For a "00" length command, a response with data before a trailing "9000" is reported
            // as just "9000". Only the status word is then returned to the server.
            if ("00".equals(apdu.dataLength)&& full_value != null && full_value.endsWith("9000") && !full_value.equals("9000")) {
                full_value = "9000";
            }
            FLog.b("Response:-");
            FLog.b(">> status: %s", status);
            FLog.b(">> full_value: %s", full_value);
            // The reported length counts hex characters, so "9000" is recorded as 4.
            all_num_cmd += full_value + "," + full_value.length() + ";";
        } // end for-loop
        result.value = all_num_cmd;
        result.success = true;
        FLog.b("EXIT");
        return result;
    }

    /**
     * Asks the server for recovery commands at the given URL and returns the first response whose
     * data holds at least one SIM command.
     */
    private ServerResponse requestRecovery(
            RecoveryRequest recoveryRequest, String url) throws RecoveryLimitException {
        FLog.b("ENTER");
        FLog.b("URL: %s", url);
        ServerResponse serverResponse = null;
        int retryCount = 0;
        boolean success = false;

        // Retries up to 12 times until the server returns SIM commands
        while (retryCount < 12) {
            ++retryCount;
            FLog.b("requestRecovery # %d/%d", retryCount, 12);

            try {
                RabbitApiClient api = RabbitApiClient.getInstance(context);
                serverResponse = api.requestRecovery(recoveryRequest, true, url);
                if (serverResponse != null && serverResponse.data != null && serverResponse.data.simCommands.size() > 0) {
                    FLog.b("Success");
                    success = true;
                    break;
                }
            } catch (NoResponseException e) {
                FLog.n("No response");
            }
        }

        // Twelve empty or failed attempts end in RecoveryLimitException, so a null or command-less
        // response is never returned.
        if (!success) {
            throw new RecoveryLimitException();
        }

        FLog.b("EXIT");
        return serverResponse;
    }

    /**
     * Runs the server-driven command rounds after the first batch. Each round posts the previous
     * batch's results with request type "04", runs the returned commands, and then recurses.
     * Recursion ends when the server returns no commands, or after the round that follows a
     * non-"00" result code. For codes "00", "00", "05", the third round marks the next one last,
     * and that round runs its commands and returns without posting them.
     */
    private void processSimCommands(CardContentRequest cardContentRequest, String sendType, boolean isLast,
            Set<String> resultCodeList) throws QualeNorException {
        FLog.b("ENTER");
        FLog.b("res_package: %s", cardContentRequest.repackNum);
        FLog.b("res_simcmd: %s", cardContentRequest.resimCmd);
        FLog.b("HTTP reqtype 04");
        RabbitApiClient api = RabbitApiClient.getInstance(context);
        ServerResponse serverResponse = api.requestCardData(cardContentRequest, "04", false,
                SessionManager.getInstance().getBssUrl());
        String resultCode = serverResponse.data.resultCode;
        // Removing before adding moves a repeated code to the end of the ordered set. The set
        // therefore lists codes in the order of their latest round.
        if (resultCodeList != null) {
            resultCodeList.remove(resultCode);
            resultCodeList.add(resultCode);
        }
        FLog.b("result code: %s", resultCode);
        FLog.b("simcmd_list (%d): %s", serverResponse.data.simCommands.size(), serverResponse.data.simCommands);
        // An empty command list closes the channel and reads the balance only for the log, and
        // then the chain stops.
        if (serverResponse.data.simCommands.size() == 0) {
            FLog.b("No more command");
            FLog.b("res_sim_cmd: " + cardContentRequest.resimCmd);
            FLog.b("Close connection");
            SimCardHelper.closeChannel();
            FLog.b("Check balance");
            FLog.b("balance: %.2f", readBalance());
            return;
        }

        FLog.b("Process APDU list of size: %d", serverResponse.data.simCommands.size());
        CardInfo cardInfo = processApduList(serverResponse.data.simCommands);
        FLog.b("Result: " + cardInfo.success);
        // A failed batch, such as one stopped by the debug breakpoint, ends the whole chain with a
        // plain QualeNorException.
        if (!cardInfo.success) {
            FLog.b("Exit (Exception)");
            throw new QualeNorException();
        }

        // The package number returned by the server is sent back as both pckNum and repackNum. The
        // whole response data goes along as detail for the next round.
        CardContentRequest nextRequest = new CardContentRequest();
        String packageNum = serverResponse.data.packageNum;
        nextRequest.pckNum = packageNum;
        nextRequest.repackNum = packageNum;
        nextRequest.detail = serverResponse.data;
        nextRequest.resimCmd = cardInfo.value;
        FLog.b("pcknum: %s", packageNum);
        FLog.b("repacknum: %s", nextRequest.repackNum);
        FLog.b("resimcmd: %s", nextRequest.resimCmd);
        FLog.b("Is last command: %s", isLast);
        // In the round marked last, the commands have already run, but their results are not
        // posted back to the server.
        if (isLast) {
            FLog.b("Exit (Last command)");
            return;
        }

        // Result code "00" means more commands follow; anything else makes the next round the last one
        if (resultCode.equals("00")) {
            FLog.b("Recursive call (not last)");
            processSimCommands(nextRequest, sendType, false, resultCodeList);
        } else {
            FLog.b("Recursive call (the last)");
            processSimCommands(nextRequest, sendType, true, resultCodeList);
        }
        FLog.b("EXIT");
    }

    /**
     * Reports the outcome of a recovered topup to the topup API and logs only the success flag of
     * the reply.
     */
    private void sendTopupStatus(String tranId, String resultCode, boolean isSuccess) {
        FLog.b("Send topup status..");
        RabbitApiClient api = RabbitApiClient.getInstance(context);
        String rabbitApiUrl = SessionManager.getInstance().getRabbitApiUrl();
        ServerResponse response = api.notifyTopupResult(true, rabbitApiUrl, tranId, resultCode, isSuccess);
        FLog.b("Result: %s", response.success);
    }

    /**
     * Checks a purchase against the card and the server, and sends the purchase request. It does
     * not change the card. The caller's custId and mobile must be non-null. The 4,000.00 cap is
     * checked locally before any network call. The returned response must carry a session ID other
     * than "" or "0".
     */
    public ServerResponse topup(float amount, String custId, String mobile) throws BadResultException,
            CardLockedException, KeyNotLoadException, NoValueException, ServerException, SimConnectException,
            TopupExceedLimitException, TransmitException {
        FLog.b("ENTER");
        if (custId == null || mobile == null) {
            FLog.n("Error - No custId/mobile");
            throw new NoValueException();
        }
        // The UID is read first, so a card that cannot be reached fails before the cache is
        // cleared.
        String uid = readUid();
        if (uid == null) {
            FLog.n("Error - Cannot get UID");
            throw new NoValueException();
        }
        FLog.b("Clear cache");
        clearCache(uid);
        String deviceId = DeviceUtil.getDeviceId2(context);
        String iccid = DeviceUtil.getSimSerialNumber2(context);
        // Each read below opens and closes its own channel on the reading applet. They must all
        // finish before the manager applet is opened below.
        CardInfo cardIdInfo = readCardId();
        String cardId = cardIdInfo.value;
        String rawCardId = cardIdInfo.raw;
        CardInfo cardStatus = readCardStatus();
        CardInfo cardDetails = readCardDetails();
        float balance = readBalance();
        // Amounts are compared in whole satang so that float error cannot tip the limit. With a
        // balance of 3600.50 and an amount of 500.00, 360050 plus 50000 gives 410050, which is
        // over 400000, so the exception carries 399.5 as the most that can be added.
        int balanceSatang = Math.round(balance * 100.0F);
        // Balance after top-up may not exceed 4,000.00
        if (Math.round(100.0F * amount) + balanceSatang > 400000) {
            throw new TopupExceedLimitException(4000.0F - balance);
        }

        String aidManager = "A0 00 00 01 51 53 50 41 00 10 00 00 42 53 53 00";
        aidManager = SimCardHelper.normalizeHex(aidManager);
        // From here the manager applet's channel stays open during the server calls. Each exit
        // path below closes it before returning or throwing.
        if (!SimCardHelper.openChannel(aidManager, seService)) {
            SimCardHelper.closeChannel();
            throw new SimConnectException();
        }

        ValidateRequest validateRequest = new ValidateRequest();
        validateRequest.requestType = "06";
        validateRequest.rawCardId = rawCardId;
        validateRequest.deviceToken = SessionManager.getInstance().getDeviceToken();
        validateRequest.clientSecret = SessionManager.getInstance().getClientSecret();
        validateRequest.uid = uid;
        validateRequest.simSerialNumber = iccid;
        validateRequest.cardStatus = cardStatus.value;
        validateRequest.cardDetails = cardDetails.value;
        // The balance goes to the server as a whole number of satang, for example "360050" for
        // 3600.50.
        validateRequest.balance = String.valueOf(balanceSatang);
        String bssUrl = SessionManager.getInstance().getBssUrl();
        RabbitApiClient api = RabbitApiClient.getInstance(context);
        String resultCode = api.requestValidation(validateRequest, true, bssUrl).data.resultCode;
        FLog.b("Result code: %s", resultCode);
        // Any validation code other than "00" aborts before the purchase request. The code is
        // carried in the BadResultException.
        if (!resultCode.equals("00")) {
            FLog.n("Error - Validation failed");
            SimCardHelper.closeChannel();
            throw new BadResultException(resultCode);
        }

        PaymentInfo paymentInfoRequest = new PaymentInfo();
        paymentInfoRequest.requestType = "02";
        paymentInfoRequest.deviceToken = SessionManager.getInstance().getDeviceToken();
        paymentInfoRequest.clientSecret = SessionManager.getInstance().getClientSecret();
        paymentInfoRequest.uid = uid;
        paymentInfoRequest.simSerialNumber = iccid;
        paymentInfoRequest.cardId = cardId;
        paymentInfoRequest.amount = String.format("%.2f", amount);
        paymentInfoRequest.deviceId = deviceId;
        FLog.b("Send topup request..");
        String rabbitApiUrl = SessionManager.getInstance().getRabbitApiUrl();
        ServerResponse serverResponse = api.requestPurchase(paymentInfoRequest, true, rabbitApiUrl, custId, mobile);
        if (!serverResponse.success) {
            FLog.n("Error - Request failed");
            SimCardHelper.closeChannel();
            throw new ServerException(serverResponse);
        }

        // The server's productAmount is cached with the ICCID for checkLastTopup. A missing or
        // unparseable amount is only logged, and the topup goes on.
        String amountText = serverResponse.data.productAmount;
        try {
            float cachedAmount = Float.parseFloat(amountText);
            FLog.b("Caching..");
            FLog.b(">> cache iccid: %s", iccid);
            FLog.b(">> cache amount: %.2f", cachedAmount);
            RabbitCache cache = database.getRabbitCache();
            cache.setIccid(iccid);
            cache.setAmount(cachedAmount);
            int rowCount = database.updateRabbitCache(cache);
            FLog.b("Updated: %d rows", rowCount);
        } catch (Exception e) {
            FLog.n("Error: %s", e.toString());
        }

        if (serverResponse.data.sessionId.equals("") || serverResponse.data.sessionId.equals("0")) {
            FLog.n("Error - Invalid Session ID");
            SimCardHelper.closeChannel();
            throw new BadResultException(serverResponse.data.sessionId);
        }
        SimCardHelper.closeChannel();
        FLog.b("EXIT");
        return serverResponse;
    }

    /**
     * Forwards the transaction ID, result code and success flag of an earlier response to the
     * topup-result API. Any exception, including a null argument, is logged and not thrown.
     */
    public void requestTopupStatus(ServerResponse prevServerResponse) {
        FLog.b("ENTER");
        try {
            FLog.b("Request topup status..");
            RabbitApiClient api = RabbitApiClient.getInstance(context);
            String rabbitApiUrl = SessionManager.getInstance().getRabbitApiUrl();
            api.notifyTopupResult(true, rabbitApiUrl,
                    prevServerResponse.data.tranId,
                    prevServerResponse.data.resultCode,
                    prevServerResponse.success);
        } catch (Exception e) {
            FLog.n("Error: %s", e.toString());
        }
        FLog.b("EXIT");
    }

    /**
     * Passes the email, MSISDN and transaction ID of an earlier response to getTransactionInfo.
     * Failures are only logged.
     */
    public void sendEducateAlert(ServerResponse prevServerResponse, String msisdn, String email) {
        FLog.b("ENTER");
        try {
            FLog.b("Request alert educate mcash..");
            RabbitApiClient api = RabbitApiClient.getInstance(context);
            String rabbitApiUrl = SessionManager.getInstance().getRabbitApiUrl();
            api.getTransactionInfo(true, rabbitApiUrl, email, msisdn,
                    prevServerResponse.data.tranId);
        } catch (Exception e) {
            FLog.n("Error: %s", e.toString());
        }
        FLog.b("EXIT");
    }

    /**
     * Reads the UID from the reading applet. Unlike the other reads, only the status word is
     * stripped here, and no leading byte is removed.
     */
    public synchronized String readUid()
            throws CardLockedException, KeyNotLoadException, SimConnectException, TransmitException {
        String aid = "A0 00 00 00  77 01 07 00  11 00 00 FE  00 00 0A 00";
        boolean b = SimCardHelper.openChannel(aid, seService);
        if (b == false) {
            SimCardHelper.closeChannel();
            throw new SimConnectException();
        }
        String apdu = "80 CF 8A 00 00";
        apdu = SimCardHelper.normalizeHex(apdu);
        FLog.b("APDU: %s", apdu);
        ApduResponse apduResponse = SimCardHelper.transmit(apdu, true, false, "00", true, true, "", false, "");
        FLog.b("Response: %s", apduResponse.lastResult);
        String resposneHex = apduResponse.lastResult;
        resposneHex = StringUtil.left(resposneHex, resposneHex.length() - 4);
        String uid = resposneHex;

        FLog.b("UID: %s", uid);
        // Save uid for future recovery.
        SharedPreferences.Editor editor = preferences.edit();
        // The UID saved under this key is what recoverTopup sends when a live UID read fails.
        editor.putString("com.qualenor.pref_recovery_uid", uid);
        editor.apply();
        FLog.b("UID cached");

        SimCardHelper.closeChannel();

        return uid;
    }

    /**
     * Tells whether the card's latest history record matches the cached topup. All five checks
     * must pass: the SIM ICCID, the fixed service provider code "43", the topup transaction code,
     * the amount and the exact timestamp. An empty history gives false.
     */
    @SuppressLint("SimpleDateFormat")
    public boolean checkLastTopup()
            throws CardLockedException, KeyNotLoadException, SimConnectException, TransmitException {

        FLog.b("ENTER");

        boolean success = false;
        ArrayList<HistoryRecord> records = readHistory();
        if (records.isEmpty()) {
            FLog.b("EXIT (No history)");
            return false;
        }

        // Only the record at the end of the list is compared; earlier records are ignored.
        HistoryRecord record = records.get(records.size() - 1);
        if (record != null) {
            String serviceProviderValue = record.placeCode;
            String transactionIdValue = record.transTypeCode;
            String amountValue = record.amount;
            long datetimeValue = record.timestamp;
            final String YES = "OK";
            final String NO = "NOT OK";
            FLog.b("Last history record:-");
            FLog.b(">> Service provider ID: %s", serviceProviderValue);
            FLog.b(">> Transaction ID: %s", transactionIdValue);
            FLog.b(">> amount: %s", amountValue);
            FLog.b(">> datetime: %d", datetimeValue);

            RabbitCache cache = database.getRabbitCache();
            // A missing cached ICCID becomes "", so it can never equal a real SIM serial, and the
            // ICCID check then fails.
            String iccidCache = (cache.getIccid() == null) ? "" : cache.getIccid();
            long tx_datetime = cache.getTxDatetime();
            float amountCache = cache.getAmount();
            FLog.b("Get cache values:-");
            FLog.b(">> cache iccid: %s", iccidCache);
            FLog.b(">> cache tx_datetime: %d", tx_datetime);
            FLog.b(">> cache amount: %.2f", amountCache);

            FLog.b("Comparing..");
            String simSerialNumber =
                    DeviceUtil.getSimSerialNumber2(context);
            boolean isSimMatched = (simSerialNumber != null && simSerialNumber.equals(iccidCache));
            FLog.b(">> ICCID: %s", (isSimMatched ? YES : NO));

            boolean isServiceProviderMatched = "43".equals(serviceProviderValue);
            FLog.b(">> Service Provider ID: %s", (isServiceProviderMatched ? YES : NO));

            boolean isTranIdMatched = TransactionId.TOPUP.getCode().equals(transactionIdValue);
            FLog.b(">> Transaction ID: %s", (isTranIdMatched ? YES : NO));

            // The cached float is formatted with two decimals before comparing strings, so a
            // cached 100.0 matches a record amount of "100.00" but not "100.0".
            boolean isAmountMatched = amountValue.equals(String.format("%.2f", amountCache));
            FLog.b(">> Top Up Amount: %s", (isAmountMatched ? YES : NO));

            // The record timestamp must equal the cached milliseconds exactly. The cache holds 0
            // when confirmTopup could not parse the server's date, or after recoverTopup cleared
            // it for a changed SIM.
            boolean isDatetimeMatched = (datetimeValue == tx_datetime);
            FLog.b(">> Transaction Date-Time: %s", (isDatetimeMatched ? YES : NO));

            success = isSimMatched && isServiceProviderMatched && isTranIdMatched && isAmountMatched && isDatetimeMatched;
            FLog.b("isSuccess: %s", success);
        }
        FLog.b("EXIT");
        return success;
    }

    /**
     * Loads the key onto the card. It reads the UID, opens the manager applet, sends a type "01"
     * request with device details, runs the returned commands, and follows up through
     * processSimCommands. A card found locked at any step before the final balance read switches
     * to recoverTopup.
     */
    public synchronized void loadKey(
            String msisdn, String email, OnRabbitStateChangeListener listener)
            throws QualeNorException {
        FLog.b("ENTER");
        try {
            String uid = readUid();
            // Returning quietly on a null UID leaves the caller with no exception and no key
            // loaded.
            if (uid == null) {
                FLog.n("Exit (Cannot get UID)");
                return;
            }

            FLog.b("Select AID Manager");
            String aidManager = "A0 00 00 01 51 53 50 41 00 10 00 00 42 53 53 00";
            aidManager = SimCardHelper.normalizeHex(aidManager);
            boolean b = SimCardHelper.openChannel(aidManager, seService);
            if (!b) {
                SimCardHelper.closeChannel();
                throw new SimConnectException();
            }

            // 1 - Request
            String networkState = DeviceUtil.getNetworkState(context);

            LoadKeyRequest request = new LoadKeyRequest();
            request.requestType = "01";
            request.deviceToken = SessionManager.getInstance().getDeviceToken();
            request.clientSecret = SessionManager.getInstance().getClientSecret();
            request.uid = uid;
            request.networkState = networkState;
            request.simSerialNumber = DeviceUtil.getSimSerialNumber2(context);
            request.buildDisplay = DeviceUtil.getBuildDisplay();
            request.deviceModel = DeviceUtil.getDeviceModel();
            request.deviceId = DeviceUtil.getDeviceId2(context);
            request.radioVersion = DeviceUtil.getRadioVersion();

            FLog.b("BSS load key");
            RabbitApiClient api = RabbitApiClient.getInstance(context);
            String sendType = "01";
            ServerResponse serverResponse = api.requestLoadKey(request, true, SessionManager.getInstance().getBssUrl());
            ArrayList<ApduCommand> packageAPDU = serverResponse.data.simCommands;
            FLog.b("Process APDU list of size: %d", packageAPDU.size());
            // A response with no commands closes the channel and raises NoSimCommandException
            // instead of posting an empty result.
            if (packageAPDU.size() == 0) {
                SimCardHelper.closeChannel();
                throw new NoSimCommandException();
            }

            // 2 - Response
            CardInfo cardInfo = processApduList(packageAPDU);
            // A failed first batch returns without an exception, so callers cannot tell this from
            // a completed key load.
            if (!cardInfo.success) {
                FLog.b("Exit (Bad result)");
                SimCardHelper.closeChannel();
                return;
            }

            // The chained assignment gives pckNum and repackNum the same package number from the
            // load-key response.
            CardContentRequest cardContentRequest = new CardContentRequest();
            cardContentRequest.repackNum =
                    cardContentRequest.pckNum = serverResponse.data.packageNum;
            cardContentRequest.detail = serverResponse.data;
            cardContentRequest.resimCmd = cardInfo.value;

            FLog.b("Send SIM command (01)");
            // A null code set is passed because result codes from key loading are not collected.
            processSimCommands(cardContentRequest, sendType, false, null);

            SimCardHelper.closeChannel();

            FLog.b("Try get balance..");
            // The balance is read only for the log; its value is not returned.
            float balance = readBalance();
            FLog.b("balance: %.2f", balance);
        } catch (CardLockedException e) {
            FLog.n("Found card locked!!");
            SimCardHelper.closeChannel();
            // recover
            FLog.n("Recovery..");
            // recoverTopup can itself call loadKey again on KeyNotLoadException, but only once per
            // chain; a second KeyNotLoadException there is thrown.
            recoverTopup(msisdn, email, listener);
        }
        FLog.b("EXIT");
    }

    // Retries until a card ID is read, recovering a locked card or loading the key when needed
    public synchronized String waitForCardId(String msisdn, String email, OnRabbitStateChangeListener listener)
            throws QualeNorException {
        // Calls back through recoverTopup and loadKey, which can themselves call back into
        // loadKey. Java monitors are reentrant, so these synchronized calls on the same instance
        // do not block each other.
        String cardId = null;
        CardInfo cardInfo = null;
        // Three reads at most: a card that still reports locked or key not loaded after a
        // recovery or key load, or keeps returning an empty ID, gives NoValueException.
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                cardInfo = readCardId();
                if (cardInfo != null) {
                    cardId = cardInfo.value;
                    // A blank ID is not an error here; it only moves on to the next of the three
                    // reads.
                    if (cardId != null && cardId.trim().length() > 0) {
                        if (listener != null) {
                            listener.onStateChanged(OnRabbitStateChangeListener.TopupState.NORMAL);
                        }
                        break;
                    }
                }
            } catch (QualeNorException e) {
                FLog.n("Error: %s", e.toString());
                // After recovery or key loading the loop reads again. The read that follows is the
                // real test of whether the card is usable.
                if (e instanceof CardLockedException) {
                    FLog.n("Card locked -> Recovery");
                    if (listener != null) {
                        listener.onStateChanged(OnRabbitStateChangeListener.TopupState.RECOVERY);
                    }
                    recoverTopup(msisdn, email, listener);
                } else if (e instanceof KeyNotLoadException) {
                    FLog.n("Key not loaded -> Load key");
                    if (listener != null) {
                        listener.onStateChanged(OnRabbitStateChangeListener.TopupState.LOAD_KEY);
                    }
                    loadKey(msisdn, email, listener);
                } else {
                    // Any other card or transport failure ends the retries at once and reaches the
                    // caller unchanged.
                    throw e;
                }
            }
        }
        if (cardId == null || cardId.trim().length() == 0) {
            throw new NoValueException();
        }
        return cardId;
    }

    /**
     * Returns the 13-digit card ID formatted as four groups, or null when it cannot be found. The
     * live 12-digit ID decides whether the cached 13-digit ID can be reused. Otherwise a fresh one
     * is requested and both IDs are written to the cache.
     */
    public String resolveCardId(String msisdn, String email, OnRabbitStateChangeListener listener)
            throws QualeNorException {

        String cardId_13 = null;
        String cardIdCache = null;
        String cardId13Caache = null;
        String cardId = null;
        RabbitCache cache = database.getRabbitCache();
        cardIdCache = cache.getCardId12();
        cardId13Caache = cache.getCardId13();
        try {
            cardId = waitForCardId(msisdn, email, listener); // listener can be null
            // The cached 13-digit ID is used only when the live ID equals the cached 12-digit ID
            // and the cached 13-digit value is not blank.
            if (cardId != null && cardId.equals(cardIdCache)) {
                if (cardId13Caache != null && cardId13Caache.trim().length() > 0) {
                    FLog.b("Use cache card ID");
                    cardId_13 = cardId13Caache;
                }
            }
            if (cardId_13 == null || cardId_13.trim().length() == 0) {
                FLog.b("Request 13 digits card ID");
                // Whatever string requestCardId returns is cached, even an empty one, together
                // with the live ID it belongs to.
                cardId_13 = requestCardId(msisdn, email, cardId);

                cache.setCardId12(cardId);
                cache.setCardId13(cardId_13);

                int rowCount = database.updateRabbitCache(cache);
                FLog.b("Updated: %d rows", rowCount);
            }
        } catch (QualeNorException e3) {
            FLog.n("Error: %s", e3.toString());
        }

        // reformat [CardId13]
        if (cardId_13 != null && cardId_13.length() == 13) {
            // Only a result of exactly 13 characters is regrouped; "1234567890123" becomes "123 4
            // 56789012 3". Other lengths are returned as they are.
            cardId_13 = String.format("%s %s %s %s", cardId_13.substring(0, 3), cardId_13.substring(3, 4), cardId_13.substring(4, 12), cardId_13.substring(12, 13));
        }
        return cardId_13;
    }

    /**
     * Asks the server for recovery commands, runs them, and reports the topup outcome. The UID
     * comes from the card or from the saved preference, and the trace ID and time from the cache.
     */
    @SuppressLint("SimpleDateFormat")
    public synchronized void recoverTopup(
            String msisdn, String email, OnRabbitStateChangeListener listener) throws QualeNorException {
        FLog.b("ENTER");
        String uidCard = null;
        String uidCache = null;
        String iccidCache = null;
        String traceIdCache = null;
        long dateCache = 0;
        String tranIdCache = null;

        try {
            uidCard = readUid();
            FLog.b("UID: %s", uidCard);
        } catch (QualeNorException e) {
            FLog.n("Error: %s", e.toString());
        }
        // The saved UID is looked up only when the live read failed. At most one of uidCard and
        // uidCache is therefore set.
        if (uidCard == null) {
            uidCache = preferences.getString("com.qualenor.pref_recovery_uid", null);
            FLog.b("UID (cached): %s", uidCache);
        }
        RabbitCache cache = database.getRabbitCache();
        // Null cache fields become "" so that the comparisons and requests below never see null.
        iccidCache = (cache.getIccid() == null) ? "" : cache.getIccid();
        tranIdCache = (cache.getTranId() == null) ? "" : cache.getTranId();
        traceIdCache = (cache.getTraceId() == null) ? "" : cache.getTraceId();
        dateCache = cache.getTxDatetime();
        FLog.b("Get caching value..");
        FLog.b(">> cache iccid: %s", iccidCache);
        FLog.b(">> cache tran_id: %s", tranIdCache);
        FLog.b(">> cache trace_id: %s", traceIdCache);
        FLog.b(">> cache tx_datetime: %d", dateCache);

        try {
            String iccid = DeviceUtil.getSimSerialNumber2(context);
            boolean isSimOwnerChange = !(iccid != null && iccid.equals(iccidCache));
            FLog.b("iccid: %s vs %s = %s", iccid, iccidCache, (isSimOwnerChange ? "NOT MATCHED" : "MATCHED"));

            // A SIM whose ICCID differs from the cached one, or a cache with no ICCID, resets the
            // trace ID to "0" and the time to 0. The server then gets no trace data tied to
            // another SIM.
            if (isSimOwnerChange) {
                traceIdCache = "0";
                dateCache = 0;
                FLog.b("update cache trace_id: %s", traceIdCache);
                FLog.b("update cache tx_datetime: %d", dateCache);
            }
            // A trace ID that is still empty is also sent as "0".
            if (TextUtils.isEmpty(traceIdCache)) {
                traceIdCache = "0";
                FLog.b("update cache trace_id: %s", traceIdCache);
            }

            FLog.b("Select AID Manager");
            String aidManager = "A0 00 00 01 51 53 50 41 00 10 00 00 42 53 53 00";
            FLog.b(">> %s", aidManager);
            aidManager = SimCardHelper.normalizeHex(aidManager);
            boolean b = SimCardHelper.openChannel(aidManager, seService);
            if (!b) {
                SimCardHelper.closeChannel();
                throw new SimConnectException();
            }

            // 1 - Request
            RecoveryRequest recoveryRequest = new RecoveryRequest();
            recoveryRequest.requestType = "05";
            recoveryRequest.deviceToken = SessionManager.getInstance().getDeviceToken();
            recoveryRequest.clientSecret = SessionManager.getInstance().getClientSecret();
            // Prefers the saved UID, which is set only when the live read failed, then the live
            // UID, and finally "".
            recoveryRequest.uid = (uidCache != null) ? uidCache : ((uidCard != null) ? uidCard : "");
            recoveryRequest.traceId = traceIdCache;
            // A time of 0 formats as the epoch instant, shown in the device's default time zone.
            recoveryRequest.txDatetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(dateCache));
            recoveryRequest.networkState = DeviceUtil.getNetworkState(context);
            recoveryRequest.simSerialNumber = DeviceUtil.getSimSerialNumber2(context);
            recoveryRequest.buildDisplay = DeviceUtil.getBuildDisplay();
            recoveryRequest.deviceModel = DeviceUtil.getDeviceModel();
            recoveryRequest.deviceId = DeviceUtil.getDeviceId2(context);
            recoveryRequest.radioVersion = DeviceUtil.getRadioVersion();

            ServerResponse serverResponse = null;

            FLog.b("Request recovery (Primary URL)..");
            // The BSS URL and then the secondary BSS URL are passed as the url argument of
            // requestRecovery.
            serverResponse = requestRecovery(recoveryRequest, SessionManager.getInstance().getBssUrl());
            ArrayList<ApduCommand> packageAPDU = null;
            if (serverResponse != null && serverResponse.data != null) {
                packageAPDU = serverResponse.data.simCommands;
                FLog.b("APDUs count: %d", packageAPDU.size());
            }
            if (packageAPDU == null || packageAPDU.size() == 0) {
                FLog.b("Request recovery (Secondary URL)..");
                serverResponse = requestRecovery(recoveryRequest, SessionManager.getInstance().getBssSecondaryUrl());
                if (serverResponse != null && serverResponse.data != null) {
                    packageAPDU = serverResponse.data.simCommands;
                    FLog.b("APDUs count: %d", packageAPDU.size());
                }
            }
            if (packageAPDU == null || packageAPDU.size() == 0) {
                SimCardHelper.closeChannel();
                throw new NoSimCommandException();
            }
            final String resultCode = (serverResponse == null) ? null : serverResponse.data.resultCode;
            FLog.b("Result code: %s", resultCode);
            // The result code is taken from the recovery response before the command rounds begin.
            // That code, not a later one, goes into the topup status report.
            CardInfo result = processApduList(packageAPDU);
            if (!result.success) {
                SimCardHelper.closeChannel();
                throw new ApduProcessFailed();
            }

            // Package numbers and command results are handed on as in loadKey. The recovery
            // response data goes along as detail.
            CardContentRequest cardContentRequest = new CardContentRequest();
            cardContentRequest.repackNum =
                    cardContentRequest.pckNum = serverResponse.data.packageNum;
            cardContentRequest.detail = serverResponse.data;
            cardContentRequest.resimCmd = result.value;

            FLog.b("Send SIM Command");
            String sendType = "05";
            processSimCommands(cardContentRequest, sendType, false, null);

            boolean isSuccess = false;
            // tranIdCache is at least "" after the cache read above, so checkLastTopup always runs
            // and its result becomes the success flag.
            if (tranIdCache != null) {
                FLog.b("Check cache information");
                isSuccess = checkLastTopup();
            }
            FLog.b("Send Topup status: %s", isSuccess ? "SUCCESS" : "FAILED");
            // The cached transaction ID is reported with the recovery result code and the history
            // comparison, even when that ID is "".
            sendTopupStatus(tranIdCache, resultCode, isSuccess);

            SimCardHelper.closeChannel();

            FLog.b("Try read balance..");
            float balance = readBalance();
            FLog.b("balance: %.2f", balance);
        } catch (KeyNotLoadException e12) {
            FLog.n("Key not loaded -> Load key");
            if (recoveryLoadingKey) {
                throw e12;
            }
            recoveryLoadingKey = true;
            try {
                loadKey(msisdn, email, listener);
            } finally {
                recoveryLoadingKey = false;
            }
        } catch (RecoveryLimitException e) {
            FLog.n("Retry limit (%d times) has reached", 12);
            SimCardHelper.closeChannel();
            throw e;
        }
        FLog.b("EXIT");
    }

    // This method does the following three tasks
    // 1) sends the payment information
    // 2) caches the transaction data of the response
    // 3) requests the Desfire topup and runs its SIM commands
    public ServerResponse confirmTopup(
            String msisdn,
            String email,
            String productCode,
            String transportCode,
            String transportSerial,
            String ref1,
            OnRabbitStateChangeListener listener
    ) throws QualeNorException {
        // Reads the UID and card ID first. Each read opens and closes its own reading channel
        // before the manager applet is opened below.
        String uid = readUid();
        if (uid == null) {
            FLog.n("Error (Cannot get UID)");
            throw new NoValueException();
        }
        String deviceId = DeviceUtil.getDeviceId2(context);
        String iccid = DeviceUtil.getSimSerialNumber2(context);
        CardInfo cardIdInfo = readCardId();
        String cardId = cardIdInfo.value;
        String rawCardId = cardIdInfo.raw;

        //-------------------------------------//
        //--- Select AID Manager
        //-------------------------------------//
        String aidManager = "A0 00 00 01 51 53 50 41 00 10 00 00 42 53 53 00";
        aidManager = SimCardHelper.normalizeHex(aidManager);

        // From here the manager channel stays open until the command rounds finish or one of the
        // error paths below closes it.
        if (!SimCardHelper.openChannel(aidManager, seService)) {
            SimCardHelper.closeChannel();
            throw new SimConnectException();
        }

        //-------------------------------------//
        //--- 02 (POST Payment Information)
        //-------------------------------------//
        PaymentInfo paymentInfoRequest = new PaymentInfo();
        paymentInfoRequest.cardId = cardId;
        paymentInfoRequest.uid = uid;
        paymentInfoRequest.simSerialNumber = iccid;
        paymentInfoRequest.transportCode = transportCode;
        paymentInfoRequest.transportSerial = transportSerial;

        FLog.b("Send topup confirm..");
        if (listener != null) {
            listener.onStateChanged(OnRabbitStateChangeListener.TopupState.SEND_TOPUP_CONFIRM);
        }
        RabbitApiClient api = RabbitApiClient.getInstance(context);
        String rabbitApiUrl = SessionManager.getInstance().getRabbitApiUrl();
        // This call's response is what the method returns in the end, after its success flag,
        // resultCode and data.resultCode are replaced by the later topup and command results.
        ServerResponse responseData = api.requestPaymentInfo(
                paymentInfoRequest, true, rabbitApiUrl, email, productCode, msisdn, ref1);

        //-------------------------------------//
        //---Cache Tran_id, Trace_id and tx_datetime
        //-------------------------------------//
        boolean isFinished = responseData.success;
        // A failed payment request closes the channel and throws before anything is cached or sent
        // to the card.
        if (!isFinished) {
            FLog.n("Error (request failed)");
            SimCardHelper.closeChannel();
            throw new ServerException(responseData);
        }
        try {
            String tranId = responseData.data.tranId;
            String traceId = responseData.data.traceId;
            String txDatetime = responseData.data.txnDateTime;

            // A missing or unparseable date leaves 0 in the cache. checkLastTopup then fails its
            // time check unless the history record's time is also 0.
            long dateTimeLong = 0;
            final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
            try {
                SimpleDateFormat formatter = new SimpleDateFormat(DATE_TIME_FORMAT, java.util.Locale.ENGLISH);
                Date dateFormat = formatter.parse(txDatetime);
                dateTimeLong = dateFormat.getTime();
            } catch (ParseException e) {
                FLog.b("date-time parsing failed: %s", e.toString());
            }

            FLog.b("Caching..");
            FLog.b(">> cache iccid: %s", iccid);
            FLog.b(">> cache tran_id: %s", tranId);
            FLog.b(">> cache trace_id: %s", traceId);
            FLog.b(">> cache tx_datetime: %s", txDatetime);

            // These cached values are what recoverTopup and checkLastTopup read if the command
            // rounds below are interrupted.
            RabbitCache cache = database.getRabbitCache();
            cache.setIccid(iccid);
            cache.setTranId(tranId);
            cache.setTraceId(traceId);
            cache.setTxDatetime(dateTimeLong);

            int rowCount = database.updateRabbitCache(cache);
            FLog.b("Updated: %d rows", rowCount);
        } catch (Exception e) {
            FLog.n("Error: %s", e.toString());
        }

        //-------------------------------------//
        //--- 03 POST Desfire Topup (Get SIM CMD Begin)
        //-------------------------------------//
        String networkState = DeviceUtil.getNetworkState(context);

        DesfireTopupRequest desfireTopupRequest = new DesfireTopupRequest();
        desfireTopupRequest.requestType = "03";
        desfireTopupRequest.deviceToken = SessionManager.getInstance().getDeviceToken();
        desfireTopupRequest.clientSecret = SessionManager.getInstance().getClientSecret();
        // The session ID and transaction time from the payment response tie the following topup
        // request to that payment.
        desfireTopupRequest.sessionId = responseData.data.rabbitSessionId;
        desfireTopupRequest.rawCardId = rawCardId;
        desfireTopupRequest.txDatetime = responseData.data.txnDateTime;
        desfireTopupRequest.networkState = networkState;
        desfireTopupRequest.buildDisplay = DeviceUtil.getBuildDisplay();
        desfireTopupRequest.deviceModel = DeviceUtil.getDeviceModel();
        desfireTopupRequest.deviceId = deviceId;
        desfireTopupRequest.radioVersion = DeviceUtil.getRadioVersion();

        FLog.b("Request Desfire topup..");
        if (listener != null) {
            listener.onStateChanged(OnRabbitStateChangeListener.TopupState.REQUEST_DESFIRE_TOPUP);
        }
        ServerResponse serverResponse = api.requestTopup(desfireTopupRequest, true, SessionManager.getInstance().getBssUrl());
        final String resultCodeBefore = serverResponse.data.resultCode;
        FLog.b("Topup result code: %s", resultCodeBefore);
        // The topup code is copied into the returned data, so callers see it even though the final
        // resultCode field is set separately below.
        responseData.data.resultCode = resultCodeBefore;
        ArrayList<ApduCommand> packageAPDU = serverResponse.data.simCommands;
        FLog.b("Process APDU list of size: %d", packageAPDU.size());
        // A topup response with no commands is an error here, whereas in processSimCommands an
        // empty list just ends the rounds.
        if (packageAPDU.size() == 0) {
            FLog.b("Exit (No sim command)");
            SimCardHelper.closeChannel();
            throw new NoSimCommandException();
        }
        CardInfo cardInfo = processApduList(packageAPDU);
        if (!cardInfo.success) {
            FLog.b("Exit (Bad result)");
            SimCardHelper.closeChannel();
            // The BadResultException carries the batch's value, which stays unset when the debug
            // breakpoint stopped the batch.
            throw new BadResultException(cardInfo.value);
        }
        CardContentRequest cardContentRequest = new CardContentRequest();
        cardContentRequest.repackNum =
                cardContentRequest.pckNum = serverResponse.data.packageNum;
        cardContentRequest.detail = serverResponse.data;
        cardContentRequest.resimCmd = cardInfo.value;

        // A set keeps each code once, placed at its latest round, so the count of rounds is lost.
        Set<String> resultCodeList = new LinkedHashSet<>();
        FLog.b("Start SIM command (03) Begin");
        if (listener != null) {
            listener.onStateChanged(OnRabbitStateChangeListener.TopupState.EXECUTE_SIM_COMMAND);
        }
        // The first batch's own topup code is not in the set; only codes from the rounds run by
        // processSimCommands are judged below.
        processSimCommands(cardContentRequest, "03", false, resultCodeList);
        SimCardHelper.closeChannel();

        FLog.b("All result codes (%d): %s", resultCodeList.size(), resultCodeList);
        String result = null;
        boolean isSuccess = false;
        int counter = 0;
        // Success needs every non-empty code to be "00" or "01" and at least one such code. The
        // result reported is the last code visited, the final round's code unless a bad code stops the loop.
        for (String resultCode : resultCodeList) {
            result = resultCode;
            if ("".equals(resultCode)) {
                continue; // just skip this loop to next
            }
            counter++;
            if (!"00".equals(resultCode) && !"01".equals(resultCode)) {
                isSuccess = false;
                break;
            }
            isSuccess = true;
        }
        // An empty set, or one holding only "", leaves counter at 0 and the topup failed.
        if (!isSuccess && counter == 0) {
            FLog.b("Topup failed from no result code!!");
        }
        FLog.b("Topup result: %s %s", (isSuccess ? "SUCCESS" : "FAILED"), (result != null ? result : ""));
        // The caller reads the outcome from these two fields; the payment response's own success
        // flag was already true to get this far.
        responseData.success = isSuccess;
        responseData.resultCode = result;

        FLog.b("EXIT");
        return responseData;
    }

    /**
     * Called by SEService once it has bound. It logs the service version and passes the service on
     * to the callback given to connect.
     */
    @Override
    public void serviceConnected(SEService service) {
        FLog.b("OMA Version: %s", DeviceUtil.getSeServiceVersion(context));
        if (callback != null) {
            callback.serviceConnected(service);
        }
    }

    /**
     * Only shuts down a connected service. Any Throwable is logged, so callers never see a
     * failure, and seService keeps its reference.
     */
    public void shutdown() {
        try {
            if (seService != null && seService.isConnected()) {
                FLog.b("Shutdown SEService");
                seService.shutdown();
            } else {
                FLog.b("SEService is not connected");
            }
        } catch (Throwable t) {
            FLog.m("Error", t);
        }
    }

    /**
     * Binding is asynchronous. The caller's callback fires later through serviceConnected, and
     * card methods need seService to be connected before they can open channels.
     */
    public void connect(SEService.CallBack callback) {
        FLog.b("Start SEService");
        this.callback = callback;
        try {
            FLog.b("Construct SEService");
            seService = new SEService(context, this);
            FLog.b("Open database");
            // Opening the database here means the cache row can be used by the time the card
            // methods first read it.
            if (dbHelper != null) {
                dbHelper.getDatabase();
            }
        } catch (Throwable t) {
            FLog.m("Error", t);
            // A null service tells the caller that construction failed, so it does not wait for a
            // connection that will never come.
            if (this.callback != null) {
                this.callback.serviceConnected(null);
            }
        }
    }
}
