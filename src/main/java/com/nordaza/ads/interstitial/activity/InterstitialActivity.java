package com.nordaza.ads.interstitial.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.nordaza.ads.interstitial.core.InterstitialController;

/**
 * 插屏广告Activity：全屏展示控制器的广告View
 */
public class InterstitialActivity extends Activity {

    /**
     * Must be set before the activity starts. onCreate, onResume and onDestroy all use it without
     * a null check.
     */
    public static InterstitialController controller = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        controller.setContext(this);
        try {
            // If the ad view cannot be set as content, the controller is told the show failed and
            // the activity closes.
            setContentView(controller.getAdView());
        } catch (Exception e) {
            controller.onShowFailed();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 安装界面返回
        controller.onInstallReturn();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A View can have only one parent, so detaching it lets the same view be set as content
        // again.
        View adView = controller.getAdView();
        if (adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        controller.resetAndClose();
    }
}
