/*
 * Keeps decoded bitmaps in an LRU cache keyed by string, with a kilobyte budget of one eighth of
 * the heap limit, so the least recently used bitmaps are evicted once that budget is passed. Below
 * API level HONEYCOMB_MR1 no cache is built, so putBitmap does nothing and getBitmap returns null.
 */
package com.nordaza.ads.nativead;

import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.LruCache;

import com.nordaza.ads.commonlib.util.LogUtil;

@RequiresApi(api = Build.VERSION_CODES.HONEYCOMB_MR1)
public class BitmapLruCache {

    private LruCache<String, Bitmap> cache = null;

    /**
     * Field initializers run before the constructor body, so cacheSizeKb is already set when the
     * LruCache is built; a 256 MB heap limit gives 262144 KB here and a 32768 KB budget.
     */
    final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
    final int cacheSizeKb = maxMemoryKb / 8;

    public BitmapLruCache() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            cache = new LruCache<String, Bitmap>(cacheSizeKb) {
                // Charges each entry its byte count divided by 1024 to match the kilobyte budget;
                // a 1000x500 ARGB_8888 bitmap is 2,000,000 bytes and counts as 1953.
                protected int sizeInKb(String key, Bitmap value) {
                    return value.getByteCount() / 1024;
                };

                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return sizeInKb(key, value);
                }
            };
        } else {
            LogUtil.error("LruCache requiresApi Build.VERSION.SDK_INT < " + Build.VERSION_CODES.HONEYCOMB_MR1 + ", ");
        }
    }

    public void putBitmap(String key, Bitmap bitmap){
        if (cache == null) {
            return;
        }
        // An existing entry for the key is kept rather than replaced, and the lookup also marks it
        // as most recently used.
        if (getBitmap(key) == null) {
            cache.put(key, bitmap);
        }

    }

    public Bitmap getBitmap(String key){
        if (cache == null) {
            return null;
        }
        return cache.get(key);
    }
}
