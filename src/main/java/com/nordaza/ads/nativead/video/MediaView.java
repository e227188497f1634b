/*
 * Video ad surface that stacks a video view, a cover image and a centered play button, and
 * switches between playback and a cover-plus-button state. VideoNativeAd.bindMediaView feeds it a
 * video path and a cover image. VideoNativeAdView installs the player callbacks and drives
 * startVideo and pauseVideo. currentPosition carries the paused position from pauseVideo into the
 * next startVideo, and playTime holds elapsed seconds that getPlayTime reads back. Resuming from a
 * saved position depends on the seek-complete listener that startPlayback installs on the prepared
 * player.
 */
package com.nordaza.ads.nativead.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nordaza.ads.commonlib.util.BitmapLoader;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.nativead.video.view.AdaptiveVideoView;

import java.io.File;

public class MediaView extends FrameLayout {
    private final ImageView playButton;
    private final AdaptiveVideoView videoView;
    private final ImageView coverView;
    private final Bitmap playIcon;

    /**
     * Milliseconds saved by pauseVideo; zero means the next startVideo plays from the beginning
     * instead of seeking.
     */
    private int currentPosition = 0;
    /**
     * Seconds of playback; starts at 15 and is reset to 15 whenever startVideo begins from the
     * start.
     */
    private int playTime = 15;

    public MediaView(Context context) {
        this(context, null);
    }

    public MediaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // One params object is shared by the video and cover views, so the CENTER gravity set
        // below applies to both.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(params);

        playIcon = BitmapLoader.getBitmap(context, "v_play.png");

        // Children are added bottom to top: the video, then the cover over it, then the play
        // button over both, since a FrameLayout draws later children above earlier ones.
        videoView = new AdaptiveVideoView(context);
        videoView.setLayoutParams(params);
        videoView.setBackgroundColor(Color.TRANSPARENT);
        videoView.setFocusable(false);
        params.gravity = Gravity.CENTER;
        addView(videoView, params);

        coverView = new ImageView(context);
        coverView.setLayoutParams(params);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(coverView, params);

