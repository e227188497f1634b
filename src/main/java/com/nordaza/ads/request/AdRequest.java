/*
 * Holds the settings for one ad request: the Context, the size, the ad type and a list of string
 * pairs. Fields start at -1, false or 0.0f until they are set.
 */
package com.nordaza.ads.request;

import android.content.Context;
import android.util.Pair;

import com.nordaza.ads.commonlib.ad.AdType;

import java.util.ArrayList;

public class AdRequest {

    private Context context;

    private int orientation = -1;

    private int priority = -1;

    private int timeout = -1;

    private boolean cacheEnabled = false;

    private int width = -1;

    private int height = -1;

    private int marginLeft = -1;

    private int marginTop = -1;

    private boolean skipEnabled = false;

    private boolean autoPlay = false;

    private float scale = 0.0f;

    /**
     * getPairs returns this live list, so callers add their pairs by changing it in place.
     */
    private ArrayList<Pair<String, String>> pairs = new ArrayList<>();

    public AdRequest(Context context){
        this.context = context;
    }

    public int getOrientation() {
        return orientation;
    }

    public Context getContext(){
        return context;
    }

    /**
     * Only width, height and ad type have setters in this class; every other getter returns the
     * field's starting value.
     */
    public void setAdWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    public void setAdHeight(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }


    public int getMarginLeft() {
        return marginLeft;
    }

    public int getMarginTop() {
        return marginTop;
    }

    public int getMarginStart(){
        return marginLeft;
    }

    public int getMarginEnd(){
        return marginTop;
    }


    public boolean isSkipEnabled(){
        return skipEnabled;
    }

    public float getScale(){
        return scale;
    }

    public ArrayList<Pair<String, String>> getPairs(){
        return pairs;
    }

    public boolean isAutoPlay(){
        return autoPlay;
    }

    public void setAdType(AdType adType){
        this.adType = adType;
    }

    private AdType adType;

    public AdType getAdType(){
        return adType;
    }
}
