/*
 * Draws a circular countdown: a grey base ring, a white arc or pie that grows clockwise from the
 * top, and a bold number in the centre showing the remaining amount divided by 1000. start sets
 * the total and the starting progress. It then schedules a java.util.Timer task that adds 1000 to
 * progress every 1000 ms after an 800 ms delay, and stops itself once progress reaches the total.
 * progress and maxProgress are shared between the UI thread and the timer thread. The setters and
 * the task update them under this object's monitor, and postInvalidate requests a redraw from
 * either thread.
 */
package com.nordaza.ads.video.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.nordaza.ads.commonlib.util.AppUtils;

import java.util.Timer;
import java.util.TimerTask;

public class RoundProgressBar extends View {

    private int circleColor;
    private int circleProgressColor;
    private int textColor;
    private float textSize;
    private float roundWidth;
    private int maxProgress; // 最大进度
    private int progress;
    private boolean showText;
    /**
     * 0 draws the ring arc and the countdown text, 1 draws a filled pie slice without text, and
     * any other value draws only the base ring.
     */
    private int progressStyle; // 进度的风格
    private Paint paint;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
        circleColor = Color.GRAY;
        circleProgressColor = Color.WHITE;
        textColor = Color.WHITE;
        textSize = AppUtils.spToPx(context, 10);
        // The stroke width is in raw pixels and is not scaled by density.
        roundWidth = 8;
        // This default applies until start or setMaxProgress replaces it.
        maxProgress = 15;
        showText = true;
        progressStyle = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        /**
         * 画圆圈
         */
        int centre = getWidth() / 2; // 获取圆心的x坐标
        // The radius is set in by half the stroke so the ring stays inside the view. For example,
        // width 100 and stroke 8 give centre 50 and radius 46. Only the width is used, so a view
        // that is not square draws the circle against its top-left square.
        int radius = (int) (centre - roundWidth / 2); // 圆环的半径
        paint.setColor(circleColor); // 设置圆环的颜色
        paint.setStyle(Paint.Style.STROKE); // 设置空心
        paint.setStrokeWidth(roundWidth); // 设置圆环的宽度
        paint.setAntiAlias(true); // 消除锯齿
        canvas.drawCircle(centre, centre, radius, paint); // 画出圆环

        /**
         * 画倒计时
         */
        // 设置两个数字，一个是倒计时的数字，一个是view的宽度，表示居中
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD); // 设置字体
        int remaining = maxProgress - progress;
        // Integer division truncates. For example, remaining 12500 shows 12, and anything under
        // 1000 but above 0 shows 0.
        int duration = remaining / 1000;
        float textWidth = paint.measureText(duration + "");
        if (showText && remaining != 0 && progressStyle == 0) {
            // Putting the baseline half a text size below the centre roughly centres the digits
            // vertically.
            canvas.drawText(duration + "", centre - textWidth / 2, centre + textSize / 2, paint);
        }
        //画进度条
        paint.setStrokeWidth(roundWidth); // 设置圆环的宽度
        paint.setColor(circleProgressColor); // 设置进度的颜色
        RectF oval = new RectF(centre - radius, centre - radius, centre + radius, centre
                + radius);
        switch (progressStyle) {
            case 0:
                paint.setStyle(Paint.Style.STROKE);
                if (maxProgress > 0) {
                    // For example, progress 3000 of 15000 sweeps 360*3000/15000 = 72 degrees. The
                    // maxProgress check avoids division by zero.
                    canvas.drawArc(oval, -90, 360 * progress / maxProgress, false, paint);
                }
                break;
            case 1:
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                // A zero sweep is skipped here because a filled pie would only draw its two radii.
                if (progress != 0 && maxProgress > 0) {
                    canvas.drawArc(oval, -90, 360 * progress / maxProgress, true, paint);
                }
                break;
            default:
                break;
        }
    }

    /**
     * This does not request a redraw, so the new maximum shows on the next draw.
     */
    public synchronized void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    /**
     * Only values above the maximum are clamped, so a negative value is stored as given.
     */
    public synchronized void setProgress(int progress) {
        if (progress > maxProgress) {
            progress = maxProgress;
        }
        this.progress = progress;
        postInvalidate();
    }

    public synchronized int getProgress() {
        return progress;
    }

    private synchronized void updateProgress(int progress) {
        if (progress < 0) {
            // Negative values throw here, unlike in setProgress.
            throw new IllegalArgumentException("progress not less than 0");
        }
        if (progress > maxProgress) {
            progress = maxProgress;
        }
        if (progress <= maxProgress) {
            this.progress = progress;
            postInvalidate();
        }

    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    public void setCircleProgressColor(int circleProgressColor) {
        this.circleProgressColor = circleProgressColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setRoundWidth(float roundWidth) {
        this.roundWidth = roundWidth;
    }


    private Timer timer;
    private TimerTask progressTask;
    private boolean running = false;

    /**
     * Example: start(3000, 15000) sets max 15000 and progress 3000, draws 72 degrees with 12 in
     * the centre, then reaches 4000 after 800 ms and adds 1000 each second until it reaches 15000.
     */
    public void start(int progress, int total) {
        if (progress < 0) {
            // A negative progress forces total to 0, so no timer is scheduled.
            total = 0;
        }

        if (progress > total) {
            progress = total;
        }

        // Cancels any earlier timer so that two tasks never add to the same progress.
        reset();

        // setProgress clamps against the max, so the new total is set first. The value was
        // already clamped to total above.
        setMaxProgress(total);
        setProgress(progress);

        if (total > 0) {
            if (timer == null) {
                // reset has just cleared timer, so a new Timer is always created here; a cancelled
                // Timer cannot schedule new tasks.
                timer = new Timer();
            }

            if (progressTask == null) {
                progressTask = new ProgressTask();
            }

            running = true;
            // First tick after 800 ms, then every 1000 ms, on the timer's background thread.
            timer.schedule(progressTask, 800, 1000);
        }

        // Only INVISIBLE is switched to VISIBLE; a GONE view stays GONE.
        if (getVisibility() == View.INVISIBLE) {
            setVisibility(View.VISIBLE);
        }
    }

    public void reset() {
        //cancel existing task first
        stopTimer();
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Runs on the Timer thread, which is why updateProgress uses postInvalidate instead of
     * invalidate.
     */
    private class ProgressTask extends TimerTask {
        @Override
        public void run() {
            synchronized (RoundProgressBar.this) {
                progress += 1000;
                //update progress bar
                updateProgress(progress);
            }
            //cancel task if finished
            if (progress >= maxProgress) {
                // Stops the task once progress has reached the clamped maximum. Because the timer
                // thread calls stopTimer itself, this run finishes but no further runs happen.
                stopTimer();
            }
        }
    }

    /**
     * Each step checks for null first, so repeated calls do nothing beyond clearing running.
     */
    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
        running = false;
    }
}
