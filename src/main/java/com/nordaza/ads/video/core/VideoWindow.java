/*
 * A full-screen black RelativeLayout that stacks an ad's web view, the play window, a still
 * picture, a progress bar and a play button, plus a retry view created on first use. Each show or
 * load method sets every child's visibility to one fixed combination for that screen. Most
 * playback calls are forwarded to the VideoPlayWindow. A single dialog field holds the current
 * VideoDialog, and opening a new one cancels any that is showing. The web view's size depends on
 * listener.isLandscape(), and the view is removed and added again with fresh sizes on refresh.
 */
package com.nordaza.ads.video.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.video.widget.PlayButton;
import com.nordaza.ads.video.widget.ProgressBarView;
import com.nordaza.ads.video.widget.RetryLoadView;
import com.nordaza.ads.video.widget.VideoDialog;
import com.nordaza.ads.video.widget.VideoShot;

/**
 * Container view for one ad's video, cover, loading, retry and web screens.
 */
public class VideoWindow extends RelativeLayout{
    private ProgressBarView progressBarView = null;

    private VideoPlayWindow videoPlayWindow = null;

    private PlayButton playButton = null;

    private VideoShot videoShot = null;

    private Bitmap videoPicture = null;

    private VideoDialog videoDialog;

    /**
     * A fixed id is set on the web view so that refreshWebView and reloadWebView can tell, through
     * findViewById, whether it is attached before removing it.
     */
    private int webViewId =34438;
    private VideoWebView videoWebView = null;
    private Context context = null;
    private VideoViewListener listener = null;
    /**
     * Last URL passed to the web view; loadWebUrl and loadDetailPage call loadUrl only when a new
     * URL differs from it.
     */
    private String currentUrl="";
    private RetryLoadView retryLoadView;

    public VideoWindow(Context context, VideoViewListener listener) {
        // The context and listener are stored before initViews, because initWebViewLayout calls
        // listener.isLandscape() during construction, so the listener must not be null.
        super(context);
        this.context = context;
        this.listener = listener;
        setBackgroundColor(Color.BLACK);
        setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        initViews(listener);
    }

    @Override
    protected void onWindowVisibilityChanged (int visibility){
        super.onWindowVisibilityChanged(visibility);
    }

    public VideoPlayWindow getVideoPlayWindow() {
        return videoPlayWindow;
    }

