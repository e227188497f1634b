/*
 * Builds the video container: an SFVideoView with the fixed id 10000502 that the detail text, the
 * round countdown and the logo image all align to. The text and countdown are created only when
 * their InStreamAdService flags are on, the logo only when the ad supplies one. Pause and resume
 * work in two steps: pauseVideo saves the position in milliseconds and sets resumePending, then a
 * seek from resumeVideo or startVideo lands in onSeekComplete, which restarts playback and the
 * countdown only when resumePending is set. playTime holds watched time in whole seconds.
 * Preparation and touch-down events are passed on to the VideoClickListener.
 */
package com.nordaza.ads.instreamad.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.BitmapLoader;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.instreamad.InStreamAdService;
import com.nordaza.ads.instreamad.listener.VideoClickListener;
import com.nordaza.ads.request.VideoAdBean;

/**
 *
 * 视频播放view
 * 播放视频容器，包含视频播放器、文字说明、进度条和角标
 */
public class VideoPlayView extends RelativeLayout implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener, View.OnTouchListener {

    //默认字体大小
    private final float defaultSize = 23;
    private final float             radius                = 23.0F;
    /**
     * Stored for building child views; bindAdImage and showIcon also take a context parameter but
     * load bitmaps with this one.
     */
    private Context context = null;
    //video播放暂停时，存储的当前时间点
    private int savedPosition = 0;
    /**
     * 是否正在暂停中
     */
    private boolean resumePending = false;

    /**
     * video播放时长，默认15秒
     */
    private int playTime = 15;
    //定义视频播放器
    private SFVideoView videoView = null;
    //视频详情text
    private TextView detailText = null;
    //视频进度条
    private RoundProgressBar progressBar = null;
    //视频广告中的广告图片
    private BiddingXImageView bidImage = null;
    /**
     * Logo view used by showIcon; bidImage is the separate one used by bindAdImage.
     */
    private BiddingXImageView             iconView              = null;

    /**
     * Receives prepared and touch-down callbacks; while null, onPrepared neither starts the
     * countdown nor registers the seek-complete listener that resumes playback.
     */
    private VideoClickListener listener = null;

    public VideoPlayView(Context context) {
        super(context);
        this.context = context;
        initViews();


    }

    /**
     * The two InStreamAdService flags are read once here; when off, detailText or progressBar stay
     * null and the progress methods' null checks skip them.
     */
    private void initViews() {
        initVideoView();
        if (InStreamAdService.detailTextEnabled) {
            initDetailText();
        }

        if (InStreamAdService.progressBarEnabled) {
            initProgressBar();
        }

        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
    }

    private void init() {

        // 设置播放器
        initVideoView();

        if (InStreamAdService.detailTextEnabled)
            initDetailText();

        if (InStreamAdService.progressBarEnabled)
            initProgressBar();

        // -1 is MATCH_PARENT, so this matches the layout set in initViews.
        setLayoutParams(new LayoutParams(-1, -1));
    }

    private void initVideoView() {


        videoView = new SFVideoView(context);
        // This id is the anchor named by the ALIGN_* rules of the text, countdown and logo views,
        // so changing it means changing every rule that uses it.
        videoView.setId(10000502);
        LayoutParams innerParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        innerParams.addRule(ALIGN_PARENT_RIGHT);
        innerParams.addRule(ALIGN_PARENT_LEFT);
        innerParams.addRule(CENTER_IN_PARENT);
        // These margins are in pixels, unlike the dp-converted margins of the overlays.
        innerParams.setMargins(16, 16, 16, 16);
        addView(videoView, innerParams);
        // Touches on the video go to onTouch, and preparation goes to onPrepared.
        videoView.setOnTouchListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setZOrderMediaOverlay(true);
    }

