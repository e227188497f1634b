/*
 * Video view whose window-visibility override only defers to the default, so it behaves like
 * VideoView.
 */
package com.nordaza.ads.instreamad.view;

import android.content.Context;
import android.widget.VideoView;

public class SFVideoView extends VideoView{

	public SFVideoView(Context context) {
		super(context);
	}
	
	@Override  
    protected void onWindowVisibilityChanged(int visibility) { 
        super.onWindowVisibilityChanged(visibility);  
    }
	
}
