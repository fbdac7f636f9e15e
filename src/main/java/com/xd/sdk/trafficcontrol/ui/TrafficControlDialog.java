/*
 * Shows a non-cancelable alert while a queue check repeats on a main-looper handler. show posts
 * the first check after the given delay, and each pending answer posts it again after the timeout
 * it returned. Success, failure and the cancel button each go through finish. The finished flag is
 * set only there, so at most one of the three callbacks runs and no check is posted after the
 * outcome.
 */
package com.xd.sdk.trafficcontrol.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.xd.sdk.trafficcontrol.XDTrafficControlHelper;

import txwy.xdsdk.R;

/**
 * The queue dialog: it waits the delay the server gave, checks again (again while pending) and
 * ends in exactly one callback. Its cancel button ends in onCanceled.
 */
public class TrafficControlDialog extends AlertDialog {

    public interface Callback {
        void onSucceed();

        void onFailed(String msg);

        void onCanceled();
    }

    private final Activity activity;
    private final String appid;
    private final long delay;
    private final Callback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean finished = false;

    /**
     * Holds a single Runnable instance so that removeCallbacks in finish can find and drop a check
     * still queued.
     */
    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            XDTrafficControlHelper.checkResult(activity, appid, new XDTrafficControlHelper.Callback() {
                @Override
                public void onSucceed() {
                    if (finish()) {
                        callback.onSucceed();
                    }
                }

                @Override
                public void onPending(long timeout) {
                    // Once finished, a pending answer that arrives after a cancel does not restart
                    // the polling.
                    if (!finished) {
                        handler.postDelayed(check, timeout);
                    }
                }

                @Override
                public void onFailed(String msg) {
                    if (finish()) {
                        callback.onFailed(msg);
                    }
                }
            });
        }
    };

    public TrafficControlDialog(Activity activity, String appid, long delay, Callback callback) {
        super(activity);
        this.activity = activity;
        this.appid = appid;
        this.delay = delay;
        this.callback = callback;
        setTitle(R.string.traffic_control_title);
        setMessage(activity.getString(R.string.traffic_control_message));
        setCancelable(false);
        setButton(BUTTON_NEGATIVE, activity.getString(R.string.traffic_control_cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (finish()) {
                    callback.onCanceled();
                }
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // Polling starts only when the dialog is shown, so constructing it alone sends no check.
        handler.postDelayed(check, delay);
    }

    /** Ends the wait once; false when it has already ended. */
    private boolean finish() {
        if (finished) {
            return false;
        }
        finished = true;
        // Drops a check that is still waiting in the handler's queue.
        handler.removeCallbacks(check);
        // Dismisses only when showing, since finish can also run after the dialog is gone.
        if (isShowing()) {
            dismiss();
        }
        return true;
    }
}
