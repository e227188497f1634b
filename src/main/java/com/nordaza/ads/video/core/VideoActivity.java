/*
 * Shows a video ad full screen, taking it from the static pendingAd, which a caller must set
 * before launching the activity. onCreate moves the ad's play window out of whatever layout held
 * it into a fresh container. It then puts the ad's controller into full-screen mode and picks the
 * screen orientation from whether the controller allows rotation. onResume and onPause toggle the
 * controller's visibility and autoplay, and onPause also clears pendingAd. onDestroy gives the
 * window back to the ad and leaves full-screen mode.
 */
package com.nordaza.ads.video.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.nordaza.ads.commonlib.ad.AdEventDispatcher;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.video.api.VideoAd;

public class VideoActivity extends Activity{

    /**
     * 待显示得视频广告
     */
    public static VideoAd pendingAd = null;
    /**
     * 当前的播放器
     */
    private VideoAdController player = null;
    /**
     * 主布局
     */
    private RelativeLayout container = null;
	
    
    @SuppressWarnings("deprecation")
    @SuppressLint("InlinedApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this runs
        // first; together with the full-screen flag it removes the title and status bars.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,    
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // From API 19, sticky immersive mode also hides the navigation bar, letting it reappear
        // only briefly after a swipe.
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        // pendingAd is cleared in onPause, so an activity recreated after a pause takes the else
        // branch and shows nothing.
        if(pendingAd!=null){
            LogUtil.info("inFullModel is "+pendingAd.isFullScreen());
            container = new RelativeLayout(this);
            RelativeLayout videoWindow = pendingAd.attachToLayout(this, container);
            // A view can have only one parent, so the window is detached from its previous layout
            // before being added here; adding it while still attached would throw.
            if(videoWindow!=null){//移除原来的父层
            	ViewParent parent = videoWindow.getParent();
                if(parent!=null){
                    ((ViewGroup) parent).removeView(videoWindow);
                }
            }else{
                finish();
            }
            player = pendingAd.getVideoController();
            container.addView(videoWindow);
            setContentView(container);
            player.setFullScreen(true);
            player.setFullVideoMode(pendingAd.isFullScreen());

            LogUtil.info("VideoActivity onCreate");
            // When the controller forbids rotation the screen is locked to landscape; otherwise
            // the sensor decides, and the player is matched to the orientation the activity starts
            // in.
            if(!player.isScreenRotatable()){
                player.switchToLandscape();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                LogUtil.info("VideoActivity ORIENTATION_LANDSCAPE is not AutoRotate");
            }else{
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    LogUtil.info("VideoActivity ORIENTATION_LANDSCAPE");
                    player.switchToLandscape();
                }else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                    LogUtil.info("VideoActivity ORIENTATION_PORTRAIT");
                    player.switchToPortrait();
                }
            }
        }else{
            LogUtil.info("CurVideoAd is used to play windowVideo, can't using FullModel");
        }
    	

    }

    /**
     * super is not called, so the back key never closes the activity by itself; it only forwards
     * command 23 to the player.
     */
    public void onBackPressed(){
        if(player!=null){
            player.executeCommand((byte) 23);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        LogUtil.info("VideoActivity.onResume() "+player);
        if(player!=null){
            player.setFullScreen(true);
            // Mirrors onPause, with visibility code 36 here against 35 there; autoplay is toggled
            // only when the player is not in full-video mode.
            player.setVideoVisible(36);
            if(!player.isFullVideoMode()){
                player.setAutoPlay(true);
            }
        }
    }

    @Override
    protected void onDestroy(){
        LogUtil.info("VideoActivity onDestroy");
        // onPause has set pendingAd to null by now, so the window is taken from the player's own ad.
        if(player!=null){
            player.videoAd.removeFromParentLayout(this);
        }
        // Returns the player to its non-full-screen state; in full-video mode it sends command 26
        // instead of turning autoplay off.
        if(player!=null){
            player.setFullScreen(false);
            if(!player.isFullVideoMode()){
                player.setAutoPlay(false);
            }else{
                player.executeCommand((byte) 26);
            }
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both branches re-request the orientation, so a locked player stays landscape even if a
        // rotation arrives, and newConfig is overwritten to match. In the rotatable branch, any
        // orientation other than landscape, including undefined, switches the player to portrait.
        if(player != null && !player.isScreenRotatable()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            newConfig.orientation = Configuration.ORIENTATION_LANDSCAPE;
            if (player != null) {
                player.switchToLandscape();
            }
            LogUtil.info("不需要自动旋屏");
        }else {

            LogUtil.info("需要自动旋屏");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            int orientation = newConfig.orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                LogUtil.info("横屏");
                if (player != null) {
                    player.switchToLandscape();
                }
            } else {
                LogUtil.info("竖屏");
                if (player != null) {
                    player.switchToPortrait();
                }
            }
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        LogUtil.info("VideoActivity.onPause()");
        if(player!=null){
            player.setVideoVisible(35);
            if(!player.isFullVideoMode()){
                player.setAutoPlay(false);
            }
        }
        // The ad is consumed by one showing, so a new launch needs pendingAd set again.
        pendingAd = null;
    }

    @Override
    public boolean onKeyDown(int key, KeyEvent event){
        switch (key) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                // Volume keys still reach super below, so the system volume changes as usual;
                // event 4 only tells listeners that a volume key was pressed.
                AdEventDispatcher.getInstance().dispatch(4, null);
                break;
            default:
                break;
        }
        return super.onKeyDown(key, event);
    }


}
