/*
 * Robolectric tests of the helpers that UnitySavePicActivity offers Unity scripts: saving pictures
 * to DCIM, server addresses by group, speech recording, battery, brightness, storage figures,
 * config pairs, camera and album cropping, and the clipboard. Messages the activity sends to Unity
 * are read back from the log under UnityPlayer.TAG through sent(). Answers coming from worker
 * threads are waited for with Await, and work posted to the main looper is run with idle().
 * answerPermission is public so that PermissionUtilTest can answer permission screens the same
 * way.
 */
package com.zenlelix.RODevelop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.LegacyMediaStore;
import support.Await;

@RunWith(RobolectricTestRunner.class)
public class UnitySavePicActivityTest {
    /**
     * Kept so the lifecycle test can pause, stop and destroy the same activity.
     */
    private ActivityController<UnitySavePicActivity> controller;
    private UnitySavePicActivity activity;
    private LegacyMediaStore media;

    @Before
    public void setUp() {
        // Registering LegacyMediaStore under MediaStore.AUTHORITY routes the activity's media
        // inserts to it, where insertedInto and inserted record each insert.
        media = Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        controller = Robolectric.buildActivity(UnitySavePicActivity.class).setup();
        activity = controller.get();
    }

    /** The messages sent to a Unity object's method, in order. */
    static List<String> sent(String objectAndMethod) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            if (item.msg.startsWith(objectAndMethod + " ")) {
                messages.add(item.msg.substring(objectAndMethod.length() + 1));
            }
        }
        return messages;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savesPictureIntoDcimAndMediaStore() throws Exception {
        // DCIM is created up front so the save has an existing parent folder.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
        File shot = new File(activity.getCacheDir(), "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // A real 40x30 JPEG, so the byte-for-byte comparison below checks a true copy.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        assertTrue(UnitySavePicActivity.savePictureFileToDCIM(shot.getPath()));
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "RO").listFiles();
        assertEquals(1, saved.length);
        assertArrayEquals(Files.readAllBytes(shot.toPath()), Files.readAllBytes(saved[0].toPath()));
        // Exactly one insert, into the external images table, with path, name and size matching
        // the saved copy.
        assertEquals(Arrays.asList(MediaStore.Images.Media.EXTERNAL_CONTENT_URI), media.insertedInto);
        ContentValues values = media.inserted.get(0);
        assertEquals(saved[0].getPath(), values.getAsString(MediaStore.Images.ImageColumns.DATA));
        assertEquals(saved[0].getName(), values.getAsString(MediaStore.Images.ImageColumns.DISPLAY_NAME));
        assertEquals(saved[0].length(), (long) values.getAsLong(MediaStore.Images.ImageColumns.SIZE));
    }

    @Test
    public void sendsNextIpOfGroupAndEmptyForUnknownGroup() {
        UnitySavePicActivity.getNextIpByGroupName("game", "AliGate");
        // The answer comes from a worker thread; waiting for the first message before the second
        // call fixes the order of the two.
        Await.until(() -> sent("AliGate handleAndroidAliGetIp").size() == 1);
        UnitySavePicActivity.getNextIpByGroupName("no-such-group", "AliGate");
        Await.until(() -> sent("AliGate handleAndroidAliGetIp").size() == 2);
        assertEquals(Arrays.asList("127.0.0.1", ""), sent("AliGate handleAndroidAliGetIp"));
    }

    /** The microphone: silence for the first reads, then a loud tone; in real time. */
    private static void feedMicrophone() {
        int[] reads = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                try {
                    // Sleeps as long as the samples would take at 16000 per second: 1600 shorts
                    // take 100 ms, so recording runs in real time.
                    Thread.sleep(sizeInShorts * 1000L / 16000);
                } catch (InterruptedException e) {
                    // An interrupted read returns 0 samples.
                    return 0;
                }
                // The first two reads are silent, and each later read carries a 440 Hz sine at
                // amplitude 12000.
                int amplitude = reads[0]++ < 2 ? 0 : 12000;
                for (int i = 0; i < sizeInShorts; i++) {
                    audioData[offsetInShorts + i] = (short) (amplitude * Math.sin(i * 2 * Math.PI * 440 / 16000));
                }
                return sizeInShorts;
            }
        });
    }

    @Test
    public void recordsReportsVolumeAndResultAndWritesMp3() throws Exception {
        feedMicrophone();
        // Only the literal ".wav" becomes ".mp3", not "_wav" in the folder's name.
        File clips = new File(activity.getFilesDir(), "raw_wav_clips");
        assertTrue(clips.mkdirs());
        File wav = new File(clips, "speech.wav");
        // The script may set the path as soon as the activity is created, before the recognizer's init answers.
        Robolectric.buildActivity(UnitySavePicActivity.class).create();
        activity.InitSpeechRecognizer(wav.getPath());
        // Runs the work that the recognizer's init posted to the main looper, after the path is
        // already set.
        idle();
        activity.startRecognizerHandler();
        // At least four reports are awaited so that index 3 exists and comes after the silent
        // reads.
        Await.until(() -> sent("SpeechRecognizer VolumeChanged").size() >= 4);
        activity.stopRecognizerHandler();
        Await.until(() -> !sent("SpeechRecognizer SetResult").isEmpty());

        List<String> volumes = sent("SpeechRecognizer VolumeChanged");
        // The two silent reads report volume 0.
        assertEquals(Arrays.asList("0", "0"), volumes.subList(0, 2));
        assertTrue(volumes.toString(), Integer.parseInt(volumes.get(3)) > 0);
        assertEquals(Arrays.asList(""), sent("SpeechRecognizer SetResult"));
        byte[] recording = Files.readAllBytes(wav.toPath());
        assertEquals("RIFF", new String(recording, 0, 4));
        // A 44-byte WAV header plus 3200 bytes per volume report; for example, 5 reports give 44 +
        // 16000 = 16044 bytes.
        assertEquals(44 + volumes.size() * 3200, recording.length);
        // The MP3 is written next to the WAV, in the same folder.
        byte[] mp3 = Files.readAllBytes(new File(clips, "speech.mp3").toPath());
        // An MPEG audio frame starts with eleven set bits.
        assertTrue(mp3.length > 0 && (mp3[0] & 0xff) == 0xff && (mp3[1] & 0xe0) == 0xe0);
    }

    /** A session that fails (here its recording can't be written) still ends with a result for Unity. */
    @Test
    public void failedRecognitionEndsWithAnEmptyResult() {
        feedMicrophone();
        // The "missing" folder is never created, so the recording can't be written.
        activity.InitSpeechRecognizer(new File(activity.getFilesDir(), "missing/speech.wav").getPath());
        activity.startRecognizerHandler();
        Await.until(() -> !sent("SpeechRecognizer SetResult").isEmpty());
        assertEquals(Arrays.asList(""), sent("SpeechRecognizer SetResult"));
    }

    @Test
    public void batteryFromBroadcast() {
        // Level 2 on scale 3 gives 66, so the percentage is truncated rather than rounded to 67.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 2).putExtra("scale", 3)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // The broadcast reaches the activity's receiver only when the looper runs.
        idle();
        assertEquals(66, UnitySavePicActivity.GetSysBatteryPct());
        assertTrue(UnitySavePicActivity.GetSysBatteryIsCharge());
    }

    @Test
    public void setsWindowBrightnessAndReadsSystemBrightness() {
        activity.SetCurrentBrightness(0.3f);
        idle();
        assertEquals(0.3f, activity.getWindow().getAttributes().screenBrightness, 0f);
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
        // The system value 51 of 255 becomes 0.2.
        assertEquals(0.2f, activity.GetSysScreenBrightness(), 1e-6f);
    }

    @Test
    public void storageFiguresAndState() {
        long block = ShadowStatFs.BLOCK_SIZE;
        // The figures are total, free and available blocks; each result is the block count times
        // BLOCK_SIZE, and busy is total minus free: 1000-300=700, 500-100=400, 2000-1500=500.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 300, 200);
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 500, 100, 50);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000, 1500, 1000);
        assertArrayEquals(new long[]{1000 * block, 300 * block, 200 * block, 700 * block},
                new long[]{activity.totalDataMemory(), activity.freeDataMemory(), activity.availableDataMemory(), activity.busyDataMemory()});
        assertArrayEquals(new long[]{500 * block, 100 * block, 50 * block, 400 * block},
                new long[]{activity.totalInternalMemory(), activity.freeInternalMemory(), activity.availableInternalMemory(), activity.busyInternalMemory()});
        assertArrayEquals(new long[]{2000 * block, 1500 * block, 1000 * block, 500 * block},
                new long[]{activity.totalExternalMemory(), activity.freeExternalMemory(), activity.availableExternalMemory(), activity.busyExternalMemory()});

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // mStorage changes only when a media broadcast arrives, so each state change is followed
        // by one.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
        idle();
        activity.externalStorageState();
        // The activity's call must be the first log under the AndroidNative tag in this test for
        // get(0) to hold.
        assertEquals("read", ShadowLog.getLogsForTag("AndroidNative").get(0).msg);
        // Read-only media counts as available but not writable.
        assertTrue(UnitySavePicActivity.mStorage.isAvaliable());
        assertFalse(UnitySavePicActivity.mStorage.isWritable());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
        idle();
        // Unmounted media counts as not available.
        assertFalse(UnitySavePicActivity.mStorage.isAvaliable());
    }

    @Test
    public void packageName() {
        assertEquals("txwy.xdsdk", UnitySavePicActivity.GetPackageName());
    }

    @Test
    public void pairsOfConfigProperties() {
        // The array alternates key and value; an odd length would throw at pairs[i + 1]. A map
        // comparison ignores order.
        String[] pairs = activity.GetAllKeyValueFromApkToolWriting();
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        Map<String, String> expected = new HashMap<>();
        expected.put("channel", "official");
        expected.put("version", "1.0");
        assertEquals(expected, map);
    }

    /**
     * Checks the action of the next activity started for a result, delivers RESULT_OK with the
     * given result Intent, and returns the started record so that callers can read the request
     * Intent.
     */
    private ShadowActivity.IntentForResult answer(String action, Intent result) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        return started;
    }

    /** The user's answer on the platform's permission screen, which the platform hands back. */
    public static void answerPermission(Activity activity, int grant) {
        // Robolectric models a permission request as an ACTION_REQUEST_PERMISSIONS activity
        // started for a result.
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, screen.getAction());
        // The reply echoes the requested names with a single grant value, so it assumes one
        // permission per request.
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, screen.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant}));
    }

    @Test
    public void cameraAlbumCropToBase64Jpeg() {
        // OpenCamera writes the photo to temp.jpg at the external storage root.
        Uri photo = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg"));
        activity.OpenCamera();
        // The camera writes the photo where OpenCamera asked and returns no Intent.
        answer(MediaStore.ACTION_IMAGE_CAPTURE, null);
        // The crop is started on the photo's Uri.
        assertEquals(photo, answer("com.android.camera.action.CROP", new Intent()).intent.getData());

        activity.OpenAlbum(64, 48);
        // The album first asks for external storage write permission.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerPermission(activity, PackageManager.PERMISSION_DENIED);
        // On denial the activity shows its refusal toast and starts no picker.
        assertEquals("已拒绝相册权限申请！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        activity.OpenAlbum(64, 48);
        // Granted in the shadow too, so the activity's own check agrees with the granted answer.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerPermission(activity, PackageManager.PERMISSION_GRANTED);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        answer(Intent.ACTION_PICK, new Intent().setData(picked));

        Intent cropped = new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        // The crop is started on the picked image, with outputX taken from the requested width.
        Intent crop = answer("com.android.camera.action.CROP", cropped).intent;
        assertEquals(picked, crop.getData());
        assertEquals(64, crop.getIntExtra("outputX", 0));
        // The cropped bitmap reaches Unity as a Base64 JPEG; decoding it gives back the 64x48
        // size.
        byte[] jpeg = Base64.decode(sent("ImageCrop ChooseComplete").get(0), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(64, image.getWidth());
        assertEquals(48, image.getHeight());
    }

    @Test
    public void copiesTextToClipboard() {
        // 0 is the success value.
        assertEquals(0, Clipboard.CopyToClipBoard("party code 42"));
        // Runs any work the copy posted to the main looper before the clipboard is read.
        idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("party code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void unreadableSystemBrightnessCountsAs100() {
        // With no system brightness set, the value counts as 100, that is 100/255.
        assertEquals(100 / 255f, activity.GetSysScreenBrightness(), 1e-6f);
    }

    @Test
    public void missingPictureIsNotSavedNorInserted() {
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
        // A missing source file returns false and inserts nothing into the media store.
        assertFalse(UnitySavePicActivity.savePictureFileToDCIM(new File(activity.getCacheDir(), "none.jpg").getPath()));
        assertTrue(media.inserted.isEmpty());
    }

    @Test
    public void canceledOrEmptyResultsStartNoCropAndSendNothing() {
        activity.OpenCamera();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        // A canceled camera result starts no crop, even when it carries data.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, new Intent().setData(Uri.parse("file:///x.jpg")));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.OpenAlbum(64, 48);
        // An OK result with no Intent from the picker starts no crop either.
        answer(Intent.ACTION_PICK, null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(sent("ImageCrop ChooseComplete").isEmpty());
    }

    @Test
    public void leavingTheActivityWhileListeningStopsTheMicrophoneWithoutResult() {
        feedMicrophone();
        activity.InitSpeechRecognizer(new File(activity.getFilesDir(), "speech.wav").getPath());
        activity.startRecognizerHandler();
        Await.until(() -> !sent("SpeechRecognizer VolumeChanged").isEmpty());
        // Ends the activity while the microphone is still being read.
        controller.pause().stop().destroy();
        // Lets reports already in flight arrive before counting them.
        Await.pass(300);
        int reported = sent("SpeechRecognizer VolumeChanged").size();
        Await.pass(500);
        // No further reports and no result arrive after destroy.
        assertEquals(reported, sent("SpeechRecognizer VolumeChanged").size());
        assertTrue(sent("SpeechRecognizer SetResult").isEmpty());
    }
}
