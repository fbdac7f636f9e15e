package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.xdsdk.CometPassport;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.fragment.XDWayLoginActivity;
import com.soldevel.passport.xdsdk.utils.SP;
import com.zenlelix.RODevelop.UnitySavePicActivity;

import org.robolectric.Robolectric;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;

import standin.Passport;
import standin.StandInServer;

/** The game's side of the passport: its activity, the SDK set up as the game does it, and its sign-in delegate. */
public final class Game {
    public static final String APP_ID = "10001";
    public static final String APP_KEY = "stand-in-app-key-10001";

    public final Activity activity;
    /** How often the SDK told the game that the player signed in (txwyDidPassport). */
    public int signIns;

    private Game(Activity activity) {
        this.activity = activity;
    }

    /** Starts the stand-in server and the game's activity (UnitySavePicActivity), and sets the SDK up; returns once /init answered. */
    public static Game start() throws Exception {
        StandInServer.start();
        // The support library's LocalBroadcastManager outlives a test: earlier tests' screens would hear this one's.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        Game game = new Game(Robolectric.buildActivity(UnitySavePicActivity.class).setup().get());
        SDKTxwyPassport.setAppInfo(game.activity, APP_ID, APP_KEY, "gateway-1", "en");
        Await.until(() -> !SP.getString(game.activity, Constants.PUBKEY, "").isEmpty());
        return game;
    }

    /** The game asks for a sign-in: the sign-in screen that opens. */
    public XDWayLoginActivity signInScreen() {
        SDKTxwyPassport.signIn(activity, () -> signIns++);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(XDWayLoginActivity.class, intent).setup().get();
    }

    /** The player signs in as a guest on the sign-in screen; the guest's uid. */
    public int signInAsGuest() {
        CometPassport.model().signWithGuest(signInScreen(), "", "");
        awaitSignIns(signIns + 1);
        return SDKTxwyPassport.getPassportInfo(activity).uid;
    }

    public void awaitSignIns(int count) {
        Await.until(() -> signIns >= count);
    }

    /** The phone page asks the server to text a code to the number; the code the phone gets. */
    public static String textCodeTo(String number) throws Exception {
        try (InputStream in = new URL("https://api.passport-portal.example/api/phonecode?num=" + number).openStream()) {
            in.readAllBytes();
        }
        return Passport.codeSentTo(number);
    }

    /** The first view of that class under root, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
