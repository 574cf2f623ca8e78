/*
 * Stand-in for the identity-check (KYC) server that kyc_lib talks to, under <base>/kyc: the domain
 * config, the KYC check that opens a session, the subtitle labels, the card and face checks, the
 * DOPA card-status check, status and log posts, and the closing get-profile. State in memory, one
 * session per Authorization token: the person the check was opened for, the card images and the
 * selfie received, what the cards read, the statuses posted, the match result.
 *
 * The card "reading" is the stand-in's own: an image that decodes and is not blank reads as the
 * card of the session's person (the ID number, name and birth date the check was opened with);
 * one that doesn't decode or is blank can't be read. The face matches when the card sent with it
 * is the front card this session read and the selfie is a picture that is not blank.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

public final class KycApi {
    static final String PATH = "/kyc";

    /** One identity check, opened by check-kyc under the caller's Authorization token. */
    public static final class Session {
        public final String token;
        public final String channel;
        public final String idCard;
        public final String transactionId;
        public final String firstName;
        public final String lastName;
        public final String birthDate;
        public final String redirectUrl;
        public volatile byte[] frontCard;
        public volatile byte[] backCard;
        public volatile byte[] face;
        public volatile String dopaResult;
        public volatile String matchResult;
        public volatile String profileEmail;
        public final List<String> statuses = Collections.synchronizedList(new ArrayList<>());

        Session(String token, String channel, JSONObject request) {
            JSONObject data = request.optJSONObject("data");
            if (data == null) data = new JSONObject();
            this.token = token;
            this.channel = channel;
            this.idCard = request.optString("idCard", data.optString("idCard"));
            this.transactionId = request.optString("transactionId");
            this.firstName = data.optString("firstName");
            this.lastName = data.optString("lastName");
            this.birthDate = data.optString("birthDate");
            this.redirectUrl = data.optString("redirectURL");
        }
    }

    private static final Map<String, Session> sessions = new ConcurrentHashMap<>();

    private KycApi() {
    }

    public static void register(HttpServer s) {
        s.createContext(PATH + "/", KycApi::handle);
    }

    /** The session opened under this Authorization token, or null. */
    public static Session session(String token) {
        return sessions.get(token);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PATH.length());
        String token = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String channel = String.valueOf(exchange.getRequestHeaders().getFirst("channel"));
        try {
            JSONObject reply;
            if (path.equals("/mpay/domain")) {
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + PATH;
                reply = new JSONObject().put("dev", base).put("prod", base);
            } else if (path.equals("/api/v1/profile/check-kyc")) {
                reply = checkKyc(token, channel, json(exchange));
            } else {
                Session session = sessions.get(token);
                if (session == null || !session.channel.equals(channel)) {
                    LocalServer.send(exchange, 401, "application/json; charset=utf-8",
                            result("401", "UNAUTHORIZED").toString());
                    return;
                }
                if (path.matches("/api/v1/profile/[^/]+/subtitle")) {
                    reply = subtitle(LocalServer.query(exchange).get("lang"));
                } else if (path.equals("/api/v1/kyc/detect/log")) {
                    reply = result("200", "SUCCESS");
                } else if (path.equals("/api/v1/kyc/send-videocall-status")) {
                    JSONObject request = json(exchange);
                    session.statuses.add(request.optString("resCode") + " " + request.optString("resMessage"));
                    reply = withRedirect(result("200", "SUCCESS"), session);
                } else if (path.equals("/api/v1/kyc/verify/card")) {
                    reply = verifyCard(session, json(exchange));
                } else if (path.equals("/api/v1/kyc/dopa/card-status")) {
                    reply = dopaCardStatus(session, json(exchange));
                } else if (path.equals("/api/v1/kyc/verify/face")) {
                    reply = verifyFace(session, multipart(exchange));
                } else if (path.equals("/api/v1/profile/get-profile")) {
                    session.profileEmail = json(exchange).optString("email");
                    reply = result("200", "SUCCESS")
                            .put("data", new JSONObject().put("info", new JSONObject().put("redirectURL", session.redirectUrl)));
                } else {
                    LocalServer.send(exchange, 404, "application/json", result("404", "NOT_FOUND").toString());
                    return;
                }
            }
            LocalServer.sendJson(exchange, reply.toString());
        } catch (JSONException e) {
            LocalServer.send(exchange, 400, "application/json", "{\"resultCode\":\"400\",\"resultMessage\":\"BAD_REQUEST\"}");
        }
    }

    private static JSONObject json(HttpExchange exchange) throws IOException, JSONException {
        String text = LocalServer.body(exchange).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static JSONObject result(String code, String message) throws JSONException {
        return new JSONObject().put("statusCode", code).put("message", message)
                .put("resultCode", code).put("resultMessage", message);
    }

    private static JSONObject withRedirect(JSONObject reply, Session session) throws JSONException {
        return reply.put("data", new JSONObject().put("redirectURL", session.redirectUrl));
    }

    private static JSONObject checkKyc(String token, String channel, JSONObject request) throws JSONException {
        if (token.isEmpty() || token.equals("null") || channel.isEmpty() || channel.equals("null")) {
            return result("401", "UNAUTHORIZED");
        }
        Session session = new Session(token, channel, request);
        if (session.idCard.isEmpty() && session.transactionId.isEmpty()) {
            return result("400", "NO_ID_CARD");
        }
        sessions.put(token, session);
        return result("200", "SUCCESS").put("data", new JSONObject()
                .put("kyc", new JSONObject().put("redirectURL", session.redirectUrl).put("token", token)));
    }

    private static JSONObject subtitle(String lang) throws JSONException {
        // One set of labels, whatever the language asked for
        return new JSONObject()
                .put("GREETING", "Welcome to the identity check.")
                .put("STEP1", "Place the front of your ID card in the frame and take a photo.")
                .put("BACK_CARD", "Place the back of your ID card in the frame and take a photo.")
                .put("DOPA5FIELD", "The card could not be read: please enter your details in the next step.")
                .put("STEP2", "Please take a selfie.")
                .put("WAITING", "Please wait.")
                .put("FINISH_SUCCESS", "Your registration is complete.")
                .put("FINISH_FAIL", "Your registration could not be completed.");
    }

    /** A picture that decodes and is not one flat colour. */
    static boolean readable(byte[] image) {
        if (image == null || image.length == 0) return false;
        try {
            BufferedImage picture = ImageIO.read(new ByteArrayInputStream(image));
            if (picture == null) return false;
            int min = 255;
            int max = 0;
            int stepX = Math.max(1, picture.getWidth() / 64);
            int stepY = Math.max(1, picture.getHeight() / 64);
            for (int y = 0; y < picture.getHeight(); y += stepY) {
                for (int x = 0; x < picture.getWidth(); x += stepX) {
                    int rgb = picture.getRGB(x, y);
                    int grey = (((rgb >> 16) & 0xff) * 3 + ((rgb >> 8) & 0xff) * 6 + (rgb & 0xff)) / 10;
                    min = Math.min(min, grey);
                    max = Math.max(max, grey);
                }
            }
            return max - min > 40;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private static byte[] decode(String base64) {
        try {
            return Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static JSONObject verifyCard(Session session, JSONObject request) throws JSONException {
        byte[] image = decode(request.optString("idCardImage"));
        boolean back = "backidcard".equals(request.optString("channel"));
        if (!readable(image)) {
            return result("03", "OCR_FAIL").put("reason", "OCR_FAIL");
        }
        JSONObject card = new JSONObject();
        if (back) {
            session.backCard = image;
        } else {
            session.frontCard = image;
            String digits = session.idCard.replaceAll("[^0-9]", "");
            card.put("id_number", digits.length() == 13 ? digits.charAt(0) + " " + digits.substring(1, 5) + " "
                    + digits.substring(5, 10) + " " + digits.substring(10, 12) + " " + digits.charAt(12) : digits);
            // The Thai name line of a card starts with the title
            card.put("name_th", ("คุณ " + session.firstName + " " + session.lastName).trim());
            card.put("first_name_en", session.firstName);
            card.put("last_name_en", session.lastName);
            Date birth = birthDate(session.birthDate);
            if (birth != null) {
                card.put("date_of_birth_en", new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(birth));
            }
        }
        JSONObject data = new JSONObject()
                .put("profileId", session.token)
                .put("transactionId", session.transactionId)
                .put("ocrResult", new JSONObject().put("result", card));
        return result("200", "SUCCESS").put("reason", "").put("resultData", data);
    }

    /** The birth date the check was opened with: yyyy-MM-dd, yyyyMMdd or dd/MM/yyyy. */
    private static Date birthDate(String text) {
        for (String pattern : Arrays.asList("yyyy-MM-dd", "yyyyMMdd", "dd/MM/yyyy")) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
            format.setLenient(false);
            try {
                return format.parse(text);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    /** A Thai ID number: 13 digits, the last one the check digit of the first twelve. */
    static boolean validIdNumber(String digits) {
        if (!digits.matches("[0-9]{13}")) return false;
        int sum = 0;
        for (int i = 0; i < 12; i++) sum += (digits.charAt(i) - '0') * (13 - i);
        return (11 - sum % 11) % 10 == digits.charAt(12) - '0';
    }

    /** The registry's check of the details typed in: they must be the session person's. */
    private static JSONObject dopaCardStatus(Session session, JSONObject request) throws JSONException {
        String idCard = request.optString("idCard").replaceAll("[^0-9]", "");
        boolean ok = validIdNumber(idCard) && idCard.equals(session.idCard.replaceAll("[^0-9]", ""));
        Date birth = birthDate(session.birthDate);
        if (birth != null) {
            int buddhist = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(birth)) + 5430000;
            ok &= String.valueOf(buddhist).equals(request.optString("birthDate"));
        } else {
            ok = false;
        }
        if (request.has("firstName")) ok &= request.optString("firstName").trim().equals(session.firstName);
        if (request.has("lastName")) ok &= request.optString("lastName").trim().equals(session.lastName);
        if (request.has("laser")) {
            ok &= request.optString("laser").replaceAll("[- ]", "").toUpperCase(Locale.ROOT).matches("[A-Z]{2}[0-9]{10}");
        }
        session.dopaResult = ok ? "PASS" : "FAIL";
        return ok ? result("200", "SUCCESS").put("reason", "") : result("06", "DOPA_FAIL").put("reason", "DOPA_FAIL");
    }

    private static Map<String, String> multipart(HttpExchange exchange) throws IOException {
        Map<String, String> parts = new LinkedHashMap<>();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) return parts;
        String boundary = "--" + type.substring(at + "boundary=".length()).trim();
        for (String part : LocalServer.body(exchange).split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) continue;
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(headerEnd + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            parts.put(name, value);
        }
        return parts;
    }

    private static JSONObject verifyFace(Session session, Map<String, String> parts) throws JSONException {
        byte[] card = decode(String.valueOf(parts.get("idCardImage")));
        byte[] face = decode(String.valueOf(parts.get("faceImage")));
        session.face = face;
        boolean matched = card != null && session.frontCard != null && Arrays.equals(card, session.frontCard)
                && readable(face);
        session.matchResult = matched ? "Y" : "N";
        JSONObject reply = matched ? result("200", "SUCCESS") : result("02", "REJECT");
        return reply.put("resultData", new JSONObject().put("isMatched", session.matchResult));
    }
}
