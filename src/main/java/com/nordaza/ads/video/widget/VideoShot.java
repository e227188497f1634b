/*
 * Plain ImageView subclass that adds nothing beyond the base constructor.
 */
package com.nordaza.ads.video.widget;

import android.content.Context;
import android.widget.ImageView;

public class VideoShot extends ImageView {
	public VideoShot(Context context) {
		super(context);
	}
}
