/*
 * Image view whose background is a looping loading animation, which runs only after startAnimation
 * is called.
 */
package com.nordaza.ads.video.widget;

import android.content.Context;
import android.widget.ImageView;

public class ProgressBarView extends ImageView{
	
	LoadingAnimationDrawable animation = null;
	public ProgressBarView(Context context) {
		super(context);
		animation = new LoadingAnimationDrawable(context);
		// The animation is set as the background, so any image set on this view draws on top of
		// it.
		this.setBackgroundDrawable(animation);
	}
	
	public void startAnimation(){
		animation.start();
	}

}
