/*
 * Parses a pull response shaped {ret, msg, data: {notifications: [...]}} into NotificationBean
 * entries held in notifyBeans. parser accepts the payload only when ret is 0 and data holds a
 * notifications array, and returns null otherwise. Through getContent and getValue, missing string
 * fields become empty strings and missing integers become -1.
 */
package com.soldevel.passport.xdsdk.pull.bean;

import android.support.annotation.Nullable;

import com.soldevel.passport.xdsdk.pull.BeanParse;
import com.soldevel.passport.xdsdk.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushBean implements BeanParse<Object> {
    private final String TAG = "PushBean";
    /**
     * Holds NotificationBean objects; parser appends to this list, so parsing twice on one
     * instance accumulates entries.
     */
    public List notifyBeans = new ArrayList();

    @Override
    @Nullable
    public PushBean parser(JSONObject json) {
        if(json == null)
            return null;
        // A missing or non-integer ret yields -1, which is rejected like any other non-zero code.
        int ret = PushBean.getValue(json, "ret");
        LogUtil.d(TAG, getContent(json, "msg"));
        if(ret != 0)
            return null;
        if (json.has("data")) {
            try {
                JSONObject data = json.getJSONObject("data");
                if(data == null || !data.has("notifications"))
                    return null;
                JSONArray array = data.optJSONArray("notifications");
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject obj = (JSONObject) array.get(i);
                    NotificationBean notificationBean = new NotificationBean(obj);
                    notifyBeans.add(notificationBean);
                }
            }catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }else {
            return null;
        }
        return this;
    }

    /**
     * Returns "" when json is null, the key is absent, or the value cannot be read as a string.
     */
    private String getContent(JSONObject json, String key){
        String value = "";
        try {
            if (json != null && json.has(key)) {
                value = json.getString(key);
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Returns -1 for a null json, an absent key, or a value that getInt cannot convert.
     */
    public static int getValue(JSONObject json, String key) {
        int value = -1;
        if (json != null) {
            try {
                if (json.has(key)) {
                    value = json.getInt(key);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * A non-static inner class, so its constructor can use the outer instance's getContent; it is
     * created through a PushBean instance, as parser does.
     */
    public class NotificationBean {
        public int id;
        public String title;
        public String startTime;
        public String stopTime;
        public String body;
        public String timeZone;
        public String url;
        public String md5;

        public NotificationBean(JSONObject json) {
            id = PushBean.getValue(json, "id");
            title = getContent(json, "title");
            startTime = getContent(json, "start_time");
            stopTime = getContent(json, "stop_time");
            body = getContent(json, "body");
            timeZone = getContent(json, "time_zone");
            url = getContent(json, "url");
            md5 = getContent(json, "md5");
        }
    }
}
