/*
 * An ImageView that adjusts its bounds to keep the drawable's aspect ratio.
 */
package com.nordaza.ads.splash.view;

import android.content.Context;
import android.widget.ImageView;

public class SplashImageView extends ImageView {
    public SplashImageView(Context context) {
        super(context);
        setAdjustViewBounds(true);
    }
}
