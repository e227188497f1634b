/*
 * Snapshot of screen size, read from the resource and window DisplayMetrics when getInstance runs.
 * The sides are chosen from one of the two metrics and then ordered so that smallerSide is never
 * larger than largerSide.
 */
package com.nordaza.ads.video.widget;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.lang.reflect.Field;

public class ScreenSize {


    /**
     * 160 is DisplayMetrics.DENSITY_DEFAULT. It stays in effect when densityDpi cannot be read.
     */
    private int resourceDpi = 160;
    private int windowDpi = 160;
    private boolean scaled = true;


    private int smallerSide;
    private int largerSide;

    private float density = 1;
    private int screenWidth;
    private int screenHeight;

    protected ScreenSize(DisplayMetrics resourceMetrics,
                         DisplayMetrics windowMetrics) {

        screenWidth = resourceMetrics.widthPixels;
        screenHeight = resourceMetrics.heightPixels;
        density = resourceMetrics.density;
        resourceDpi = 160;
        // densityDpi is read by reflection, and any failure leaves the default of 160.
        try {
            Field resourceDensityDpiField = resourceMetrics.getClass().getField("densityDpi");
            if (resourceDensityDpiField != null) {
                resourceDpi = resourceDensityDpiField.getInt(resourceMetrics);
            }
        } catch (Throwable e) {
        }

        windowDpi = 160;
        try {
            Field windowDensityDpiField = windowMetrics.getClass().getField("densityDpi");
            if (windowDensityDpiField != null) {
                windowDpi = windowDensityDpiField.getInt(windowMetrics);
            }
        } catch (Throwable e) {
        }

        // At the default resource dpi, the sides come from window pixels multiplied by window
        // density. For example, 480x800 at density 1.5 gives 720 and 1200. Otherwise the resource
        // pixel sizes are used as they are.
        if (resourceDpi == DisplayMetrics.DENSITY_DEFAULT) {
            smallerSide = Math.round(windowMetrics.widthPixels * windowMetrics.density);
            largerSide = Math.round(windowMetrics.heightPixels * windowMetrics.density);
            scaled = true;
        } else {
            smallerSide = screenWidth;
            largerSide = screenHeight;
            scaled = false;
        }

        // Swaps the sides so that a landscape size such as 1920x1080 becomes smaller 1080 and
        // larger 1920.
        if (smallerSide > largerSide) {
            int temp = smallerSide;
            smallerSide = largerSide;
            largerSide = temp;
        }
    }

    public static ScreenSize getInstance(Context context) {
        // Builds a new instance on every call and returns null if reading the metrics throws.
        return createInstance(context);
    }

    @SuppressWarnings("deprecation")
    private static ScreenSize createInstance(Context context) {
        System.currentTimeMillis();
        try {
            // default screen info
            ScreenSize ss = null;
            DisplayMetrics windowMetrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(windowMetrics);

            // screen adapter info
            DisplayMetrics resourceMetrics = context.getResources().getDisplayMetrics();

            ss = new ScreenSize(resourceMetrics, windowMetrics);
            return ss;
        } catch (Throwable err) {
        }

        return null;
    }


    public int getSmallerSide() {
        return smallerSide;
    }

    public int getLargerSide() {
        return largerSide;
    }

    public int getWidth() {
        // Resource width in its current orientation, not swapped like smallerSide.
        return screenWidth;
    }

    public int getHeight() {
        return screenHeight;
    }
}