    private void initDetailText() {

        detailText = new TextView(context);
        detailText.setText("查看详情");
        detailText.setTextColor(Color.WHITE);
        detailText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        detailText.setPadding(16,16,16,16);
        // 下划线
        detailText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        LayoutParams detailTextParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // Places the text at the video's bottom-right corner, inset by 8dp on both sides.
        detailTextParams.addRule(RelativeLayout.ALIGN_RIGHT, 10000502);
        detailTextParams.addRule(RelativeLayout.ALIGN_BOTTOM, 10000502);
        int right = AppUtils.dpToPx(context, 8.0f);
        detailTextParams.rightMargin = right;
        detailTextParams.bottomMargin = right;
        addView(detailText, detailTextParams);

    }

    private void initProgressBar() {

        progressBar = new RoundProgressBar(context);
        LayoutParams rLayoutParams = new LayoutParams(
                AppUtils.dpToPx(context, 28.0f),
                AppUtils.dpToPx(context, 28.0f));
        // A 28dp square at the video's top-right, inset by 8dp; touches on it are handled like
        // touches on the video.
        rLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, 10000502);
        rLayoutParams.addRule(RelativeLayout.ALIGN_TOP, 10000502);
        int right = AppUtils.dpToPx(context, 8.0f);
        rLayoutParams.rightMargin = right;
        rLayoutParams.topMargin = right;
        addView(progressBar, rLayoutParams);
        progressBar.setOnTouchListener(this);
    }

    private void bindAdImage(Context context, VideoAdBean videoAdBean) {
        if (videoAdBean == null) return;
        // Logo position 9 or an empty logo URL means no logo is shown.
        if (videoAdBean.logoPosition != 9
                && !TextUtils.isEmpty(videoAdBean.logoUrl)) {


            // A logo view made earlier is reused: only its bitmap is reloaded and it is shown,
            // keeping its first alignment even if the position has changed.
            if (bidImage != null) {
                // The cache file name is the hash of the whole logo URL, e.g. a hashCode of -42
                // gives -42.png.
                String fileName = videoAdBean.logoUrl.hashCode() + ".png";
                bidImage.setImageBitmap(BitmapLoader.loadBitmapInDir(this.context,
                        FileUtils.getVideoRootPath(), fileName));
                bidImage.setVisibility(View.VISIBLE);
                return;
            }

            bidImage = new BiddingXImageView(context);
            int scale = AppUtils.dpToPx(context, 46.0f);
            int scale2 = AppUtils.dpToPx(context, 16.0f);

            // The rules below map positions 2, 3, 0 and 1 to the video's bottom-left, top-left,
            // top-right and bottom-right; any other value adds no rule, leaving the logo at the
            // layout's top-left.
            LayoutParams rLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            ViewGroup.LayoutParams lpParent = new ViewGroup.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            bidImage.setLayoutParams(lpParent);
            bidImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Caps the logo at 46dp by 16dp; adjustViewBounds keeps its aspect ratio within that
            // box.
            bidImage.setMaxWidth(scale);
            bidImage.setMaxHeight(scale2);
            bidImage.setAdjustViewBounds(true);

            // 按位置对齐到视频区域的角落
            if (videoAdBean.logoPosition == 2) {
                rLayoutParams.addRule(ALIGN_BOTTOM, 10000502);
                rLayoutParams.addRule(ALIGN_LEFT, 10000502);
            } else if (videoAdBean.logoPosition == 3) {
                rLayoutParams.addRule(ALIGN_TOP, 10000502);
                rLayoutParams.addRule(ALIGN_LEFT, 10000502);
            } else if (videoAdBean.logoPosition == 0) {
                rLayoutParams.addRule(ALIGN_TOP, 10000502);
                rLayoutParams.addRule(ALIGN_RIGHT, 10000502);
            } else if (videoAdBean.logoPosition == 1) {
                rLayoutParams.addRule(ALIGN_BOTTOM, 10000502);
                rLayoutParams.addRule(ALIGN_RIGHT, 10000502);

            }
            rLayoutParams.leftMargin = 0;
            rLayoutParams.bottomMargin = 0;

            if (videoAdBean != null) {
                String fileName = videoAdBean.logoUrl.hashCode() + ".png";
                bidImage.setImageBitmap(BitmapLoader.loadBitmapInDir(this.context,
                        FileUtils.getVideoRootPath(), fileName));

            }

            addView(bidImage, rLayoutParams);

            if (videoAdBean.logoPosition != 9)
                bidImage.setVisibility(View.VISIBLE);

        }
    }


    /**
     * 显示小图标
     */
    private void showIcon(Context context, VideoAdBean videoAd) {
        if (videoAd == null) {
            return;
        }
        if (videoAd.logoPosition == 9 || TextUtils.isEmpty(videoAd.logoUrl)) {

            return;
        }

        if (iconView != null) {
            // Unlike bindAdImage, the file name hashes only the URI path, not the whole URL, and
            // the bitmap is loaded with BitmapLoader.loadFromDir.
            String path = Uri.parse(videoAd.logoUrl).getPath();
            String logoImgKey = path.hashCode() + ".png";
            Bitmap bitmap = BitmapLoader.loadFromDir(this.context,
                    FileUtils.getVideoRootPath(), logoImgKey);

            iconView.setImageBitmap(bitmap);
            iconView.setVisibility(VISIBLE);

        } else {
            iconView = new BiddingXImageView(context);

            int maxWidth = AppUtils.dpToPx(context, 46);
            int maxHeight = AppUtils.dpToPx(context, 16);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            iconView.setLayoutParams(
                    new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT));
            iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iconView.setMaxWidth(maxWidth);
            iconView.setMaxHeight(maxHeight);
            iconView.setAdjustViewBounds(true);

            if (videoAd.logoPosition == 2) {
                layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM,
                        10000502);
                layoutParams.addRule(RelativeLayout.ALIGN_LEFT,
                        10000502);
            } else if (videoAd.logoPosition == 3) {
                layoutParams.addRule(RelativeLayout.ALIGN_LEFT,
                        10000502);
                layoutParams.addRule(RelativeLayout.ALIGN_TOP, 10000502);
            } else if (videoAd.logoPosition == 0) {
                layoutParams.addRule(RelativeLayout.ALIGN_TOP, 10000502);
                layoutParams.addRule(RelativeLayout.ALIGN_RIGHT,
                        10000502);
            } else if (videoAd.logoPosition == 1) {
                layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM,
                        10000502);
                layoutParams.addRule(RelativeLayout.ALIGN_RIGHT,
                        10000502);
            }

            layoutParams.leftMargin = 0;
            layoutParams.bottomMargin = 0;

            if (videoAd != null) {
                String path = Uri.parse(videoAd.logoUrl).getPath();
                String logoImgKey = path.hashCode() + ".png";
                Bitmap bitmap = BitmapLoader.loadFromDir(this.context,
                        FileUtils.getVideoRootPath(), logoImgKey);
                iconView.setImageBitmap(bitmap);
            }
            this.addView(iconView, layoutParams);

            if (videoAd.logoPosition != 9)
                iconView.setVisibility(VISIBLE);

        }

    }

    /**
     * Binds only the bindAdImage logo; showIcon is not called from here.
     */
    public void setVideoAdBean(VideoAdBean videoAdBean) {
        bindAdImage(context, videoAdBean);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Only ACTION_DOWN acts, and the play time is taken from the current position before the
        // listener is told. Returning false leaves the event unconsumed, so the view's own touch
        // handling still runs.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            recordPlayTime(0);
            if(listener != null) {
                listener.onTouchDown();
            }
        }

        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {

        if(listener != null) {
            // Registered on each preparation; onSeekComplete only ever runs if this was set.
            mediaPlayer.setOnSeekCompleteListener(this);
            LogUtil.info("onPrepared ");
            listener.onVideoPrepared();

            updateProgress();
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        LogUtil.info("onSeekComplete ");
        // Seeks that follow no pause (resumePending false) only move the position and do not start
        // playback.
        if (resumePending) {
            resumePending = false;
            videoView.start();
            updateProgress();
        }
    }


    public void recordPlayTime(int position) {
        // 0 means read the live position; e.g. 7450 ms becomes 7 seconds by integer division.
        if(position == 0) {
            position = videoView.getCurrentPosition();
        }

        playTime =  position / 1000;
        LogUtil.info("Duration : " + playTime);
    }

    public int getPlayTime() {
        return playTime;
    }


    /**
     * Starts the countdown from the current position over the full duration and shows it; does
     * nothing when the bar was never created.
     */
    public void updateProgress() {
        if(progressBar != null) {
            int current = videoView.getCurrentPosition();
            int duration = getVideoDuration();
            progressBar.start(current, duration);
            progressBar.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Same effect as updateProgress.
     */
    public void startProgress() {
        if (progressBar != null) {
            progressBar.start(videoView.getCurrentPosition(),
                    getVideoDuration());
            progressBar.setVisibility(VISIBLE);
        }
    }

    public void stopProgress() {
        if(progressBar != null) {
            progressBar.stop();
        }
    }

    /**
     * Same effect as stopProgress.
     */
    public void cancelProgress() {
        if (progressBar != null) {
            progressBar.stop();
        }
    }

    /**
     * 视频播放结束的监听事件
     */
    public void setOnCompleteListener(MediaPlayer.OnCompletionListener listener) {
        videoView.setOnCompletionListener(listener);
    }

    /**
     * 视频播放错误的监听事件
     */
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        videoView.setOnErrorListener(listener);
    }

    public void setVideoViewClickListener(VideoClickListener listener) {
        this.listener = listener;
    }

    /**
     * Duration in milliseconds as reported by the player.
     */
    private int getVideoDuration() {
        return videoView.getDuration();
    }

    public void playVideo(String path) {
        videoView.setVideoPath(path);
        // Position and play time are reset for each new video, so a later resume or getPlayTime
        // does not carry values from the previous one.
        savedPosition = 0;

        playTime = 15;
        videoView.start();
    }


    public void startVideo() {
        LogUtil.info("startVideo " + savedPosition);
        // Seeks back to the saved position and records it as the play time; playback itself
        // restarts in onSeekComplete only when a pause is pending.
        videoView.seekTo(savedPosition);

        recordPlayTime(savedPosition);
    }

    /**
     * 用于恢复播放
     */
    public void resumeVideo() {
        Logger.info("startVideo " + savedPosition);
        // Playback and the countdown resume in onSeekComplete, and only if pauseVideo set
        // resumePending.
        videoView.seekTo(savedPosition);
    }

    public void pauseVideo() {
        try {
            int temp = videoView.getCurrentPosition();
            LogUtil.info("pauseVideo temp" + temp);
            // A position of 0 or less returns without pausing, leaving savedPosition and
            // resumePending unchanged.
            if ( temp <= 0)return;
            savedPosition = videoView.getCurrentPosition(); // 暂停前，保存位置
            LogUtil.info("pauseVideo " + savedPosition);
                videoView.pause();
            if (progressBar != null)
                progressBar.setVisibility(View.INVISIBLE);
            stopProgress();
            // Set after pausing so that the next completed seek restarts playback exactly once.
            resumePending = true;
            // E.g. a saved 12300 ms records 12 seconds.
            recordPlayTime(savedPosition);

        } catch (Exception e) {
            LogUtil.info(e.toString());
        }
    }

    public void hideProgress() {
        try {
            // When the bar was never created, this call throws and the catch logs it, so
            // stopProgress is not reached.
            progressBar.setVisibility(View.INVISIBLE);
            stopProgress();
        } catch (Exception e) {
            LogUtil.info(e.toString());
        }
    }

    /**
     * Only the countdown stops; callers pause the video separately.
     */
    public void onBackground() {
        stopProgress();
    }

}
