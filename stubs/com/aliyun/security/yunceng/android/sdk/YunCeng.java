// Stand-in for Aliyun's game shield SDK (YunCeng), a security service that can't be had here. The
// shield gives the game an address for each group of its servers; here the groups are the table
// below, and every address is on this machine.
package com.aliyun.security.yunceng.android.sdk;

import com.aliyun.security.yunceng.android.sdk.exception.YunCengException;

import java.util.HashMap;
import java.util.Map;

public class YunCeng {
    private static final Map<String, String> GROUPS = new HashMap<String, String>();

    static {
        GROUPS.put("game", "127.0.0.1");
        GROUPS.put("login", "127.0.0.1");
    }

    public static String getNextIpByGroupName(String groupName) throws YunCengException {
        String ip = GROUPS.get(groupName);
        if (ip == null) {
            throw new YunCengException("unknown group " + groupName);
        }
        return ip;
    }
}
