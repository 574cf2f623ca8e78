/*
 * Stand-in for the SIM-card wallet's servers (com.qualenor), state in memory:
 * - the card server (BSS) at /bss and its recovery address /bss2: form POSTs by reqtype, answered
 *   as upper-cased "resultcode=..&sessionid=..&pcknum=..&simcmd=num,apdu,len;..". 06 validates the
 *   card data (type, status, expiry), 03 gives the commands that credit the card for a confirmed
 *   top-up, 01 the key-loading command, 05 the recovery commands (end a lock, and finish a paid
 *   top-up the card has not taken), 04 takes the trace of a package run on the card and closes it.
 *   The commands are the ones the manager applet of the SIM stand-in
 *   (org.simalliance.openmobileapi.SimCard) runs: 80E0 load key, 80E2 credit, 80E4 recover.
 * - the platform's wallet REST methods: check.is.rabbit, check.rabbit.id (13-digit card number:
 *   the card id and a Luhn check digit), rabbit.topup.request (a quote paid from the customer's
 *   mCASH wallet), rabbit.topup.confirm (PIN check, debit, card server session), rabbit.topup.status
 *   (a failed top-up is refunded), alert.educate.mcash, send.email.receipt, and the handset and
 *   location lists (get.rabbit.handsets.file, get.rabbit.location.file) as CSV text.
 * Every customer's wallet starts with WALLET_START satang and has the payment PIN PIN. The card
 * keeps Thai local time, so a credit carries the payment time plus seven hours.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RabbitApi {
    /** The payment PIN of every customer. */
    public static final String PIN = "1234";
    /** What each customer's mCASH wallet holds at first, in satang. */
    public static final long WALLET_START = 500000;
    /** Provider id of top-ups on the card, and the location id of top-ups from the app. */
    static final int TOPUP_PROVIDER = 43, APP_LOCATION = 2;

    private static final String HANDSETS = "model,build,category\nSM-G930F,*,WHITE\nSM-G935F,*,WHITE\n"
            + "SM-J200G,*,BLACK\nGT-I9300,*,BLACK\n";
    private static final String LOCATIONS = "1,Transit,3,T03,Station 3\n1,Transit,7,T07,Station 7\n"
            + "43,mPay,1,MP01,mPay counter\n43,mPay,2,MP02,mPay app\n";

    private static class Account {
        long wallet = WALLET_START;
        String email = "";
        String rabbitId;
    }

    private static class Quote {
        String customerId, rabbitId, uid, tranId;
        long amount, fee;
    }

    private static class Topup {
        String customerId, rabbitId, uid, tranId, traceId, status;
        long amount, total, cardTime;
        boolean applied, refunded;
    }

    private static class Package {
        String number;
        List<String> commands = new ArrayList<>();
        Topup topup;
    }

    private static final Map<String, Account> accounts = new HashMap<>();
    private static final Map<String, Quote> quotes = new HashMap<>();
    /** By card server session (rabbit_session_id). */
    private static final Map<String, Topup> topups = new HashMap<>();
    private static final Map<String, Package> packages = new HashMap<>();
    private static final Map<String, String> receipts = new HashMap<>();
    private static int counter;

    private RabbitApi() {
    }

    public static void register(HttpServer s) {
        s.createContext("/bss", RabbitApi::handleBss);
        s.createContext("/bss2", RabbitApi::handleBss);
        LocalServer.rest("check.is.rabbit", RabbitApi::checkIsRabbit);
        LocalServer.rest("check.rabbit.id", RabbitApi::checkRabbitId);
        LocalServer.rest("rabbit.topup.request", RabbitApi::topupRequest);
        LocalServer.rest("rabbit.topup.confirm", RabbitApi::topupConfirm);
        LocalServer.rest("rabbit.topup.status", RabbitApi::topupStatus);
        LocalServer.rest("alert.educate.mcash", (query, request) -> reply("0000", "Success").toString());
        LocalServer.rest("send.email.receipt", RabbitApi::sendEmailReceipt);
        LocalServer.rest("get.rabbit.handsets.file", (query, request) -> HANDSETS);
        LocalServer.rest("get.rabbit.location.file", (query, request) -> LOCATIONS);
    }

    /** Links a card to a customer, as accepting the wallet's terms does (the /rabbit page). */
    public static synchronized void registerCard(String customerId, String rabbitId) {
        account(customerId).rabbitId = rabbitId;
    }

    /** The customer's mCASH wallet, in satang. */
    public static synchronized long walletBalance(String customerId) {
        return account(customerId).wallet;
    }

    /** The rabbit_result reported for a transaction (SUCCESS or FAILTOPUP), or null. */
    public static synchronized String topupStatus(String tranId) {
        for (Topup t : topups.values()) {
            if (t.tranId.equals(tranId)) {
                return t.status;
            }
        }
        return null;
    }

    /** The address a transaction's receipt was sent to, or null. */
    public static synchronized String receiptEmail(String tranId) {
        return receipts.get(tranId);
    }

    private static Account account(String customerId) {
        return accounts.computeIfAbsent(customerId, k -> new Account());
    }

    private static String next(String prefix) {
        return prefix + (++counter);
    }

    // ---- platform REST ----

    private static synchronized String checkIsRabbit(Map<String, String> query, JSONObject request) throws Exception {
        String rabbitId = request.optString("rabbit_id").replace(" ", "");
        Account account = accounts.get(request.optString("customer_id"));
        boolean linked = account != null && rabbitId.length() > 0 && rabbitId.equals(account.rabbitId);
        return reply("0000", "Success").put("is_rabbit", linked ? "Y" : "N").toString();
    }

    private static synchronized String checkRabbitId(Map<String, String> query, JSONObject request) throws Exception {
        String rabbitId = request.optString("rabbit_id");
        if (!rabbitId.matches("\\d{1,12}")) {
            return reply("1001", "Invalid card").toString();
        }
        String id = String.format("%012d", Long.parseLong(rabbitId));
        return reply("0000", "Success").put("rabbit_id_n", id + luhn(id)).toString();
    }

    private static synchronized String topupRequest(Map<String, String> query, JSONObject request) throws Exception {
        String customerId = request.optString("customer_id");
        long amount = satang(request.optString("amount"));
        if (customerId.isEmpty() || request.optString("mobile_no").isEmpty()
                || request.optString("rabbit_id").isEmpty() || amount <= 0) {
            return reply("1001", "Invalid top-up request").toString();
        }
        Quote quote = new Quote();
        quote.customerId = customerId;
        quote.rabbitId = request.optString("rabbit_id");
        quote.uid = request.optString("uid");
        quote.amount = amount;
        quote.fee = 0;
        if (account(customerId).wallet < quote.amount + quote.fee) {
            return reply("1141", "There is not enough money in your mCASH wallet.").toString();
        }
        quote.tranId = next("T");
        String sessionId = next("S");
        quotes.put(sessionId, quote);
        JSONArray piList = new JSONArray();
        piList.put(new JSONObject().put("seq_num", "1").put("pi_desc", "mCASH"));
        return reply("0000", "Success")
                .put("session_id", sessionId)
                .put("product_amt", baht(quote.amount))
                .put("inc_cust_fee", baht(quote.fee))
                .put("total_amt", baht(quote.amount + quote.fee))
                .put("tran_id", quote.tranId)
                .put("pi_list", piList).toString();
    }

    private static synchronized String topupConfirm(Map<String, String> query, JSONObject request) throws Exception {
        Quote quote = quotes.get(request.optString("session_id"));
        if (quote == null || !quote.customerId.equals(request.optString("customer_id"))) {
            return reply("1201", "The top-up session has expired.").toString();
        }
        if (!PIN.equals(request.optString("pin"))) {
            return reply("1102", "Incorrect PIN.").toString();
        }
        if (!"1".equals(request.optString("seq_num"))) {
            return reply("1202", "Unknown payment instrument.").toString();
        }
        Account account = account(quote.customerId);
        if (account.wallet < quote.amount + quote.fee) {
            return reply("1141", "There is not enough money in your mCASH wallet.").toString();
        }
        quotes.remove(request.optString("session_id"));
        account.wallet -= quote.amount + quote.fee;
        Topup topup = new Topup();
        topup.customerId = quote.customerId;
        topup.rabbitId = quote.rabbitId;
        topup.uid = quote.uid;
        topup.tranId = quote.tranId;
        topup.traceId = next("");
        topup.amount = quote.amount;
        topup.total = quote.amount + quote.fee;
        long now = System.currentTimeMillis() / 1000;
        topup.cardTime = now + 7 * 3600;
        String sessionId = next("R");
        topups.put(sessionId, topup);
        return reply("0000", "Success")
                .put("rabbit_session_id", sessionId)
                .put("trace_id", topup.traceId)
                .put("tran_id", topup.tranId)
                .put("email", account.email)
                .put("txn_date_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(now * 1000)))
                .toString();
    }

    private static synchronized String topupStatus(Map<String, String> query, JSONObject request) throws Exception {
        String tranId = request.optString("tran_id");
        String result = request.optString("rabbit_result");
        for (Topup t : topups.values()) {
            if (t.tranId.equals(tranId)) {
                t.status = result;
                // a payment the card never took goes back to the wallet
                if ("FAILTOPUP".equals(result) && !t.applied && !t.refunded) {
                    t.refunded = true;
                    account(t.customerId).wallet += t.total;
                }
                return reply("0000", "Success").toString();
            }
        }
        return reply("1301", "Unknown transaction.").toString();
    }

    private static synchronized String sendEmailReceipt(Map<String, String> query, JSONObject request) throws Exception {
        String tranId = request.optString("tran_id");
        String email = request.optString("email");
        for (Topup t : topups.values()) {
            if (t.tranId.equals(tranId) && email.contains("@")) {
                receipts.put(tranId, email);
                account(t.customerId).email = email;
                return reply("0000", "Success").toString();
            }
        }
        return reply("1301", "Unknown transaction or address.").toString();
    }

    private static JSONObject reply(String code, String desc) throws Exception {
        return new JSONObject().put("resp_code", code).put("desc", desc);
    }

    // ---- card server ----

    private static void handleBss(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            LocalServer.send(exchange, 200, "text/plain", "");
            return;
        }
        Map<String, String> form = LocalServer.form(LocalServer.body(exchange));
        String reply;
        synchronized (RabbitApi.class) {
            reply = bss(form);
        }
        LocalServer.send(exchange, 200, "text/plain", reply);
    }

    private static String bss(Map<String, String> f) {
        String reqType = String.valueOf(f.get("reqtype"));
        switch (reqType) {
            case "06":
                return "resultcode=" + validate(f);
            case "03": {
                Topup topup = topups.get(f.get("sessionid"));
                if (topup == null || topup.applied || !topup.rabbitId.equals(cardId(f.get("offlinedata")))) {
                    return "resultcode=99";
                }
                Package p = newPackage();
                p.topup = topup;
                p.commands.add(credit(topup));
                return packageReply(f.get("sessionid"), p);
            }
            case "01": {
                if (isEmpty(f.get("uid"))) {
                    return "resultcode=99";
                }
                Package p = newPackage();
                p.commands.add("80E0000010" + hex(md5("key:" + f.get("uid"))));
                return packageReply("", p);
            }
            case "05": {
                if (isEmpty(f.get("uid"))) {
                    return "resultcode=99";
                }
                Package p = newPackage();
                p.commands.add("80E40000");
                // a paid top-up of this card, not taken by it, is finished now
                for (Topup t : topups.values()) {
                    if (!t.applied && !t.refunded && t.uid.equalsIgnoreCase(f.get("uid"))
                            && t.traceId.equals(f.get("traceid"))) {
                        p.topup = t;
                        p.commands.add(credit(t));
                    }
                }
                return packageReply("", p);
            }
            case "04": {
                Package p = packages.remove(String.valueOf(f.get("repacknum")));
                if (p == null) {
                    return "resultcode=99";
                }
                // the trace: "num,response,length;" for each command of the package
                String[] results = String.valueOf(f.get("resimcmd")).split(";");
                boolean ok = results.length == p.commands.size();
                for (String r : results) {
                    String[] parts = r.split(",");
                    ok &= parts.length == 3 && parts[1].toUpperCase(Locale.ROOT).endsWith("9000");
                }
                if (ok && p.topup != null) {
                    p.topup.applied = true;
                }
                return "resultcode=" + (ok ? "00" : "99");
            }
            default:
                return "resultcode=99";
        }
    }

    /** 00, or the code of the first check the card fails: 95 type, 94 status, 93 expired. */
    private static String validate(Map<String, String> f) {
        String raw = String.valueOf(f.get("cardiddata"));
        String type = raw.length() >= 25 ? raw.substring(23, 25) : "";
        if (!type.equals("23") && !type.equals("24")) {
            return "95";
        }
        if (!"01".equals(f.get("lavdata"))) {
            return "94";
        }
        String expiry = String.valueOf(f.get("cardvaldata"));
        String today = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date());
        if (!expiry.matches("\\d{8}") || expiry.compareTo(today) < 0) {
            return "93";
        }
        if (!String.valueOf(f.get("pursedata")).matches("-?\\d+")) {
            return "99";
        }
        return "00";
    }

    /** The credit command: amount, card time, provider, location (little endian). */
    private static String credit(Topup t) {
        return "80E200000C" + le(t.amount, 4) + le(t.cardTime, 4) + le(TOPUP_PROVIDER, 2) + le(APP_LOCATION, 2);
    }

    private static Package newPackage() {
        Package p = new Package();
        p.number = String.valueOf(++counter);
        packages.put(p.number, p);
        return p;
    }

    private static String packageReply(String sessionId, Package p) {
        StringBuilder simcmd = new StringBuilder();
        for (int i = 0; i < p.commands.size(); i++) {
            simcmd.append(i + 1).append(',').append(p.commands.get(i)).append(",00;");
        }
        return "resultcode=00&sessionid=" + sessionId + "&pcknum=" + p.number + "&simcmd=" + simcmd;
    }

    /** The card id in a raw card-id read: ten hex digits from the sixth, byte-reversed. */
    private static String cardId(String raw) {
        if (raw == null || raw.length() < 15) {
            return "";
        }
        String hex = raw.substring(5, 15);
        StringBuilder reversed = new StringBuilder();
        for (int i = hex.length(); i > 0; i -= 2) {
            reversed.append(hex, i - 2, i);
        }
        String id = Long.toString(Long.parseLong(reversed.toString(), 16));
        return id.length() % 2 == 1 ? "0" + id : id;
    }

    private static int luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 0) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
        }
        return (10 - sum % 10) % 10;
    }

    private static long satang(String baht) {
        try {
            return Math.round(Double.parseDouble(baht.replace(',', '.')) * 100);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String baht(long satang) {
        return String.format(Locale.ROOT, "%d.%02d", satang / 100, satang % 100);
    }

    private static String le(long value, int length) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) {
            s.append(String.format("%02X", (value >> (8 * i)) & 0xFF));
        }
        return s.toString();
    }

    private static byte[] md5(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02X", b & 0xFF));
        }
        return s.toString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
