/*
 * Ad image described by a url, with its size and drawable resolved lazily from a cached PNG named
 * by the url's hashCode under the SSP root path. Positive sizes and a non-null drawable given to
 * the constructors or to getDrawable(int, int) are used without reading the file.
 */
package com.nordaza.ads.nativead.video;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.nordaza.ads.commonlib.util.BitmapLoader;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.LogUtil;

import java.io.File;

public class NativeImage extends VideoNativeAd.Image {
    private final String url;
    /**
     * -1 marks an unknown size; getWidth and getHeight read the cached file only while the value
     * is not positive.
     */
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
        if (width > 0) {
            return width;
        }
        // The url must be non-null here, as its hashCode names the file; one read fills both width
        // and height, and a missing file leaves -1.
        String path = FileUtils.getSspRootPath() + File.separator + url.hashCode() + ".png";
        if(FileUtils.fileExists(path)) {
            int[] out = BitmapLoader.getImageSize(path);
            if (out != null && out.length >= 2) {
                width = out[0];
                height = out[1];
            }
        }
        return width;
    }

    @Override
    public int getHeight() {
        if (height > 0) {
            return height;
        }
        String path = FileUtils.getSspRootPath() + File.separator + url.hashCode() + ".png";
        if(FileUtils.fileExists(path)) {
            int[] out = BitmapLoader.getImageSize(path);
            if (out != null && out.length >= 2) {
                width = out[0];
                height = out[1];
            }
        }
        return height;
    }

    @Override
    public Drawable getDrawable() {
        // A decoded drawable is kept; while the file is missing, null is returned and the next
        // call tries again.
        if (drawable != null) {
            return drawable;
        }
        if(!TextUtils.isEmpty(url)) {
            drawable = getDrawable(url);
        } else {
            LogUtil.error("NativeImage getDrawable url is empty");
        }
        return drawable;
    }

    public Drawable getDrawable(int width, int height) {
        // Once a drawable is cached, the requested size is ignored.
        if (drawable != null) {
            return drawable;
        }
        if(!TextUtils.isEmpty(url)) {
            // The requested size is also recorded, so getWidth returns 300 after getDrawable(300,
            // 200) without reading the file.
            this.width = width;
            this.height = height;
            drawable = getDrawable(url, width, height);
        } else {
            LogUtil.error("NativeImage getDrawable url is empty");
        }
        return drawable;
    }

    private Drawable getDrawable(String url) {
        return getDrawable(url, -1, -1);
    }

    /**
     * Both public getters end here; the size pair goes unchanged to
     * BitmapLoader.decodeSampledBitmap, with -1 coming from the one-argument path.
     */
    private Drawable getDrawable(String url, int width, int height) {
        String path = FileUtils.getSspRootPath() + File.separator + url.hashCode() + ".png";
        if(FileUtils.fileExists(path)) {
            Bitmap bitmap = BitmapLoader.decodeSampledBitmap(path, width, height);
            return bitmap2Drawable(bitmap);
        } else {
            LogUtil.info("getDrawable image:" + path + " not existed, " +
                    "you maybe execute disableImageResourcePreload()");
            return null;
        }
    }

    private Drawable bitmap2Drawable(Bitmap bitmap) {
        return new BitmapDrawable(bitmap);
    }
}
