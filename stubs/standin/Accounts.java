// Part of the stand-in server (see StandInServer): the passport's accounts, sessions and tokens,
// kept in memory, and the signed sign-in answer that CometPassport.processSignin checks.
package standin;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

public final class Accounts {
    /** The salt of the sign-in answer's signature, as the SDK's processSignin holds it. */
    private static final String SIGNIN_SALT = "SIGNIN_SALT_PLACEHOLDER";

    public static final class Account {
        public final int uid;
        public String username;
        /** The password as the SDK sends it (md5 of appid and the typed password). */
        public String password = "";
        /** "" for a guest; the account's passport id once it has a name or a bound provider. */
        public String pid = "";
        public String token = "";
        public String sid = "";
        public String phone = "";
        public String deviceId = "";
        /** Provider ("facebook", "google", "twitter", "line", "zenlelix", "wegames") to its id there. */
        public final Map<String, String> bound = new HashMap<>();

        Account(int uid, String username) {
            this.uid = uid;
            this.username = username;
        }
    }

    private static final List<Account> ALL = new ArrayList<>();
    private static int nextUid = 100001;

    private Accounts() {
    }

    public static synchronized Account create(String username) {
        Account account = new Account(nextUid++, username);
        ALL.add(account);
        return account;
    }

    public static Account byUid(int uid) {
        return find(account -> account.uid == uid);
    }

    public static Account byName(String username) {
        return find(account -> account.username.equalsIgnoreCase(username));
    }

    public static Account byToken(String token) {
        return find(account -> !account.token.isEmpty() && account.token.equals(token));
    }

    public static Account bySid(String sid) {
        return find(account -> !account.sid.isEmpty() && account.sid.equals(sid));
    }

    public static Account byPhone(String phone) {
        return find(account -> !account.phone.isEmpty() && account.phone.equals(phone));
    }

    public static Account byBinding(String provider, String id) {
        return find(account -> id != null && !id.isEmpty() && id.equals(account.bound.get(provider)));
    }

    private static synchronized Account find(Predicate<Account> which) {
        for (Account account : ALL) {
            if (which.test(account)) {
                return account;
            }
        }
        return null;
    }

    /** Opens a new session: new sid and token. */
    public static synchronized void signIn(Account account) {
        account.sid = UUID.randomUUID().toString().replace("-", "");
        account.token = UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * The answer to a sign-in request: ret ("" for success), msg and, for an account, its fields,
     * signed over the request's time, the answer's time, ret, uid, username, pid and passport.
     */
    public static JSONObject answer(StandInServer.Request request, String ret, String msg, Account account) throws Exception {
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        JSONObject json = new JSONObject().put("ret", ret).put("msg", msg).put("time", time);
        String uid = "", username = "", pid = "", passport = "";
        if (account != null) {
            uid = String.valueOf(account.uid);
            username = account.username;
            pid = account.pid;
            passport = account.pid.isEmpty() ? "" : "passport-" + account.uid;
            json.put("uid", uid).put("username", username).put("pid", pid).put("passport", passport)
                    .put("sid", account.sid).put("token", account.token)
                    .put("isBindPhoneNum", !account.phone.isEmpty());
        }
        String content = request.get("time") + time + ret + uid + username + pid + passport;
        return json.put("sign", Apps.md5(Apps.md5(content) + SIGNIN_SALT));
    }
}
