/*
 * Keeps bitmaps in memory keyed by URL in an LruCache whose budget is one eighth of the VM's
 * maximum heap, counted in kilobytes. Below API 12 no cache is built, so cacheBitmap does nothing
 * and getBitmap returns null.
 */
package com.nordaza.ads.nativead.video;

import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.LruCache;

import com.nordaza.ads.commonlib.util.LogUtil;

@RequiresApi(api = Build.VERSION_CODES.HONEYCOMB_MR1)
public class BitmapCache {
    private LruCache<String, Bitmap> cache = null;

    final int maxCacheKb = (int) (Runtime.getRuntime().maxMemory()/1024);
    /**
     * Example: a 256 MB heap gives maxCacheKb 262144 and a budget of 32768 KB.
     */
    final int cacheSizeKb = maxCacheKb/8;

    public BitmapCache() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            cache = new LruCache<String, Bitmap>(cacheSizeKb) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount()/1024;
                }
            };
        } else {
            LogUtil.error("LruCache requiresApi Build.VERSION.SDK_INT < 12, ");
        }
    }

    public void cacheBitmap(String url, Bitmap bitmap) {
        if (cache == null) {
            return;
        }
        // The first bitmap stored for a URL is kept, and later ones for the same URL are dropped.
        if (getBitmap(url) == null) {
            cache.put(url, bitmap);
        }
    }

    public Bitmap getBitmap(String url) {
        if (cache == null) {
            return null;
        }
        return cache.get(url);
    }
}
