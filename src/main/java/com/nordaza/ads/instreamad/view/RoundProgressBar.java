/*
 * Draws a circular countdown: a grey ring, a progress arc that starts at twelve o'clock, and, in
 * hollow style, the whole seconds left. Progress and max are counted in milliseconds. start() sets
 * the max and the starting progress, then a Timer adds 1000 once a second after an initial 800 ms
 * delay. The timer cancels itself once progress reaches the max.
 */
package com.nordaza.ads.instreamad.view;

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

/**
 * 圆形进度条控件
 */

public class RoundProgressBar extends View {

	private Paint paint;

	/**
	 * 圆形的颜色
	 */
	private int circleColor;

	/**
	 * 圆环的颜色
	 */
	private int progressColor;

	/**
	 * 中间倒计时文字的颜色
	 */
	private int textColor;

	/**
	 * 中间倒计时文字的大小
	 */
	private float textSize;

	/**
	 * 圆环的宽度
	 */
	private float roundWidth;
	
	/**
	 * 最大进度
	 */
	private int maxProgress;
	/**
	 * 当前进度
	 */
	private int progress;
	/**
	 * 是否显示中间的进度
	 */
	private boolean showText;
	/**
	 * 设置进度的风格，0为空心，1为实心
	 */
	private int style;
	/**
	 * 控制进度的timer
	 */
	private Timer timer;
	/**
	 * 运行倒数
	 */
	private TimerTask timerTask;

	/**
	 * 倒数是否正在运行
	 */
	private boolean running = false;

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
		progressColor = Color.WHITE;
		textColor = Color.WHITE;// 字体颜色
		textSize = AppUtils.spToPx(context, 10);// 字体大小
		roundWidth = 8;// 圆环的宽度
		maxProgress = 15;
		showText = true;
		style = 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int centerX = this.getWidth() / 2; // 获取圆心的x坐标
		// Half the stroke is taken off so the ring stays inside the view; width 100 and roundWidth
		// 8 give centre 50 and radius 46. The vertical centre also uses the width, so the ring is
		// centred only in a square view.
		int radius = (int) (centerX - roundWidth / 2); // 圆环的半径

		// 画外圆圈
		paint.setColor(circleColor); // 设置圆环的颜色
		paint.setStyle(Paint.Style.STROKE); // 设置空心
		paint.setStrokeWidth(roundWidth); // 设置圆环的宽度
		paint.setAntiAlias(true); // 消除锯齿
		canvas.drawCircle(centerX, centerX, radius, paint); // 画出圆环

		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0);
		paint.setColor(textColor);
		paint.setTextSize(textSize);
		paint.setTypeface(Typeface.DEFAULT_BOLD); // 设置字体
		int gab = maxProgress - progress;
		// Integer division drops fractions, so 9500 ms remaining shows as 9.
		int secondsLeft = gab / 1000;
		float textWidth = paint.measureText(secondsLeft + "");

		// 画出倒计时字符
		if (showText && gab != 0 && style == 0) {
			canvas.drawText(secondsLeft + "", centerX - textWidth / 2,
					centerX + textSize / 2, paint);
		}

		paint.setStrokeWidth(roundWidth); // 设置圆环的宽度
		paint.setColor(progressColor); // 设置进度的颜色
		RectF oval = new RectF(centerX - radius, centerX - radius, centerX
				+ radius, centerX + radius); // 用于定义的圆弧的形状和大小的界限

		switch (style) {
		case 0: {
			paint.setStyle(Paint.Style.STROKE);
			if (maxProgress > 0) {
				// 360 * progress is computed in int before the division, so the sweep is whole
				// degrees; progress 5000 of 15000 gives 120 degrees.
				canvas.drawArc(oval, -90, 360 * progress / maxProgress, false,
						paint); // 根据进度画圆弧
			}
			break;
		}
		case 1: {
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			// A zero sweep is skipped in filled style because a wedge drawn through the centre
			// would still show as a line.
			if (progress != 0 && maxProgress > 0) {
				canvas.drawArc(oval, -90, 360 * progress / maxProgress, true,
						paint); // 根据进度画圆弧
			}
			break;
		}
		}
	}

	public synchronized void setMaxProgress(int maxProgress) {
		this.maxProgress = maxProgress;
	}

	public synchronized void setProgress(int progress) {
		if (progress > maxProgress) {
			progress = maxProgress;
		}
		this.progress = progress;
		// postInvalidate is used because the timer thread calls into this code, not only the UI
		// thread.
		postInvalidate();
	}

	public synchronized int getProgress() {
		return progress;
	}

	private synchronized void updateProgress(int progress) {
		if (progress < 0) {
			// Unlike setProgress, negative values are rejected here rather than stored.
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
		this.progressColor = circleProgressColor;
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

	/**
	 * 开始倒数
	 */
	public void start(int countdown, int maxProgress) {
		if (countdown < 0) {
			maxProgress = 0;
		}
		// The starting progress is capped at the max; start(20000, 15000) begins at 15000 and
		// shows no text.
		if (countdown > maxProgress) {
			countdown = maxProgress;
		}
		// Any running countdown is cancelled first, so two timers never tick at once.
		stop();
		setMaxProgress(maxProgress);
		setProgress(countdown);
		if (maxProgress > 0) {
			if (timer == null) {
				timer = new Timer();
			}

			if (timerTask == null) {
				timerTask = new ProgressTask();
			}

			running = true;
			// With start(3000, 15000) the ticks fall at 0.8 s, 1.8 s and so on, and the twelfth
			// tick reaches 15000 and stops the timer.
			timer.schedule(timerTask, 800, 1000);
		}

		// Only INVISIBLE is undone; a view set to GONE stays hidden.
		if (getVisibility() == INVISIBLE) {
			setVisibility(VISIBLE);
		}
	}

	public void stop() {
		cancelTimers();
	}

	private class ProgressTask extends TimerTask {

		@Override
		public void run() {
			synchronized (RoundProgressBar.this) {
				// The increment and the clamp happen under the view's lock, so they cannot
				// interleave with setProgress or setMaxProgress.
				progress += 1000;
				updateProgress(progress);
			}
			if (progress >= maxProgress) {
				cancelTimers();
			}
		}
	}

	/***
	 * 取消所有的Timer
	 */
	public void cancelTimers() {
		if (timer != null) {
			timer.cancel();
			// A cancelled Timer or TimerTask cannot be scheduled again, so both are cleared and
			// start() creates new ones.
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		running = false;
	}
}
