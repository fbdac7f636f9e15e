package com.zenlelix.RODevelop;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    /**
     * The text of one dictation result: its words (ws) in order, each the first of its candidates
     * (cw) with the word in w. A result that can't be read gives what was read before the fault.
     */
    public static String parseIatResult(String json) {
        StringBuffer text = new StringBuffer();
        try {
            JSONArray words = new JSONObject(json).getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                text.append(words.getJSONObject(i).getJSONArray("cw").getJSONObject(0).getString("w"));
            }
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return text.toString();
    }
}
