package com.soldevel.passport.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.utils.SP;
import com.zenlelix.RODevelop.UnitySavePicActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    @Test
    public void theUserCentreWantsASignedInPlayerAndILikeOpensTheBrowser() {
        Activity activity = Robolectric.buildActivity(UnitySavePicActivity.class).setup().get();
        SDKTxwyPassport.userCenter(activity, "s1", "Hero", "12");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please sign in first.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        SP.putString(activity, Constants.APPID, "10001");
        SP.putInt(activity, Constants.UID, 42);
        SDKTxwyPassport.iLikeWithSvrID(activity, "s1", "Hero");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri page = browser.getData();
        assertEquals("apps.passport-portal.example", page.getHost());
        assertEquals("10001 s1 Hero 42", page.getQueryParameter("appid") + " " + page.getQueryParameter("svrid") + " "
                + page.getQueryParameter("nickname") + " " + page.getQueryParameter("uid"));
    }
}
