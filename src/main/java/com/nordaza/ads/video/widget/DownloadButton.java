/*
 * Image button that shows the bundled download bitmap, sized to wrap its content and bounded to
 * the bitmap's aspect ratio.
 */
package com.nordaza.ads.video.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nordaza.ads.commonlib.util.BitmapLoader;

public class DownloadButton extends ImageView {
   public DownloadButton(Context context) {
      super(context);
      setImageBitmap(BitmapLoader.load(context, "v_download.png"));
      setScaleType(ImageView.ScaleType.CENTER_CROP);
      ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      setLayoutParams(layoutParams);
      // With wrap_content sizes, this lets the view's bounds follow the bitmap's aspect ratio
      // instead of stretching.
      setAdjustViewBounds(true);
   }
}
