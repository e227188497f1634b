package com.nordaza.ads.commonlib.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Caches decoded bitmaps by key in a non-synchronized map that is never evicted, so entries live
 * for the process.
 */
public class BitmapLoader {

    private static final Map<String, Bitmap> cache = new HashMap();

    /**
     * Reads from the "assets/" path on the context's class loader rather than from AssetManager.
     * Returns null on any failure; a failed load is not cached.
     */
    public static Bitmap loadAsset(Context context, String assetName) {
        Bitmap bitmap = cache.get(assetName);
        if(bitmap != null) {
            return bitmap;
        } else {
            InputStream is = null;

            Bitmap loaded;
            try {
                is = context.getClass().getClassLoader().getResourceAsStream("assets/" + assetName);
                bitmap = BitmapFactory.decodeStream(is);
                Resources res = context.getResources();
                // 160 dpi is the default used when there are no resources.
                int density = 160;
                if(context.getResources() != null) {
                    DisplayMetrics dm = res.getDisplayMetrics();
                    density = dm.densityDpi;
                }

                // A null decode result throws here and ends in the catch, giving null.
                bitmap.setDensity(density);
                cache.put(assetName, bitmap);
                loaded = bitmap;
            } catch (Exception e) {
                e.printStackTrace();
                Logger.info(e.toString());
                return null;
            } finally {
                try {
                    if(is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    Logger.error(e.toString());
                }

            }

            return loaded;
        }
    }

    /**
     * A missing file returns null without caching, so it is retried on the next call.
     */
    private static Bitmap loadFile(Context context, String filePath) {
        Bitmap bitmap = cache.get(filePath);
        if(bitmap != null) {
            return bitmap;
        } else {
            FileInputStream is = null;

            Bitmap loaded;
            try {
                if(!FileUtils.exists(filePath)) {
                    loaded = bitmap;
                    return loaded;
                }

                is = new FileInputStream(filePath);
                bitmap = BitmapFactory.decodeStream(is);
                Resources res = context.getResources();
                int density = 160;
                if(context.getResources() != null) {
                    DisplayMetrics dm = res.getDisplayMetrics();
                    density = dm.densityDpi;
                }

                bitmap.setDensity(density);
                cache.put(filePath, bitmap);
                loaded = bitmap;
            } catch (Exception e) {
                e.printStackTrace();
                Logger.info(e.toString());
                return null;
            } finally {
                try {
                    if(is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    Logger.error(e.toString());
                }

            }

            return loaded;
        }
    }

    public static Bitmap load(Context context, String assetName) {
        return loadAsset(context, assetName);
    }

    public static Bitmap loadFromDir(Context context, String dir, String fileName) {
        StringBuilder fileBuilder = new StringBuilder();
        fileBuilder.append(dir);
        fileBuilder.append(File.separator);
        fileBuilder.append(fileName);
        return loadFile(context, fileBuilder.toString());
    }

    public static Bitmap decodeSampledBitmap(String filePath, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        // The first pass reads only the dimensions; the second decodes with the sample size
        // derived from them.
        options.inSampleSize = calculateInSampleSize(reqWidth, reqHeight, options);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Rounded ratio of the smaller scale; e.g. 2000x1000 for 500x500 gives min(4,2)=2. Not forced
     * to a power of two. A zero requested size divides to infinity, and Math.round clamps that to
     * Integer.MAX_VALUE.
     */
    public static int calculateInSampleSize(int reqWidth, int reqHeight, BitmapFactory.Options options) {
        int inSampleSize = 1;
        if(options.outWidth > reqWidth || options.outHeight > reqHeight) {
            int widthScale = Math.round((float)options.outWidth / (float)reqWidth);
            int heightScale = Math.round((float)options.outHeight / (float)reqHeight);
            inSampleSize = Math.min(widthScale, heightScale);
        }

        return inSampleSize;
    }

    public static int[] getImageSize(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int realWidth = options.outWidth;
        int realHeight = options.outHeight;
        return new int[]{realWidth, realHeight};
    }
}
