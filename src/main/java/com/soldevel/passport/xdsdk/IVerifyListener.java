/*
 * A one-method callback that passes one boolean flag to requestVerifyCode.
 */
package com.soldevel.passport.xdsdk;

public interface IVerifyListener {
    void requestVerifyCode(boolean needCode);
}
