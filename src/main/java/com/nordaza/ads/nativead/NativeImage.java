/*
 * A NativeAd.Image backed by a file under the SSP root path, named from the url's hashCode plus
 * .png. Width and height start at -1 and are read lazily from that file by whichever getter first
 * finds it. The decoded Drawable is kept after the first success. While the file is absent, sizes
 * stay -1 and getDrawable returns null, and each later call tries again.
 */
package com.nordaza.ads.nativead;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.nordaza.ads.commonlib.util.BitmapLoader;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.nativead.core.NativeAd;

import java.io.File;

public class NativeImage extends NativeAd.Image {

    private final String url;
    private int width = -1;
    private int height = -1;
    private Drawable drawable;

    public NativeImage(String url) {
        this.url = url;
        drawable = null;
    }

    public NativeImage(String url, Drawable drawable) {
        this.url = url;
        this.drawable = drawable;
    }

    public NativeImage(String url, int width, int height, Drawable drawable) {
        this.url = url;
        this.drawable = drawable;
        this.width = width;
        this.height = height;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public int getWidth() {
        // Only a positive size counts as known, so a file that reports 0 is read again on each
        // call.
        if (width > 0) {
            return width;
        }
        // hashCode can be negative, giving a name such as -12345.png, and url must be non-null
        // here. Both sizes are stored together, so a later getHeight needs no file read.
        String filePath = FileUtils.getSspRootPath() + File.separator
                + url.hashCode() + ".png";
        if (FileUtils.fileExists(filePath)) {
            int[] widthAndHeight = BitmapLoader.getImageSize(filePath);
            if (widthAndHeight != null && widthAndHeight.length >= 2) {
                width = widthAndHeight[0];
                height = widthAndHeight[1];
            }
        }
        return width;
    }

    @Override
    public int getHeight() {
        if (height > 0) {
            return height;
        }
        String filePath = FileUtils.getSspRootPath() + File.separator
                + url.hashCode() + ".png";
        if (FileUtils.fileExists(filePath)) {
            int[] widthAndHeight = BitmapLoader.getImageSize(filePath);
            if (widthAndHeight != null && widthAndHeight.length >= 2) {
                width = widthAndHeight[0];
                height = widthAndHeight[1];
            }
        }
        return height;
    }

    @Override
    public Drawable getDrawable() {
        if (drawable != null) {
            return drawable;
        }
        if (!TextUtils.isEmpty(url)) {
            drawable = getDrawable(url);
        } else {
            LogUtil.error("NativeImage getDrawable url is empty");
        }
        return drawable;
    }

    public Drawable getDrawable(int reqWidth, int reqHeight) {
        if (drawable != null) {
            return drawable;
        }
        if (!TextUtils.isEmpty(url)) {
            // The requested size overwrites the stored one, so afterwards getWidth and getHeight
            // return these values rather than the file's; once a drawable is cached, a new
            // requested size is ignored.
            width = reqWidth;
            height = reqHeight;
            drawable = getDrawable(url, reqWidth, reqHeight);
        } else {
            LogUtil.error("NativeImage getDrawable url is empty");
        }
        return drawable;
    }

    private Drawable getDrawable(String url) {
        // Passes -1 for both sizes, so decodeSampledBitmap gets no requested size.
        return getDrawable(url, -1, -1);
    }

    private Drawable getDrawable(String url, int reqWidth, int reqHeight) {
        String imgPath = FileUtils.getSspRootPath() + File.separator
                + url.hashCode() + ".png";
        // The file is only read if it is already on disk; this class never fetches it.
        if (FileUtils.fileExists(imgPath)) {
            Bitmap bitmap = BitmapLoader.decodeSampledBitmap(imgPath, reqWidth, reqHeight);
            Drawable drawable = bitmap2Drawable(bitmap);
            return drawable;
        }
        LogUtil.info("getDrawable image:" + imgPath + " not existed" +
                ", you maybe execute disableImageResourcePreload()");
        return null;
    }

    private Drawable bitmap2Drawable(Bitmap bitmap) {
        return new BitmapDrawable(bitmap);
    }

}
