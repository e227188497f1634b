/*
 * VideoView whose measuring is switched by a global config flag.
 */
package com.nordaza.ads.nativead.video.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.nordaza.ads.commonlib.AdConfig;

public class AdaptiveVideoView extends VideoView {

    public AdaptiveVideoView(Context context) {
        super(context);
    }

    public AdaptiveVideoView(Context context, AttributeSet set) {
        super(context, set);
    }

    public AdaptiveVideoView(Context context, AttributeSet set, int i) {
        super(context, set, i);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With videoContentAdaptive on, getDefaultSize takes the size each spec offers (0 when
        // unspecified), so the view fills its box and ignores the video's aspect ratio. Otherwise
        // VideoView's own measuring applies.
        if (AdConfig.getInstance().videoContentAdaptive) {
            setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
