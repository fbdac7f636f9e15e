/*
 * Returns an id for the device from the Android settings, or from a random UUID that is stored
 * under DEVICE_UUID the first time it is needed and read back on later calls.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.provider.Settings;
import android.text.TextUtils;

import com.soldevel.passport.xdsdk.utils.SP;

import java.util.UUID;

public class DeviceHelper {
    private static final String DEVICE_UUID = "device_uuid";

    /** The device's Android id, else an id made once and kept for this install. */
    public static String getDeviceID(Activity ctx) {
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            // Read back first, so the same UUID is returned on every call once it has been stored.
            id = SP.getString(ctx, DEVICE_UUID, "");
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
                SP.putString(ctx, DEVICE_UUID, id);
            }
        }
        return id;
    }
}
