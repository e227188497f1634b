package com.nordaza.ads.nativead.view;

import android.content.Context;
import android.widget.ImageView;

/**
 * The ad logo shown in a corner of {@link com.nordaza.ads.nativead.NativeAdView}.
 */
public class AdLogoView extends ImageView {

    /**
     * Only the code constructor exists, so this view cannot be inflated from XML.
     */
    public AdLogoView(Context context) {
        super(context);
    }
}
