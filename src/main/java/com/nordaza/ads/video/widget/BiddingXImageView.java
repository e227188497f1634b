/*
 * Image view that scales its picture with CENTER_INSIDE, shrinking it to fit but never enlarging
 * it.
 */
package com.nordaza.ads.video.widget;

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
