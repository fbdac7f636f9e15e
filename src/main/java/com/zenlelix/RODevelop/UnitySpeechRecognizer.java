/*
 * Wraps a cloud speech recognizer for Unity: the constructor registers the app id and creates the
 * recognizer, whose init callback applies fixed parameters. InitSpeechRecognizer sets where
 * recorded audio is saved, and startRecognizerHandler clears old partial results and starts a
 * session. Each partial result is parsed and stored under its sn field; on the last one the saved
 * WAV is converted to MP3 beside it and the joined text goes to Unity's SpeechRecognizer object
 * through SetResult.
 */
package com.zenlelix.RODevelop;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;
import com.unity3d.player.UnityPlayer;
import com.zenlelix.androidlame.Encode;

import java.io.BufferedOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UnitySpeechRecognizer {
	
	private String mPath;
    private static final int OUTPUT_STREAM_BUFFER = 8192; // 内存中输出流缓存大小
    BufferedOutputStream outputStream;
	
	private String app_id = "YOUR_IFLYTEK_APP_ID";
	/**
	 * Passed as AUDIO_FORMAT in setParam; onResult derives the MP3 path by replacing .wav in
	 * mPath.
	 */
	private String mAudioFormat = "wav";
	
	static Context mContext = null;
	
	private SpeechRecognizer mIat;
	private static String TAG = UnitySpeechRecognizer.class.getSimpleName();
	/**
	 * Insertion order keeps the joined text in arrival order; a repeated sn overwrites its text
	 * but keeps its first position.
	 */
	private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();
	
	public UnitySpeechRecognizer(Context context){
		// createUtility runs before createRecognizer, which reports readiness to mInitListener.
		SpeechUtility.createUtility(context, "appid=" + app_id);
		mIat = SpeechRecognizer.createRecognizer(context, mInitListener);
	}
	
	/**
	 * 初始化语音识别工具
	 */
	public void InitSpeechRecognizer(String path){
		Log.d(TAG, "音频保存路径：" + path);
		this.mPath = path;
		// Set here as well as in setParam, so the path holds whether this call comes before or
		// after init.
		mIat.setParameter(SpeechConstant.ASR_AUDIO_PATH, this.mPath);
	}
	
	/**
	 * 开始语音识别
	 */
	public void startRecognizerHandler(){
		// Cleared so the final text holds only this session's results.
		mIatResults.clear();
		int ret = mIat.startListening(mRecognizerListener);
		if (ret != ErrorCode.SUCCESS) {
			Log.e(TAG, "听写失败,错误码：" + ret);
		}else {
			Log.d(TAG, "听写成功");
		}
	}
	
	/**
	 * 停止语音识别
	 */
	public void stopRecognizerHandler(){
		mIat.stopListening();
		Log.d(TAG, "停止听写");
	}
	
	private InitListener mInitListener = new InitListener() {

		@Override
		public void onInit(int code) {
			Log.d(TAG, "SpeechRecognizer init() code = " + code);
			// On failure setParam never runs and the recognizer keeps its defaults.
			if (code != ErrorCode.SUCCESS) {
				Log.e(TAG, "初始化失败，错误码：" + code);
			} else {
				setParam();
			}
		}
	};
	  
	  private RecognizerListener mRecognizerListener = new RecognizerListener() {

		@Override
		public void onBeginOfSpeech() {
			Log.d(TAG, "开始说话");
		}

		@Override
		public void onError(SpeechError error) {
			Log.e(TAG, error.getPlainDescription(true));
			// The session has ended without text: Unity stops waiting for it.
			UnityPlayer.UnitySendMessage("SpeechRecognizer", "SetResult", "");
		}

		@Override
		public void onEndOfSpeech() {
			Log.e(TAG,"结束说话");
		}

		@Override
		public void onResult(RecognizerResult results, boolean isLast) {
			Log.d(TAG, results.getResultString());
			printResult(results);
			// Example: mPath /a/rec.wav gives /a/rec.mp3; a path without .wav is left unchanged.
			if (isLast) {
				//转为MP3
				String mp3Path = mPath.replace(".wav", ".mp3");
				Encode.convertomp3(mPath, mp3Path);
				//最后的结果
				StringBuffer resultBuffer = new StringBuffer();
				for (String key : mIatResults.keySet()) {
					resultBuffer.append(mIatResults.get(key));
				}
				UnityPlayer.UnitySendMessage("SpeechRecognizer", "SetResult", resultBuffer.toString());
			}
		}
		
		@Override
		public void onVolumeChanged(int volume, byte[] data) {
			UnityPlayer.UnitySendMessage("SpeechRecognizer", "VolumeChanged", String.valueOf(volume));
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
			
		}
	};

	private void printResult(RecognizerResult results) {
		String text = JsonParser.parseIatResult(results.getResultString());

		String sn = null;
		// 读取json结果中的sn字段
		try {
			JSONObject resultJson = new JSONObject(results.getResultString());
			// optString gives an empty string when sn is absent; if parsing fails, sn stays null
			// and the text is stored under the null key.
			sn = resultJson.optString("sn");
		} catch (JSONException e) {
			ThrowableExtension.printStackTrace(e);
		}

		mIatResults.put(sn, text);
	}
	
	/**
	 * 参数设置
	 * 
	 */
	public void setParam() {
		// 清空参数
		mIat.setParameter(SpeechConstant.PARAMS, null);

		// 设置识别引擎
		mIat.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD);
		
		// 设置返回结果格式
		mIat.setParameter(SpeechConstant.RESULT_TYPE, "json");
		
		// 设置语言
		mIat.setParameter(SpeechConstant.LANGUAGE, "zh_cn");
		
		// 设置语言区域
		mIat.setParameter(SpeechConstant.ACCENT, "mandarin");
		
		//设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
		mIat.setParameter(SpeechConstant.VAD_BOS, "3000");
		
		//设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
		mIat.setParameter(SpeechConstant.VAD_EOS, "3000");
		
		//设置标点符号
		mIat.setParameter(SpeechConstant.ASR_PTT, "1");
		
		//设置音频保存格式
		mIat.setParameter(SpeechConstant.AUDIO_FORMAT, mAudioFormat);
		
		//设置采样率
		mIat.setParameter(SpeechConstant.SAMPLE_RATE,"16000");
		
		// The recording path: InitSpeechRecognizer may have set it before init, and it was cleared above.
		mIat.setParameter(SpeechConstant.ASR_AUDIO_PATH, mPath);
	}

	
	/**
	 * Cancels any session in progress before destroying the recognizer; the activity calls this
	 * from onDestroy.
	 */
	public void Destroy(){
		mIat.cancel();
		mIat.destroy();
	}
	
	
}
