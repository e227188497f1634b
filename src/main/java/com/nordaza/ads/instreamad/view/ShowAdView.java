/*
 * Full-screen RelativeLayout that layers a VideoPlayView and a VideoShot image, both centered and
 * matching the parent. The player starts invisible and the snapshot gone; playVideo reveals the
 * player and keeps the snapshot hidden. Most other methods forward to the VideoPlayView, so
 * setListeners and setVideoViewClickListener must be called on this view for completion, error and
 * touch callbacks to reach the controller.
 */
package com.nordaza.ads.instreamad.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.RelativeLayout;

import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.instreamad.core.InStreamAdController;
import com.nordaza.ads.instreamad.listener.VideoClickListener;

/**
 *
 * 视频广告播放器
 * 广告视图
 */
public class ShowAdView  extends RelativeLayout {

    //视频View
    private VideoPlayView videoPlayView = null;
    //视频截图view
    private VideoShot videoShot = null;
    //视频截图
    private Bitmap videoPicture = null;
    /**
     * Kept to build the child views and to supply resources for the snapshot drawable.
     */
    private Context context = null;

    public ShowAdView(Context context) {
        super(context);
        this.context = context;
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        initViews();
    }

    private void initViews() {

        //视频播放/播放界面
        videoPlayView = new VideoPlayView(context);
        LayoutParams videoLayout = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        videoLayout.addRule(CENTER_IN_PARENT);
        addView(videoPlayView, videoLayout);
        videoPlayView.setVisibility(View.INVISIBLE);

        //视频截图布局
        videoShot = new VideoShot(context);
        LayoutParams shotLayout = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        shotLayout.addRule(CENTER_IN_PARENT, TRUE);
        addView(videoShot, shotLayout);
        videoShot.setVisibility(View.GONE);


    }


    public VideoPlayView getVideoPlayView() {
        return videoPlayView;
    }

    /**
     * 视频播放
     */
    public void playVideo(String path) {
        LogUtil.info("开始播放视频"+path);
        videoPlayView.playVideo(path);
        videoPlayView.setVisibility(VISIBLE);
        videoShot.setVisibility(GONE);
    }

    /**
     * 设置播放完成，播放错误的监听
     */
    public void setListeners(InStreamAdController listener) {
        // The controller serves as both the error and the completion listener of the player.
        videoPlayView.setOnErrorListener(listener);
        videoPlayView.setOnCompleteListener(listener);
    }

    public void setVideoViewClickListener(VideoClickListener listener) {
        videoPlayView.setVideoViewClickListener(listener);
    }

    public void hideProgress() {
        videoPlayView.hideProgress();
    }
    public void startVideo() {
        videoPlayView.startVideo();
    }

    /**
     * 用于恢复播放
     */
    public void resumeVideo() {
        videoPlayView.resumeVideo();
    }

    public void pauseVideo() {
        videoPlayView.pauseVideo();
    }


    public Bitmap getVideoPicture() {
        return videoPicture;
    }

    public void setVideoPicture(Bitmap picture) {
        // A null picture is ignored, leaving the previous bitmap and drawable in place; the
        // snapshot's visibility is not changed here.
        if(picture != null) {
            videoPicture = picture;
            BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), picture);
            videoShot.setImageDrawable(bitmapDrawable);
        }
    }


    public void recordPlayTime() {
        // Passing 0 makes the player read its current playback position, so the recorded play time
        // reflects where playback is now.
        videoPlayView.recordPlayTime(0);
    }

    public int getPlayTime() {
        // 15 is returned only if no player exists; otherwise the player's own value, which also
        // starts at 15 seconds, is used.
        int playTime = 15;
        if(videoPlayView != null) {
            playTime = videoPlayView.getPlayTime();
        }
        return playTime;
    }

    /**
     * 贴片完成：停止倒计时，隐藏播放器
     */
    public void finishPlay() {
        videoPlayView.hideProgress();
        // Only hides the player and stops the countdown; the views stay in the layout, unlike
        // release.
        videoPlayView.setVisibility(INVISIBLE);
    }

    /**
     * 释放：停止倒计时，移除播放器和截图
     */
    public void release() {
        videoPlayView.hideProgress();
        // After removal the fields still point at the detached views, so later calls still reach
        // the player.
        removeAllViews();
    }

}
