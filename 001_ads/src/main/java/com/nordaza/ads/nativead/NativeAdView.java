package com.nordaza.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.nativead.listener.NativeAdInnerListener;
import com.nordaza.ads.nativead.view.AdLogoView;

/**
 * 信息流广告容器
 * 内部仅涉及LogView及用户视图操作
 */
public final class NativeAdView extends FrameLayout implements View.OnClickListener{

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    //logo容器
    private FrameLayout logoContainer;
    //adlogo
    private AdLogoView logoView;
    //logo宽高
    private int logoWidth;
    private int logoHeight;

    //增加子View触发的方法
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
    }

    /**
     * 设置LogoView展示位置
     */
    int logoLocation = 0;
    /**
     * Location 0 is top-right, 1 bottom-right, 2 bottom-left, 3 top-left; any other value stores
     * the location but adds no logo.
     */
    private void setLogoViewLocation(int location){
        if(logoContainer != null){
            // Clears the old logo first so switching location never leaves two logos in the
            // container.
            logoContainer.removeAllViews();
        }
        logoLocation = location;
        switch (location){
            case 0: //右上
                settingLogoView( new FrameLayout.LayoutParams(logoWidth, logoHeight, Gravity.TOP | Gravity.END));
                break;
            case 1: //右下
                settingLogoView( new FrameLayout.LayoutParams(logoWidth, logoHeight, Gravity.BOTTOM | Gravity.END));
                break;
            case 2: //左下
                settingLogoView( new FrameLayout.LayoutParams(logoWidth, logoHeight, Gravity.BOTTOM | Gravity.START));
                break;
            case 3: //左上
                settingLogoView( new FrameLayout.LayoutParams(logoWidth, logoHeight, Gravity.TOP | Gravity.START));
                break;
        }
    }

    /**
     * Size is capped at logoWidth by logoHeight with adjusted bounds, so the image keeps its
     * aspect ratio inside that box.
     */
    private void settingLogoView( FrameLayout.LayoutParams layoutParams){
        logoView.setLayoutParams(layoutParams);
        logoView.setMaxWidth(logoWidth);
        logoView.setMaxHeight(logoHeight);
        logoView.setAdjustViewBounds(true);
        // With no container the params are set but the logo is never shown.
        if(logoContainer != null){
            logoContainer.addView(logoView);
        }
    }

    @Override
    public void removeView(View view) {
        //如果不是logo容器，则直接调用
        if(logoContainer != view){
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
        // A view that was never bound to an ad only logs on attach or detach.
        if(null == adListener){
            Logger.info("NativeAdView onAttachedToWindow NativeAdInnerListener is null");
            return;
        }
        adListener.onWindowAttached();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(null == adListener){
            Logger.info("NativeAdView onDetachedFromWindow NativeAdInnerListener is null");
            return;
        }
        adListener.onWindowDetached();
    }

    private NativeAdInnerListener adListener;

    /**
     * 设置监听器
     * @param adListener 广告监听接口
     */
    public void setNativeAdListener(NativeAdInnerListener adListener) {
        // A null listener is ignored, so an earlier listener stays bound rather than being
        // cleared.
        if(null == adListener){
            Logger.error("NativeAdView setNativeAdListener param is null");
            return;
        }
        this.adListener = adListener;
    }

    @Override
    public void onClick(View view) {
        if(null == adListener){
            Logger.error("NativeAdView not register to nativeAd");
            return;
        }
        adListener.onAdClick();
    }

    /**
     * 拦截按下事件，屏蔽子View的Touch处理
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every ACTION_DOWN is intercepted, so children never receive touches and the whole
        // container handles the gesture.
        return ev.getActionMasked() == MotionEvent.ACTION_DOWN || super.onInterceptTouchEvent(ev);
    }

}
