package com.nordaza.ads.bidding;

import android.content.Context;
import android.util.Pair;

import com.nordaza.ads.commonlib.core.AdType;

import java.util.ArrayList;

/**
 * Options for loading an ad; a value of -1 means unset.
 */
public class AdLoadParams {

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

    private ArrayList<Pair<String, String>> pairs = new ArrayList<>();

    public AdLoadParams(Context context){
        this.context = context;
    }

    int getOrientation() {
        return orientation;
    }

    Context getContext(){
        return context;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    int getWidth() {
        return width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    int getHeight() {
        return height;
    }


    int getMarginLeft() {
        return marginLeft;
    }

    int getMarginTop() {
        return marginTop;
    }

    /**
     * Start and end margins return the left and top values, not separate fields.
     */
    int getMarginStart(){
        return marginLeft;
    }

    int getMarginEnd(){
        return marginTop;
    }


    boolean isSkipEnabled(){
        return skipEnabled;
    }

    float getScale(){
        return scale;
    }

    ArrayList<Pair<String, String>> getPairs(){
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
