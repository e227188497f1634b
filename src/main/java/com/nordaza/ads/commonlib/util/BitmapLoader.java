/*
 * Decodes bitmaps from classpath assets or from files, stamps them with the screen's density, and
 * caches them by name or path in static maps; it also offers bounds-only decoding for sampled
 * loading and size queries. The public loaders delegate to four workers. getBitmap and
 * loadBitmapInDir fill bitmapCache, while load and loadFromDir fill cache, so the same image
 * loaded through both pairs is decoded and held twice. This class never removes cached bitmaps.
 */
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
 * 统一加载图片的地方，按路径缓存
 */
public class BitmapLoader {

    /**
     * Keyed by asset name for loadAssetBitmap and by full path for loadFileBitmap; both kinds of
     * key share this one map.
     */
    private static final Map<String, Bitmap> bitmapCache = new HashMap();

    /**
     * Serves the same role for loadAsset and loadFile, kept separate from bitmapCache.
     */
    private static final Map<String, Bitmap> cache = new HashMap();

    public static Bitmap loadAssetBitmap(Context context, String filename) {
        Bitmap bitmap = (Bitmap) bitmapCache.get(filename);
        if (bitmap != null) {
            return bitmap;
        }
        InputStream open = null;
        try {
            // The asset is read through the class loader as the resource assets/<filename>, not
            // through AssetManager.
            open = context.getClass().getClassLoader().getResourceAsStream("assets/" + filename);
            // A missing asset or undecodable data leaves bitmap null, so setDensity throws. The
            // catch logs it and returns null, and nothing is cached.
            bitmap = BitmapFactory.decodeStream(open);
            Resources resources = context.getResources();
            // Density falls back to 160 dpi, the baseline mdpi value, when the context has no
            // resources.
            bitmap.setDensity(context.getResources() != null ? resources.getDisplayMetrics().densityDpi : 160);
            bitmapCache.put(filename, bitmap);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.info(e.toString());
            return null;
        } finally {
            try {
                if (open != null) {
                    open.close();
                }
            } catch (IOException e2) {
                LogUtil.error(e2.toString());
            }
        }

        return bitmap;
    }

    /**
     * Runs the same load, decode, density and caching steps as loadAssetBitmap, but logs through
     * Logger and stores results in cache.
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
                int density = 160;
                if(context.getResources() != null) {
                    DisplayMetrics dm = res.getDisplayMetrics();
                    density = dm.densityDpi;
                }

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
     * Returns null without logging when the path is empty or no file exists there; otherwise
     * decodes the file the way loadAssetBitmap decodes an asset.
     */
    private static Bitmap loadFileBitmap(Context context, String str) {
        Bitmap bitmap = (Bitmap) bitmapCache.get(str);
        if (bitmap != null) {
            return bitmap;
        }
        InputStream open = null;
        try {
            if (!FileUtils.fileExists(str)) {
                return bitmap;
            }
            open = new FileInputStream(str);
            bitmap = BitmapFactory.decodeStream(open);
            Resources resources = context.getResources();
            bitmap.setDensity(context.getResources() != null ? resources.getDisplayMetrics().densityDpi : 160);
            bitmapCache.put(str, bitmap);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.info(e.toString());
            return null;
        } finally {
            try {
                if (open != null) {
                    open.close();
                }
            } catch (IOException e2) {
                LogUtil.error(e2.toString());
            }
        }
        return bitmap;
    }

    /**
     * Same as loadFileBitmap, but checks existence with FileUtils.exists and stores results in
     * cache.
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


    /**
     * Public entry points: getBitmap and load take asset names, while loadBitmapInDir and
     * loadFromDir take a directory and a file name.
     */
    public static Bitmap getBitmap(Context context, String name) {
        return loadAssetBitmap(context, name);
    }

    public static Bitmap load(Context context, String assetName) {
        return loadAsset(context, assetName);
    }

    public static Bitmap loadBitmapInDir(Context context, String dir, String name) {
        // Joins with the platform separator, e.g. dir /data/x and name a.png give /data/x/a.png; a
        // trailing separator on dir is not stripped first.
        return loadFileBitmap(context, dir + File.separator + name);
    }

    public static Bitmap loadFromDir(Context context, String dir, String fileName) {
        StringBuilder fileBuilder = new StringBuilder();
        fileBuilder.append(dir);
        fileBuilder.append(File.separator);
        fileBuilder.append(fileName);
        return loadFile(context, fileBuilder.toString());
    }

    /**
     * Decodes in two passes: the first only reads the dimensions into options without allocating
     * pixels, and the second decodes with the computed sample size. The result bypasses both
     * caches.
     */
    public static Bitmap decodeSampledBitmap(String str, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(str, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(reqWidth, reqHeight, options);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(str, options);
    }

    /**
     * Returns 1 when the image already fits; otherwise it returns the smaller of the rounded width
     * and height ratios. For example, a 2000x1000 image with 500x500 requested gives ratios 4 and
     * 2, so 2, and the decode comes out at 1000x500.
     */
    public static int calculateInSampleSize(int reqWidth, int reqHeight,BitmapFactory.Options options) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (width > reqWidth || height > reqHeight) {
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = Math.min(heightRatio, widthRatio);
        }

        return inSampleSize;
    }

    /**
     * Returns {width, height} from a bounds-only decode; decode errors are not thrown, and
     * BitmapFactory reports them by setting outWidth to -1.
     */
    public static int[] getImageSize(String imagePath) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        return new int[] {options.outWidth, options.outHeight};
    }

}
