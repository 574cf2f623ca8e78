/*
 * Stand-in for the platform's web pages and the REST calls of the web screens (login, sign out,
 * main menu, the pages the web screens open, key exchange and the uploads of the web bridge).
 * State in memory: customers by mobile number, their PIN, the web session (a cookie), the
 * exchanged libsodium keys and the uploaded images.
 */
package localserver;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.goterl.lazysodium.LazySodium;
import com.goterl.lazysodium.LazySodiumJava;
import com.goterl.lazysodium.SodiumJava;
import com.goterl.lazysodium.exceptions.SodiumException;
import com.goterl.lazysodium.utils.Key;
import com.goterl.lazysodium.utils.KeyPair;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

public final class WebPages {
    static final String COOKIE = "mpay_session";

    static final class Customer {
        final String id;
        final String mobileNo;
        final String pin;
        String serverPublicKey;
        Key sharedKey;
        byte[] personalIdImage;
        String personalId;
        byte[] signatureImage;

        Customer(String id, String mobileNo, String pin) {
            this.id = id;
            this.mobileNo = mobileNo;
            this.pin = pin;
        }

        /** A customer counts as anonymous until a personal id is uploaded. */
        boolean anonymous() {
            return personalId == null;
        }
    }

    static final Map<String, Customer> byMobile = new ConcurrentHashMap<>();
    static final Map<String, Customer> byId = new ConcurrentHashMap<>();
    static final Map<String, Customer> sessions = new ConcurrentHashMap<>();
    private static final AtomicInteger customerCounter = new AtomicInteger(1000);
    private static final SecureRandom random = new SecureRandom();
    private static LazySodium sodium;

    private WebPages() {
    }

    public static void register(HttpServer s) {
        s.createContext("/msisdn", e -> loginPage(e, null));
        s.createContext("/sign_in", WebPages::signIn);
        s.createContext("/sign_out", WebPages::signOut);
        s.createContext("/mycode/qr.png", WebPages::qrImage);
        for (String path : new String[]{"/main_menu", "/mycode", "/qrcode", "/mcash", "/my_wallet", "/rabbit",
                "/my_account", "/term", "/register", "/promotion"}) {
            s.createContext(path, WebPages::page);
        }

        LocalServer.rest("exchange.key", WebPages::exchangeKey);
        LocalServer.rest("upload.user.personal.id", WebPages::uploadPersonalId);
        LocalServer.rest("upload.user.signature", WebPages::uploadSignature);
        LocalServer.rest("get.user.mastercard.information", WebPages::mastercardInformation);
    }

    // ---- pages ----

    /** The login form; a mobile number seen for the first time registers with the PIN given. */
    private static void loginPage(HttpExchange e, String error) throws IOException {
        Map<String, String> q = LocalServer.query(e);
        String locale = q.getOrDefault("locale", "");
        StringBuilder body = new StringBuilder();
        if (error != null) {
            body.append("<p class=\"error\">").append(html(error)).append("</p>");
        }
        body.append("<form method=\"get\" action=\"/sign_in\">")
                .append("<input type=\"hidden\" name=\"locale\" value=\"").append(html(locale)).append("\">")
                .append("<input name=\"mobile_no\" type=\"tel\"> <input name=\"pin\" type=\"password\">")
                .append("<button type=\"submit\">Log in</button></form>");
        sendPage(e, 200, "Log in", body.toString());
    }

