/*
 * Shows local notifications from a stored pull payload, driven by a JobScheduler job. buildJob
 * schedules a persisted job for JobSchedulerService, and excuteJob reads the JSON saved under
 * PUSH_CONTENT, parses it into PushBean entries and passes each one to analysisContent.
 * analysisContent checks the entry's time window and today's history before posting it. Each
 * posted entry is recorded by md5 in a per-day history string in SP, so an md5 is shown at most
 * once per history date. The two date formatters and the notification builder are shared fields
 * whose state is reset for every entry.
 */
package com.soldevel.passport.xdsdk.pull;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.pull.bean.PushBean;
import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.SP;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

@RequiresApi(api = 21) public class JobSchedulerManager {
    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    static volatile JobSchedulerManager instance;
    private Context mContext;
    private JobInfo mJobInfo;
    /**
     * Fixed id: scheduling again with the same id replaces the pending job instead of adding a
     * second one.
     */
    private int jobId = 1000;//jobID
    private JobScheduler jobScheduler = null;
    private NotificationCompat.Builder mBuilder;
    private DateFormat formatter;
    private DateFormat formatterYMD;
    private NotificationManager mNotificationManager;
    /**
     * Used as the override deadline in milliseconds, so the job runs no later than 5 s after
     * scheduling even though no other constraint is set.
     */
    private final long PERIODIC_TIME = 5000;//5s

    private JobSchedulerManager(Context context) {
        jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatterYMD = new SimpleDateFormat("yyyy-MM-dd");
        mContext = context;
    }

    /**
     * Only the context from the first call is kept; later calls return the same instance whatever
     * context they pass.
     */
    public static JobSchedulerManager getInstance(Context context) {
        if (instance == null) {
            synchronized (JobSchedulerManager.class) {
                if (instance == null) {
                    instance = new JobSchedulerManager(context);
                }
            }
        }
        return instance;
    }

