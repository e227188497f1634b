package com.nordaza.ads.nativead;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.nordaza.ads.commonlib.util.BitmapLoader;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.nativead.core.NativeAd;

import java.io.File;

/**
 * Ad image whose size and bitmap come from a preloaded file named by url.hashCode() under the SSP
 * root path.
 */
public class NativeImage extends NativeAd.Image {

    private final String url;
    private int width = -1;
    private int height = -1;
    private Drawable drawable;

    public NativeImage(String url) {
        this.url = url;
        this.drawable = null;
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
        // Width and height start at -1; a cached file fills both at once, and -1 is returned if no
        // file exists.
        if(width > 0){
            return width;
        }
        String imageName = FileUtils.getSspRootPath()+ File.separator+url.hashCode()+".png";
        if(FileUtils.exists(imageName)){
            int[] sizes = BitmapLoader.getImageSize(imageName);
            if(null != sizes && sizes.length >= 2 ){
                width = sizes[0];
                height = sizes[1];
            }
        }
        return width;
    }

    @Override
    public int getHeight() {
        if(height > 0){
            return height;
        }
        String imageName = FileUtils.getSspRootPath()+ File.separator+url.hashCode()+".png";
        if(FileUtils.exists(imageName)){
            int[] sizes = BitmapLoader.getImageSize(imageName);
            if(null != sizes && sizes.length >= 2 ){
                width = sizes[0];
                height = sizes[1];
            }
        }
        return height;
    }

    @Override
    public Drawable getDrawable() {
        if(drawable != null){
            return drawable;
        }
        if(!TextUtils.isEmpty(url)){
            drawable = getDrawable(url);
        }else{
            Logger.error("NativeImage getDrawable url is empty");
        }
        return drawable;
    }

    public Drawable getDrawable(int maxWidth, int maxHeight) {
        if(drawable != null){
            return drawable;
        }
        if(!TextUtils.isEmpty(url)){
            // The requested maxima replace the stored size, so later getWidth and getHeight return
            // them, not the real pixel size.
            width = maxWidth;
            height = maxHeight;
            drawable = getDrawable(url, maxWidth, maxHeight);
        }else{
            Logger.error("NativeImage getDrawable url is empty");
        }
        return drawable;
    }

    private Drawable getDrawable(String url) {
        return getDrawable(url, -1, -1);
    }

    /**
     * Returns null when the file was never preloaded; -1 bounds, from getDrawable(url), ask for no
     * downsampling limit.
     */
    private Drawable getDrawable(String url, int maxWidth, int maxHeight) {
        String imageName = FileUtils.getSspRootPath()+ File.separator+url.hashCode()+".png";
        if(FileUtils.exists(imageName)){
            Bitmap bitmap = BitmapLoader.decodeSampledBitmap(imageName, maxWidth, maxHeight);
            return bitmap2Drawable(bitmap);
        }else{
            Logger.info("getDrawable image:" + imageName+" not existed, you maybe execute disableImageResourcePreload()");
        }
        return null;
    }

    private Drawable bitmap2Drawable(Bitmap bitmap){
        return new BitmapDrawable(bitmap);
    }
}