    /**
     * With mobile_no and pin: signs in (a new number registers), sets the session cookie and sends
     * the app to the main menu with the customer's ids. Without them: the login form (where the
     * platform sends a session that has ended).
     */
    private static void signIn(HttpExchange e) throws IOException {
        Map<String, String> q = LocalServer.query(e);
        String mobileNo = q.get("mobile_no");
        String pin = q.get("pin");
        if (mobileNo == null || pin == null) {
            loginPage(e, null);
            return;
        }
        if (!mobileNo.matches("0[0-9]{9}") || !pin.matches("[0-9]{6}")) {
            loginPage(e, "Enter a 10-digit mobile number and a 6-digit PIN.");
            return;
        }

        Customer customer = byMobile.computeIfAbsent(mobileNo, m -> {
            Customer c = new Customer("C" + customerCounter.incrementAndGet(), m, pin);
            byId.put(c.id, c);
            return c;
        });
        if (!customer.pin.equals(pin)) {
            loginPage(e, "Wrong PIN.");
            return;
        }

        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        sessions.put(token, customer);
        e.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/");
        redirect(e, "/main_menu?customer_id=" + url(customer.id) + "&mobile_no=" + url(customer.mobileNo)
                + "&anonymous=" + customer.anonymous() + "&cimbt=false&locale=" + url(q.getOrDefault("locale", "")));
    }

    /** Ends the web session; the page offers the login again (with the error the platform gives). */
    private static void signOut(HttpExchange e) throws IOException {
        Map<String, String> q = LocalServer.query(e);
        String token = sessionToken(e);
        Customer customer = token == null ? null : sessions.remove(token);
        e.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/; Max-Age=0");
        String message = q.containsKey("error") ? q.get("error")
                : customer == null ? "You are not logged in." : "You have logged out.";
        sendPage(e, 200, "Log out", "<p>" + html(message) + "</p><a href=\"/msisdn?version=2.0&locale="
                + html(url(q.getOrDefault("locale", ""))) + "\">Log in</a>");
    }

    /** A page of the logged-in customer; without a session the platform sends the app to /sign_in. */
    private static void page(HttpExchange e) throws IOException {
        Customer customer = sessionCustomer(e);
        if (customer == null) {
            redirect(e, "/sign_in");
            return;
        }

        String path = e.getRequestURI().getPath();
        StringBuilder body = new StringBuilder("<p>").append(html(customer.id)).append(" ")
                .append(html(customer.mobileNo)).append("</p>");
        if (path.startsWith("/mycode")) {
            String image = "/mycode/qr.png?customer_id=" + url(customer.id);
            body.append("<img src=\"").append(html(image)).append("\">")
                    .append("<a href=\"#method=saveImage&image_url=").append(html(url(image))).append("\">Save</a>");
        } else if (path.equals("/main_menu")) {
            body.append("<a href=\"/mycode\">My code</a> <a href=\"/qrcode\">Scan</a> <a href=\"/sign_out?version=2.0\">Log out</a>");
            if (customer.sharedKey != null) {
                // the customer's number sealed with the exchanged key, for the app to open (encryptData)
                String[] sealed = seal(customer, customer.mobileNo);
                body.append(" <a href=\"#method=encryptData&cipher_text=").append(sealed[0])
                        .append("&nonce=").append(sealed[1]).append("\">Account</a>");
            }
        }
        sendPage(e, 200, path, body.toString());
    }

    /** The customer's payment code as a QR code PNG. */
    private static void qrImage(HttpExchange e) throws IOException {
        Customer customer = byId.get(String.valueOf(LocalServer.query(e).get("customer_id")));
        if (customer == null) {
            LocalServer.send(e, 404, "text/plain", "unknown customer");
            return;
        }
        try {
            BitMatrix matrix = new QRCodeWriter().encode(customer.id + ":" + customer.mobileNo, BarcodeFormat.QR_CODE, 200, 200);
            LocalServer.send(e, 200, "image/png", png(matrix));
        } catch (WriterException ex) {
            LocalServer.send(e, 500, "text/plain", String.valueOf(ex));
        }
    }

    // ---- REST methods ----

    /** Keeps the app's public key (hex) and answers the server's; both sides then share a key. */
    private static String exchangeKey(Map<String, String> query, JSONObject request) throws JSONException {
        Customer customer = customerOf(request);
        String publicKey = request.optString("public_key");
        if (customer == null) {
            return reply(1, "Unknown customer").toString();
        }
        if (!publicKey.matches("[0-9A-Fa-f]{64}")) {
            return reply(1, "Invalid public key").toString();
        }
        LazySodium lazySodium = sodium();
        KeyPair serverKeys = lazySodium.cryptoKxKeypair();
        customer.sharedKey = lazySodium.cryptoScalarMult(serverKeys.getSecretKey(), Key.fromHexString(publicKey));
        customer.serverPublicKey = serverKeys.getPublicKey().getAsHexString();
        return reply(0, "OK").put("data", customer.serverPublicKey).toString();
    }

