/*
 * Image view that shrinks its picture to fit inside its bounds, centred and uncropped.
 */
package com.nordaza.ads.instreamad.view;

import android.content.Context;
import android.widget.ImageView;

public class BiddingXImageView extends ImageView {

	public BiddingXImageView(Context context) {
		super(context);
		this.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}
	
}
