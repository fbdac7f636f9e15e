/*
 * Copies text to the system clipboard for Unity by posting the work to the current activity's UI
 * thread, labeled "Copied Text".
 */
package com.zenlelix.RODevelop;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.unity3d.player.UnityPlayer;

public class Clipboard{
	@SuppressLint("NewApi")
	public static int CopyToClipBoard(final String contents) {

		try {  
			Runnable runnable = new Runnable() {     
				@Override       
				public void run() {    

					ClipboardManager clipBorad;
					clipBorad = (android.content.ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clipData = ClipData.newPlainText("Copied Text", contents);  
					clipBorad.setPrimaryClip(clipData); 
				}  
			};  
			UnityPlayer.currentActivity.runOnUiThread(runnable);  
			// 0 means only that the task was queued, not that the copy ran; -1 comes when reaching
			// the activity or posting the task throws.
			return 0;
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}

		return -1;
	}
}