    private static String uploadPersonalId(Map<String, String> query, JSONObject request) throws JSONException {
        Customer customer = customerOf(request);
        if (customer == null) {
            return reply(1, "Unknown customer").toString();
        }
        byte[] image = image(request.optString("image"));
        if (image == null) {
            return reply(2, "The picture could not be read").toString();
        }
        customer.personalIdImage = image;
        customer.personalId = request.optString("personal_id");
        return reply(0, "Uploaded").put("out_state", "personal_id_uploaded").toString();
    }

    private static String uploadSignature(Map<String, String> query, JSONObject request) throws JSONException {
        Customer customer = customerOf(request);
        if (customer == null) {
            return reply(1, "Unknown customer").toString();
        }
        byte[] image = image(request.optString("image"));
        if (image == null) {
            return reply(2, "The signature could not be read").toString();
        }
        customer.signatureImage = image;
        return reply(0, "Signature saved").put("out_state", "signature_uploaded").toString();
    }

    /** The card PIN comes encrypted with the app's hidden key, which this server cannot open. */
    private static String mastercardInformation(Map<String, String> query, JSONObject request) throws JSONException {
        Customer customer = CoreApi.customer(query.get("customer_id"), query.get("mobile_no"));
        if (customer == null) {
            return reply(1, "Unknown customer").toString();
        }
        String pin = query.get("pin");
        if (pin == null || pin.isEmpty()) {
            return reply(3, "Please enter your PIN").toString();
        }
        return reply(4, "The PIN could not be read").toString();
    }

    // ---- helpers ----

    /** The text the app hands back through encryptData, sealed with the customer's shared key (hex). */
    static String[] seal(Customer customer, String text) {
        LazySodium lazySodium = sodium();
        byte[] nonce = lazySodium.randomBytesBuf(24);
        try {
            return new String[]{lazySodium.cryptoSecretBoxEasy(text, nonce, customer.sharedKey), lazySodium.toHexStr(nonce)};
        } catch (SodiumException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized LazySodium sodium() {
        if (sodium == null) {
            sodium = new LazySodiumJava(new SodiumJava());
        }
        return sodium;
    }

    private static Customer customerOf(JSONObject request) {
        return CoreApi.customer(request.optString("customer_id"), request.optString("mobile_no"));
    }

    /** The Base64 text's bytes when they hold a JPEG or PNG picture, else null. */
    private static byte[] image(String base64) {
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(base64);
            boolean jpeg = bytes.length > 3 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8;
            boolean png = bytes.length > 8 && (bytes[0] & 0xFF) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
            return jpeg || png ? bytes : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static JSONObject reply(int status, String desc) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("status", status);
        json.put("desc", desc);
        return json;
    }

    private static String sessionToken(HttpExchange e) {
        String cookies = e.getRequestHeaders().getFirst("Cookie");
        if (cookies == null) return null;
        for (String part : cookies.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(COOKIE) && !kv[1].isEmpty()) return kv[1];
        }
        return null;
    }

    private static Customer sessionCustomer(HttpExchange e) {
        String token = sessionToken(e);
        return token == null ? null : sessions.get(token);
    }

    private static void redirect(HttpExchange e, String location) throws IOException {
        e.getResponseHeaders().set("Location", location);
        LocalServer.send(e, 302, "text/plain", new byte[0]);
    }

    private static void sendPage(HttpExchange e, int status, String title, String body) throws IOException {
        LocalServer.send(e, status, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + html(title) + "</title></head><body>" + body + "</body></html>");
    }

    private static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String url(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            return "";
        }
    }

    /** A black-and-white PNG of the matrix. */
    private static byte[] png(BitMatrix matrix) throws IOException {
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
