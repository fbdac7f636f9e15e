/*
 * Reads a properties file from the app's assets and returns its entries as a String map. Any
 * failure to open or parse it is logged and swallowed, so callers get whatever entries were
 * loaded, possibly none, but never null.
 */
package com.zenlelix;

import android.content.Context;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class XDApkTool {

    public static Properties getProperties(Context context, String fileName) {
        Properties prop = new Properties();
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
            prop.load(in);
        } catch (Exception e) {
            Log.e("XDPackageTool", "读取文件失败");
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
        return prop;
    }

    public static Map<String, String> getMap (Context context, String fileName){
        Properties properties = getProperties(context, fileName);
        // The raw Map cast copies the Properties entries into the new map without type checks.
        Map<String, String> hashMap = new HashMap<String, String>((Map) properties);

        return hashMap;
    }
}
