package com.soldevel.passport.xdsdk;

import android.app.Activity;

import com.soldevel.passport.xdsdk.utils.SP;

public class CustomDeviceIdHelper {
    /** Keeps the device id the game sees under CUSTOM_DEVICE_ID. */
    public static void saveCustomDeviceId(Activity ctx) {
        SP.putString(ctx, Constants.CUSTOM_DEVICE_ID, DeviceHelper.getDeviceID(ctx));
    }
}
