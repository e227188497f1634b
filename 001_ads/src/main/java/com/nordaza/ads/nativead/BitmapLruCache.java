package com.nordaza.ads.nativead;

import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.LruCache;

import com.nordaza.ads.commonlib.util.Logger;

/**
 * Needs API 12 because android.util.LruCache appeared there; on older devices every get returns
 * null and put does nothing.
 */
@RequiresApi(api = Build.VERSION_CODES.HONEYCOMB_MR1)
public class BitmapLruCache {

    private LruCache<String, Bitmap> cache = null;
    // Get max available VM memory, exceeding this amount will
    // throw an OutOfMemory exception. Stored in kB
    final int maxMemoryKb = (int)(Runtime.getRuntime().maxMemory()/1024);
    // Use 1/8th of the available memory for this memory cache
    final int cacheSizeKb = maxMemoryKb /8;

    public BitmapLruCache(){
        if (Build.VERSION.SDK_INT >= 12){
            cache = new LruCache<String, Bitmap>(cacheSizeKb){
                protected int sizeOfBitmap(String key, Bitmap value) {
                    // Size in KB to match the KB capacity; a bitmap under 1 KB counts as 0.
                    return value.getByteCount()/1024;
                }
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return sizeOfBitmap(key, value);
                }
            };
        }else {
            Logger.error("LruCache requiresApi Build.VERSION.SDK_INT < 12, ");
        }
    }

    public void putBitmap(String key , Bitmap value) {
        // An existing key is never overwritten; the first bitmap stored under a key stays.
        if( null != cache && getBitmap(key) == null ) {
            cache.put(key, value);
        }
    }

    public Bitmap getBitmap(String key){
        if(null == cache){
            return null;
        }
        return cache.get(key);
    }


}
