/*
 * Hosts the Unity player and exposes device services to game scripts: battery state kept current
 * by a broadcast receiver, storage sizes from StatFs, screen brightness, speech recognition
 * through UnitySpeechRecognizer, an IP lookup and a copy of pictures into the gallery. onCreate
 * fills the static fields (context, storage watcher, recognizer, handler) that the static methods
 * rely on, so those methods need the activity to have been created, and onDestroy releases what it
 * registered. Picking an image runs as a chain of activity results: OpenCamera or OpenAlbum, then
 * CropImage, then the cropped bitmap goes to Unity as a Base64 JPEG. Lifecycle, result and
 * permission callbacks are also forwarded to the passport and tracker SDKs.
 */
package com.zenlelix.RODevelop;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.util.Log;
import android.widget.Toast;

import com.aliyun.security.yunceng.android.sdk.YunCeng;
import com.aliyun.security.yunceng.android.sdk.exception.YunCengException;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.xd.util.PermissionUtil;
import com.zenlelix.XDApkTool;
import com.zenlelix.tyrantdb.TyrantdbGameTracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

public class UnitySavePicActivity extends UnityPlayerActivity {
    /**
     * Static so the static Unity-facing methods can reach a ContentResolver; only onCreate assigns
     * it.
     */
    static Context mContext = null;

    /**
     * Used by savePictureFileToDCIM for the DCIM path and released in onDestroy.
     */
    static ExternalStorage mStorage = null;
    static UnitySpeechRecognizer mSpeechRecognizer = null;
    static String packageName = null;

    /**
     * Written by BatteryReceiver and returned as they are by the getters; they read 0 and false
     * until the first battery broadcast arrives.
     */
    private static int batteryPct;
    private static boolean isBatteryCharge = false;

    //AliYun
    static  String gameObjectName;
    /**
     * Message code that the IP lookup thread posts and mHandler matches.
     */
    static final int MsgType_GetIp = 1000;
    /**
     * Built in initAliYunSdk on the thread running onCreate, so lookup results reach Unity from
     * that thread's looper rather than from the worker thread.
     */
    private static Handler mHandler;

    BatteryReceiver batteryReceiver = null;

    //系统图库相关调用的变量
    private static final String IMAGE_TYPE = "image/*";
    /**
     * Request codes that onActivityResult routes on; a picked image passes through CAMERA or ALBUM
     * and then CROP.
     */
    public static final int CAMERA = 1;
    public static final int ALBUM = 2;
    public static final int CROP = 3;
    /**
     * Crop output size in pixels: OpenAlbum sets both and CropImage reads them, so a camera photo
     * is cropped to the size from the last OpenAlbum call, or 128 by 128 if there was none.
     */
    private int _Width = 128;
    private int _Height = 128;
    /**
     * Request code for the storage permission OpenAlbum asks for; OnRequestPermissionsResult opens
     * the album when it comes back granted.
     */
    public static final int PERMISSIONS_REQUEST_ALBUM = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static state is filled here, so every static method below depends on this activity
        // having been created.
        mContext = this;
        mStorage = new ExternalStorage(this);
        mSpeechRecognizer = new UnitySpeechRecognizer(this);
        UnitySavePicActivity.packageName = getPackageName();

        batteryReceiver = new BatteryReceiver();
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level
        // right after registering, not only on the next change.
        registerReceiver(batteryReceiver, ifilter);

