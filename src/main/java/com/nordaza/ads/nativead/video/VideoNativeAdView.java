/*
 * Container for a video ad that turns window, screen, scroll and layout events into visible and
 * invisible reports to a VideoAdStateListener. It also reports attach, detach, click, play-button
 * and playback-completion events. The view counts as visible when at least half of its width and
 * height show, checked on the MediaView when one is set and on this view otherwise. setMediaView,
 * called from VideoNativeAd.registerView after setMutePlayVideo, wires the player's prepare,
 * completion and play-button callbacks, and pauseVideo and resumeVideo delegate to the media view.
 * Visible reports may repeat, since only the scroll path suppresses duplicates.
 */
package com.nordaza.ads.nativead.video;

import android.content.Context;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.nativead.video.listener.VideoAdStateListener;
import com.nordaza.ads.nativead.video.view.ScrollCallback;
import com.nordaza.ads.nativead.video.view.ScrollTracker;

public class VideoNativeAdView extends FrameLayout implements View.OnClickListener {
    private Context context;
    private MediaView mediaView;
    private ScrollTracker visibilityTracker;
    private boolean mutePlay = false;
    private VideoAdStateListener innerListener;
    /**
     * Set on the first scroll event that finds the view visible enough and cleared when it is
     * hidden or off screen; only the scroll callback reads it.
     */
    private boolean visibleNotified = false;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public VideoNativeAdView(@NonNull Context context) {
        this(context, null);
    }

    public VideoNativeAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoNativeAdView(@NonNull Context context,
                             @Nullable AttributeSet attrs,
                             @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        if (mediaView != null) {
            // Passing 0 makes the media view store its current position, in seconds, as play time
            // before the click is reported.
            mediaView.updatePlayTime(0);
        }

        if (innerListener == null) {
            LogUtil.error("VideoNativeAdView not register to VideoNativeAd");
            return;
        }

        innerListener.performClick();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While the media view is showing, it decides: downs not on its visible play button are
        // intercepted. Without it, every ACTION_DOWN is intercepted.
        if (mediaView != null
                && mediaView.getVisibility() == View.VISIBLE) {
            return mediaView.onInterceptTouchEvent(event);
        }

        return event.getActionMasked() == MotionEvent.ACTION_DOWN
                || super.onInterceptTouchEvent(event);
    }

