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
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.video.widget.PlayButton;
import com.nordaza.ads.video.widget.ProgressBarView;
import com.nordaza.ads.video.widget.RetryLoadView;
import com.nordaza.ads.video.widget.VideoNoticeDialog;
import com.nordaza.ads.video.widget.VideoShot;

/**
 * Root view that stacks the web page, player, snapshot, progress bar and play button, and keeps
 * one set visible at a time.
 */
public class VideoWindow extends RelativeLayout {
    private ProgressBarView progressBar = null;
    private VideoPlayWindow playWindow = null;
    private PlayButton playButton = null;
    private VideoShot videoShot = null;
    private Bitmap videoPicture = null;
    private VideoNoticeDialog dialog;
    /**
     * Fixed id that lets reloadWebView check through findViewById whether the web view is still
     * attached.
     */
    private int webViewId = 0x8686;
    private VideoWebView webView = null;
    private Context context = null;
    private VideoClickListener listener = null;
    private String currentUrl = "";
    private RetryLoadView retryView;

    public VideoWindow(Context context, VideoClickListener listener)
    {
        super(context);
        this.context = context;
        // Must be set before initViews, because addWebView reads listener.isLandscape().
        this.listener = listener;
        setBackgroundColor(Color.BLACK);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Children are added in z-order: web view at the bottom, then player, snapshot, progress
        // bar and play button; the retry view is added later on top.
        initViews(listener);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }

    public VideoPlayWindow getmVideoPlayWindow() {
        return playWindow;
    }

