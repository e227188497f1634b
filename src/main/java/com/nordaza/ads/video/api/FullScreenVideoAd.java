/*
 * Full-screen VideoAd that shows itself by handing this object to VideoActivity through the static
 * pendingAd field and starting that activity.
 */
package com.nordaza.ads.video.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.video.core.VideoActivity;

/**
 * 全屏形态视频播放广告
 */
public class FullScreenVideoAd extends VideoAd{

	protected FullScreenVideoAd(Activity activity, String adUnitId) {
		super(activity, adUnitId, true);
	}

	/**
	 * 将广告对象设置给VideoActivity，并且打开VideoActivity
	 * 表现形式为全屏形式播放视频
	 * 
	 * @param context
	 */
	public void showVideo(Context context) {
		if(context == null){
            LogUtil.error("context is null");
			return;
		}
		
		// API level 14 is Android 4.0; below it the call logs and returns without showing
		// anything.
		if(Build.VERSION.SDK_INT < 14){
            LogUtil.error("暂时不支持android4.0以下机型");
			return;
		}
		
		// pendingAd must be set before startActivity so that VideoActivity can pick up this ad
		// when it starts.
		VideoActivity.pendingAd = this;
		Intent intent = new Intent(context, VideoActivity.class);
		if (!(context instanceof Activity)) {
			// A context that is not an Activity has no task to launch into, so Android needs
			// FLAG_ACTIVITY_NEW_TASK here.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
