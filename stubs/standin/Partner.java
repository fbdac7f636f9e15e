// Stand-in for the partner account API (part of StandInServer, registered by Passport):
// https://api.partner-account.example/users/loginService, registerService and captcha, answering
// {user: openid} or {error} (with needCaptcha) as CometPassport reads them. After a wrong password
// a user must also type the captcha of a picture (captcha?captcha_identifier=N) to sign in.
package standin;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.StandInServer.Reply;
import standin.StandInServer.Request;

final class Partner {
    static final class User {
        final int id;
        final String name;
        final String password;
        final String openid;
        boolean needsCaptcha;

        User(int id, String name, String password) {
            this.id = id;
            this.name = name;
            this.password = password;
            this.openid = "zx" + Apps.md5(name + id).substring(0, 16);
        }
    }

    /** The partner's answer when a captcha is needed or wrong, as the SDK compares it. */
    private static final String CAPTCHA_ERROR = "验证码错误";
    /**
     * Registered users live only in this in-memory map, so they last as long as the process,
     * unlike a real account service, which keeps them.
     */
    private static final Map<String, User> USERS = new ConcurrentHashMap<>();
    private static final String HOST = "api.partner-account.example";

    private Partner() {
    }

    static void register() {
        StandInServer.route(HOST + "/users/loginService", Partner::login);
        StandInServer.route(HOST + "/users/registerService", Partner::registerUser);
        StandInServer.route(HOST + "/users/captcha", r -> Passport.picture(Passport.send("captcha " + r.get("captcha_identifier"))));
    }

    static User byOpenid(String openid) {
        for (User user : USERS.values()) {
            if (user.openid.equals(openid)) {
                return user;
            }
        }
        return null;
    }

    private static Reply login(Request r) throws Exception {
        User user = USERS.get(r.get("data[User][username]").toLowerCase());
        if (user != null && user.needsCaptcha) {
            String picture = "captcha " + r.get("captcha_identifier");
            String sent = Passport.codeSentTo(picture);
            Passport.forget(picture);
            if (sent == null || !sent.equals(r.get("captcha"))) {
                return Reply.json(new JSONObject().put("needCaptcha", true).put("error", CAPTCHA_ERROR));
            }
        }
        if (user == null || !user.password.equals(r.get("data[User][password]"))) {
            if (user != null) {
                user.needsCaptcha = true;
            }
            return Reply.json(new JSONObject().put("error", "Wrong user name or password"));
        }
        user.needsCaptcha = false;
        return Reply.json(new JSONObject().put("user", user.openid));
    }

    private static synchronized Reply registerUser(Request r) throws Exception {
        String name = r.get("username");
        String error = name.isEmpty() || r.get("password").isEmpty() ? "Please type a user name and a password"
                : !r.get("password").equals(r.get("confirm")) ? "The passwords differ"
                : USERS.containsKey(name.toLowerCase()) ? "This user name is taken" : null;
        if (error != null) {
            return Reply.json(new JSONObject().put("error", error));
        }
        User user = new User(50001 + USERS.size(), name, r.get("password"));
        USERS.put(name.toLowerCase(), user);
        return Reply.json(new JSONObject().put("user", user.openid));
    }
}