        playButton = new ImageView(context);
        LayoutParams buttonParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        playButton.setLayoutParams(buttonParams);
        //加入播放按钮图标
        playButton.setImageBitmap(playIcon);
        playButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        buttonParams.gravity = Gravity.CENTER;
        addView(playButton, buttonParams);
    }

    public void setNativeAd(VideoNativeAd nativeAd) {
        if (nativeAd != null) {
            // Binding stores this view in the ad and loads its video and cover here.
            nativeAd.bindMediaView(this);
        } else {
            LogUtil.error("MediaView setNativeAd is null");
        }
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        if (listener != null) {
            videoView.setOnPreparedListener(listener);
        } else {
            LogUtil.error("MediaView setOnPreparedListener is null");
        }
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        if (listener != null) {
            videoView.setOnCompletionListener(listener);
        } else {
            LogUtil.error("MediaView setOnPreparedListener is null");
        }
    }

    public void setOnClickPlayListener(View.OnClickListener listener) {
        if (playButton != null) {
            playButton.setOnClickListener(listener);
        } else {
            this.setOnClickListener(listener);
        }
    }

    /**
     * Only hands the path (a file path or a file:// url) to the player when the file exists; every
     * other case just logs.
     */
    public void loadVideo(String videoPath) {
        if (!TextUtils.isEmpty(videoPath)
                && FileUtils.fileExists(Uri.parse(videoPath).getPath())) {
            videoView.setVideoPath(videoPath);
        } else {
            LogUtil.error("NativeAd video file not found " + videoPath);
        }
    }

    public void showCoverImage(VideoNativeAd.Image coverImage) {
        if (coverImage != null) {
            Drawable splashDrawable = coverImage.getDrawable();
            if (splashDrawable != null) {
                coverView.setImageDrawable(splashDrawable);
            } else {
                LogUtil.info("initVideoSplashImage splashDrawable is null");
                if (!TextUtils.isEmpty(coverImage.getUrl())) {
                    // The cache file name is the url's hashCode plus .png under the SSP root, the
                    // same naming NativeImage uses.
                    String path = FileUtils.getSspRootPath() + File.separator + coverImage.getUrl().hashCode() + ".png";
                    if (FileUtils.fileExists(path)) {
                        Bitmap bitmap = BitmapLoader.decodeSampledBitmap(path, -1, -1);
                        coverView.setImageBitmap(bitmap);
                    } else {
                        LogUtil.info("initVideoSplashImage image:" + path + " not existed");
                    }
                }
            }
        } else {
            // With no image, the cover only gets a gray background; with an image that has neither
            // a drawable nor a url, nothing is set.
            LogUtil.info("initVideoSplashImage image is null");
            coverView.setBackgroundColor(Color.GRAY);
        }
    }

    public void startVideo() {
        LogUtil.info("startVideo CurPosition = " + currentPosition);

        // A saved position resumes by seeking, and the video restarts only when the seek
        // completes; the start branch plays immediately.
        if (currentPosition > 0) {
            videoView.seekTo(currentPosition);
        } else {
            currentPosition = 0;
            videoView.start();
            playTime = 15;
        }

        coverView.setVisibility(GONE);
        playButton.setVisibility(GONE);
    }

    public void pauseVideo() {
        // Example: pausing at 7450 ms sets playTime to 7 and saves 7450, so startVideo seeks back
        // there; a position of 0 leaves the next start at the beginning.
        int currentPosition = videoView.getCurrentPosition();
        LogUtil.info("pauseVideo currentPosition " + currentPosition);
        updatePlayTime(currentPosition);
        this.currentPosition = currentPosition;
        videoView.pause();

        coverView.setVisibility(VISIBLE);
        playButton.setImageBitmap(playIcon);
        playButton.setVisibility(VISIBLE);
    }

    public void startPlayback(boolean mutePlay, MediaPlayer mediaPlayer) {
        if (mutePlay) {
            mediaPlayer.setVolume(0, 0);
        }
        // This listener is what restarts playback after startVideo seeks to a saved position, and
        // it also hides the overlays again.
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mediaPlayer) {
                videoView.start();
                coverView.setVisibility(GONE);
                playButton.setVisibility(GONE);
            }
        });
    }

    /**
     * Takes milliseconds and stores whole seconds by integer division, so 14999 becomes 14;
     * passing 0 reads the player's current position instead.
     */
    public void updatePlayTime(int time) {
        if (time == 0) {
            time = videoView.getCurrentPosition();
        }
        this.playTime = time / 1000;
        LogUtil.info("Duration : " + playTime);
    }

    public int getPlayTime() {
        return playTime;
    }

    public void onVideoCompleted(MediaPlayer player) {
        LogUtil.debug("MediaView onCompletion ");
        if (coverView != null) {
            coverView.setVisibility(VISIBLE);
        }

        if (playButton != null) {
            playButton.setImageBitmap(playIcon);
            playButton.setVisibility(VISIBLE);
        }

        // Resetting the position makes the next startVideo play from the start rather than seek to
        // the end.
        currentPosition = 0;
    }

    /**
     * True only when at least half of both the measured width and the measured height is on
     * screen; for 400x300, a visible 200x150 passes, while 199x300 fails because 398 < 400.
     */
    public boolean isHalfVisible() {
        Rect globalVisibleRect = new Rect();
        boolean hasVisibleRect = getGlobalVisibleRect(globalVisibleRect);
        if (hasVisibleRect) {
            int visibleWidth = globalVisibleRect.width();
            int visibleHeight = globalVisibleRect.height();
            int measureWidth = getMeasuredWidth();
            int measureHeight = getMeasuredHeight();
            if (2 * visibleWidth >= measureWidth
                    && 2 * visibleHeight >= measureHeight) {
                return hasVisibleRect;
            }
        }
        return false;
    }

    /**
     * True when getGlobalVisibleRect finds no visible part of this view at all.
     */
    public boolean isOffScreen() {
        Rect globalVisibleRect = new Rect();
        boolean hasVisibleRect = getGlobalVisibleRect(globalVisibleRect);
        return !hasVisibleRect;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean isActionDown = false;
        boolean isClickView = false;
        if (playButton != null
                && playButton.getVisibility() == View.VISIBLE) {
            float x = ev.getRawX();
            float y = ev.getRawY();
            RectF rectF = getScreenRect(playButton);
            if (rectF.contains(x, y)) {
                isClickView = true;
            }
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            isActionDown = true;
        }
        return isClickView ?
                super.onInterceptTouchEvent(ev) : isActionDown;
    }

    /**
     * Builds the view's bounds in screen coordinates, matching the raw touch coordinates used in
     * onInterceptTouchEvent.
     */
    public RectF getScreenRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new RectF(location[0],
                location[1],
                location[0] + view.getWidth(),
                location[1] + view.getHeight());
    }
}
