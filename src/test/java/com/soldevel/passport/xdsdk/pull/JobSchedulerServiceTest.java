package com.soldevel.passport.xdsdk.pull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;

import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.utils.SP;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import standin.Push;
import support.Await;
import support.Game;

@RunWith(RobolectricTestRunner.class)
public class JobSchedulerServiceTest {
    private final TimeZone deviceZone = TimeZone.getDefault();

    @Before
    public void setUp() {
        // The manager keeps the first context it is given for the process; each test is a new process.
        JobSchedulerManager.instance = null;
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(deviceZone);
    }

    /** A zone where the hour is now the given one. */
    private static String zoneAt(int hour) {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        return String.format(Locale.ROOT, "GMT%+03d:00", Math.floorMod(hour - utcHour + 11, 24) - 11);
    }

    private static JSONObject notice(int id, String title, String start, String stop, String zone) throws Exception {
        return new JSONObject().put("id", id).put("title", title).put("body", title + " text")
                .put("url", "https://help.passport-portal.example/news/" + id)
                .put("start_time", start).put("stop_time", stop).put("time_zone", zone);
    }

    /**
     * A guest sign-in stores the push server's notices and schedules the job; the job posts the
     * one that is due, in the notices' own time zone, and the same one once a day.
     */
    @Test
    public void guestSignInSchedulesTheJobThatPostsWhatIsDue() throws Exception {
        // It is 20:00 or later on the device, 08:xx where the notices are timed.
        TimeZone.setDefault(TimeZone.getTimeZone(zoneAt(20)));
        String zone = zoneAt(8);
        Game game = Game.start();
        Push.add("10001", notice(2, "From noon", "2020-01-01 12:00:00", "2099-12-31 23:59:59", zone));
        Push.add("10001", notice(3, "Ended", "2020-01-01 00:00:00", "2021-01-01 00:00:00", zone));
        Push.add("10001", notice(4, "Due", "2020-01-01 08:00:00", "2099-12-31 23:59:59", zone));

        game.signInAsGuest();
        Activity activity = game.activity;
        Await.until(() -> !SP.getString(activity, Constants.PUSH_CONTENT, "").isEmpty());

        JobInfo job = activity.getApplication().getSystemService(JobScheduler.class).getPendingJob(1000);
        assertEquals(JobSchedulerService.class.getName(), job.getService().getClassName());
        JobSchedulerService service = Robolectric.setupService(JobSchedulerService.class);
        service.onStartJob(null);

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        ShadowNotificationManager notices = shadowOf(manager);
        assertEquals(1, notices.size());
        Notification posted = notices.getNotification(4);
        assertEquals("Due", shadowOf(posted).getContentTitle());
        assertEquals("Due text", shadowOf(posted).getContentText());
        assertNotNull(posted.getSmallIcon());
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://help.passport-portal.example/news/4", open.getDataString());

        manager.cancelAll();
        service.onStartJob(null);
        assertEquals(0, notices.size());
    }
}