    /**
     * Children are added in stacking order: the web view first, then the play window, still
     * picture, progress bar and play button, so later views draw above earlier ones.
     */
    private void initViews(EndPageListener listener) {
        // The VideoViewListener from the constructor is passed here as an EndPageListener.
        videoWebView = new VideoWebView(context, listener);
        videoWebView.setId(webViewId);
        initWebViewLayout();
        videoWebView.setVisibility(View.INVISIBLE);
        videoPlayWindow = new VideoPlayWindow(context);
        RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        addView(videoPlayWindow, params);
        videoPlayWindow.setVisibility(View.INVISIBLE);

        videoShot = new VideoShot(context);
        RelativeLayout.LayoutParams videoShotParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        videoShotParams.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
        addView(videoShot,videoShotParams);

        progressBarView = new ProgressBarView(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressBarView.setLayoutParams(layoutParams);
        progressBarView.setAdjustViewBounds(true);
        // The progress image is capped at 100 dp each way and centred in a fixed 100 by 100 dp
        // box.
        progressBarView.setMaxHeight(AppUtils.dpToPx(context, 100));
        progressBarView.setMaxWidth(AppUtils.dpToPx(context, 100));
        progressBarView.setScaleType(ImageView.ScaleType.CENTER);
        RelativeLayout.LayoutParams progressLayoutParams = new RelativeLayout.LayoutParams(AppUtils.dpToPx(context,
                100), AppUtils.dpToPx(context, 100));
        progressLayoutParams.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);
        addView(progressBarView, progressLayoutParams);
        progressBarView.setVisibility(View.INVISIBLE);


        playButton = new PlayButton(context);
        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(AppUtils.dpToPx(context, 50),
                AppUtils.dpToPx(context, 50));
        buttonLayoutParams.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);
        addView(playButton, buttonLayoutParams);
        // A click on the play button only forwards to onPlayImmediately, and does nothing when
        // there is no listener.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(VideoWindow.this.listener != null){
                    VideoWindow.this.listener.onPlayImmediately();
                }
            }
        });
    }

    private void initWebViewLayout(){
        LayoutParams params = null;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // In landscape the larger screen side is always used as the width. For example, metrics of
        // 1080 by 1920 give a web view of 1920 by 1080. In portrait the web view is the screen
        // width and 300 dp tall.
        if (listener.isLandscape()) {
            int widthPixels = dm.widthPixels;
            int heightPixels = dm.heightPixels;
            if (dm.widthPixels < dm.heightPixels) {
                widthPixels = dm.heightPixels;
                heightPixels = dm.widthPixels;
            }
            LogUtil.info("initDetailView isLANDSCAPE true dm.widthPixels = " + widthPixels
                    + " dm.heightPixels = " + heightPixels);
            params = new LayoutParams(widthPixels, heightPixels);
        } else {
            LogUtil.info("initDetailView isLANDSCAPE false dm.widthPixels = " + dm.widthPixels
                    + " heightPixels = " + AppUtils.dpToPx(getContext(), (float) 300));
            params = new LayoutParams(dm.widthPixels, AppUtils.dpToPx(getContext(), (float) 300));
        }
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.addView(videoWebView, params);
    }

    /**
     * Same sizing as initWebViewLayout, logged through Logger; used by reloadWebView.
     */
    private void addWebView() {
        LayoutParams webViewLayoutParams;
        DisplayMetrics dm = getResources().getDisplayMetrics();

        if (listener.isLandscape())
        {
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            if(dm.widthPixels < dm.heightPixels)
            {
                width = dm.heightPixels;
                height = dm.widthPixels;
            }
            Logger.info("initDetailView isLANDSCAPE true dm.widthPixels = " + width + " dm.heightPixels = " + height);
            webViewLayoutParams = new LayoutParams(width, height);
        }
        else
        {
            Logger.info("initDetailView isLANDSCAPE false dm.widthPixels = " + dm.widthPixels + " heightPixels = " + AppUtils.dpToPx(getContext(), 300));
            webViewLayoutParams = new LayoutParams(dm.widthPixels, AppUtils.dpToPx(getContext(), 300));
        }

        webViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(videoWebView,webViewLayoutParams);
    }

    public void stopSound() {
        videoPlayWindow.stopSound();
    }

    public void startSound() {
        videoPlayWindow.startSound();
    }

    public void releaseSound() {
        videoPlayWindow.releaseSound();
    }


    /**
     * 处理相关的视图显示
     */
    public void showCoverLayout() {
        // Cover screen: only the play button and still picture are visible. The retry view's
        // visibility is not changed here.
        playButton.setVisibility(View.VISIBLE);
        videoShot.setVisibility(View.VISIBLE);
        progressBarView.setVisibility(View.INVISIBLE);
        videoWebView.setVisibility(View.INVISIBLE);
        videoPlayWindow.setVisibility(View.INVISIBLE);
    }

    
    /**
     * Sets exactly the same visibilities as showCoverLayout.
     */
    public void showPlayButtonView()
    {
        playButton.setVisibility(View.VISIBLE);
        videoShot.setVisibility(View.VISIBLE);
        progressBarView.setVisibility(View.INVISIBLE);
        videoWebView.setVisibility(View.INVISIBLE);
        videoPlayWindow.setVisibility(View.INVISIBLE);
    }

    /**
     * 显示加载中的布局信息
     */
    public void showLoadingLayout() {
        // Loading screen: the animated progress bar sits over the still picture, and the play
        // button is hidden.
        progressBarView.setVisibility(View.VISIBLE);
        progressBarView.startAnimation();
        videoWebView.setVisibility(View.INVISIBLE);
        videoPlayWindow.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.INVISIBLE);
        videoShot.setVisibility(View.VISIBLE);
    }

    
    /**
     * Sets exactly the same visibilities and animation as showLoadingLayout.
     */
    public void showLoadingView()
    {
        progressBarView.setVisibility(View.VISIBLE);
        progressBarView.startAnimation();
        videoWebView.setVisibility(View.INVISIBLE);
        videoPlayWindow.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.INVISIBLE);
        videoShot.setVisibility(View.VISIBLE);
    }

    public void showRetryLayout(){
        // The retry view is built once, with its notice text and the listener, and added last so
        // it draws above every other child. Later calls only change visibilities.
        if (retryLoadView == null){
            retryLoadView = new RetryLoadView(context);
            retryLoadView.setVisibility(View.VISIBLE);
            retryLoadView.setNoticeText("播放失败，请检查网络后重试");
            retryLoadView.setOnVideoViewListener(listener);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            addView(retryLoadView, params);
        }
        retryLoadView.setVisibility(View.VISIBLE);
        progressBarView.setVisibility(View.INVISIBLE);
        videoPlayWindow.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.INVISIBLE);
        videoShot.setVisibility(View.INVISIBLE);
        videoWebView.setVisibility(View.INVISIBLE);
    }

    
    public void showRetryView()
    {
        // Same as showRetryLayout, except that the retry view is created with MATCH_PARENT sizing.
        if(retryLoadView == null)
        {
            retryLoadView = new RetryLoadView(context);
            retryLoadView.setVisibility(View.VISIBLE);
            retryLoadView.setNoticeText("播放失败，请检查网络后重试");
            retryLoadView.setOnVideoViewListener(listener);
            ViewGroup.LayoutParams layoutParamsRetry = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            addView(retryLoadView, layoutParamsRetry);
        }
        retryLoadView.setVisibility(View.VISIBLE);
        progressBarView.setVisibility(View.INVISIBLE);
        videoPlayWindow.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.INVISIBLE);
        videoShot.setVisibility(View.INVISIBLE);
        videoWebView.setVisibility(View.INVISIBLE);
    }
    /**
     * 播放过程中显示的布局信息
     */
    public void showPlayLayout() {
        if (retryLoadView != null){
            retryLoadView.setVisibility(View.INVISIBLE);
        }
        // The progress bar, play button and still picture stay visible together with the play
        // window; playVideoUrl hides them once playback starts.
        progressBarView.setVisibility(View.VISIBLE);
        videoWebView.setVisibility(View.INVISIBLE);
        videoPlayWindow.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        videoShot.setVisibility(View.VISIBLE);
    }

    
    public void showPlayerView()
    {
        if(retryLoadView !=null)
        {
            retryLoadView.setVisibility(View.INVISIBLE);
        }
        progressBarView.setVisibility(View.VISIBLE);
        videoWebView.setVisibility(View.INVISIBLE);
        videoPlayWindow.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        videoShot.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar(){
        progressBarView.setVisibility(View.INVISIBLE);
    }

    
    public void hideLoadingView()
    {
        progressBarView.setVisibility(View.INVISIBLE);
    }

    /**
     * The play window is made visible before playVideo is called, and the cover views are hidden
     * afterwards.
     */
    public void playVideoUrl(String url) {
        LogUtil.info("开始播放视频" + url);
        progressBarView.setVisibility(View.INVISIBLE);
        videoWebView.setVisibility(View.INVISIBLE);
        videoPlayWindow.setVisibility(View.VISIBLE);
        videoPlayWindow.playVideo(url);
        playButton.setVisibility(View.INVISIBLE);
        videoShot.setVisibility(View.INVISIBLE);
    }

    
    public void startVideo(String videoFilePath)
    {
        Logger.info("开始播放视频" + videoFilePath);
        progressBarView.setVisibility(View.INVISIBLE);
        videoWebView.setVisibility(View.INVISIBLE);
        videoPlayWindow.setVisibility(View.VISIBLE);
        videoPlayWindow.playVideo(videoFilePath);
        playButton.setVisibility(View.INVISIBLE);
        videoShot.setVisibility(View.INVISIBLE);
    }

    /**
     * 设置播放过程中的监听信息
     * @param videoAdController
     */
    public void setListeners(VideoAdController videoAdController) {
        // The controller receives both the error and the completion callbacks of the play window.
        videoPlayWindow.setOnErrorListener(videoAdController);
        videoPlayWindow.setOnCompleteListener(videoAdController);
    }

    public void setVideoViewClickListener(VideoViewListener clickListener) {
        videoPlayWindow.setVideoViewClickListener(clickListener);
    }

    /**
     * 设置控制条是否显示
     * @param visible
     */
    public void setControlsVisible(boolean visible){
        if(visible){
            videoPlayWindow.showControls();
        }else{
            videoPlayWindow.hideControls();
        }
    }

    /**
     * suspendPlayback and stopPlayback both call suspendVideo on the play window.
     */
    public void suspendPlayback() {
        videoPlayWindow.suspendVideo();
    }

    public void stopPlayback()
    {
        videoPlayWindow.suspendVideo();
    }

    public void finishPlayback(){
        videoPlayWindow.finishVideo();
    }

    /**
     * Every child, the web view included, is hidden before the deep link and display mode are set.
     * A repeated URL only makes the web view visible again. A new URL is loaded and stored, and
     * the web view is left invisible here.
     */
    public void loadWebUrl(String url, String deepLink) {
        videoWebView.setVisibility(View.INVISIBLE);
        progressBarView.setVisibility(View.INVISIBLE);
        videoPlayWindow.setVisibility(View.INVISIBLE);
        videoShot.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.INVISIBLE);
        videoWebView.setDeepLink(deepLink);
        videoWebView.switchDisplayMode();
        if(!currentUrl.equals(url)){
            videoWebView.loadUrl(url);
            currentUrl = url;
        }else{
            videoWebView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same steps as loadWebUrl.
     */
    public void loadDetailPage(final String addressUrl, final String deepLink) {
        videoWebView.setVisibility(View.INVISIBLE);
        progressBarView.setVisibility(View.INVISIBLE);
        videoPlayWindow.setVisibility(View.INVISIBLE);
        videoShot.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.INVISIBLE);

        videoWebView.setDeepLink(deepLink);
        videoWebView.switchDisplayMode();
        if (!currentUrl.equals(addressUrl)) {
            videoWebView.loadUrl(addressUrl);
            currentUrl = addressUrl;
        } else {
            videoWebView.setVisibility(View.VISIBLE);
        }
    }

    public void showVideoDialog(Activity activity, String deepLink, VideoDialog.NoticeType dialogType, View.OnClickListener clickListener) {
        // Nothing is shown without an activity or while this view is not visible. A dialog that is
        // already showing is cancelled first, so at most one is kept in the field. The dialog
        // cannot be dismissed with back.
        if (activity != null && getVisibility() == VISIBLE) {
            if (videoDialog != null && videoDialog.isShowing()) {
                videoDialog.cancel();
            }
            videoDialog = new VideoDialog(activity, dialogType, deepLink, clickListener);
            videoDialog.setCancelable(false);
            videoDialog.show();
        }
    }

    
    /**
     * Same checks as showVideoDialog; the message goes into the constructor slot that
     * showVideoDialog fills with the deep link.
     */
    public void showErrorDialog(final Activity activity, final String message, final VideoDialog.NoticeType dialogType, final OnClickListener listener)
    {
        if (activity == null || getVisibility() != View.VISIBLE)
            return;
        if(videoDialog!=null&&videoDialog.isShowing())
            videoDialog.cancel();
        videoDialog = new VideoDialog(activity,dialogType,message,listener);
        videoDialog.setCancelable(false);
        videoDialog.show();
    }

    public VideoDialog getVideoDialog() {
        // Returns the dialog only while it is showing; a dismissed or missing dialog gives null.
        if (videoDialog != null && videoDialog.isShowing()) {
            return videoDialog;
        }
        return null;
    }

    public int getPlayTime() {
        if (videoPlayWindow != null) {
            return videoPlayWindow.getPlayTime();
        }
        return 15;
    }

    public void resumePlayback() {
        videoPlayWindow.resumeVideo();
    }

    public void pausePlayback() {
        videoPlayWindow.pauseVideo();
    }

    
    /**
     * Pauses the video, exactly as pausePlayback does.
     */
    public void resetPlayer()
    {
        videoPlayWindow.pauseVideo();
    }

    public Bitmap getVideoPicture() {
        return videoPicture;
    }  
       
    public void setVideoPicture(Bitmap picture) { 
        // A null picture is ignored, so the previous picture and the still image stay in place.
        if(picture != null){
            this.videoPicture = picture;
            BitmapDrawable drawable = new BitmapDrawable(context.getResources(),picture);
            videoShot.setImageDrawable(drawable);
        }
    }

    public void hideScaleButton() {
        videoPlayWindow.hideScaleButton();
    }

    public void hideDownloadButton() {
        videoPlayWindow.hideDownloadButton();
    }

    public void showDownloadButton() {
        videoPlayWindow.showDownloadButton();
    }

    public void switchToBiddingLayout() {
        videoPlayWindow.switchToBiddingLayout();
    }

    public void switchToDefaultLayout() {
        videoPlayWindow.switchToDefaultLayout();
    }

    public void resetPlayTime() {
        // Sets the play window's recorded play time back to 0.
        videoPlayWindow.recordPlayTime(0);
    }

    /**
     * 按当前屏幕尺寸重新添加网页视图
     */
    public void refreshWebView(){
        // The web view is removed only if it is attached, then added again with sizes taken from
        // the current metrics and orientation. Because addView appends it, the web view afterwards
        // draws above the other children. The dialog background is reapplied even when there is no
        // web view.
        if(videoWebView !=null){
            if(this.findViewById(webViewId)!=null){
                removeView(videoWebView);
            }
            initWebViewLayout();
            videoWebView.switchDisplayMode();
        }
        if(videoDialog != null){
            videoDialog.applyGradientBackground();
        }
    }

    public void reloadWebView() {
        // Same as refreshWebView, but the web view is added again through addWebView.
        if (videoWebView != null) {
            if (findViewById(webViewId) != null) {
                removeView(videoWebView);
            }
            addWebView();
            videoWebView.switchDisplayMode();
        }
        if (videoDialog != null) {
            videoDialog.applyGradientBackground();
        }
    }

    public void showWebView(){
        if(videoWebView !=null){
            videoWebView.setVisibility(VISIBLE);
        }
    }

    public void stopTimer() {
        // The call is forwarded only when the play window exists.
        if(videoPlayWindow!=null){
            videoPlayWindow.stopTimer();
        }
    }
}
