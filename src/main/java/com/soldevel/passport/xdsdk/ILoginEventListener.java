/*
 * A one-method callback that passes a message String to stopService.
 */
package com.soldevel.passport.xdsdk;

public interface ILoginEventListener {
    void stopService(String message);
}
