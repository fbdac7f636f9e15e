// Stand-in for the passport API (part of StandInServer): https://<passport host>/api/<call> and
// /api2/<call> as CometPassport builds them, the queue page and the debug app-check page. It keeps
// accounts, sessions and tokens (Accounts), refuses a request without its app-key signature, and
// signs its sign-in answers as processSignin checks them. It also stands in for the text messages
// and picture captchas that carry verify codes: it keeps the codes it "sent" (codeSentTo). The
// partner account API and the wegames API are in Partner and Wegames. Tests may set the state
// below by code; reset() restores it.
package standin;

import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import standin.Accounts.Account;
import standin.StandInServer.Reply;
import standin.StandInServer.Request;

public final class Passport {
    // What /init answers.
    public static volatile int updateCode, thirdpay, thirdpayLevel, webPaymentLevel;
    public static volatile String updateUrl, updateMsg, loginState, gdpr, md5terms;
    /** A ret that every sign-in answers instead of success (32203, 32204-32300, 92001); 0 for none. */
    public static volatile int signinRet;
    public static volatile String signinMsg;
    /** New guest accounts one device may make before it must type a verify code. */
    public static volatile int freeGuestsPerDevice;
    /** Answers signed as a forged server's would be (with another salt). */
    public static volatile boolean forgeAnswers;

    private static final Map<String, String> CODES = new ConcurrentHashMap<>();
    private static final Map<String, Integer> GUESTS_MADE = new ConcurrentHashMap<>();
    private static final Map<String, Account> TEST_TOKENS = new ConcurrentHashMap<>();
    private static final Random RANDOM = new Random();
    /** 3x5 pictures of the digits, a bit a pixel, top left first. */
    private static final int[] DIGITS = {0x7B6F, 0x2492, 0x73E7, 0x73CF, 0x5BC9, 0x79CF, 0x79EF, 0x7249, 0x7BEF, 0x7BCF};

    static {
        reset();
    }

    private Passport() {
    }

    public static void reset() {
        updateCode = 0;
        updateUrl = "https://apps.passport-portal.example/update";
        updateMsg = "A new version is out.";
        thirdpay = 0;
        thirdpayLevel = 0;
        webPaymentLevel = 0;
        loginState = "0";
        gdpr = "0";
        md5terms = Apps.md5("terms 1");
        signinRet = 0;
        signinMsg = "";
        freeGuestsPerDevice = 1;
        forgeAnswers = false;
    }

    /** The last verify code sent to a phone number, a device (guest) or "captcha N" (picture N). */
    public static String codeSentTo(String to) {
        return CODES.get(to);
    }

    /** A test token ("LoginXDOauth...") that signs in as the account, as a tester gets one. */
    public static String testToken(Account account) {
        String token = "LoginXDOauth" + Long.toHexString(RANDOM.nextLong());
        TEST_TOKENS.put(token, account);
        return token;
    }

    static void register() {
        api("/api/init", Passport::init);
        api("/api/guest", Passport::guest);
        api("/api/signin", Passport::signin);
        api("/api/reg", Passport::reg);
        api("/api/auth", Passport::auth);
        api("/api/speciallogin", Passport::speciallogin);
        api("/api/phonelogin", Passport::phonelogin);
        api("/api2/device", Passport::device);
        api("/api/fb", r -> provider(r, "facebook", r.get("fbid"), false));
        api("/api/google", r -> provider(r, "google", r.get("id").isEmpty() ? r.get("email") : r.get("id"), r.get("isguest").equals("guest")));
        api("/api/twitter", r -> provider(r, "twitter", r.get("id"), false));
        api("/api/line", r -> provider(r, "line", r.get("id"), false));
        api("/api2/zenlelix", Passport::zenlelix);
        api("/api2/wegames", Passport::wegames);
        api("/api/guestbinding", r -> bind(r, "facebook", r.get("fid")));
        api("/api/guestbindgoogle2", r -> bind(r, "google", r.get("openid").isEmpty() ? r.get("email") : r.get("openid")));
        api("/api/bindtwitter", r -> bind(r, "twitter", r.get("openid")));
        api("/api/bindline", r -> bind(r, "line", r.get("openid")));
        // The phone page asks for a text message; the guest verify page shows a picture of the code.
        StandInServer.route("/api/phonecode", r -> {
            send(r.get("num"));
            return Reply.json(new JSONObject().put("ret", "").put("msg", "The code was sent to " + r.get("num")));
        });
        StandInServer.route("/api/captcha", r -> picture(CODES.get(r.get("device_id"))));
        StandInServer.route("/internal/appcheck", Passport::appcheck);
        for (int ret = 32204; ret <= 32300; ret++) {
            StandInServer.route("help.passport-portal.example/r/sdk/" + ret, r -> page("<p>" + signinMsg + "</p>"
                    + "<a href=\"txwysdk://signin?inType=" + r.get("inType") + "\">Enter the game</a>"));
        }
        Partner.register();
        Wegames.register();
    }

