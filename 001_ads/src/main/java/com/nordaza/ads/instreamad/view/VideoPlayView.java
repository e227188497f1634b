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

import com.nordaza.ads.bidding.ReportTask;
import com.nordaza.ads.bidding.VideoAd;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.BitmapLoader;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.instreamad.InStreamAdService;
import com.nordaza.ads.instreamad.listener.VideoClickListener;

/**
 * 播放视频容器，包含视频播放器、文字说明、进度条和角标
 */

public class VideoPlayView extends RelativeLayout implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, View.OnTouchListener {

    /**
     * Wraps an SFVideoView. The detail text and progress bar exist only when their
     * InStreamAdService flags were set at construction, so detailText and progressBar may be null.
     */
    private final float             radius                = 23.0F;

    private Context                 context               = null;

    private int                     savedPosition         = 0;
    /**
     * Set by pauseVideo. Only then does the next seek completion restart playback and the
     * countdown.
     */
    private boolean                 seekPending           = false;

    private SFVideoView                    videoView             = null;
    private TextView                detailText            = null;
    private RoundProgressBar        progressBar           = null;
    private BiddingXImageView             iconView              = null;

    private VideoClickListener      clickListener         = null;

    public VideoPlayView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    private void init() {

        // 设置播放器
        initVideoView();

        // The flags are read once here; changing them later does not affect this view.
        if (InStreamAdService.showDetailText)
            initDetailText();

        if (InStreamAdService.showProgressBar)
            initProgressBar();

        setLayoutParams(new LayoutParams(-1, -1));
    }

    private void initVideoView() {
        videoView = new SFVideoView(context);

        // 其他控件通过该id相对视频对齐
        videoView.setId(10000502);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layoutParams.setMargins(16, 16, 16, 16);
        addView(videoView, layoutParams);

        videoView.setOnTouchListener(this);
        videoView.setOnPreparedListener(this);
        // A VideoView is a SurfaceView; this layers its surface as a media overlay.
        videoView.setZOrderMediaOverlay(true);
    }

    private void initDetailText() {

        // 查看详情文字
        detailText = new TextView(context);
        detailText.setText("查看详情");
        detailText.setTextColor(Color.WHITE);
        detailText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        detailText.setPadding(16, 16, 16, 16);

        detailText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, 10000502);
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 10000502);
        int margin8 = AppUtils.dpToPx(context, 8);

        layoutParams.rightMargin = margin8;
        layoutParams.bottomMargin = margin8;

        addView(detailText, layoutParams);
    }

    private void initProgressBar() {

        progressBar = new RoundProgressBar(context);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                AppUtils.dpToPx(context, 28.0F),
                AppUtils.dpToPx(context, 28.0F));

        layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, 10000502);
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, 10000502);
        int margin8 = AppUtils.dpToPx(context, 8);
        layoutParams.rightMargin = margin8;
        layoutParams.topMargin = margin8;

        addView(progressBar, layoutParams);

        // onTouch returns false, so touches on the bar still reach it after onTouchDown.
        progressBar.setOnTouchListener(this);
    }

    /**
     * 显示小图标
     */
    private void showIcon(Context context, VideoAd videoAd) {
        if (videoAd == null) {
            return;
        }
        // logoPosition 9 or an empty logoUrl means no icon is shown or updated.
        if (videoAd.logoPosition == 9 || TextUtils.isEmpty(videoAd.logoUrl)) {

            return;
        }

        // Reusing an existing icon only swaps the bitmap; its position stays as set on the first
        // call.
        if (iconView != null) {
            String path = Uri.parse(videoAd.logoUrl).getPath();
            // The cached logo file is looked up by the hash of the URL path plus ".png".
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

            // 2 is bottom-left, 3 top-left, 0 top-right and 1 bottom-right of the video. Any other
            // value adds no rule, leaving the icon at the layout's top-left.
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

    public void setVideoAdBean(VideoAd videoAd) {
        showIcon(context, videoAd);
    }

    public boolean onTouch(View view, MotionEvent event) {

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (clickListener != null) {
                clickListener.onTouchDown();
            }
            break;
        }
        // Not consuming the event lets the touched view run its own touch handling.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Without a click listener nothing happens here: no seek listener and no countdown.
        if (clickListener != null) {
            mp.setOnSeekCompleteListener(this);
            Logger.info("onPrepared ");

            clickListener.onVideoPrepared();
            startProgress();
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Logger.info("onSeekComplete ");
        if (seekPending) {
            seekPending = false;
            videoView.start();
            startProgress();
        }
    }

    /**
     * 记录播放时间
     * 
     * @param timerPosition
     *            播放位置(毫秒)，为0时取当前播放位置
     */
    public void recordPlayTime(int timerPosition) {

        // The position is in milliseconds and is stored as whole seconds. For example, 12345 ms
        // gives 12.
        if (timerPosition == 0) {
            timerPosition = videoView.getCurrentPosition();
        }
        Logger.info("Duration : " + videoView.getDuration());
        ReportTask.sessionIndex = timerPosition / 1000;
        Logger.info("gPlayTime : " + ReportTask.sessionIndex);
    }

    public void startProgress() {
        if (progressBar != null) {
            // Counts down from the current position to the duration, both in milliseconds.
            progressBar.start(videoView.getCurrentPosition(),
                    getVideoDuration());
            progressBar.setVisibility(VISIBLE);
        }
    }

    public void cancelProgress() {
        if (progressBar != null) {
            progressBar.stop();
        }
    }

    public void setOnCompleteListener(MediaPlayer.OnCompletionListener listener) {
        videoView.setOnCompletionListener(listener);
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        videoView.setOnErrorListener(listener);
    }

    public void setVideoViewClickListener(VideoClickListener lis) {
        clickListener = lis;
    }

    private int getVideoDuration() {
        return videoView.getDuration();
    }

    public void playVideo(String path) {
        videoView.setVideoPath(path);
        // A new video must not resume from the previous video's saved position.
        savedPosition = 0;
        videoView.start();
        ReportTask.sessionIndex = 15;
    }

    /**
     * 用于恢复播放
     */
    public void resumeVideo() {
        Logger.info("startVideo " + savedPosition);
        // Playback and the countdown resume in onSeekComplete, and only if pauseVideo set
        // seekPending.
        videoView.seekTo(savedPosition);
    }

    public void pauseVideo() {
        try {
            int temp = videoView.getCurrentPosition();
            Logger.info("pauseVideo temp" + temp);
            // A pause at position 0 or earlier records nothing and leaves seekPending false, so a
            // later resume seek will not restart playback.
            if (temp <= 0)
                return;
            this.savedPosition = videoView.getCurrentPosition();
            Logger.info("pauseVideo " + savedPosition);
            videoView.pause();
            if (progressBar != null)
                progressBar.setVisibility(INVISIBLE);
            cancelProgress();
            seekPending = true;
        } catch (Exception e) {
            Logger.info(e.toString());
        }
    }

    public void hideProgress() {
        // progressBar is null when the bar was never created; the catch absorbs that.
        try {
            progressBar.setVisibility(INVISIBLE);
            cancelProgress();
        } catch (Exception e) {
            Logger.info(e.toString());
        }
    }

    //逻辑上的stop,是停止倒计时
    public void stopProgress() {
        // Stops only the countdown; the video keeps playing.
        cancelProgress();
    }

}
