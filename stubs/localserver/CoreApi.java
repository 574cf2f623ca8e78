/*
 * Stand-in for the platform's own REST methods that the app's protocol classes call
 * (th.co.zaltefen.mpay.protocol) and its /set_language page. State in memory:
 * - the catalogue the platform serves: service groups and their services, side menus,
 *   notification menus, the banner and the share texts (a small starting set, below);
 * - per customer (a customer is one who signed in on the web pages, WebPages.byId): the favourite
 *   services in order, the language set, the avatar uploaded, the notifications and which were
 *   cleared; the mCASH balance is the wallet of RabbitApi, the customer counts as anonymous until a
 *   personal id is uploaded (WebPages);
 * - the problem reports sent.
 * Replies carry status (0 = success), p_id and desc; a customer_id/mobile_no pair the server does
 * not know gets status 2 (the platform's "session ended", which makes the app log out).
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CoreApi {
    /** Below this balance (satang) get.user.information reports low_value. */
    static final long LOW_VALUE = 10000;

    /** A service of the catalogue: {group id, service id, English name, Thai name, url}. */
    private static final String[][] SERVICES = {
            {"1", "topup_mcash", "Top up mCASH", "เติมเงิน mCASH", "/mcash/cash_in"},
            {"1", "transfer", "Money transfer", "โอนเงิน", "/mcash/transfer"},
            {"2", "bill_electricity", "Electricity bill", "ค่าไฟฟ้า", "/my_account/bills/electricity"},
            {"2", "bill_water", "Water bill", "ค่าน้ำประปา", "/my_account/bills/water"},
            {"3", "rabbit_topup", "Rabbit top-up", "เติมเงินบัตรแรบบิท", "/rabbit/check"},
            {"5", "mobile_topup", "Mobile top-up", "เติมเงินมือถือ", "/mcash/mobile_topup"},
    };
    /** Service groups: {group id, the key that services carry in "group", English name, Thai name}. */
    private static final String[][] GROUPS = {
            {"1", "money_transfer", "mCASH", "เอ็มแคช"}, {"2", "bill_payment", "Bill payments", "ชำระบิล"},
            {"3", "transport", "Transport", "การเดินทาง"}, {"4", "game", "Games", "เกม"},
            {"5", "ais_service", "Mobile services", "บริการมือถือ"},
    };
    /** Side menu entries: {menu id, English name, Thai name, url, published}. */
    private static final String[][] SIDE_MENUS = {
            {"1", "Home", "หน้าหลัก", "home", "true"},
            {"2", "My services", "บริการของฉัน", "my_service", "true"},
            {"3", "My account", "บัญชีของฉัน", "/my_account", "true"},
            {"4", "Promotions", "โปรโมชั่น", "/promotion", "true"},
            {"5", "Terms and conditions", "ข้อตกลงและเงื่อนไข", "/term", "true"},
            {"6", "Settings", "ตั้งค่า", "setting", "true"},
            {"7", "Sign out", "ออกจากระบบ", "/sign_out", "true"},
            {"8", "Beta features", "ฟีเจอร์ทดลอง", "/beta", "false"},
    };
    /** Notification menus: {menu id = notify type, English name, Thai name}. */
    private static final String[][] NOTIFICATION_MENUS = {
            {"1", "Alert to pay", "แจ้งเตือนชำระเงิน"}, {"2", "Promotions", "โปรโมชั่น"},
            {"3", "Recommended services", "บริการแนะนำ"}, {"4", "News", "ข่าวสาร"},
    };

    static final class Account {
        final List<String> favourites = new ArrayList<>();
        final List<int[]> notifications = new ArrayList<>(); // {notify id, menu id, cleared 0/1}
        String language;
        String avatarName;
        byte[] avatar;
    }

    private static final Map<String, Account> accounts = new LinkedHashMap<>();
    private static final List<JSONObject> problemReports = new ArrayList<>();
    private static int notifyCounter;

    private CoreApi() {
    }

    public static void register(HttpServer s) {
        s.createContext("/set_language", CoreApi::setLanguage);
        s.createContext("/logo.png", e -> LocalServer.send(e, 200, "image/png", logo()));
        LocalServer.rest("get.user.information", CoreApi::userInformation);
        LocalServer.rest("get.user.notifications", CoreApi::userNotifications);
        LocalServer.rest("get.notification.menus", CoreApi::notificationMenus);
        LocalServer.rest("clear.user.notification", CoreApi::clearNotification);
        LocalServer.rest("get.side.menus", CoreApi::sideMenus);
        LocalServer.rest("get.menus", CoreApi::menus);
        LocalServer.rest("get.user.services", CoreApi::userServices);
        LocalServer.rest("update.user.services", CoreApi::updateUserServices);
        LocalServer.rest("get.banner.information.cimbt", CoreApi::banner);
        LocalServer.rest("get.contents", CoreApi::contents);
        LocalServer.rest("upload.user.avatar", CoreApi::uploadAvatar);
        LocalServer.rest("get.user.avatar", CoreApi::userAvatar);
        LocalServer.rest("report.problem", CoreApi::reportProblem);
    }

    // ---- what other handlers, the README's runs and tests may ask of the state ----

    /** Posts a notification to a customer under a notification menu (1 alert to pay .. 4 news). */
    public static synchronized int postNotification(String customerId, int menuId) {
        int id = ++notifyCounter;
        account(customerId).notifications.add(new int[]{id, menuId, 0});
        return id;
    }

    /** The language a customer set last through /set_language, or null. */
    public static synchronized String language(String customerId) {
        Account account = accounts.get(customerId);
        return account == null ? null : account.language;
    }

    /** The problem reports received, oldest first. */
    public static synchronized List<JSONObject> problemReports() {
        return Collections.unmodifiableList(new ArrayList<>(problemReports));
    }

    // ---- the REST methods ----

    private static synchronized String userInformation(Map<String, String> query, JSONObject request) throws JSONException {
        WebPages.Customer customer = customer(query.get("customer_id"), query.get("mobile_no"));
        if (customer == null) return unknown(query, request);
        long balance = RabbitApi.walletBalance(customer.id);
        return reply(query, request, 0, "Success")
                .put("name", customer.mobileNo)
                .put("first_name", "")
                .put("last_name", "")
                .put("current_balance", balance / 100.0)
                .put("low_value", balance < LOW_VALUE)
                .put("anonymous", customer.anonymous())
                .toString();
    }

    /** Unread (not cleared, not read through read.user.notification) notifications per menu. */
    private static synchronized String userNotifications(Map<String, String> query, JSONObject request) throws JSONException {
        WebPages.Customer customer = customer(query.get("customer_id"), query.get("mobile_no"));
        if (customer == null) return unknown(query, request);
        Map<Integer, Integer> badges = new LinkedHashMap<>();
        int total = 0;
        for (int[] n : account(customer.id).notifications) {
            if (n[2] == 0 && !PushApi.isRead(customer.mobileNo, n[0])) {
                badges.merge(n[1], 1, Integer::sum);
                total++;
            }
        }
        JSONArray menus = new JSONArray();
        for (Map.Entry<Integer, Integer> badge : badges.entrySet()) {
            menus.put(new JSONObject().put("menu_id", badge.getKey()).put("badges", badge.getValue()));
        }
        return reply(query, request, 0, "Success").put("badges", total).put("badge_menus", menus).toString();
    }

    private static synchronized String notificationMenus(Map<String, String> query, JSONObject request) throws JSONException {
        WebPages.Customer customer = customer(query.get("customer_id"), query.get("mobile_no"));
        if (customer == null) return unknown(query, request);
        JSONArray menus = new JSONArray();
        for (String[] m : NOTIFICATION_MENUS) {
            menus.put(new JSONObject().put("menu_id", Integer.parseInt(m[0])).put("notify_type", Integer.parseInt(m[0]))
                    .put("icon", "").put("notification_name_en_us", m[1]).put("notification_name_th", m[2])
                    .put("notification_name_my", m[1]).put("notification_name_zh_cn", m[1])
                    .put("url", "/notification?menu_id=" + m[0]).put("is_published", true));
        }
        return reply(query, request, 0, "Success").put("notification_menus", menus).toString();
    }

    /** Clears (marks seen) every notification of one menu. */
    private static synchronized String clearNotification(Map<String, String> query, JSONObject request) throws JSONException {
        WebPages.Customer customer = customer(request.optString("customer_id"), request.optString("mobile_no"));
        if (customer == null) return unknown(query, request);
        if (!request.has("menu_id")) return reply(query, request, 1, "menu_id is missing").toString();
        int menuId = request.optInt("menu_id");
        int cleared = 0;
        for (int[] n : account(customer.id).notifications) {
            if (n[1] == menuId && n[2] == 0) {
                n[2] = 1;
                cleared++;
            }
        }
        return reply(query, request, 0, cleared + " cleared").toString();
    }

    private static synchronized String sideMenus(Map<String, String> query, JSONObject request) throws JSONException {
        WebPages.Customer customer = customer(query.get("customer_id"), query.get("mobile_no"));
        if (customer == null) return unknown(query, request);
        JSONArray menus = new JSONArray();
        int order = 0;
        for (String[] m : SIDE_MENUS) {
            menus.put(new JSONObject().put("menu_id", Integer.parseInt(m[0])).put("name_en_us", m[1])
                    .put("name_th", m[2]).put("name_my", m[1]).put("name_zh_cn", m[1]).put("wallet_id", customer.id)
                    .put("url", m[3]).put("enable_link", true).put("is_published", Boolean.parseBoolean(m[4]))
                    .put("order", ++order).put("icon", ""));
        }
        return reply(query, request, 0, "Success").put("menus", menus).toString();
    }

    /** The service catalogue, by group; get.menus is open to a customer not yet signed in too. */
    private static synchronized String menus(Map<String, String> query, JSONObject request) throws JSONException {
        JSONArray groups = new JSONArray();
        for (String[] g : GROUPS) {
            JSONArray services = new JSONArray();
            int order = 0;
            for (String[] s : SERVICES) {
                if (!s[0].equals(g[0])) continue;
                services.put(new JSONObject().put("id", s[1]).put("order", ++order).put("service_id", s[1])
                        .put("group", g[1]).put("name_en_us", s[2]).put("name_th", s[3]).put("name_my", s[2])
                        .put("name_zh_cn", s[2]).put("icon", "").put("url", s[4]).put("cimbt", true));
            }
            groups.put(new JSONObject().put("id", Integer.parseInt(g[0])).put("order", Integer.parseInt(g[0]))
                    .put("active", true).put("collapse", false).put("name_en_us", g[2]).put("name_th", g[3])
                    .put("name_my", g[2]).put("name_zh_cn", g[2]).put("services", services));
        }
        return reply(query, request, 0, "Success").put("menus", groups).toString();
    }

    private static synchronized String userServices(Map<String, String> query, JSONObject request) throws JSONException {
        WebPages.Customer customer = customer(query.get("customer_id"), query.get("mobile_no"));
        if (customer == null) return unknown(query, request);
        JSONArray services = new JSONArray();
        for (String id : account(customer.id).favourites) {
            services.put(new JSONObject().put("service_id", id));
        }
        return reply(query, request, 0, "Success").put("services", services).toString();
    }

    /** Replaces the favourites with the services sent, by their order; [{}] (none) clears them. */
    private static synchronized String updateUserServices(Map<String, String> query, JSONObject request) throws JSONException {
        WebPages.Customer customer = customer(request.optString("customer_id"), request.optString("mobile_no"));
        if (customer == null) return unknown(query, request);
        JSONArray sent = request.optJSONArray("services");
        if (sent == null) return reply(query, request, 1, "services is missing").toString();
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < sent.length(); i++) {
            JSONObject item = sent.optJSONObject(i);
            if (item == null || !item.has("service_id")) continue;
            if (!isService(item.optString("service_id"))) {
                return reply(query, request, 3, "Unknown service " + item.optString("service_id")).toString();
            }
            items.add(item);
        }
        items.sort((a, b) -> Integer.compare(a.optInt("order"), b.optInt("order")));
        List<String> favourites = account(customer.id).favourites;
        favourites.clear();
        for (JSONObject item : items) {
            favourites.add(item.optString("service_id"));
        }
        return reply(query, request, 0, "Success").toString();
    }

    /** The registration banner: shown to a customer who is still anonymous. */
    private static synchronized String banner(Map<String, String> query, JSONObject request) throws JSONException {
        WebPages.Customer customer = customer(query.get("customer_id"), query.get("mobile_no"));
        if (customer == null) return unknown(query, request);
        return reply(query, request, 0, "Success")
                .put("banner_logo", LocalServer.baseUrl() + "/logo.png")
                .put("banner_text_en_us", "Add your details to raise your limits")
                .put("banner_text_th", "เพิ่มข้อมูลของคุณเพื่อเพิ่มวงเงิน")
                .put("banner_text_my", "").put("banner_text_zh_cn", "")
                .put("banner_text_click_here_en_us", "Click here")
                .put("banner_text_click_here_th", "คลิกที่นี่")
                .put("banner_text_click_here_my", "").put("banner_text_click_here_zh_cn", "")
                .put("notification_logo", "").put("notification_name_en_us", "").put("notification_name_th", "")
                .put("notification_name_my", "").put("notification_name_zh_cn", "")
                .put("url", "/register/thai?from=webview")
                .put("show_banner", customer.personalId == null)
                .put("show_notification", false)
                .put("check_anonymous", true)
                .toString();
    }

    /** The texts of the app's Facebook share (title, link, description). */
    private static synchronized String contents(Map<String, String> query, JSONObject request) throws JSONException {
        return reply(query, request, 0, "Success")
                .put("content_1", "mPAY")
                .put("content_2", LocalServer.baseUrl() + "/promotion")
                .put("content_3", "Pay bills, top up and transfer money with mPAY.")
                .toString();
    }

    private static synchronized String uploadAvatar(Map<String, String> query, JSONObject request) throws JSONException {
        WebPages.Customer customer = customer(request.optString("customer_id"), request.optString("mobile_no"));
        if (customer == null) return unknown(query, request);
        byte[] image = image(request.optString("avatar"));
        if (image == null) return reply(query, request, 3, "The picture could not be read").toString();
        Account account = account(customer.id);
        account.avatar = image;
        account.avatarName = request.optString("file_name");
        return reply(query, request, 0, "Success").toString();
    }

    private static synchronized String userAvatar(Map<String, String> query, JSONObject request) throws JSONException {
        WebPages.Customer customer = customer(query.get("customer_id"), query.get("mobile_no"));
        if (customer == null) return unknown(query, request);
        Account account = account(customer.id);
        if (account.avatar == null) return reply(query, request, 3, "No avatar").toString();
        return reply(query, request, 0, "Success")
                .put("avatar", Base64.getEncoder().encodeToString(account.avatar)).toString();
    }

    /** Keeps a problem report; the title and the message are required. */
    private static synchronized String reportProblem(Map<String, String> query, JSONObject request) throws JSONException {
        if (request.optString("title").trim().isEmpty() || request.optString("message").trim().isEmpty()) {
            return reply(query, request, 1, "Please enter a title and a message").toString();
        }
        problemReports.add(new JSONObject(request.toString()));
        return reply(query, request, 0, "Report #" + problemReports.size() + " received").toString();
    }

    /** /set_language?locale=..[&customer_id=..&mobile_no=..]: keeps a signed-in customer's language. */
    private static void setLanguage(HttpExchange e) throws IOException {
        Map<String, String> q = LocalServer.query(e);
        String locale = q.get("locale");
        if (locale == null || locale.isEmpty()) {
            LocalServer.send(e, 400, "text/plain", "locale is missing");
            return;
        }
        synchronized (CoreApi.class) {
            if (q.containsKey("customer_id")) {
                WebPages.Customer customer = customer(q.get("customer_id"), q.get("mobile_no"));
                if (customer == null) {
                    LocalServer.send(e, 404, "text/plain", "unknown customer");
                    return;
                }
                account(customer.id).language = locale;
            }
        }
        LocalServer.send(e, 200, "text/plain", "OK");
    }

    // ---- helpers ----

    static WebPages.Customer customer(String customerId, String mobileNo) {
        WebPages.Customer customer = customerId == null ? null : WebPages.byId.get(customerId);
        return customer != null && customer.mobileNo.equals(mobileNo) ? customer : null;
    }

    private static Account account(String customerId) {
        return accounts.computeIfAbsent(customerId, k -> new Account());
    }

    private static boolean isService(String serviceId) {
        for (String[] s : SERVICES) {
            if (s[1].equals(serviceId)) return true;
        }
        return false;
    }

    private static String unknown(Map<String, String> query, JSONObject request) throws JSONException {
        return reply(query, request, 2, "Your session has ended. Please log in again.").toString();
    }

    /** status, desc and the p_id of the request (query for GET, body for POST). */
    static JSONObject reply(Map<String, String> query, JSONObject request, int status, String desc) throws JSONException {
        int pId = request.has("p_id") ? request.optInt("p_id") : parseInt(query.get("p_id"));
        return new JSONObject().put("status", status).put("p_id", pId).put("desc", desc);
    }

    private static int parseInt(String text) {
        try {
            return text == null ? 0 : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The Base64 text's bytes when they decode as a picture, else null. */
    private static byte[] image(String base64) {
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(base64);
            return bytes.length > 0 && ImageIO.read(new ByteArrayInputStream(bytes)) != null ? bytes : null;
        } catch (IllegalArgumentException | IOException e) {
            return null;
        }
    }

    /** The platform's logo: a plain blue square PNG. */
    private static byte[] logo() throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x1E88E5));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
