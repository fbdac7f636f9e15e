// Part of the stand-in server (see StandInServer): the push server's opts/data.php. It holds the
// local push notices of each app in memory and answers them, to a request signed with the app's
// key, in the form PushBean parses: {ret, msg, data: {notifications: [...]}}.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Push {
    /** App id to its notices; none until added. */
    private static final Map<String, List<JSONObject>> NOTICES = new HashMap<>();

    private Push() {
    }

    /** Adds a notice for an app; its md5, the key the SDK posts a notice once a day by, is made from its fields. */
    public static synchronized void add(String appid, JSONObject notice) throws JSONException {
        notice.put("md5", Apps.md5(notice.toString()));
        NOTICES.computeIfAbsent(appid, k -> new ArrayList<>()).add(notice);
    }

    static void register() {
        StandInServer.route("push.passport-portal.example/opts/data.php", request -> {
            if (!request.signed()) {
                return StandInServer.Reply.json(new JSONObject().put("ret", 1).put("msg", "bad sig"));
            }
            synchronized (Push.class) {
                List<JSONObject> notices = NOTICES.getOrDefault(request.get("appid"), new ArrayList<>());
                JSONObject data = new JSONObject().put("notifications", new JSONArray(notices));
                return StandInServer.Reply.json(new JSONObject().put("ret", 0).put("msg", "").put("data", data));
            }
        });
    }
}
