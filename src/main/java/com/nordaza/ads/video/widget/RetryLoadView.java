/*
 * Full-screen retry panel with a grey background, a centred notice text and a red gradient retry
 * button near the bottom. The constructor builds the panel in a fixed order: its own layout first,
 * then the notice, then the button. A click on the button goes to the VideoViewListener set
 * through setOnVideoViewListener and is dropped while none is set. setNoticeText fills the notice
 * text.
 */
package com.nordaza.ads.video.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordaza.ads.video.core.VideoViewListener;

public class RetryLoadView extends RelativeLayout {
	/**
	 * Fixed ID given to the retry button so that the notice view's RelativeLayout rule can place
	 * the notice above it.
	 */
	final int buttonId = 5638;
	private TextView noticeView;
	Context context;
	VideoViewListener listener;

	public RetryLoadView(Context context) {
		super(context);
		this.context = context;
		initView();
		addNoticeView();
		// The notice is added before the button, but its ABOVE rule points to the button by ID,
		// and RelativeLayout resolves rules at layout time, so the order still works.
		addRetryButton();
	}

	private void initView() {
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		setLayoutParams(params);
		setBackgroundColor(Color.parseColor("#CBCBDA"));
	}

	private void addRetryButton() {
		int[] colors = { Color.parseColor("#E02926"),
				Color.parseColor("#C81C1F") };
		Button button = new Button(context);
		button.setText("重试");
		button.setId(buttonId);
		button.setTextSize(16);
		button.setTextColor(0xffffffff);
		applyGradientBackground(button, colors);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks are ignored until a listener is set.
				if (listener != null) {
					listener.onRetryClick();
				}
			}
		});
		LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(
				dpToPx(24), dpToPx(40));
		buttonLp.bottomMargin = dpToPx(20);
		button.setLayoutParams(buttonLp);

		RelativeLayout.LayoutParams lp = new LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Places the button at the bottom centre, 30 dp above the bottom edge.
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.bottomMargin = dpToPx(30);
		addView(button, lp);
	}

	private void addNoticeView() {
		int textColor = Color.parseColor("#646472");
		noticeView = new TextView(context);
		noticeView.setTextSize(18);
		noticeView.setTextColor(textColor);
		// Limits the notice to about 11 ems wide, so longer text wraps into centred lines with
		// 1.5x line spacing.
		noticeView.setEms(11);
		noticeView.setLineSpacing(0, 1.5f);
		noticeView.setGravity(Gravity.CENTER);
		int padding = dpToPx(4);
		noticeView.setPadding(padding, padding, padding, padding);
		noticeView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = dpToPx(30);
		lp.bottomMargin = dpToPx(20);
		// ALIGN_PARENT_TOP together with ABOVE stretches the notice between the panel's top and
		// the retry button, inside the margins.
		lp.addRule(RelativeLayout.ABOVE, buttonId);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		addView(noticeView, lp);
	}

	public void applyGradientBackground(Button btn, int[] colors) {
		try {
			// Eight values give an x and y radius for each of the four corners, all 10 in raw
			// pixels, not dp.
			float[] roundRadius = { 10, 10, 10, 10, 10, 10, 10, 10 };
			GradientDrawable gd = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, colors);
			gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
			gd.setCornerRadii(roundRadius);
			btn.setPadding(dpToPx(40), 0, dpToPx(40), 0);
			// setBackground exists only from API 16, so older devices use the deprecated
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= 16) {
				btn.setBackground(gd);
			} else {
				btn.setBackgroundDrawable(gd);
			}
		} catch (Exception e) {

		}
	}

	private int dpToPx(float dp) {
		// The result is truncated to an int. For example, 30 dp at density 1.5 gives 45 px, and 4
		// dp at density 1.33 gives 5.32, which becomes 5 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}

	public void setOnVideoViewListener(VideoViewListener listener) {
		this.listener = listener;
	}

	public void setNoticeText(String text) {
		// The constructor always creates noticeView, so the check only matters if this is called
		// during construction.
		if (noticeView != null) {
			noticeView.setText(text);
		}
	}
}
