/*
 * Image view that shows the bundled scale bitmap, fitted with CENTER_INSIDE so it is never
 * enlarged.
 */
package com.nordaza.ads.video.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nordaza.ads.commonlib.util.BitmapLoader;

public class ScaleButton extends ImageView {
	public ScaleButton(Context context) {
		super(context);
		Bitmap bitmap = BitmapLoader.load(context, "v_scale.png");
		setImageBitmap(bitmap);
		setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	}
}
