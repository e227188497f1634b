/*
 * Looping frame animation built from the bitmaps named in FrameNames.FRAME_NAMES, in array order.
 * Each name is loaded through BitmapLoader when the drawable is built and shown for 50 ms, so n
 * frames give one cycle of 50n ms.
 */
package com.nordaza.ads.video.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.nordaza.ads.commonlib.util.BitmapLoader;
import com.nordaza.ads.video.core.FrameNames;

public class LoadingAnimationDrawable extends AnimationDrawable {
	@Override
	public void addFrame(Drawable frame, int duration) {
		super.addFrame(frame, duration);
	}

	private Context context = null;

	public LoadingAnimationDrawable(Context context) {
		// The context must be stored before loadFrames runs, because the frame loading reads it.
		this.context = context;
		loadFrames();
	}

	private void loadFrames() {
		String[] frames = FrameNames.FRAME_NAMES;
		for (String imageName :
				frames) {
			Bitmap bitmap = BitmapLoader.load(context, imageName);
			Drawable drawable = new BitmapDrawable(bitmap);
			this.addFrame(drawable, 50);
		}
		// Not one-shot, so the animation restarts from the first frame after the last one until it
		// is stopped.
		setOneShot(false);
	}
}