    private void initViews(WebViewListener listener)
    {
        webView = new VideoWebView(context, listener);
        webView.setId(webViewId);
        addWebView();
        webView.setVisibility(View.INVISIBLE);

        playWindow = new VideoPlayWindow(context);
        LayoutParams layoutParamsWindow = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(playWindow, layoutParamsWindow);
        playWindow.setVisibility(View.INVISIBLE);

        videoShot = new VideoShot(context);
        LayoutParams layoutParamsPlayShot = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParamsPlayShot.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        addView(videoShot, layoutParamsPlayShot);

        progressBar = new ProgressBarView(context);
        ViewGroup.LayoutParams progressBarParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressBar.setLayoutParams(progressBarParams);
        progressBar.setAdjustViewBounds(true);
        progressBar.setMaxHeight(AppUtils.dpToPx(context, 100));
        progressBar.setMaxWidth(AppUtils.dpToPx(context, 100));
        progressBar.setScaleType(ImageView.ScaleType.CENTER);
        LayoutParams layoutParamsProgressBar = new LayoutParams(AppUtils.dpToPx(context, 100), AppUtils.dpToPx(context, 100));
        layoutParamsProgressBar.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        addView(progressBar, layoutParamsProgressBar);
        progressBar.setVisibility(View.INVISIBLE);

        playButton = new PlayButton(context);
        LayoutParams layoutParamsPlayBtn = new LayoutParams(AppUtils.dpToPx(context, 50), AppUtils.dpToPx(context, 50));
        layoutParamsPlayBtn.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        addView(playButton, layoutParamsPlayBtn);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (VideoWindow.this.listener != null){
                    // The centred play button closes the ad here instead of starting playback.
                    VideoWindow.this.listener.onClose();
                }
            }
        });
    }

    /**
     * Sizes the web view to the screen: full landscape when the listener asks for it, otherwise
     * full width by 300dp.
     */
    private void addWebView() {
        LayoutParams webViewLayoutParams;
        DisplayMetrics dm = getResources().getDisplayMetrics();

        if (listener.isLandscape())
        {
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            // Swaps the sides if the device still reports portrait metrics, so the page is always
            // wider than tall; e.g. 1080x1920 becomes 1920x1080.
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
        addView(webView,webViewLayoutParams);
    }

    
    public void pausePlayback()
    {
        playWindow.pause();
    }

    public void resumePlayback()
    {
        playWindow.resume();
    }

    public void stopPlayback()
    {
        playWindow.stop();
    }

    
    public void showPlayButtonView()
    {
        playButton.setVisibility(View.VISIBLE);
        videoShot.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        webView.setVisibility(View.INVISIBLE);
        playWindow.setVisibility(View.INVISIBLE);
    }

    
    public void showLoadingView()
    {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.startLoading();
        webView.setVisibility(View.INVISIBLE);
        playWindow.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.INVISIBLE);
        videoShot.setVisibility(View.VISIBLE);
    }

    
    /**
     * The retry view is made once and reused; later calls only change visibility.
     */
    public void showRetryView()
    {
        if(retryView == null)
        {
            retryView = new RetryLoadView(context);
            retryView.setVisibility(View.VISIBLE);
            retryView.setNoticeText("播放失败，请检查网络后重试");
            retryView.setOnVideoViewListener(listener);
            ViewGroup.LayoutParams layoutParamsRetry = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            addView(retryView, layoutParamsRetry);
        }
        retryView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        playWindow.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.INVISIBLE);
        videoShot.setVisibility(View.INVISIBLE);
        webView.setVisibility(View.INVISIBLE);
    }

    
    public void showPlayerView()
    {
        if(retryView !=null)
        {
            retryView.setVisibility(View.INVISIBLE);
        }
        // The progress bar stays visible over the player until hideLoadingView or startVideo hides
        // it.
        progressBar.setVisibility(View.VISIBLE);
        webView.setVisibility(View.INVISIBLE);
        playWindow.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        videoShot.setVisibility(View.VISIBLE);
    }

    
    public void hideLoadingView()
    {
        progressBar.setVisibility(View.INVISIBLE);
    }

    
    public void startVideo(String videoFilePath)
    {
        Logger.info("开始播放视频" + videoFilePath);
        progressBar.setVisibility(View.INVISIBLE);
        webView.setVisibility(View.INVISIBLE);
        playWindow.setVisibility(View.VISIBLE);
        playWindow.play(videoFilePath);
        playButton.setVisibility(View.INVISIBLE);
        videoShot.setVisibility(View.INVISIBLE);
    }

    
    public void setListeners(VideoController OnPlayListener)
    {
        playWindow.setOnErrorListener(OnPlayListener);
        playWindow.setOnCompleteListener(OnPlayListener);
    }

    
    public void setVideoViewClicListener(VideoClickListener videoClickListener)
    {
        playWindow.setVideoViewClicListener(videoClickListener);
    }

    
    public void setMuted(boolean muted)
    {
        if (muted)
            playWindow.mute();
        else
            playWindow.unmute();
    }

    
    public void showEndCard()
    {
        playWindow.showEndCard();
    }

    
    public void restoreVideo()
    {
        playWindow.restore();
    }

    /**
     * Everything is hidden first; the web view is shown again only for the same URL, or by
     * showWebView once a new load has finished.
     */
    public void loadDetailPage(final String addressUrl, final String deepLink) {
        webView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        playWindow.setVisibility(View.INVISIBLE);
        videoShot.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.INVISIBLE);

        webView.setDeepLink(deepLink);
        webView.switchDisplayMode();
        // The same URL is not loaded twice, so the page keeps its state and no new onPageFinished
        // callback fires for it.
        if (!currentUrl.equals(addressUrl)) {
            webView.loadUrl(addressUrl);
            currentUrl = addressUrl;
        } else {
            webView.setVisibility(View.VISIBLE);
        }
    }

    
    public void showErrorDialog(final Activity activity, final String message, final VideoNoticeDialog.NoticeType dialogType, final OnClickListener listener)
    {
        // Does nothing when this window is not visible or there is no activity; a dialog that is
        // already showing is replaced, never stacked.
        if (activity == null || getVisibility() != View.VISIBLE)
            return;
        if(dialog!=null&&dialog.isShowing())
            dialog.cancel();
        dialog = new VideoNoticeDialog(activity,dialogType,message,listener);
        dialog.setCancelable(false);
        dialog.show();
    }

    public VideoNoticeDialog getVideoDialog()
    {
        if(dialog!=null&&dialog.isShowing())
            return dialog;
        return null;
    }

    
    public void releasePlayer()
    {
        playWindow.release();
    }

    
    public void destroyPlayer() { playWindow.destroy(); }

    
    public Bitmap getVideoPicture()
    {   
        return videoPicture;
    }

    
    public void setVideoPicture(Bitmap bitmap)
    {
        if (bitmap != null) {
            videoPicture = bitmap;
            BitmapDrawable pictureDrawable = new BitmapDrawable(context.getResources(), videoPicture);
            videoShot.setImageDrawable(pictureDrawable);
        }
    }

    
    public void prepareVideo() { playWindow.prepare(); }

    
    public void playNext()
    {
        playWindow.playNext();

    }

    
    public void pauseAll()
    {
        playWindow.pauseAll();
    }

    
    public void finishPlayback()
    {
        playWindow.finish();
    }

    
    public void resetPlayer()
    {
        playWindow.reset();
    }

    
    public void rewindVideo()
    {
        playWindow.seekTo(0);
    }

    /**
     * Detaches the web view and adds it again so addWebView can size it for the new orientation,
     * then tells the page the display mode.
     */
    public void reloadWebView() {
        if (webView != null) {
            if (findViewById(webViewId) != null) {
                removeView(webView);
            }
            addWebView();
            webView.switchDisplayMode();
        }
        if (dialog != null) {
            dialog.applyGradientBackground();
        }
    }

    public void showWebView() {
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
        }
    }

    public void onResumeWindow() {
        if (playWindow != null) {
            playWindow.resumeWindow();
        }
    }
}