    private static void api(String path, StandInServer.Endpoint endpoint) {
        StandInServer.route(path, r -> r.signed() ? endpoint.handle(r) : error(r, "1001", "Invalid signature"));
    }

    private static Reply init(Request r) throws Exception {
        Account session = r.get("sid").isEmpty() ? null : Accounts.bySid(r.get("sid"));
        return Reply.json(new JSONObject().put("ret", "").put("msg", "").put("sid", session == null ? "" : session.sid)
                .put("pubkey", PlayKey.PUBLIC)
                .put("thirdpay", thirdpay).put("thirdpaylevel", thirdpayLevel).put("web_payment_level", webPaymentLevel)
                .put("login_state", loginState).put("gdpr", gdpr).put("md5terms", md5terms)
                .put("update_code", updateCode).put("update_url", updateUrl).put("update_msg", updateMsg));
    }

    private static Reply guest(Request r) throws Exception {
        String device = r.get("device_id");
        Account account = Accounts.byUid(number(r.get("uid")));
        if (account == null || !account.pid.isEmpty() || !account.deviceId.equals(device)) {
            int made = GUESTS_MADE.getOrDefault(device, 0);
            if (made >= freeGuestsPerDevice) {
                String sent = CODES.get(device);
                if (sent == null || !sent.equals(r.get("captcha"))) {
                    String msg = r.get("captcha").isEmpty() ? "Please type the verify code" : "Wrong verify code";
                    CODES.put(device, code());
                    return error(r, "8899", msg);
                }
                CODES.remove(device);
            }
            GUESTS_MADE.put(device, made + 1);
            account = create("guest", device);
        }
        return reply(session(r, account));
    }

    private static Reply signin(Request r) throws Exception {
        Account account = Accounts.byName(r.get("username"));
        if (account == null || account.pid.isEmpty()) {
            return error(r, "1003", "No account has this name");
        }
        if (account.password.isEmpty() || !account.password.equals(r.get("password"))) {
            return error(r, "1002", "Wrong password");
        }
        return reply(session(r, account));
    }

    private static Reply reg(Request r) throws Exception {
        if (r.get("username").isEmpty() || r.get("password").isEmpty()) {
            return error(r, "1008", "Please type an account name and a password");
        }
        if (Accounts.byName(r.get("username")) != null) {
            return error(r, "1004", "This account name is taken");
        }
        Account account = create("", r.get("device_id"));
        account.username = r.get("username");
        account.password = r.get("password");
        account.pid = "p" + account.uid;
        return reply(session(r, account));
    }

    private static Reply auth(Request r) throws Exception {
        Account account = Accounts.byUid(number(r.get("uid")));
        if (account == null) {
            return error(r, "1006", "Unknown account");
        }
        if (account.token.isEmpty() || !account.token.equals(r.get("token"))) {
            return error(r, "8898", "Please sign in again");
        }
        return reply(session(r, account));
    }

    private static Reply speciallogin(Request r) throws Exception {
        Account account = TEST_TOKENS.get(r.get("token"));
        return account == null ? error(r, "1006", "Unknown test token") : reply(session(r, account));
    }

    private static Reply phonelogin(Request r) throws Exception {
        String num = r.get("num");
        if (num.isEmpty() || !r.get("code").equals(CODES.get(num))) {
            return error(r, "1005", "Wrong verify code");
        }
        CODES.remove(num);
        Account account = Accounts.byPhone(num);
        if (account == null) {
            account = create("phone", r.get("device_id"));
            account.phone = num;
            account.pid = "p" + account.uid;
        }
        return reply(session(r, account).put("phone", num));
    }

    /** A device's own account (anonymous, like a guest's), made at its first sign-in. */
    private static Reply device(Request r) throws Exception {
        return reply(session(r, bound(r, "device", r.get("device_id"), true)));
    }

    /** Sign-in with a provider's id: its account, made at the first sign-in (a guest's with Google as the guest way). */
    private static Reply provider(Request r, String provider, String id, boolean guest) throws Exception {
        if (id.isEmpty()) {
            return error(r, "1007", "No " + provider + " account");
        }
        return reply(session(r, bound(r, provider, id, guest)));
    }

    private static Reply zenlelix(Request r) throws Exception {
        Partner.User user = Partner.byOpenid(r.get("openid"));
        if (user == null || !user.name.equalsIgnoreCase(r.get("username"))) {
            return error(r, "1003", "No partner account");
        }
        return reply(session(r, bound(r, "zenlelix", user.openid, false)).put("xd_uname", user.name).put("xd_uid", user.id));
    }

