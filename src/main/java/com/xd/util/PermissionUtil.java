/*
 * Checks, requests and re-requests Android runtime permissions for the activity held in
 * UnityPlayer.currentActivity, and reports grants to one static listener. Each
 * RequestPermissions<Kind> entry point either reports an existing grant at once or shows an
 * explanation dialog whose button calls ActivityCompat.requestPermissions with one of six request
 * codes. The outcome comes back through onRequestPermissionsResult. On a grant it notifies the
 * listener. On a denial it either stores a per-permission refused flag in SharedPreferences and
 * asks again, or, if that flag is already set, offers the app's settings page or ends the
 * activity. Every dialog is posted to the main looper and cannot be dismissed without pressing one
 * of its buttons.
 */
package com.xd.util;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Window;

import com.unity3d.player.UnityPlayer;

/**
 * 主动请求权限辅助类
 */
public class PermissionUtil {
    //==========================================================================================
    //=                                    U3D内容回调
    //==========================================================================================
    public static PermissionUtilListener permissionUtilListener = null;

    /**
     * Stores the single receiver of grant notifications, replacing any earlier one. While it is
     * null, grants are still handled but no one is told. Denials never reach it; they are handled
     * entirely with the dialogs below.
     */
    public static void initListener(PermissionUtilListener listener) {
        permissionUtilListener = listener;
    }

    /**
     * Result codes of GetPermissionState: 1 means granted, 2 means denied while the system would
     * still show a rationale, and 3 means denied with no rationale.
     */
    private static  int PERMISSIONS_STATE_OK = 1;          //权限 OK
    private static  int PERMISSIONS_STATE_CANCEL = 2;      //权限 CANCEL
    private static  int PERMISSIONS_STATE_DONTASK = 3;     //权限 选择了不再询问
    /**
     * Request codes passed to requestPermissions. onRequestPermissionsResult switches on the same
     * values to pick the permission, the texts and the re-request, so each value must stay
     * distinct.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS_CAMERA  = 123;   //相机
    private static final int REQUEST_CODE_ASK_PERMISSIONS_STORAGE = 234; //文件读取
    private static final int REQUEST_CODE_ASK_PERMISSIONS_ACCOUNT = 345; //账户信息读取
    private static final int REQUEST_CODE_ASK_PERMISSIONS_AUDIO   = 456; //录音
    private static final int REQUEST_CODE_ASK_PERMISSIONS_PHONE_STATE = 678; //电话状态
    private static final int REQUEST_CODE_ASK_PERMISSIONS_LOCATION = 789; //地理位置





    //显示内容
    private static String titleStr = "提示";
    /**
     * Title of the settings dialog, used only for a repeated storage denial; every other
     * permission uses titleStr there.
     */
    private static String errorStr = "エラー";

    /**
     * Explanation texts. Each *Str is the main sentence and its *Add partner is appended in the
     * first-refusal and pre-request dialogs; repeated refusals append gotoSettingStr instead of
     * the *Add text.
     */
    private static String      openCameraStr          = "撮影した写真を保存するには、カメラの許可を同意していただく必要があります。 ";
    private static String      openCameraStrAdd       = "保存ボタンをクリックしたら再度権限申請画面が出てきます\n(ゲーム内で撮った写真を携帯に保存する為です)";
    private static String      openStorageStr         = "このゲームをプレイするには、\n端末のストレージへのアクセスを許可してください。";
    private static String      openStoregeStrAdd      = "\n（ゲーム画面を撮影し、写真を画像フォルダへ保存するために使用します）";
   //record audio
    private static String      openAudioStr           = "라그나로크M이 오디오\u00a0녹음 권한을 요청합니다: ";
    private static String      openAudioStrAdd        = "이 권한은 원활한 플레이 환경을 제공하기 위해 활용됩니다.";

    private static String      openPhoneStateStr      = "라그나로크M이 전화 발신 및 통화 설정 권한을 요청합니다: ";
    private static String      openPhoneStateStrAdd   = "이 권한은 원활한 플레이 환경을 제공하기 위해 활용됩니다.";


    private static String      openLocationStr         = "ゲームをより楽しめるために位置情報の共有が必要です。";
    private static String      openLocationStrAdd        = "ゲームを再起動すると再度許可申請画面が出てきます\n(位置情報はデータ集計用に使うかオフラインのイベントで使うか)";

