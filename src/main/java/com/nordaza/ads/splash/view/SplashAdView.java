/*
 * Builds a full-screen splash layout: a stretched ad image, a countdown badge at top right and a
 * skip badge at bottom right, both hidden at first. Attaching to a window starts a java.util.Timer
 * that ticks every second. Each tick posts a UI update to the main thread and then decrements the
 * shared volatile counter. The listener supplies the starting count and the skip rules. It
 * receives image clicks, accepted skips, the end of the countdown, and attach and detach events,
 * and clicks are routed by fixed view ids.
 */
package com.nordaza.ads.splash.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.splash.listener.SplashViewListener;

import java.util.Timer;
import java.util.TimerTask;

public class SplashAdView extends RelativeLayout implements View.OnClickListener {
    private SplashImageView imageView = null;
    private TextView countdownView = null;
    private TextView skipView = null;
    private SplashViewListener listener;

    /**
     * Seconds left. It is written on the Timer thread and read on the main thread, hence volatile.
     * The 5 applies until startCountdown runs, and remains the start value when there is no
     * listener.
     */
    private volatile int countdown = 5;

    /**
     * Eight radii, an x and y pair for each corner, shared by both badge backgrounds.
     */
    private static float[] cornerRadii = new float[]{10, 10, 10, 10, 10, 10, 10, 10};
    /**
     * A static handler on the main looper, so Timer ticks can update views on the UI thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private Timer timer;
    private TimerTask timerTask;

    public SplashAdView(Context context, SplashViewListener listener) {
        super(context);
        setId(2307686);
        this.listener = listener;

        imageView = new SplashImageView(context);
        imageView.setOnClickListener(this);
        // onClick matches this id and the skip view's id to route clicks; the countdown view's id
        // matches no case, so its clicks do nothing.
        imageView.setId(2306867);
        // FIT_XY stretches the image to fill the view without keeping its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(imageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        initCountdownView(context);
        initSkipView(context);
    }

    private void initCountdownView(Context context) {
        this.countdownView = new TextView(context);
        countdownView.setId(2306321);
        countdownView.setOnClickListener(this);
        countdownView.setText(countdown + "s");
        countdownView.setTextColor(Color.WHITE);
        countdownView.setTextSize(16);
        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(cornerRadii, null, null));
        // A half-transparent ARGB fill behind the white text.
        drawable.getPaint().setColor(0x80232323);
        int px = AppUtils.dpToPx(context, 8);
        drawable.setPadding(px, px, px, px);
        countdownView.setBackgroundDrawable(drawable);
        countdownView.setGravity(Gravity.RIGHT);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        px = AppUtils.dpToPx(context, 40);
        layoutParams.rightMargin = px;
        layoutParams.topMargin = px;
        // Hidden until the first countdown update makes it visible.
        countdownView.setVisibility(View.INVISIBLE);
        addView(countdownView, layoutParams);
    }

    private void initSkipView(Context context) {
        this.skipView = new TextView(context);
        skipView.setId(2307413);
        skipView.setOnClickListener(this);
        skipView.setText("跳过>");
        skipView.setTextColor(Color.WHITE);
        skipView.setTextSize(16);
        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(cornerRadii, null, null));
        drawable.getPaint().setColor(0x80232323);
        int px = AppUtils.dpToPx(context, 8);
        drawable.setPadding(px, px, px, px);
        skipView.setBackgroundDrawable(drawable);
        skipView.setGravity(Gravity.RIGHT);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        px = AppUtils.dpToPx(context, 40);
        layoutParams.rightMargin = px;
        layoutParams.bottomMargin = px;
        // Shown only by a timer tick once canSkip holds; detaching hides it again.
        skipView.setVisibility(View.INVISIBLE);
        addView(skipView, layoutParams);
    }

    private void updateCountdownText() {
        if (countdownView != null) {
            if(countdownView.getVisibility() != View.VISIBLE) {
                countdownView.setVisibility(View.VISIBLE);
            }
            countdownView.setText(countdown + "s");
        }
    }

    private boolean canSkip() {
        if (listener != null && listener.getSkipControl() == 1) {
            // Skipping opens once skip seconds have elapsed: with delay 5 and skip 3, countdown
            // must drop to 2 or below. Any skipControl other than 1 keeps skipping closed.
            if(listener.getDelay() - countdown >= listener.getSkip()) {
                Logger.info("mSplashListener.getDelay() " + listener.getDelay() + "  mCount " + countdown +
                        " mSplashListener.getSkip()  " + listener.getSkip() + "  SplashListener.getSkipControl() " +
                        " " + listener.getSkipControl());
                return true;
            }
        }
        return false;
    }

    public void setImage(BitmapDrawable drawable) {
        imageView.setImageDrawable(drawable);
    }

    private void startCountdown() {
        if(listener != null) {
            // Restarts from the listener's delay on every attach; without a listener the current
            // value is kept.
            countdown = listener.getDelay();
        }

        updateCountdownText();

        scheduleCountdown();
        // A zero initial delay runs the first tick at once, then one tick every 1000 ms.
        timer.schedule(timerTask, 0, 1000);
    }

    private void scheduleCountdown() {
        // Cancels any earlier timer, so a second attach does not leave two timers decrementing the
        // same counter.
        stopCountdown();
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // The runnable reads countdown when the main thread runs it, which may be after
                // the decrement below.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (canSkip() && skipView != null) {
                            if (skipView.getVisibility() != View.VISIBLE) {
                                skipView.setVisibility(View.VISIBLE);
                            }
                        }
                        updateCountdownText();
                        // At zero or below, the listener is notified and both the timer and the
                        // task are cancelled.
                        if (countdown <= 0) {
                            if (listener != null) {
                                listener.onCountdownFinished();
                            }
                            stopCountdown();
                        }
                    }
                });
                // Runs on the Timer thread after posting. With delay 5 the counter falls by one
                // each second, and the first update that reads 0 or less ends the countdown.
                countdown--;
            }
        };
    }

    /**
     * Can be called repeatedly, because each field is checked for null and cleared after
     * cancelling.
     */
    public void stopCountdown() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching hides the skip badge and notifies the listener; the countdown timer is not
        // cancelled here.
        if (skipView != null) {
            skipView.setVisibility(View.INVISIBLE);
        }
        if (listener != null) {
            listener.onViewDetached();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach restarts the countdown from the listener's delay before the listener is
        // told.
        startCountdown();
        if (listener != null) {
            listener.onViewAttached();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case 2306867:
                if (listener != null) {
                    listener.onImageClick();
                }
                break;
            // The skip badge forwards a click only when canSkip holds; otherwise the click is just
            // logged.
            case 2307413:
                if (listener != null) {
                    if(canSkip()) {
                        listener.onSkip();
                    } else {
                        Logger.info("暂时无法跳过");
                    }
                }
                break;
            default:
                break;
        }
    }
}