    private static Reply wegames(Request r) throws Exception {
        Wegames.User user = Wegames.byUid(r.get("openid"));
        if (user == null) {
            return error(r, "1003", "No wegames account");
        }
        return reply(session(r, bound(r, "wegames", user.uid, false)).put("platform_uid", user.uid).put("platform_uname", user.name));
    }

    /** Binds a guest to a provider's account; the answer's msg is what the player sees. */
    private static Reply bind(Request r, String provider, String id) throws Exception {
        Account account = Accounts.byUid(number(r.get("uid")));
        String msg = "Bound to " + provider;
        if (account == null || account.pid.isEmpty() && !account.deviceId.equals(r.get("device_id"))) {
            return Reply.json(new JSONObject().put("ret", "1006").put("msg", "Unknown account"));
        } else if (id.isEmpty()) {
            return Reply.json(new JSONObject().put("ret", "1007").put("msg", "No " + provider + " account"));
        } else if (Accounts.byBinding(provider, id) != null && Accounts.byBinding(provider, id) != account) {
            return Reply.json(new JSONObject().put("ret", "1009").put("msg", "This " + provider + " account belongs to another player"));
        }
        account.bound.put(provider, id);
        if (account.pid.isEmpty()) {
            account.pid = "p" + account.uid;
        }
        return Reply.json(new JSONObject().put("ret", "").put("msg", msg));
    }

    /** The debug page that lists what the app sent, and whether it was signed with the app's key. */
    private static Reply appcheck(Request r) {
        StringBuilder rows = new StringBuilder("<p>signature: " + (r.signed() ? "ok" : "refused") + "</p><table>");
        for (Map.Entry<String, String> field : r.params.entrySet()) {
            rows.append("<tr><td>").append(field.getKey()).append("</td><td>").append(field.getValue()).append("</td></tr>");
        }
        return page(rows + "</table>");
    }

    /** The account bound to a provider's id (or a device), made and bound at its first sign-in. */
    private static Account bound(Request r, String provider, String id, boolean guest) {
        Account account = Accounts.byBinding(provider, id);
        if (account == null) {
            account = create(provider, r.get("device_id"));
            account.bound.put(provider, id);
            account.pid = guest ? "" : "p" + account.uid;
        }
        return account;
    }

    private static Account create(String kind, String device) {
        Account account = Accounts.create("");
        account.username = kind + account.uid;
        account.deviceId = device;
        return account;
    }

    /** Opens a session (or answers the ret the server is set to) and signs the answer. */
    private static JSONObject session(Request r, Account account) throws Exception {
        if (signinRet != 0) {
            return Accounts.answer(r, String.valueOf(signinRet), signinMsg, account);
        }
        Accounts.signIn(account);
        return Accounts.answer(r, "", "Signed in as " + account.username, account)
                .put("thirdpay", thirdpay).put("thirdpaylevel", thirdpayLevel).put("web_payment_level", webPaymentLevel);
    }

    private static Reply error(Request r, String ret, String msg) throws Exception {
        return reply(Accounts.answer(r, ret, msg, null));
    }

    private static Reply reply(JSONObject answer) throws Exception {
        if (forgeAnswers) {
            answer.put("sign", Apps.md5(answer.getString("sign") + "forged"));
        }
        return Reply.json(answer);
    }

    private static Reply page(String body) {
        return new Reply(200, "text/html; charset=utf-8", "<html><body>" + body + "</body></html>");
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String code() {
        return String.format("%04d", RANDOM.nextInt(10000));
    }

    /** "Sends" a new code to a phone number or a picture id, keeping it. */
    static String send(String to) {
        String code = code();
        CODES.put(to, code);
        return code;
    }

    static void forget(String to) {
        CODES.remove(to);
    }

    /** A picture of the code (black digits on white) as a captcha API gives it: {"image": base64 PNG}. */
    static Reply picture(String code) throws Exception {
        if (code == null) {
            return Reply.json(404, new JSONObject().put("error", "no code was sent"));
        }
        int scale = 6;
        BufferedImage image = new BufferedImage((code.length() * 4 + 1) * scale, 7 * scale, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int col = x / scale - 1, row = y / scale - 1, digit = col / 4;
                boolean ink = col >= 0 && col % 4 < 3 && row >= 0 && row < 5 && digit < code.length()
                        && (DIGITS[code.charAt(digit) - '0'] >> (14 - row * 3 - col % 4) & 1) == 1;
                image.setRGB(x, y, ink ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Reply.json(new JSONObject().put("image", Base64.getEncoder().encodeToString(png.toByteArray())));
    }
}