        initAliYunSdk();
    }

    private void initAliYunSdk(){
        // The no-argument Handler binds to the looper of the thread that creates it.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // A payload that is not a String is dropped.
                    case MsgType_GetIp: if(msg.obj instanceof String){
                        UnityPlayer.UnitySendMessage(gameObjectName,"handleAndroidAliGetIp",(String)msg.obj);
                    }
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SDKTxwyPassport.onResume(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The passport SDK sees every result first, including the image-picker ones handled below.
        SDKTxwyPassport.handleActivityResult(this, requestCode, resultCode, data);

        // Results without an Intent are ignored, except the camera's: it writes the photo to the
        // path OpenCamera gave it and often returns no Intent or no URI.
        if (data != null || requestCode == CAMERA) {
            // A cancelled camera, album or crop screen ends here with nothing sent to Unity.
            if (resultCode == RESULT_OK) {
                // Camera and album results both go to the cropper with the returned URI, or the
                // camera's photo path when it returns none.
                if (requestCode == CAMERA) {
                    // The fallback path matches the one OpenCamera passes as EXTRA_OUTPUT;
                    // Uri.fromFile never yields null, so a successful camera result always reaches
                    // CropImage.
                    Uri uri = data != null && data.getData() != null ? data.getData()
                            : Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg"));
                    if (uri != null) {
                        this.CropImage(uri);
                    }
                }
                if (requestCode == ALBUM) {
                    // data is non-null here, since the outer check lets a null Intent through only
                    // for CAMERA.
                    Uri uri = data.getData();
                    if (uri != null) {
                        this.CropImage(uri);
                    }
                }

                if (requestCode == CROP) {
                    // The cropper returns the bitmap in the "data" extra because CropImage sets
                    // return-data; Unity's ImageCrop object receives it through ChooseComplete.
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Bitmap bm = extras.getParcelable("data");
                        UnityPlayer.UnitySendMessage("ImageCrop", "ChooseComplete", getBitmapStrBase64(bm));
                    }
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SDKTxwyPassport.onStop(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    //保存图片到DCIM
    public static boolean savePictureFileToDCIM(String filePath) {
        // Copies the file into DCIM/RO under a timestamp name and, if the copy succeeds, adds a
        // media store row so galleries list it; the result follows the copy alone, not the insert.
        boolean result = false;
        long time=System.currentTimeMillis();
        // Example: if currentTimeMillis returns 1234, the copy is written to DCIM/RO/RO-1234.jpg.
        String title = "RO-"+Long.toString(time);
        String folder = mStorage.getMediaPath() + "/RO";
        String DCIMpath = folder + "/" + title + ".jpg";


        final File folderFile =  new File(folder);
        if (!folderFile.exists()) {
            // mkdir creates only the last level, so the DCIM directory itself has to exist
            // already.
            folderFile.mkdir();
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath,opts);


        File temp =  new File(filePath);
        if(FileHelper.copyFile(temp, DCIMpath)){
            result = true;

            // DATE_TAKEN reuses the millisecond value from the name, and DATA points at the new
            // copy rather than at the source file.
            ContentValues values = new ContentValues(7);
            values.put(Images.ImageColumns.TITLE, title);
            values.put(Images.ImageColumns.DISPLAY_NAME, title+".jpg");
            values.put(Images.ImageColumns.DATE_TAKEN,time);
            values.put(Images.ImageColumns.MIME_TYPE, "image/jpeg");
            values.put(Images.ImageColumns.ORIENTATION, 0);
            values.put(Images.ImageColumns.DATA, DCIMpath);
            // SIZE is the file's length in bytes.
            values.put(Images.ImageColumns.SIZE, temp.length());

            // Uses the static mContext from onCreate, which this static method depends on.
            final ContentResolver cr = mContext.getContentResolver();
            cr.insert(Images.Media.EXTERNAL_CONTENT_URI, values);

        }

        return result;
    }

    /**
     * Looks up the next IP for groupName on a new thread and hands the result to mHandler, which
     * sends it to handleAndroidAliGetIp on gameObjectName; that name is one static field, so
     * overlapping calls all report to the object named last.
     */
    public static void getNextIpByGroupName(final String groupName,String objName) {
        gameObjectName = objName;
        new Thread(new Runnable() {
            @Override
            public void run() {

                String ip_str = "";

                // The finally block posts even when the exception is caught and return runs, so a
                // failed lookup still reaches Unity, as an empty string.
                try {
                    ip_str = YunCeng.getNextIpByGroupName(groupName);
                } catch (YunCengException e) {
                    ThrowableExtension.printStackTrace(e);
                    return;
                }finally {
                    Message msg = new Message();
                    msg.what = MsgType_GetIp;
                    msg.obj = ip_str;
                    mHandler.sendMessage(msg);
                }


            }
        }).start();
    }

    /**
     * 初始化语音识别工具
     */
    public void InitSpeechRecognizer(String path) {
        mSpeechRecognizer.InitSpeechRecognizer(path);
    }

    /**
     * 开始语音识别
     */
    public void startRecognizerHandler() {
        mSpeechRecognizer.startRecognizerHandler();
    }

    /**
     * 停止语音识别
     */
    public void stopRecognizerHandler() {
        mSpeechRecognizer.stopRecognizerHandler();
    }

    public static int GetSysBatteryPct() {
        return batteryPct;
    }

    public static boolean GetSysBatteryIsCharge() {
        return isBatteryCharge;
    }

    public static String GetPackageName() {
        return packageName;
    }

    /**
     * The window reads screenBrightness as 0 to 1, with negative values meaning follow the system
     * setting; the change is posted to the UI thread because it alters the window's attributes.
     */
    public void SetCurrentBrightness(final float value) {

        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                android.view.WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                layoutParams.screenBrightness = value;
                getWindow().setAttributes(layoutParams);
            }
        });
    }

    // 获取系统亮度
    public float GetSysScreenBrightness() {
        // The system setting runs 0 to 255 and is scaled to 0 to 1: 255 gives 1.0 and 128 about
        // 0.502, while a failed read keeps 100, about 0.392. It reads the system value, not the
        // window override from SetCurrentBrightness.
        int brightness = 100;
        try {
            brightness = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {

        }
        return brightness / 255f;
    }

    @Override
    protected void onDestroy() {
        // Releases what onCreate set up: the recognizer, the battery receiver and the storage
        // watcher's media receiver.
        super.onDestroy();
        mSpeechRecognizer.Destroy();
        unregisterReceiver(batteryReceiver);
        mStorage.release(this);

    }

    private class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Example: level 45 of scale 100 gives 45; level 2 of scale 3 gives 200 / 3 = 66,
            // since integer division truncates.
            int current = intent.getExtras().getInt("level", -1);//获得当前电量
            int total = intent.getExtras().getInt("scale", -1);//获得总电量
            batteryPct = current * 100 / total;

            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // Only BATTERY_STATUS_CHARGING counts; a full battery on the charger reports
            // BATTERY_STATUS_FULL and reads as not charging.
            isBatteryCharge = status == BatteryManager.BATTERY_STATUS_CHARGING;
        }
    }

    /**
     * 返回手机内部软件总内存
     */
    public long totalDataMemory() {
        // Block count times block size, both held in long before multiplying so totals past 2 GB
        // don't wrap; 1,000,000 blocks of 4096 bytes give 4,096,000,000.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getAbsolutePath());
        long blockCount = stat.getBlockCount();
        long blockSize = stat.getBlockSize();
        return blockCount * blockSize;
    }

    /**
     * 返回手机内部软件剩余内存
     */
    public long freeDataMemory() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getAbsolutePath());
        // Free blocks include those reserved for the system, so this can exceed
        // availableDataMemory, which counts only blocks apps may use.
        long freeBlocks = stat.getFreeBlocks();
        long blockSize = stat.getBlockSize();
        return freeBlocks * blockSize;
    }

    /**
     * 返回手机内部软件剩余可用内存
     */
    public long availableDataMemory() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getAbsolutePath());
        long availableBlocks = stat.getAvailableBlocks();
        long blockSize = stat.getBlockSize();
        return availableBlocks * blockSize;
    }

    /**
     * 返回手机内部软件已用内存
     */
    public long busyDataMemory() {
        // Used is total minus free with reserved blocks counted as free, so used plus available
        // can fall short of total.
        long busy = totalDataMemory() - freeDataMemory();
        return busy;
    }

    /**
     * 返回手机内部文件总内存
     */
    public long totalInternalMemory() {
        // The same block arithmetic as the data methods, applied to the system root partition.
        File path = Environment.getRootDirectory();
        StatFs stat = new StatFs(path.getAbsolutePath());
        long blockCount = stat.getBlockCount();
        long blockSize = stat.getBlockSize();
        return blockCount * blockSize;
    }

    /**
     * 返回手机内部文件剩余内存
     */
    public long freeInternalMemory() {
        File path = Environment.getRootDirectory();
        StatFs stat = new StatFs(path.getAbsolutePath());
        long freeBlocks = stat.getFreeBlocks();
        long blockSize = stat.getBlockSize();
        return freeBlocks * blockSize;
    }

    /**
     * 返回手机内部文件剩余可用内存
     */
    public long availableInternalMemory() {
        File path = Environment.getRootDirectory();
        StatFs stat = new StatFs(path.getAbsolutePath());
        long availableBlocks = stat.getAvailableBlocks();
        long blockSize = stat.getBlockSize();
        return availableBlocks * blockSize;
    }

    /**
     * 返回手机内部文件已用内存
     */
    public long busyInternalMemory() {
        long busy = totalInternalMemory() - freeInternalMemory();
        return busy;
    }

    /**
     * 返回总SD卡内部存储空间
     */
    public long totalExternalMemory() {
        // The same arithmetic again, on the primary external storage directory.
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getAbsolutePath());
        long blockCount = stat.getBlockCount();
        long blockSize = stat.getBlockSize();
        return blockCount * blockSize;
    }

    /**
     * 返回SD卡内剩余内存
     */
    public long freeExternalMemory() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getAbsolutePath());
        long freeBlocks = stat.getFreeBlocks();
        long blockSize = stat.getBlockSize();
        return freeBlocks * blockSize;
    }

    /**
     * 返回SD卡内可用内存
     */
    public long availableExternalMemory() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getAbsolutePath());
        long availableBlocks = stat.getAvailableBlocks();
        long blockSize = stat.getBlockSize();
        return availableBlocks * blockSize;
    }

    /**
     * 返回SD卡内已用内存
     */
    public long busyExternalMemory() {
        long busy = totalExternalMemory() - freeExternalMemory();
        return busy;
    }

    /**
     * 获取外部存储器的状态是否可用
     */
    public void externalStorageState() {

        // Only logs the state under the AndroidNative tag and returns nothing; mStorage keeps the
        // same state cached for checks.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Log.i("AndroidNative", "read and write");
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            Log.i("AndroidNative", "read");
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            Log.i("AndroidNative", "read");
        } else if (Environment.MEDIA_REMOVED.equals(state)) {
            Log.i("AndroidNative", "removed");
        } else if (Environment.MEDIA_UNMOUNTED.equals(state)) {
            Log.i("AndroidNative", "unmounted");
        } else {
            Log.i("AndroidNative", "no external storage");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The local handler runs first, then the passport SDK, then PermissionUtil.
        OnRequestPermissionsResult(requestCode, permissions, grantResults);
        SDKTxwyPassport.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        // PermissionUtil asks for one permission at a time and ignores request codes not its own.
        if (grantResults.length > 0) {
            PermissionUtil.onRequestPermissionsResult(requestCode, permissions[0], grantResults[0],
                    !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]));
        }
    }

    public void OnRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        TyrantdbGameTracker.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reads only the first result, since OpenAlbum asks for a single permission under this
        // code; the tracker sees every code.
        if (requestCode == PERMISSIONS_REQUEST_ALBUM) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                _OpenAlbum();
            } else {
                Toast.makeText(UnitySavePicActivity.this, "已拒绝相册权限申请！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Flattens config.properties from the assets into alternating entries: keys at even indices
     * from keySet, values at odd ones from values(). Both views iterate the same unchanged HashMap
     * in the same order, so each value lands right after its key; {a=1, b=2} gives a, 1, b, 2 in
     * the map's order.
     */
    public String[] GetAllKeyValueFromApkToolWriting() {
        Map<String, String> hashMap = XDApkTool.getMap(this, "config.properties");

        // XDApkTool.getMap builds a new map every time, so a missing file gives an empty array
        // here rather than null.
        if (hashMap == null) {
            return null;
        }
        int length = hashMap.size() * 2;
        int index = 0;
        String[] allKeyValueArray = new String[length];

        for (String key : hashMap.keySet()) {
            if (index >= allKeyValueArray.length) {
                break;
            }
            allKeyValueArray[index] = key;
            index += 2;
        }

        // Restarts at index 1 to fill the odd slots.
        index = 1;
        for (String value : hashMap.values()) {
            if (index >= allKeyValueArray.length) {

                return allKeyValueArray;
            }
            allKeyValueArray[index] = value;
            index += 2;

        }
        return allKeyValueArray;

    }

    ///////////////////////////////////////////系统图库相关调用///////////////////////////////////////////

    // 打开摄像头
    public void OpenCamera() {
        // The camera writes the full photo to temp.jpg in the external storage root, the same path
        // onActivityResult falls back to when no URI comes back.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 指定调用相机拍照后照片的储存路径
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment
                .getExternalStorageDirectory(), "temp.jpg")));
        this.startActivityForResult(intent, CAMERA);
    }

    // 打开系统相册
    public void OpenAlbum(int i_width, int i_height){
        // Stored before the permission check so the size survives the permission round trip to
        // _OpenAlbum and then CropImage.
        _Width = i_width;
        _Height = i_height;

        // From Android M a missing permission is requested and the album opens later from
        // OnRequestPermissionsResult; on earlier versions a missing permission is only reported
        // with a toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 验证是否许可权限
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // 申请WRITE_EXTERNAL_STORAGE权限
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_ALBUM);
            }else {
                _OpenAlbum();
            }
        } else {
            int writeStoragePermission = PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (writeStoragePermission != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(UnitySavePicActivity.this, "没有访问相册权限！", Toast.LENGTH_SHORT).show();
            }else{
                _OpenAlbum();
            }
        }
    }

    private void _OpenAlbum(){
        // Picks from external images; the chosen URI comes back under ALBUM and goes on to
        // CropImage.
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_TYPE);
        this.startActivityForResult(intent, ALBUM);
    }

    public void CropImage(Uri uri) {
        // An implicit intent: whichever installed app handles this action does the crop, reading
        // the extras set below.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, IMAGE_TYPE);
        intent.putExtra("crop", "true");

        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", _Width);
        intent.putExtra("outputY", _Height);
        // return-data makes the cropper put the bitmap itself in the result's "data" extra, the
        // one the CROP branch reads, so the image travels inside the Intent.
        intent.putExtra("return-data", true);
        this.startActivityForResult(intent, CROP);
    }

    public String getBitmapStrBase64(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The whole JPEG is built in memory before encoding, and the Base64 text is about four
        // thirds of its size plus line breaks.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // Quality 100 is the highest. Base64.DEFAULT inserts line breaks into the output.
        return android.util.Base64.encodeToString(baos.toByteArray(), android.util.Base64.DEFAULT);
    }
}
