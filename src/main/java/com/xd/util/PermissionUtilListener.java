package com.xd.util;

/**
 * What the game's script hands to PermissionUtil.initListener: told of a permission that is
 * granted, with the request code it was asked under.
 */
public interface PermissionUtilListener {
    void onRequestPermissionsResult(int requestCode, String permission, int grantResult, boolean notRemind);
}
