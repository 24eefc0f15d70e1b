/*
 * Stand-in for the ad SDK's AdController. The ad service is not rebuilt here: this keeps the two
 * members the wallpaper calls and only logs that an ad notification was asked for.
 */
package com.pad.android.xappad;

import android.content.Context;
import android.util.Log;

public class AdController
{
	private final String mPublisherId;

	public AdController(Context context, String publisherId)
	{
		mPublisherId = publisherId;
	}

	public void loadNotification()
	{
		Log.i("AdController", "ad notification asked for, publisher " + mPublisherId);
	}
}
