// Part of the stand-in server (see StandInServer): the games it knows, each with its app key,
// and the check of the app-key signature that every request of the SDK carries.
package standin;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public final class Apps {
    /** App id to app key. */
    static final Map<String, String> KEYS = new HashMap<>();

    static {
        KEYS.put("10001", "stand-in-app-key-10001");
    }

    private Apps() {
    }

    public static String key(String appid) {
        return KEYS.get(appid);
    }

    /**
     * Whether the request is signed with its app's key: the last "sig" field must be the md5 of
     * everything before it (query or form body) and the key of the app named by sdk_appid.
     */
    static boolean signed(StandInServer.Request request) {
        String text = request.signedText;
        int at = text.lastIndexOf("&sig=");
        String key = key(request.get("sdk_appid"));
        return at > 0 && key != null && md5(text.substring(0, at) + key).equals(request.get("sig"));
    }

    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
