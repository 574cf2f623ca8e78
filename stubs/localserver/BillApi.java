/*
 * Stand-in for the bill-payment server and the card gateway that com.garrovo's SDKs talk to
 * (EasyBillsConfig.baseUrl = <base>/easybills, My2c2pConfig.baseUrl = <base>/2c2p), state in
 * memory. Every call is an HTML form POST answered with JSON.
 *
 * Bill server (/easybills/<endpoint of ApiConstants>): resCode "000" when done, else a code and
 * resDesc. The fee (1.5% of the bill) is quoted per transaction; a payment request records the
 * bill and its total and says how to charge it: a new card through the gateway ("merchantID" and
 * "referenceNo" for it), a stored card by the server itself (cardPayment). The gateway's reply is
 * handed back (paymentResponse) and settled from the gateway's own record. Stored cards (made by a
 * gateway payment with storeCard Y) have their expiry checked and updated.
 *
 * Card gateway (/2c2p): takes the PaymentRequest XML ("body"); a stored card is charged at once,
 * a new card first needs the 3-D Secure step: status "P" and a "tranRef", whose page
 * (/2c2p/acs?tranRef=) confirms or refuses it and goes on to /2c2p/result?paymentResponse=<reply>.
 * Replies carry respCode ("00" approved; 05 refused, 13 amount, 14 card number, 30 format,
 * 54 expired card, 94 duplicate), status (A, F, P) and failReason.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public final class BillApi {
    /** The bill server's merchant account at the gateway. */
    static final String MERCHANT_ID = "EASYBILLS";
    private static final BigDecimal FEE_RATE = new BigDecimal("0.015");

    private static final AtomicInteger sequence = new AtomicInteger(100000);
    /** Fee quotes and payments by the bill's transactionId. */
    private static final Map<String, BigDecimal> feeQuotes = new ConcurrentHashMap<>();
    private static final Map<String, Payment> payments = new ConcurrentHashMap<>();
    /** Stored cards by id; gateway transactions by tranRef. */
    private static final Map<String, Card> cards = new ConcurrentHashMap<>();
    private static final Map<String, GatewayTransaction> gateway = new ConcurrentHashMap<>();

    private static final class Card {
        String id, pan, month, year;
    }

    private static final class Payment {
        String transactionId, referenceNo, maskedCardNo, storedCardId = "";
        String status = "P", statusCode = "", statusDesc = "Waiting for payment", approvalCode = "";
        BigDecimal billAmount, fee, total;
    }

    private static final class GatewayTransaction {
        String tranRef, merchantID, code, pan, month, year, currencyCode, version, storeCard;
        String status = "P", respCode = "", failReason = "", approvalCode = "", storedCardId = "";
        BigDecimal amount;
    }

    private BillApi() {
    }

    public static void register(HttpServer s) {
        s.createContext("/easybills", BillApi::handleBills);
        s.createContext("/2c2p", BillApi::handleGateway);
    }

    // ---- bill server ----

    private static void handleBills(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> form = LocalServer.form(LocalServer.body(exchange));
            String path = exchange.getRequestURI().getPath().substring("/easybills".length());
            JSONObject reply;
            switch (path) {
                case "/transactionFee": reply = transactionFee(form); break;
                case "/checkExpiry": reply = checkExpiry(form); break;
                case "/updateExpiry": reply = updateExpiry(form); break;
                case "/paymentRequest": reply = paymentRequest(form); break;
                case "/cardPayment": reply = cardPayment(form); break;
                case "/paymentResponse": reply = paymentResponse(form); break;
                case "/checkTransaction": reply = checkTransaction(form); break;
                default:
                    LocalServer.send(exchange, 404, "text/plain", "unknown endpoint " + path);
                    return;
            }
            LocalServer.sendJson(exchange, reply.toString());
        } catch (Exception e) {
            LocalServer.send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private static JSONObject transactionFee(Map<String, String> form) throws Exception {
        BigDecimal amount = amount(form.get("amount"));
        if (empty(form.get("transactionId"))) return result("412", "Transaction ID is required");
        if (amount == null) return result("405", "Invalid amount");
        if (!String.valueOf(form.get("cardBin")).matches("\\d{6}")) return result("14", "Invalid card BIN");
        BigDecimal fee = amount.multiply(FEE_RATE).setScale(2, RoundingMode.HALF_UP);
        feeQuotes.put(form.get("transactionId"), fee);
        return result("000", "Success").put("transactionFee", fee.toPlainString());
    }

    private static JSONObject checkExpiry(Map<String, String> form) throws Exception {
        Card card = cards.get(String.valueOf(form.get("storedCardId")));
        if (card == null) return result("423", "Stored card not found");
        return result("000", "Success").put("expired", expired(card.month, card.year) ? "Y" : "N");
    }

    private static JSONObject updateExpiry(Map<String, String> form) throws Exception {
        Card card = cards.get(String.valueOf(form.get("storedCardId")));
        String expiry = String.valueOf(form.get("expiry"));
        if (card == null) return result("423", "Stored card not found");
        if (!expiry.matches("(0[1-9]|1[0-2])\\d\\d") || expired(expiry.substring(0, 2), "20" + expiry.substring(2))) {
            return result("304", "Invalid card expiry date");
        }
        card.month = expiry.substring(0, 2);
        card.year = "20" + expiry.substring(2);
        return result("000", "Success");
    }

    private static JSONObject paymentRequest(Map<String, String> form) throws Exception {
        String transactionId = form.get("transactionId");
        BigDecimal amount = amount(form.get("amount"));
        String storedCardId = form.getOrDefault("storedCardId", "");
        if (empty(transactionId)) return result("412", "Transaction ID is required");
        if (empty(form.get("billerId"))) return result("404", "Biller ID is required");
        if (amount == null) return result("405", "Invalid amount");
        Payment known = payments.get(transactionId);
        if (known != null && "A".equals(known.status)) return result("422", "The transaction has already been paid");
        if (!empty(storedCardId) && !cards.containsKey(storedCardId)) return result("423", "Stored card not found");

        Payment payment = new Payment();
        payment.transactionId = transactionId;
        payment.referenceNo = "EB" + sequence.incrementAndGet();
        payment.maskedCardNo = form.get("maskedCardNo");
        payment.storedCardId = storedCardId;
        payment.billAmount = amount;
        BigDecimal quote = feeQuotes.get(transactionId);
        payment.fee = quote != null ? quote : amount.multiply(FEE_RATE).setScale(2, RoundingMode.HALF_UP);
        payment.total = amount.add(payment.fee);
        payments.put(transactionId, payment);

        JSONObject reply = toJson(payment);
        // a new card is charged through the gateway; a stored card by this server (cardPayment)
        if (empty(storedCardId)) reply.put("merchantID", MERCHANT_ID);
        return reply;
    }

    private static JSONObject cardPayment(Map<String, String> form) throws Exception {
        Payment payment = payments.get(String.valueOf(form.get("transactionId")));
        if (payment == null) return result("421", "Transaction not found");
        if (!"P".equals(payment.status)) return result("422", "The transaction has already been paid");
        BigDecimal amount = amount(form.get("amount"));
        if (amount == null || amount.compareTo(payment.billAmount) != 0) return result("405", "The amount differs from the payment request");
        Card card = cards.get(String.valueOf(form.get("storedCardId")));
        if (card == null) return result("423", "Stored card not found");
        // Only the form of the security code is checked here, and no card issuer is asked, so a
        // stored card that has not expired is always paid. A real card charge is authorised by the
        // card's issuer, which can decline it, for example for a wrong code or too little funds.
        if (!String.valueOf(form.get("cardCvv")).matches("\\d{3,4}")) return result("302", "Invalid security code (CVV)");
        if (expired(card.month, card.year)) {
            settle(payment, "F", "54", "Expired card", "");
        } else {
            settle(payment, "A", "000", "Paid", approvalCode());
        }
        return toJson(payment);
    }

    private static JSONObject paymentResponse(Map<String, String> form) throws Exception {
        JSONObject raw;
        try {
            raw = new JSONObject(String.valueOf(form.get("paymentResponse")));
        } catch (Exception e) {
            return result("501", "The payment response cannot be read");
        }
        Payment payment = null;
        for (Payment p : payments.values()) {
            if (p.referenceNo.equals(raw.optString("uniqueTransactionCode"))) payment = p;
        }
        GatewayTransaction txn = gateway.get(raw.optString("tranRef"));
        if (payment == null || txn == null || !MERCHANT_ID.equals(txn.merchantID) || !txn.code.equals(payment.referenceNo)) {
            return result("421", "Transaction not found");
        }
        // settled from the gateway's own record, not from what the app hands in
        if ("A".equals(txn.status) && txn.amount.compareTo(payment.total) == 0) {
            payment.storedCardId = txn.storedCardId;
            settle(payment, "A", "000", "Paid", txn.approvalCode);
        } else if ("A".equals(txn.status)) {
            settle(payment, "F", "405", "The amount charged differs from the payment request", "");
        } else {
            settle(payment, "F", empty(txn.respCode) ? "05" : txn.respCode, empty(txn.failReason) ? "Not authenticated" : txn.failReason, "");
        }
        return toJson(payment);
    }

    private static JSONObject checkTransaction(Map<String, String> form) throws Exception {
        Payment payment = payments.get(String.valueOf(form.get("transactionId")));
        if (payment == null) return result("421", "Transaction not found");
        JSONObject reply = toJson(payment).put("resCode", "000").put("resDesc", "Success");
        return reply.put("ref1", form.getOrDefault("ref1", ""));
    }

    private static void settle(Payment payment, String status, String code, String desc, String approvalCode) {
        payment.status = status;
        payment.statusCode = code;
        payment.statusDesc = desc;
        payment.approvalCode = approvalCode;
    }

    /** The payment as the SDK's EasyBillsResponse reads it; resCode is its outcome so far. */
    private static JSONObject toJson(Payment p) throws Exception {
        boolean failed = "F".equals(p.status);
        return result(failed ? p.statusCode : "000", failed ? p.statusDesc : "Success")
                .put("transactionId", p.transactionId)
                .put("referenceNo", p.referenceNo)
                .put("billAmount", p.billAmount.setScale(2, RoundingMode.HALF_UP).toPlainString())
                .put("convenienceFee", p.fee.toPlainString())
                .put("totalAmount", p.total.setScale(2, RoundingMode.HALF_UP).toPlainString())
                .put("pan", String.valueOf(p.maskedCardNo))
                .put("status", p.status)
                .put("statusCode", p.statusCode)
                .put("statusDesc", p.statusDesc)
                .put("approvalCode", p.approvalCode)
                .put("storedCardId", p.storedCardId);
    }

    // ---- card gateway ----

    private static void handleGateway(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring("/2c2p".length());
            boolean post = "POST".equals(exchange.getRequestMethod());
            if (path.isEmpty() || path.equals("/")) {
                LocalServer.sendJson(exchange, payment(LocalServer.form(LocalServer.body(exchange)).get("body")).toString());
            } else if (path.equals("/acs") && !post) {
                acsPage(exchange, LocalServer.query(exchange).get("tranRef"));
            } else if (path.equals("/acs")) {
                Map<String, String> form = LocalServer.form(LocalServer.body(exchange));
                GatewayTransaction txn = gateway.get(String.valueOf(form.get("tranRef")));
                if (txn == null || !"P".equals(txn.status)) {
                    LocalServer.send(exchange, 404, "text/plain", "no payment waits for authentication");
                    return;
                }
                if ("confirm".equals(form.get("action"))) {
                    approve(txn);
                } else {
                    refuse(txn, "05", "3-D Secure authentication failed");
                }
                String back = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/2c2p/result?paymentResponse="
                        + URLEncoder.encode(toJson(txn).toString(), "UTF-8");
                exchange.getResponseHeaders().set("Location", back);
                LocalServer.send(exchange, 302, "text/plain", "");
            } else if (path.equals("/result")) {
                LocalServer.send(exchange, 200, "text/html; charset=utf-8", "<html><body><p>The card payment is complete.</p></body></html>");
            } else {
                LocalServer.send(exchange, 404, "text/plain", "unknown path " + path);
            }
        } catch (Exception e) {
            LocalServer.send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private static JSONObject payment(String xml) throws Exception {
        Document request;
        try {
            request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(String.valueOf(xml).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return new JSONObject().put("respCode", "30").put("status", "F").put("failReason", "Format error: " + e.getMessage());
        }
        GatewayTransaction txn = new GatewayTransaction();
        txn.tranRef = "T" + sequence.incrementAndGet();
        txn.version = tag(request, "version");
        txn.merchantID = tag(request, "merchantID");
        txn.code = tag(request, "uniqueTransactionCode");
        txn.currencyCode = tag(request, "currencyCode");
        txn.pan = tag(request, "pan");
        txn.month = tag(request, "month");
        txn.year = tag(request, "year");
        txn.storeCard = tag(request, "storeCard");
        txn.amount = amount(tag(request, "amt"));
        String storedCardId = tag(request, "storeCardUniqueID");
        Card stored = cards.get(storedCardId);
        if (stored != null) {
            txn.pan = stored.pan;
            txn.month = stored.month;
            txn.year = stored.year;
            txn.storedCardId = stored.id;
        }
        gateway.put(txn.tranRef, txn);

        boolean duplicate = false;
        for (GatewayTransaction other : gateway.values()) {
            duplicate |= other != txn && "A".equals(other.status) && other.merchantID.equals(txn.merchantID) && other.code.equals(txn.code);
        }
        if (empty(txn.merchantID) || empty(txn.code)) {
            refuse(txn, "30", "Merchant ID and unique transaction code are required");
        } else if (duplicate) {
            refuse(txn, "94", "Duplicate transaction");
        } else if (txn.amount == null) {
            refuse(txn, "13", "Invalid amount");
        } else if (!empty(storedCardId) && stored == null) {
            refuse(txn, "14", "Stored card not found");
        } else if (!txn.pan.matches("\\d{14,16}") || !luhn(txn.pan)) {
            refuse(txn, "14", "Invalid card number");
        } else if (!tag(request, "securityCode").matches("\\d{3,4}")) {
            refuse(txn, "05", "Invalid security code");
        } else if (!txn.month.matches("0[1-9]|1[0-2]") || !txn.year.matches("\\d{4}") || expired(txn.month, txn.year)) {
            refuse(txn, "54", "Expired card");
        } else if (stored != null) {
            approve(txn);
        }
        // a new card waits (status P) for its 3-D Secure step
        return toJson(txn);
    }

    private static void acsPage(HttpExchange exchange, String tranRef) throws IOException {
        GatewayTransaction txn = gateway.get(String.valueOf(tranRef));
        if (txn == null || !"P".equals(txn.status)) {
            LocalServer.send(exchange, 404, "text/plain", "no payment waits for authentication");
            return;
        }
        // This 3-D Secure page only asks to confirm or cancel and does not challenge the
        // cardholder at all. In real 3-D Secure, the card issuer's access control server
        // authenticates the cardholder, for instance with a one-time password, before the payment
        // goes on.
        String page = "<html><body><h3>3-D Secure</h3>"
                + "<p>Pay " + txn.amount.toPlainString() + " (currency " + txn.currencyCode + ") to " + txn.merchantID
                + " with card " + mask(txn.pan) + "?</p>"
                + "<form method=\"post\" action=\"/2c2p/acs\"><input type=\"hidden\" name=\"tranRef\" value=\"" + txn.tranRef + "\">"
                + "<button name=\"action\" value=\"confirm\">Confirm</button> <button name=\"action\" value=\"cancel\">Cancel</button>"
                + "</form></body></html>";
        LocalServer.send(exchange, 200, "text/html; charset=utf-8", page);
    }

    private static void approve(GatewayTransaction txn) {
        txn.status = "A";
        txn.respCode = "00";
        txn.failReason = "";
        txn.approvalCode = approvalCode();
        if ("Y".equals(txn.storeCard) && empty(txn.storedCardId)) {
            Card card = new Card();
            card.id = "SC" + sequence.incrementAndGet();
            card.pan = txn.pan;
            card.month = txn.month;
            card.year = txn.year;
            cards.put(card.id, card);
            txn.storedCardId = card.id;
        }
    }

    private static void refuse(GatewayTransaction txn, String code, String reason) {
        txn.status = "F";
        txn.respCode = code;
        txn.failReason = reason;
    }

    private static JSONObject toJson(GatewayTransaction t) throws Exception {
        return new JSONObject().put("version", t.version).put("merchantID", t.merchantID)
                .put("uniqueTransactionCode", t.code).put("tranRef", t.tranRef)
                .put("respCode", t.respCode).put("status", t.status).put("failReason", t.failReason)
                .put("approvalCode", t.approvalCode).put("pan", mask(t.pan))
                .put("amt", t.amount == null ? "" : t.amount.toPlainString()).put("currencyCode", t.currencyCode)
                .put("storeCardUniqueID", t.storedCardId);
    }

    // ---- helpers ----

    private static JSONObject result(String code, String desc) throws Exception {
        return new JSONObject().put("resCode", code).put("resDesc", desc);
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** A positive amount, or null. */
    private static BigDecimal amount(String text) {
        try {
            BigDecimal amount = new BigDecimal(String.valueOf(text).trim());
            return amount.signum() > 0 ? amount : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean expired(String month, String year) {
        try {
            return YearMonth.of(Integer.parseInt(year), Integer.parseInt(month)).isBefore(YearMonth.now());
        } catch (Exception e) {
            return true;
        }
    }

    private static String approvalCode() {
        return String.format("%06d", sequence.incrementAndGet() % 1000000);
    }

    private static String tag(Document doc, String name) {
        NodeList nodes = doc.getElementsByTagName(name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static String mask(String pan) {
        if (pan == null || pan.length() < 10) return String.valueOf(pan);
        return pan.substring(0, 6) + "X".repeat(pan.length() - 10) + pan.substring(pan.length() - 4);
    }

    private static boolean luhn(String pan) {
        int sum = 0;
        for (int i = pan.length() - 1, n = 0; i >= 0; i--, n++) {
            int d = pan.charAt(i) - '0';
            if (n % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }
}
