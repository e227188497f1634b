/*
 * Image view that shows the bundled play bitmap at its default scale type.
 */
package com.nordaza.ads.video.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nordaza.ads.commonlib.util.BitmapLoader;

public class PlayButton extends ImageView {

	public PlayButton(Context context) {
		super(context);
		Bitmap bitmap = BitmapLoader.load(context,"v_play.png");
		setImageBitmap(bitmap);
	}

}