    private static String      openAccountStr              = "라그나로크M의 다음 작업을 허용하시겠습니까? 주소록 액세스";
   private static String      openAccountStrAdd      = "권한 요청 거부 시, 게임 서비스 이용이 제한 됩니다.";

    //goto setting
    private static String gotoSettingStr = "このゲームをプレイするには、\n設定画面から端末のストレージへのアクセスを許可する必要があります。";

    /**
     * Button labels: confirmStr and confuseStr for the plain dialogs, settingStr and noSettingStr
     * for the settings dialog, and nextStr for the untitled storage dialog.
     */
    private static String confirmStr           = "同意";
    private static String confuseStr           = "拒否";
    private static String settingStr           = "設定する";
    private static String noSettingStr         = "設定しない";
    private static String nextStr = "次へ";


    //拒绝存值KEY
    private static String PERMISSIONTAG     = "PERMISSIONTAG";

    /**
     * Maps the current grant state to the codes above. Android also returns false from
     * shouldShowRequestPermissionRationale for a permission that has never been requested. A
     * first-time check therefore yields 3, the same as a "don't ask again" choice. The
     * RequestPermissions<Kind> methods only tell 1 apart from everything else.
     */
    public static int GetPermissionState(String permission) {
        int permissionCheck = ContextCompat.checkSelfPermission(UnityPlayer.currentActivity,permission);
        if(permissionCheck == PackageManager.PERMISSION_GRANTED){
           return PERMISSIONS_STATE_OK;
        }else {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(UnityPlayer.currentActivity, permission)) {
                //选择了不再询问
                return PERMISSIONS_STATE_DONTASK;
            } else {
                //用户拒绝了但是没点击不再询问
                return PERMISSIONS_STATE_CANCEL;
            }
        }
    }

    /**
     * Asks the system for one permission and returns at once. The outcome arrives later through
     * the activity's permission-result callback, carrying the same requestCode.
     */
    public static void RequestPermissions(String permission,int requestCode){
        ActivityCompat.requestPermissions(UnityPlayer.currentActivity,new String[]{permission},requestCode);
    }

    /**
     * 判断SDK 是否需要请求权限
     */
    public static boolean hasPermission(String permissionStr){
        // Before API 23 (M), permissions are granted at install time, so the result stays true.
        // From M on, it reflects the actual grant, checked on the application context.
        boolean granted=true;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            Context context=UnityPlayer.currentActivity.getApplicationContext();
            if(context.checkCallingOrSelfPermission(permissionStr)!= PackageManager.PERMISSION_GRANTED){
                granted=false;
            }
        }else{
            granted=true;
        }
        return granted;
    }

    /**
     * Takes a single permission name and a single grant result, not arrays, for one of the six
     * request codes. A grant is forwarded to the listener with all arguments unchanged. The first
     * denial of a permission sets its refused flag and shows an explanation whose button requests
     * again with the same code; any later denial shows the settings dialog. Example: camera
     * denied, flag for CAMERA is false, so it is set and the dialog re-requests with 123; denied
     * again, the flag is now true, so dealNotRemind runs.
     */
    public static void onRequestPermissionsResult(int requestCode, String permissions, int grantResults, boolean notRemind) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS_CAMERA:
                if (grantResults == PackageManager.PERMISSION_GRANTED) {
                    if (permissionUtilListener != null) {
                        permissionUtilListener.onRequestPermissionsResult(requestCode, permissions, grantResults, notRemind);
                    }
                } else {
                    // Permission Denied
                    boolean refusedBefore = GetRefusedInfo(Manifest.permission.CAMERA);
                    // The flag is set only in these denial branches and nothing in this class
                    // removes it. Once it is set, every later camera denial, even in a later
                    // session, goes straight to the settings dialog.
                    if (refusedBefore)//第二次
                     dealNotRemind(titleStr, openCameraStr + gotoSettingStr, requestCode, permissions, grantResults, notRemind);
                    else//第一次
                    {
                        // Written before the dialog appears, so that if the re-request from its
                        // button is denied again, the check above takes the settings branch.
                        SetRefusedInfo(Manifest.permission.CAMERA);//写入拒绝信息
                        showMessage(titleStr, openCameraStr+ openCameraStrAdd, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The re-request reuses code 123, so its result comes back into
                                // this same case.
                                RequestPermissions(Manifest.permission.CAMERA,REQUEST_CODE_ASK_PERMISSIONS_CAMERA);
                            }
                        });
                    }
                }
                break;

            case REQUEST_CODE_ASK_PERMISSIONS_STORAGE:
                if (grantResults == PackageManager.PERMISSION_GRANTED) {
                    //U3D回调
                    if (permissionUtilListener != null) {
                        permissionUtilListener.onRequestPermissionsResult(requestCode, permissions, grantResults, notRemind);
                    }
                } else {
                    // Permission Denied
                    boolean refusedBefore = GetRefusedInfo(Manifest.permission.READ_EXTERNAL_STORAGE);
                    if (refusedBefore)//第二次
                    {
                        // A repeated storage denial shows errorStr as the title and gotoSettingStr
                        // alone, without the storage explanation that other permissions prepend.
                        dealNotRemind(errorStr, gotoSettingStr, requestCode, permissions, grantResults, notRemind);
                    }
                    else//第一次
                    {
                        SetRefusedInfo(Manifest.permission.READ_EXTERNAL_STORAGE);//写入拒绝信息
                        // Storage is the only permission whose explanation uses the untitled
                        // dialog with the nextStr button; the titleStr argument has no effect
                        // there.
                        showMessageWithoutTitle(titleStr, openStorageStr + openStoregeStrAdd, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                RequestPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,REQUEST_CODE_ASK_PERMISSIONS_STORAGE);
                            }
                        });
                    }
                }
                break;

            case REQUEST_CODE_ASK_PERMISSIONS_ACCOUNT:
                if (grantResults == PackageManager.PERMISSION_GRANTED) {
                    //U3D回调
                    if (permissionUtilListener != null) {
                        permissionUtilListener.onRequestPermissionsResult(requestCode, permissions, grantResults, notRemind);
                    }
                } else {
                    // Permission Denied
                    boolean refusedBefore = GetRefusedInfo( Manifest.permission.GET_ACCOUNTS);
                    // Same two-step pattern, keyed on the GET_ACCOUNTS name both for the stored
                    // flag and for the re-request with code 345.
                    if (refusedBefore)//第二次
                        dealNotRemind(titleStr, openAccountStr + gotoSettingStr, requestCode, permissions, grantResults, notRemind);
                    else//第一次
                    {
                        SetRefusedInfo(Manifest.permission.GET_ACCOUNTS);//写入拒绝信息
                        showMessage(titleStr, openAccountStr + openAccountStrAdd, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                               RequestPermissions(Manifest.permission.GET_ACCOUNTS,REQUEST_CODE_ASK_PERMISSIONS_ACCOUNT);
                            }
                        });
                    }
                }
                break;

            case REQUEST_CODE_ASK_PERMISSIONS_AUDIO:
                if (grantResults == PackageManager.PERMISSION_GRANTED) {
                if (permissionUtilListener != null) {
                    permissionUtilListener.onRequestPermissionsResult(requestCode, permissions, grantResults, notRemind);
                }
                } else {
                    // Permission Denied
                    boolean refusedBefore = GetRefusedInfo(Manifest.permission.RECORD_AUDIO);
                 // Audio follows the same pattern under RECORD_AUDIO and code 456.
                 if (refusedBefore)//第二次
                    dealNotRemind(titleStr, openAudioStr + gotoSettingStr, requestCode, permissions, grantResults, notRemind);
                else//第一次
                {
                    SetRefusedInfo(Manifest.permission.RECORD_AUDIO);//写入拒绝信息
                    showMessage(titleStr, openAudioStr +  openAudioStrAdd, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            RequestPermissions(Manifest.permission.RECORD_AUDIO,REQUEST_CODE_ASK_PERMISSIONS_AUDIO);
                        }
                    });
                }
                }
                break;
            case REQUEST_CODE_ASK_PERMISSIONS_PHONE_STATE:
                if (grantResults == PackageManager.PERMISSION_GRANTED) {
                    if (permissionUtilListener != null) {
                        permissionUtilListener.onRequestPermissionsResult(requestCode, permissions, grantResults, notRemind);
                    }
                } else {
                    // Permission Denied
                    boolean refusedBefore = GetRefusedInfo(Manifest.permission.READ_PHONE_STATE);
                       // Phone state follows the same pattern under READ_PHONE_STATE and code 678.
                       if (refusedBefore)//第二次
                            dealNotRemind(titleStr, openPhoneStateStr + gotoSettingStr, requestCode, permissions, grantResults, notRemind);
                   else//第一次
                   {
                      SetRefusedInfo(Manifest.permission.READ_PHONE_STATE);//写入拒绝信息
                    showMessage(titleStr, openPhoneStateStr +  openPhoneStateStrAdd, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          RequestPermissions(Manifest.permission.READ_PHONE_STATE, REQUEST_CODE_ASK_PERMISSIONS_PHONE_STATE);
                        }
                     });
                    }
                }
                break;
            case REQUEST_CODE_ASK_PERMISSIONS_LOCATION:
                if (grantResults == PackageManager.PERMISSION_GRANTED) {
                    if (permissionUtilListener != null) {
                        permissionUtilListener.onRequestPermissionsResult(requestCode, permissions, grantResults, notRemind);
                    }
                } else {
                    // Permission Denied
                    boolean refusedBefore = GetRefusedInfo(Manifest.permission.ACCESS_FINE_LOCATION);
                    // Location is tracked only under ACCESS_FINE_LOCATION, so the stored flag and
                    // the re-request both use the fine permission with code 789.
                    if (refusedBefore)//第二次
                        dealNotRemind(titleStr, openLocationStr + gotoSettingStr, requestCode, permissions, grantResults, notRemind);
                    else//第一次
                    {
                        SetRefusedInfo(Manifest.permission.ACCESS_FINE_LOCATION);//写入拒绝信息
                        showMessage(titleStr, openLocationStr +  openLocationStrAdd, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                RequestPermissions(Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_CODE_ASK_PERMISSIONS_LOCATION);
                            }
                        });
                    }
                }
                break;
            // Any other request code, for example one used elsewhere on the same activity
            // callback, is ignored here with no dialog and no listener call.
            default:
                break;
        }
    }


    /**
     * Builds the dialog inside a Runnable posted to the main looper, so callers on a non-UI thread
     * can use it. setCancelable(false) blocks back presses and outside taps, so the dialog only
     * closes through its one button, which runs okListener.
     */
    public static void showMessage(final String title, final String message,final DialogInterface.OnClickListener okListener) {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // UnityPlayer.currentActivity is read when the Runnable runs, not when showMessage
                // was called, so the dialog attaches to whichever activity is current at that
                // moment.
                new AlertDialog.Builder(UnityPlayer.currentActivity)
                        .setCancelable(false)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(confirmStr, okListener)
                        .create()
                        .show();
            }
        });
    }

    /**
     * Same flow as showMessage, but with the nextStr button and no title. The window feature is
     * requested after create() and before show(), because window features must be requested before
     * the dialog installs its content, which happens on the first show.
     */
    public static void showMessageWithoutTitle(final String title, final String message,final DialogInterface.OnClickListener okListener) {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AlertDialog ad = new AlertDialog.Builder( UnityPlayer.currentActivity)
                        .setCancelable(false)
                        .setMessage(message)
                        .setPositiveButton(nextStr, okListener).create();
                ad.requestWindowFeature(Window.FEATURE_NO_TITLE); // 此处去除标题
                ad.show();
            }
        });
    }

    /**
     * Single-button dialog; the null listener means the button only dismisses it.
     */
    public static void showMessageOK(final String title, final String message) {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(UnityPlayer.currentActivity)
                        .setCancelable(false)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(confirmStr, null)
                        .create()
                        .show();
            }
        });
    }

    /**
     * Two-button variant with the confirm and refuse labels. Each button runs its own listener and
     * closes the dialog.
     */
    public static void showConfirm(final String title, final String message, final DialogInterface.OnClickListener okListener,
                                   final DialogInterface.OnClickListener cancelListener){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(UnityPlayer.currentActivity)
                        .setCancelable(false)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(confirmStr, okListener)
                        .setNegativeButton(confuseStr, cancelListener)
                        .create()
                        .show();
            }
        });
    }

    /**
     * Two-button variant labelled for going to settings or declining, used by dealNotRemind after
     * a repeated denial.
     */
    public static void showSettingConfirm(final String title, final String message, final DialogInterface.OnClickListener okListener,
                                          final DialogInterface.OnClickListener cancelListener){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder( UnityPlayer.currentActivity)
                        .setCancelable(false)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(settingStr, okListener)
                        .setNegativeButton(noSettingStr, cancelListener)
                        .create()
                        .show();
            }
        });
    }

    /**
     * Handles a permission that was refused again. The positive button opens the app's settings
     * page and the negative one finishes the current activity. Both paths end the activity,
     * because openSetting also finishes it, and the listener is never told of the denial.
     */
    public static void dealNotRemind(String title,String msg, int requestCode, String permissions, int grantResults, boolean notRemind)
    {
        showSettingConfirm(title, msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openSetting();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                 UnityPlayer.currentActivity.finish();
            }
        });

    }

    /**
     * Reads the boolean stored under the permission's name in the private preferences file named
     * by PERMISSIONTAG. A permission that has never been refused has no entry and reads as false.
     */
    public static boolean GetRefusedInfo(String permission) {
        Log.v("!!!!!!","GetRefusedInfo");
        Log.v("!!!!!!",permission);
        boolean result = false;
        SharedPreferences settings = UnityPlayer.currentActivity.getSharedPreferences(PERMISSIONTAG, UnityPlayer.currentActivity.MODE_PRIVATE);
        result = settings.getBoolean(permission, false);
        return result;
    }
    /**
     * commit() writes synchronously, so the flag is on disk before the caller shows its dialog,
     * and it survives restarts of the app.
     */
    public static void SetRefusedInfo(String permission) {
        SharedPreferences settings = UnityPlayer.currentActivity.getSharedPreferences(PERMISSIONTAG, UnityPlayer.currentActivity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(permission, true);
        editor.commit();
    }

    /**
     * Opens this package's application-details screen in Settings as a new task and then finishes
     * the current activity, on the main looper like the dialogs. After granting there, the user
     * returns to an activity that has to be started again.
     */
    public static void openSetting()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The package: URI built from this app's own package name selects its details page
                // rather than the general app list.
                Uri uri = Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null);
                intent.setData(uri);
                UnityPlayer.currentActivity.startActivity(intent);
                UnityPlayer.currentActivity.finish();
            }
        });
    }

    /**
     * When camera access is already granted, reports a grant to the listener at once, with
     * notRemind true, and returns true. Otherwise it returns false immediately and shows the
     * explanation; the request is sent only when the user taps its button, and its result arrives
     * later through onRequestPermissionsResult. States 2 and 3 are treated alike here. After
     * "don't ask again", the system normally denies without a prompt, so the denial path handles
     * it.
     */
    public static boolean  RequestPermissionsCamera(final boolean force){
        boolean bResult =true;
        int state = GetPermissionState(Manifest.permission.CAMERA);
        if (state  == PERMISSIONS_STATE_OK){
            if (permissionUtilListener != null) {
                permissionUtilListener.onRequestPermissionsResult(REQUEST_CODE_ASK_PERMISSIONS_CAMERA, Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED, true);
            }
        }
        else{
            bResult =false;
            showMessage(titleStr, openCameraStr+ openCameraStrAdd, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both branches send the same single-permission request with code 123; force
                    // only changes which call issues it.
                    if(force)
                        ActivityCompat.requestPermissions(UnityPlayer.currentActivity,new String[]{Manifest.permission.CAMERA},REQUEST_CODE_ASK_PERMISSIONS_CAMERA);
                    else
                        RequestPermissions(Manifest.permission.CAMERA, REQUEST_CODE_ASK_PERMISSIONS_CAMERA);
                }
            });
        }
        return bResult;
    }


    /**
     * Same flow as RequestPermissionsCamera for ACCESS_FINE_LOCATION with code 789. A true result
     * only means the grant already existed.
     */
    public static boolean  RequestPermissionsLocation(final boolean force){
        boolean bResult =true;
        int state = GetPermissionState(Manifest.permission.ACCESS_FINE_LOCATION);
        if (state  == PERMISSIONS_STATE_OK){
            if (permissionUtilListener != null) {
                permissionUtilListener.onRequestPermissionsResult(REQUEST_CODE_ASK_PERMISSIONS_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED, true);
            }
        }
        else{
            bResult =false;
            showMessage(titleStr, openLocationStr + openLocationStrAdd, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(force)
                        ActivityCompat.requestPermissions(UnityPlayer.currentActivity,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},REQUEST_CODE_ASK_PERMISSIONS_LOCATION);
                    else
                        RequestPermissions(Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_CODE_ASK_PERMISSIONS_LOCATION);
                }
            });
        }
        return bResult;
    }


    /**
     * Same flow for READ_PHONE_STATE with code 678. The immediate grant report and a later grant
     * from the dialog reach the listener with the same code.
     */
    public static boolean  RequestPermissionsPhoneState(final boolean force) {
        boolean bResult = true;
        int state = GetPermissionState(Manifest.permission.READ_PHONE_STATE);
        if (state == PERMISSIONS_STATE_OK) {
            if (permissionUtilListener != null) {
                permissionUtilListener.onRequestPermissionsResult(REQUEST_CODE_ASK_PERMISSIONS_PHONE_STATE, Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED, true);
            }
        } else {
            bResult = false;
            showMessage(titleStr, openPhoneStateStr + openPhoneStateStrAdd, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (force)
                        ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_CODE_ASK_PERMISSIONS_PHONE_STATE);
                    else
                        RequestPermissions(Manifest.permission.READ_PHONE_STATE, REQUEST_CODE_ASK_PERMISSIONS_PHONE_STATE);
                }
            });
        }
        return bResult;
    }

    /**
     * Same flow for READ_EXTERNAL_STORAGE with code 234, but the explanation uses the untitled
     * dialog with the nextStr button.
     */
    public static boolean  RequestPermissionsStorage(final boolean force){
        boolean bResult =true;
        int state = GetPermissionState(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (state  == PERMISSIONS_STATE_OK){
            if (permissionUtilListener != null) {
                permissionUtilListener.onRequestPermissionsResult(REQUEST_CODE_ASK_PERMISSIONS_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED, true);
            }
        }
        else{
            bResult =false;
            showMessageWithoutTitle(titleStr, openStorageStr + openStoregeStrAdd, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(force)
                        ActivityCompat.requestPermissions(UnityPlayer.currentActivity,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},REQUEST_CODE_ASK_PERMISSIONS_STORAGE);
                    else
                        RequestPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_CODE_ASK_PERMISSIONS_STORAGE);
                }
            });
        }
        return bResult;
    }

    /**
     * Same flow for GET_ACCOUNTS with code 345. A denial after the dialog continues in the account
     * case of onRequestPermissionsResult.
     */
    public static boolean  RequestPermissionsAccount(final boolean force){
        boolean bResult =true;
        int state = GetPermissionState(Manifest.permission.GET_ACCOUNTS);
        if (state  == PERMISSIONS_STATE_OK){
            if (permissionUtilListener != null) {
                permissionUtilListener.onRequestPermissionsResult(REQUEST_CODE_ASK_PERMISSIONS_ACCOUNT, Manifest.permission.GET_ACCOUNTS, PackageManager.PERMISSION_GRANTED, true);
            }
        }
        else{
            bResult =false;
            showMessage(titleStr, openAccountStr + openAccountStrAdd, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(force)
                        ActivityCompat.requestPermissions(UnityPlayer.currentActivity,new String[]{Manifest.permission.GET_ACCOUNTS},REQUEST_CODE_ASK_PERMISSIONS_ACCOUNT);
                    else
                        RequestPermissions(Manifest.permission.GET_ACCOUNTS, REQUEST_CODE_ASK_PERMISSIONS_ACCOUNT);
                }
            });
        }
        return bResult;
    }
    /**
     * Same flow for RECORD_AUDIO with code 456. The method returns before the user answers, so
     * callers must wait for the listener to learn of a later grant.
     */
    public static boolean  RequestPermissionsAudio(final boolean force){
        boolean bResult =true;
        int state = GetPermissionState(Manifest.permission.RECORD_AUDIO);
        if (state  == PERMISSIONS_STATE_OK){
            if (permissionUtilListener != null) {
                permissionUtilListener.onRequestPermissionsResult(REQUEST_CODE_ASK_PERMISSIONS_AUDIO,  Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED, true);
            }
        }
        else{
            bResult =false;
            showMessage(titleStr, openAudioStr +  openAudioStrAdd, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(force)
                        ActivityCompat.requestPermissions(UnityPlayer.currentActivity,new String[]{Manifest.permission. RECORD_AUDIO},REQUEST_CODE_ASK_PERMISSIONS_AUDIO);
                    else
                        RequestPermissions(Manifest.permission. RECORD_AUDIO, REQUEST_CODE_ASK_PERMISSIONS_AUDIO);
                }
            });
        }
        return bResult;
    }

}
