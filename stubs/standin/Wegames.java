// Stand-in for the wegames account API (part of StandInServer, registered by Passport):
// POST https://api.wegames.com.tw/api/ with wg_method user.register, user.login or user.third,
// signed with wg_sign = md5(the body before "&wg_sign=" + the key of the game named by
// wg_game_code). Answers {status: 1, data} or {status: 0, errcode, msg} as CometPassport reads them.
package standin;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import standin.StandInServer.Reply;
import standin.StandInServer.Request;

final class Wegames {
    static final class User {
        final String uid;
        final String name;
        final String password;
        final Set<String> games = new HashSet<>();

        User(String uid, String name, String password) {
            this.uid = uid;
            this.name = name;
            this.password = password;
        }
    }

    /** Game code (the wegames_game_code setting) to app id. */
    static final Map<String, String> GAMES = new HashMap<>();
    /** By user name (lower case), or "source:open id" for a third-party account. */
    private static final Map<String, User> USERS = new HashMap<>();

    static {
        GAMES.put("ro_tw", "10001");
    }

    private Wegames() {
    }

    static void register() {
        StandInServer.route("api.wegames.com.tw/api/", Wegames::api);
    }

    static synchronized User byUid(String uid) {
        for (User user : USERS.values()) {
            if (user.uid.equals(uid)) {
                return user;
            }
        }
        return null;
    }

    private static synchronized Reply api(Request r) throws Exception {
        String body = new String(r.body, StandardCharsets.UTF_8);
        int at = body.lastIndexOf("&wg_sign=");
        String key = Apps.key(GAMES.get(r.get("wg_game_code")));
        if (at < 0 || key == null || !Apps.md5(body.substring(0, at) + key).equals(r.get("wg_sign"))) {
            return fail(1003, "Invalid sign");
        }
        String name = r.get("wg_username");
        User user = USERS.get(name.toLowerCase());
        switch (r.get("wg_method")) {
            case "user.register":
                if (name.isEmpty() || r.get("wg_password").isEmpty()) {
                    return fail(1005, "Please type an account name and a password");
                } else if (user != null) {
                    return fail(1002, "This account name is taken");
                }
                user = add(name.toLowerCase(), name, r.get("wg_password"));
                return ok(new JSONObject().put("platform_uid", user.uid).put("username", user.name));
            case "user.login":
                if (user == null) {
                    return fail(1004, "No account has this name");
                } else if (!user.password.equals(r.get("wg_password"))) {
                    return fail(1001, "Wrong password");
                }
                return ok(played(user, r).put("platform_uid", user.uid));
            case "user.third":
                if (r.get("wg_open_id").isEmpty()) {
                    return fail(1006, "No " + r.get("wg_source") + " account");
                }
                String third = r.get("wg_source") + ":" + r.get("wg_open_id");
                user = USERS.containsKey(third) ? USERS.get(third) : add(third, r.get("wg_source") + "_" + r.get("wg_open_id"), "");
                return ok(played(user, r).put("platform_uid", user.uid));
            default:
                return fail(1000, "Unknown method");
        }
    }

    private static User add(String key, String name, String password) {
        User user = new User(String.valueOf(70001 + USERS.size()), name, password);
        USERS.put(key, user);
        return user;
    }

    /** Whether the user had played this game before; from now on he has. */
    private static JSONObject played(User user, Request r) throws Exception {
        return new JSONObject().put("existThisGame", !user.games.add(r.get("wg_game_code")));
    }

    private static Reply ok(JSONObject data) throws Exception {
        return Reply.json(new JSONObject().put("status", 1).put("msg", "ok").put("data", data));
    }

    private static Reply fail(int errcode, String msg) throws Exception {
        return Reply.json(new JSONObject().put("status", 0).put("errcode", errcode).put("msg", msg));
    }
}