    public void setNativeAdInnerListener(VideoAdStateListener listener) {
        if (listener == null) {
            LogUtil.error("VideoNativeAdView setVideoNativeAdInnerListener param is null");
            return;
        }

        this.innerListener = listener;
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        LogUtil.info("VideoNativeAdView " + getTag() + " onAttachedToWindow ");

        if (innerListener != null) {
            innerListener.onAdViewAttached();
        } else {
            LogUtil.info("VideoNativeAdView onAttachedToWindow VideoNativeAdInnerListener is null");
        }

        if (visibilityTracker == null) {
            visibilityTracker = new ScrollTracker();
        }

        visibilityTracker.track(this, new ScrollCallback() {
            @Override
            public void onScrollChanged(View view, int newX, int newY, int lastX,
                                        int lastY) {
                // Example: a view already reported visible and then scrolled to 40% visible gets
                // no call, as neither branch matches. Once it is fully off screen or hidden, the
                // flag resets, and notifyInvisible then fires on each further scroll event.
                if (getVisibility() == VISIBLE
                        && isVisibleEnough()
                        && !visibleNotified) {
                    visibleNotified = true;
                    notifyVisible();

                } else if (getVisibility() != VISIBLE || isOffScreen()) {
                    visibleNotified = false;
                    notifyInvisible();
                }
            }
        });

        // Deferred with post so the first visibility check and the layout listener run after this
        // attach callback returns; this initial visible report does not set visibleNotified.
        post(new Runnable() {
            @Override
            public void run() {
                if (getVisibility() == VISIBLE
                        && isVisibleEnough()) {
                    notifyVisible();
                }

                final ViewTreeObserver observer = getViewTreeObserver();
                // A layout listener is added each time the view attaches and removed when it detaches.
                observer.addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Layout passes only report invisibility, and only when no part of the
                        // view remains on screen.
                        if (isOffScreen()) {
                            notifyInvisible();
                        }
                    }
                });
            }
        });
    }

    /**
     * Visibility is reported through onAdViewVisible.
     */
    private void notifyVisible() {
        if (innerListener == null) {
            LogUtil.info("VideoNativeAdView notifyVisible NativeAdInnerListener is null");
            return;
        }

        innerListener.onAdViewVisible();
    }

    /**
     * Invisibility is reported through onAdViewInvisible.
     */
    private void notifyInvisible() {
        if (innerListener == null) {
            LogUtil.info("VideoNativeAdView notifyInvisible NativeAdInnerListener is null");
            return;
        }
        innerListener.onAdViewInvisible();
    }

    public void pauseVideo() {
        if (mediaView != null) {
            mediaView.pauseVideo();
        }
    }

    public void resumeVideo() {
        if (mediaView != null) {
            mediaView.startVideo();
        }
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        // Screen off always reports invisible; screen on reports visible only when the device is
        // unlocked and at least half the view shows, and reports nothing otherwise.
        if (screenState == SCREEN_STATE_OFF) {
            LogUtil.debug("onScreenStateChanged SCREEN_STATE_OFF");
            notifyInvisible();
        } else if (screenState == SCREEN_STATE_ON) {
            if (AppUtils.isScreenLocked(context)) {
                LogUtil.debug("onScreenStateChanged SCREEN_STATE_ON lock");
            } else {
                LogUtil.debug("onScreenStateChanged SCREEN_STATE_ON not lock");
                if (isVisibleEnough()) {
                    LogUtil.debug("onScreenStateChanged SCREEN_STATE_ON notifyVisible ");
                    notifyVisible();
                } else {
                    LogUtil.debug("onScreenStateChanged SCREEN_STATE_ON notifyVisible ");
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes the listener added in the posted runnable of onAttachedToWindow.
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        if (innerListener == null) {
            LogUtil.info("VideoNativeAdView onDetachedFromWindow NativeAdInnerListener is null");
        } else {
            innerListener.onAdViewDetached();
            // With a listener set, the tracker is dropped so the next attach builds a new one.
            if (visibilityTracker != null) {
                visibilityTracker.clear();
                visibilityTracker = null;
            }
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // A shown window with at least half the view visible reports visible; a hidden window or a
        // fully off-screen view reports invisible; a view that is on screen but under half visible
        // reports nothing.
        if (visibility == VISIBLE && isVisibleEnough()) {
            notifyVisible();
        } else if (visibility != VISIBLE || isOffScreen()) {
            notifyInvisible();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Same rule as window visibility, with window focus in place of the shown window.
        if (hasWindowFocus && isVisibleEnough()) {
            notifyVisible();
        } else if (!hasWindowFocus || isOffScreen()) {
            notifyInvisible();
        }
    }

    /**
     * Same half rule as MediaView.isHalfVisible, applied to this view: for 600x400, a visible
     * 300x200 passes, and 300x199 fails since 398 < 400.
     */
    private boolean isVisibleEnough() {
        if (mediaView != null) {
            return mediaView.isHalfVisible();
        }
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
     * Off screen means getGlobalVisibleRect finds no visible part of the media view if one is set,
     * or else of this view.
     */
    private boolean isOffScreen() {
        if (mediaView != null) {
            return mediaView.isOffScreen();
        }
        Rect globalVisibleRect = new Rect();
        boolean hasVisibleRect = getGlobalVisibleRect(globalVisibleRect);
        return !hasVisibleRect;
    }

    protected void setMediaView(MediaView mediaView) {
        this.mediaView = mediaView;

        this.mediaView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // mutePlay is read when the player is prepared, so setMutePlayVideo must come
                // first for it to apply.
                VideoNativeAdView.this.mediaView.startPlayback(mutePlay, mp);

            }
        });

        this.mediaView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                LogUtil.info("VideoNativeAdView " + getTag() + " onCompletion " +
                        mp.getCurrentPosition());
                // The full duration becomes play time, so 30000 ms gives 30, before
                // onVideoCompleted resets the position; the listener is not null-checked, so
                // setNativeAdInnerListener must have run before completion.
                VideoNativeAdView.this.mediaView.updatePlayTime(mp.getDuration());
                VideoNativeAdView.this.mediaView.onVideoCompleted(mp);
                innerListener.onPlaybackCompleted();
            }
        });

        this.mediaView.setOnClickPlayListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The inner listener must also be set before the play button is tapped.
                innerListener.onPlayButtonClicked();
            }
        });
    }

    protected void setMutePlayVideo(boolean mutePlay) {
        this.mutePlay = mutePlay;
    }
}
