/*
 * Turns one JSON object into a value of type T.
 */
package com.soldevel.passport.xdsdk.pull;

import org.json.JSONObject;

public interface BeanParse<T> {
    T parser(JSONObject json);
}
