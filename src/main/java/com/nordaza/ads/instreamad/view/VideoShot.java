/*
 * Image view subclass with only a context constructor.
 */
package com.nordaza.ads.instreamad.view;

import android.content.Context;
import android.widget.ImageView;

/**
 * 截屏
 */
public class VideoShot extends ImageView {

	public VideoShot(Context context) {
		super(context);
	}

}
