/*
 * Stops a download when its notification broadcast arrives. The int extra "myNotificationTag", 0
 * if absent, selects an ApkDownloadHandler from the shared static map; its running flag is cleared
 * and its entry removed, and unknown tags are ignored.
 */
package com.galnelia.custom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

public class NotificationBroadcastReceiver extends BroadcastReceiver
{
	public static HashMap<Integer, ApkDownloadHandler> activeDownloads = new HashMap<Integer, ApkDownloadHandler>();
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		int tag = intent.getIntExtra("myNotificationTag", 0);
		ApkDownloadHandler handler = activeDownloads.get(tag);
		if(handler != null)
		{
			handler.running = false;
			activeDownloads.remove(tag);
		}
	}
}
