/*
 * Sets up the test by starting StandInServer, storing the app id and key, and signing one query
 * with CometUtility.setPost. Each HttpHelper call (get, post, postByte, postQueue and
 * getWithString) must answer the same JSON text over HTTPS and HTTP. An error status makes every
 * call answer one fixed failure object. postQueue holds one call within a minute of an init that
 * answered 32204. JsonFilter strips the text before the object and the carriage returns.
 */
package com.soldevel.passport.xdsdk;

import static org.junit.Assert.assertEquals;

import com.soldevel.passport.xdsdk.utils.SP;
import com.zenlelix.RODevelop.UnitySavePicActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import txwy.xdsdk.R;

/** The legacy HttpHelper calls over HttpClient against the stand-in push server, by HTTPS and HTTP. */
@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {
    private static final String PUSH = "push.passport-portal.example/opts/data.php";
    private UnitySavePicActivity activity;
    private String query;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        activity = Robolectric.buildActivity(UnitySavePicActivity.class).setup().get();
        SP.putString(activity, Constants.APPID, "10001");
        SP.putString(activity, Constants.APPKEY, "stand-in-app-key-10001");
        // The signed form of appid=10001 that every call in this class reuses.
        query = CometUtility.setPost(activity, "appid=10001");
    }

    /** Each call answers the server's JSON, getWithString its text. */
    @Test
    public void callsAnswerTheServersJson() throws Exception {
        // getWithString's text is the reference that every other call's toString is compared with.
        String expected = HttpHelper.getWithString("http://" + PUSH + "?" + query, activity);
        assertEquals(0, new JSONObject(expected).getInt("ret"));
        assertEquals(expected, HttpHelper.get("https://" + PUSH + "?" + query, activity).toString());
        assertEquals(expected, HttpHelper.post("https://" + PUSH, query, activity).toString());
        // postByte sends the UTF-8 bytes of the same signed query.
        assertEquals(expected, HttpHelper.postByte("https://" + PUSH, query.getBytes("UTF-8"), activity).toString());
        assertEquals(expected, HttpHelper.postQueue("http://" + PUSH, query, activity).toString());
        // Text beyond Latin-1 reaches the server as it was signed.
        assertEquals(expected, HttpHelper.post("https://" + PUSH, CometUtility.setPost(activity, "appid=10001&nickname=小明"), activity).toString());
    }

    @Test
    public void errorStatusAnswersTheNetworkFailure() throws Exception {
        String missing = "https://push.passport-portal.example/opts/none.php";
        // Compared as text, so the key order of the put calls must match what HttpHelper answers:
        // ret 1, the network-failed message and httpaction "help".
        String failure = new JSONObject().put("ret", 1).put("msg", activity.getString(R.string.ERROR_NETWORD_FAILED))
                .put("httpaction", "help").toString();
        assertEquals(failure, HttpHelper.post(missing, query, activity).toString());
        assertEquals(failure, HttpHelper.postByte(missing, query.getBytes("UTF-8"), activity).toString());
        assertEquals(failure, HttpHelper.get(missing, activity).toString());
        // getWithString answers the same failure as text.
        assertEquals(failure, HttpHelper.getWithString(missing, activity));
    }

    /** Within a minute of an init that answered the queue (32204), postQueue answers it once without sending. */
    @Test
    public void postQueueHoldsOnceWithinAMinuteOfInit() throws Exception {
        // A 32204 LOGIN_STATE with INIT_TIME set to now plays an init that has just answered the
        // queue.
        SP.putString(activity, Constants.LOGIN_STATE, "32204");
        SP.putLong(activity, Constants.INIT_TIME, System.currentTimeMillis());
        int sent = StandInServer.seen().size();
        assertEquals(32204, HttpHelper.postQueue("https://" + PUSH, query, activity).getInt("ret"));
        // The held call sent nothing, since the server's count of seen requests did not change.
        assertEquals(sent, StandInServer.seen().size());
        // The hold happens once: the second call within the minute goes out and gets 0.
        assertEquals(0, HttpHelper.postQueue("https://" + PUSH, query, activity).getInt("ret"));

        // An INIT_TIME 61000 ms ago is past the minute, so the call is sent.
        SP.putLong(activity, Constants.INIT_TIME, System.currentTimeMillis() - 61000);
        assertEquals(0, HttpHelper.postQueue("https://" + PUSH, query, activity).getInt("ret"));
    }

    @Test
    public void jsonFilterDropsWhatPrecedesTheObjectAndCarriageReturns() {
        // The byte-order mark and the HTML comment before '{' are dropped, and each \r\n becomes
        // \n.
        assertEquals("{\"ret\":0,\n\"msg\":\"\"}", HttpHelper.JsonFilter("\uFEFF<!-- -->{\"ret\":0,\r\n\"msg\":\"\"}"));
    }
}
