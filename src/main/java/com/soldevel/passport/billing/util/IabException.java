/*
 * Carries an IabResult as a checked exception; its message is the result's message, and getResult
 * returns the result.
 */
package com.soldevel.passport.billing.util;

public class IabException extends Exception {
    private final IabResult result;

    public IabException(IabResult result) {
        super(result.getMessage());
        this.result = result;
    }

    public IabResult getResult() {
        return result;
    }
}