    public void buildJob(){
        JobInfo.Builder builder;
        builder = new JobInfo.Builder(jobId, new ComponentName(mContext.getPackageName(), JobSchedulerService.class.getName()));
        builder.setOverrideDeadline(PERIODIC_TIME);
        // A persisted job is kept across a device reboot.
        builder.setPersisted(true);
        mJobInfo = builder.build();
        schedule();
    }
    public void schedule(){
        // Does nothing until buildJob has created mJobInfo.
        if (jobScheduler != null && mJobInfo != null) {
            jobScheduler.schedule(mJobInfo);
        }
    }
    public void excuteJob(){
        String jsonStr = SP.getString(mContext, Constants.PUSH_CONTENT,"");
        LogUtil.d("sdk excuteJob", jsonStr);
        // An empty or absent payload means there is nothing to show.
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONObject json = new JSONObject(jsonStr);
                // parser returns null unless the payload has ret 0 and a data.notifications array,
                // so a rejected payload shows nothing.
                PushBean pushBean = (new PushBean()).parser(json);
                if (pushBean != null){
                    List list = pushBean.notifyBeans;
                    for (int i = 0; i < list.size(); ++i) {
                        PushBean.NotificationBean bean = (PushBean.NotificationBean) list.get(i);
                        //执行通知操作
                        analysisContent(bean);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts one notification only when all of these hold: an md5 is present, that md5 is not in
     * today's history, the current time lies between startTime and stopTime, and the current time
     * of day is not before the start's. The md5 is recorded only after notify; any exception skips
     * the entry without recording it.
     */
    private void analysisContent(PushBean.NotificationBean bean){
        if (bean != null && !TextUtils.isEmpty(bean.md5)) {
            // The bean's times and today's history date are read in its zone, else the device's.
            if (!TextUtils.isEmpty(bean.timeZone)) {
                formatter .setTimeZone(TimeZone.getTimeZone(bean.timeZone));
                formatterYMD.setTimeZone(TimeZone.getTimeZone(bean.timeZone));
            } else {
                formatter.setTimeZone(TimeZone.getDefault());
                formatterYMD.setTimeZone(TimeZone.getDefault());
            }
            // Must run before savePushByMd5, because getPushHistoryByDate writes the "date:"
            // prefix that savePushByMd5 only appends to.
            if (isPushByMd5(bean.md5))
                return;

            int id = bean.id;
            // Formatting and then parsing now drops milliseconds, so the window checks below
            // compare whole seconds in the chosen zone.
            String currentTimeStr = formatter .format(new Date());
            try {
                // Both times must match yyyy-MM-dd HH:mm:ss; an empty or differently shaped value
                // throws ParseException and the entry is skipped.
                Date startTime = formatter.parse(bean.startTime);
                Date stopTime = formatter.parse(bean.stopTime);
                Date currentTime = formatter.parse(currentTimeStr);
                if (currentTime.getTime() > stopTime.getTime())
                    return;

                if (startTime.getTime() > currentTime.getTime())
                    return;

                if (!compareTime(currentTime, startTime))
                    return;

                // A new builder is made for each entry; setSmallIcon reads mBuilder, so it must be
                // called after this assignment.
                mBuilder = new NotificationCompat.Builder(mContext);
                setSmallIcon();
                if (!TextUtils.isEmpty(bean.title)) {
                    mBuilder.setContentTitle(bean.title);
                }
                if (!TextUtils.isEmpty(bean.body)) {
                    mBuilder.setContentText(bean.body);
                }
                if (!TextUtils.isEmpty(bean.url)){
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bean.url));
                    // Request code 1 with FLAG_CANCEL_CURRENT means a later notification with a
                    // matching intent cancels the earlier PendingIntent and replaces it.
                    PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    mBuilder.setContentIntent(pendingIntent);
                }
                // The bean id is the notification id, so entries with equal ids, including -1 when
                // id is absent, replace one another.
                mNotificationManager.notify(id, mBuilder.build());
                savePushByMd5(bean.md5);
            }catch (ParseException pe) {
                pe.printStackTrace();
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the app's own icon as the small icon; if the package lookup fails, no small icon is
     * set.
     */
    private void setSmallIcon() {
        PackageManager pm = mContext.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
            int iconId = packageInfo.applicationInfo.icon;
            mBuilder.setSmallIcon(iconId);
            mBuilder.setColor(Color.BLACK);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares only hour and minute, read from fixed positions in the yyyy-MM-dd HH:mm:ss string
     * (characters 11-12 hold the hour, 14-15 the minute), and ignores date and seconds. It returns
     * true when current is at or after start; e.g. 09:30 against 09:45 has equal hours and 30 <
     * 45, so false, while 10:05 against 09:45 is true on the hour alone.
     */
    private boolean compareTime(Date currentTime, Date startTime) {
        String current = formatter.format(currentTime);
        String start = formatter.format(startTime);
        String currentHour = current.substring(11, 13);
        String startHour = start.substring(11, 13);
        String currentMinute = current.substring(14, 16);
        String startMinute = start.substring(14, 16);
        int currentHourInt = Integer.valueOf(currentHour);
        int startHourInt = Integer.valueOf(startHour);
        int currentMinuteInt = Integer.valueOf(currentMinute);
        int startMinuteInt = Integer.valueOf(startMinute);
        if (currentHourInt > startHourInt) {
            return true;
        }else if (currentHourInt < startHourInt) {
            return false;
        }else {
            if (currentMinuteInt > startMinuteInt) {
                return true;
            } else if (currentMinuteInt < startMinuteInt) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * A missing, stale or empty history counts as not yet pushed.
     */
    private boolean isPushByMd5(String md5) {
        String[] pushedMd5s = getPushHistoryByDate();
        if(pushedMd5s == null || pushedMd5s.length == 0)
            return false;

        for (int i = 0; i < pushedMd5s.length; ++i) {
            if (TextUtils.equals(pushedMd5s[i], md5))
                return true;
        }
        return false;
    }

    //存入sp
    private void savePushByMd5(String md5) {
        String history = SP.getString(mContext, Constants.PUSH_HISTORY,"");
        // Each md5 is followed by a comma, so the value grows as date:md5a,md5b, and split(",")
        // drops the trailing empty piece.
        history = history + md5 + ",";
        SP.putString(mContext, Constants.PUSH_HISTORY, history);
    }

    // History format: "yyyy-MM-dd:md5,md5,..."; reset when the date changes
    private String[] getPushHistoryByDate () {
        // formatterYMD keeps the time zone last set in analysisContent, so "today" follows that
        // zone.
        String date = formatterYMD.format(new Date());
        String history = SP.getString(mContext, Constants.PUSH_HISTORY,"");
        if(TextUtils.isEmpty(history)) {
            SP.putString(mContext, Constants.PUSH_HISTORY, date + ":");
            return null;
        }

        String[] parts = history.split(":");
        if(parts == null || parts.length == 0) {
            SP.putString(mContext, Constants.PUSH_HISTORY, date + ":");
            return null;
        }

        // A date other than today's resets the history to today's empty prefix, so an md5 shown on
        // an earlier day can be shown again.
        if (!TextUtils.equals(parts[0], date)) {
            SP.putString(mContext, Constants.PUSH_HISTORY, date + ":");
            return null;
        }

        // With only the "date:" prefix stored, split(":") yields a single part and no md5s are
        // returned.
        if(parts.length > 1 && !TextUtils.isEmpty(parts[1])) {
            return parts[1].split(",");
        }

        return null;
    }
}
