// Part of the stand-in server (see StandInServer): the passport's phone sign-in page that
// CometUtility.openPhoneNumberHtml opens in the sign-in screen. The player types a number, asks
// for a text message (Passport's /api/phonecode keeps the code), types the code, and the page hands
// both to the SDK through its sign-in link (see WebViewsShow).
package standin;

import standin.StandInServer.Reply;

public final class Screens {
    private static final String PHONE_PAGE = "<html><body>"
            + "<p><input id='num' type='tel' placeholder='Phone number'>"
            + " <button onclick=\"fetch('/api/phonecode?num=' + encodeURIComponent(num.value))\">Send code</button></p>"
            + "<p><input id='code' placeholder='Code'>"
            + " <button onclick=\"location.href = 'txwysdk://signin?inType=phonenumber&num='"
            + " + encodeURIComponent(num.value) + '&code=' + encodeURIComponent(code.value)\">Sign in</button></p>"
            + "</body></html>";

    private Screens() {
    }

    static void register() {
        StandInServer.route("/api/phonehtml", r -> r.signed()
                ? new Reply(200, "text/html; charset=utf-8", PHONE_PAGE)
                : new Reply(403, "text/plain", "Invalid signature"));
    }
}
