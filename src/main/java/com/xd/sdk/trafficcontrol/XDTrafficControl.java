/*
 * Gates an app behind a traffic-control queue. check asks XDTrafficControlHelper for a result and
 * reports finished, failed or canceled through the static Callback, which must be set with
 * setCallback first. A pending answer, or a retry within five seconds of a recorded failure, opens
 * a TrafficControlDialog instead of reporting at once. All state is static: isWaitingResult blocks
 * overlapping checks until an outcome clears it, and lastPending holds the time of the last
 * failure.
 */
package com.xd.sdk.trafficcontrol;

import android.app.Activity;
import android.util.Log;

import com.xd.sdk.trafficcontrol.ui.TrafficControlDialog;

public class XDTrafficControl {
    /**
     * Window in milliseconds (5000, five seconds) after a failure during which check skips the
     * server request and opens the dialog with a zero delay.
     */
    private static final long MIN_PENDING_CHECK_INTERVAL = 5000L;
    private static Callback callback;

    /**
     * Set before any request or dialog starts and cleared in every outcome handler below; while it
     * is true, further check calls only log and return.
     */
    private static boolean isWaitingResult = false;

    public interface Callback {
        void onQueueingFinished();

        void onQueueingFailed(String msg);

        void onQueueingCanceled();
    }

    /**
     * -1 means no recent failure; otherwise the wall-clock millis of the last failure, reset on
     * success and left unchanged on cancel.
     */
    private static long lastPending = -1;

    public static void check(Activity activity, String appid) {
        // The busy test comes before argument validation, so a call with bad arguments while busy
        // is only logged, not thrown.
        if (isWaitingResult) {
            Log.e("XDTrafficControl", "Still waiting for result.");
            return;
        }

        if (activity == null || appid == null || appid.equals("")) {
            throw new NullPointerException("Arguments can not be null.");
        }

        if (callback == null) {
            throw new NullPointerException("Callback must be set.");
        }

        isWaitingResult = true;

        // Math.abs also covers a clock set backwards. Example: failure at t=10000 and check at
        // t=13000 gives 3000 < 5000, so the dialog opens with delay 0; at t=16000 the gap of 6000
        // sends the check to the helper.
        if (lastPending > 0 && Math.abs(lastPending - System.currentTimeMillis()) < MIN_PENDING_CHECK_INTERVAL) {
            TrafficControlDialog dialog = new TrafficControlDialog(activity, appid, 0, new TrafficControlDialog.Callback() {
                @Override
                public void onSucceed() {
                    callback.onQueueingFinished();
                    isWaitingResult = false;
                    lastPending = -1;
                }

                @Override
                public void onFailed(String msg) {
                    callback.onQueueingFailed(msg);
                    isWaitingResult = false;
                    lastPending = System.currentTimeMillis();
                }

                @Override
                public void onCanceled() {
                    callback.onQueueingCanceled();
                    isWaitingResult = false;
                }
            });
            dialog.show();

            return;
        }

        // A success ends the check at once; a pending reply hands the server's delay to a dialog
        // whose outcomes update state the same way as the early-retry branch above.
        XDTrafficControlHelper.checkResult(activity, appid, new XDTrafficControlHelper.Callback() {

            @Override
            public void onSucceed() {
                callback.onQueueingFinished();
                lastPending = -1;
                isWaitingResult = false;
            }

            @Override
            public void onPending(long delay) {
                TrafficControlDialog dialog = new TrafficControlDialog(activity, appid, delay, new TrafficControlDialog.Callback() {
                    @Override
                    public void onSucceed() {
                        callback.onQueueingFinished();
                        isWaitingResult = false;
                        lastPending = -1;
                    }

                    @Override
                    public void onFailed(String msg) {
                        callback.onQueueingFailed(msg);
                        isWaitingResult = false;
                        lastPending = System.currentTimeMillis();
                    }

                    @Override
                    public void onCanceled() {
                        callback.onQueueingCanceled();
                        isWaitingResult = false;
                    }
                });
                dialog.show();
            }

            @Override
            public void onFailed(String msg) {
                lastPending = System.currentTimeMillis();
                callback.onQueueingFailed(msg);
                isWaitingResult = false;
            }
        });
    }

    /**
     * Must be called before check, which throws when no callback is set; the listeners read this
     * static field when they fire, so replacing it mid-check redirects that result.
     */
    public static void setCallback(Callback cb) {
        callback = cb;
    }
}
