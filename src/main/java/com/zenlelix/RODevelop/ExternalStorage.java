package com.zenlelix.RODevelop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import junit.framework.Assert;

/**
 * Caches the external storage state and refreshes it on mount, remove, unmount, eject and share
 * broadcasts, so the checks below read the cached value.
 */
public class ExternalStorage {
	private BroadcastReceiver receiver_ = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateState();
		}
	};

	private String state_;

	public ExternalStorage(Context context)
	{
		Assert.assertNotNull(context);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addAction(Intent.ACTION_MEDIA_SHARED);
		// Media broadcasts carry a file: URI, so without this data scheme the filter would match
		// none of them.
		filter.addDataScheme("file");

		context.registerReceiver(receiver_, filter);

		// The initial state is read here, since no broadcast arrives until the media changes.
		updateState();
	}

	/**
	 * Read-only media counts as available, but only fully mounted media counts as writable.
	 */
	public boolean isAvaliable()
	{
		return Environment.MEDIA_MOUNTED.equals(this.state_) ||
				Environment.MEDIA_MOUNTED_READ_ONLY.equals(this.state_);
	}

	public boolean isWritable()
	{
		return Environment.MEDIA_MOUNTED.equals(state_);
	}

	public String getRoot()
	{
		return Environment.getExternalStorageDirectory().getPath();
	}

	public String getMediaPath(){
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
	}

	/** Stops listening for media broadcasts; the context that was given must call it when it ends. */
	public void release(Context context)
	{
		context.unregisterReceiver(receiver_);
	}

	private void updateState()
	{
		state_ = Environment.getExternalStorageState();
	}
}
