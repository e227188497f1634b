/*
 * A FrameLayout that holds a native ad's views and reports their lifecycle to a
 * NativeAdInnerListener given through setNativeAdListener. Attaching to a window records an
 * impression, detaching calls onAdViewDetached, and onClick forwards to performClick; each of
 * these only logs while no listener is set. Touch gestures are intercepted from ACTION_DOWN, so
 * the child views never receive them.
 */
package com.nordaza.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.nativead.listener.NativeAdInnerListener;
import com.nordaza.ads.nativead.view.AdLogoView;

/**
 * 原生广告容器父视图,所有原生广告控件应该添加到此控件中.
 */

public final class NativeAdView extends FrameLayout implements View.OnClickListener {

    private NativeAdInnerListener innerListener;
    private NativeAdInnerListener adListener;
    private AdLogoView logoView;
    private int logoWidth;
    private int logoHeight;
    private FrameLayout logoContainer;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
    }

    int logoLocation = 0;

    private void setLogoViewLocation(int logoLocation) {
        if (this.logoContainer != null) {
            this.logoContainer.removeAllViews();
        }

        this.logoLocation = logoLocation;

        switch(logoLocation) {
            case 0:
                LayoutParams layoutParams = new LayoutParams(this.logoWidth, this.logoHeight, Gravity.TOP | Gravity.END);
                this.settingLogoView(layoutParams);
                break;
            case 1:
                layoutParams = new LayoutParams(this.logoWidth, this.logoHeight, Gravity.BOTTOM | Gravity.END);
                this.settingLogoView(layoutParams);
                break;
            case 2:
                layoutParams = new LayoutParams(this.logoWidth, this.logoHeight, Gravity.BOTTOM | Gravity.START);
                this.settingLogoView(layoutParams);
                break;
            case 3:
                layoutParams = new LayoutParams(this.logoWidth, this.logoHeight, Gravity.TOP | Gravity.START);
                this.settingLogoView(layoutParams);
        }

    }

    private void settingLogoView(LayoutParams layoutParams) {
        this.logoView.setLayoutParams(layoutParams);
        this.logoView.setMaxWidth(this.logoWidth);
        this.logoView.setMaxHeight(this.logoHeight);
        this.logoView.setAdjustViewBounds(true);
        if (this.logoContainer != null) {
            this.logoContainer.addView(this.logoView);
        }

    }

    @Override
    public void removeView(View view) {
        // A view equal to logoContainer is ignored here; any other child is removed by FrameLayout
        // as usual.
        if (this.logoContainer != view) {
            super.removeView(view);
        }

    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
    }

    @Override
    public void bringChildToFront(View child) {
        super.bringChildToFront(child);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Every attach to a window calls recordImpression, so a view that is detached and attached
        // again reports again; this class keeps no count of its own.
        if (innerListener == null) {
            LogUtil.info("NativeAdView onAttachedToWindow NativeAdInnerListener is null");
            return;
        }
        innerListener.recordImpression();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching before a listener is set only logs, so the listener misses this event.
        if (innerListener == null) {
            LogUtil.info("NativeAdView onDetachedFromWindow NativeAdInnerListener is null");
            return;
        }
        innerListener.onAdViewDetached();
    }


    public void setNativeAdListener(NativeAdInnerListener nativeAdInnerListener) {
        // A null argument is ignored and any listener already set stays in place, so this method
        // cannot clear it.
        if (nativeAdInnerListener == null) {
            LogUtil.error("NativeAdView setNativeAdListener param is null");
            return;
        }
        this.innerListener = nativeAdInnerListener;
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive before setNativeAdListener are logged and dropped.
        if (innerListener == null) {
            LogUtil.error("NativeAdView not register to nativeAd");
            return;
        }

        innerListener.performClick();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true on ACTION_DOWN makes this view take the whole gesture, so children such
        // as buttons never see it and taps are handled by this view's own onTouchEvent.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

}
