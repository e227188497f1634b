/*
 * Builds a full-screen translucent dialog that shows one fixed notice, chosen by a NoticeType,
 * with one or two gradient buttons that all use the single click listener passed in. The
 * constructor stores the context, listener and message, then buildLayout makes a root layout with
 * a radial dark overlay, centres a rounded card sized from the screen and orientation, and adds
 * the notice text and a button row below it. Each button except the NET_NOT_WIFI continue button
 * gets its own view id. Each build step runs inside catch blocks that swallow exceptions, so a
 * failure leaves a partly built dialog instead of throwing.
 */
package com.nordaza.ads.video.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class VideoDialog extends Dialog {

	/**
	 * Used by dpToPx and ScreenSize, so it must be set before buildLayout runs.
	 */
	private Context context;

	/**
	 * Eight values give the x and y radius for each of the four corners, in raw pixels rather than
	 * dp.
	 */
	private static float[] largeCornerRadii = { 15, 15, 15, 15, 15, 15, 15, 15 };
	private static float[] smallCornerRadii = { 10, 10, 10, 10, 10, 10, 10, 10 };

	/**
	 * Red fills confirm and continue buttons, which get white text; gray fills exit and cancel
	 * buttons, which get the gray text colour.
	 */
	private static int[] redGradientColors = { Color.parseColor("#FFD32F2F"), Color.parseColor("#FFC62828") };
	private static int[] grayGradientColors = { Color.parseColor("#FFE0E0E0"), Color.parseColor("#FFB0BEC5") };

	/**
	 * With both gradient stops at 0.5, the overlay switches sharply from half-transparent black to
	 * opaque black at half the radius instead of blending.
	 */
	private final int[] overlayGradientColors = { Color.parseColor("#88000000"), Color.BLACK };

	private final int textColor = Color.parseColor("#FF616161");

	/**
	 * Passed to the Dialog constructor so the window has no title bar and a see-through
	 * background.
	 */
	private static int themeResId = android.R.style.Theme_Translucent_NoTitleBar;

	/**
	 * Both background helpers do nothing while these are null, so buildLayout assigns each one
	 * before calling its helper.
	 */
	private RelativeLayout rootLayout;
	private RelativeLayout messageLayout;
	private View.OnClickListener clickListener;

	/**
	 * The centre of the radial overlay is half the screen size and its radius is 7/8 of the width.
	 * For example, portrait 1080x1920 gives centre (540, 960) and radius 945, so the hard edge is
	 * at 472.
	 */
	public void applyGradientBackground() {

		ScreenSize screen = ScreenSize.getInstance(context);

		int screenWidth = 0;
		int screenHeight = 0;

		try {
			// If the size cannot be read, both values stay 0.
			screenWidth = Integer.parseInt(Integer.toString(screen.getWidth()));
			screenHeight = Integer.parseInt(Integer.toString(screen.getHeight()));
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// In landscape the centre coordinates are given in swapped order, height/2 then width/2.
		boolean isLandscape = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

		ShapeDrawable overlayDrawable = new ShapeDrawable();

		if (isLandscape) {
			overlayDrawable.getPaint()
					.setShader(new RadialGradient(screenHeight / 2, screenWidth / 2, screenWidth * 7 / 8, overlayGradientColors,
							new float[] { 0.5f, 0.5f }, Shader.TileMode.CLAMP));
		} else {
			overlayDrawable.getPaint()
					.setShader(new RadialGradient(screenWidth / 2, screenHeight / 2, screenWidth * 7 / 8, overlayGradientColors,
							new float[] { 0.5f, 0.5f }, Shader.TileMode.CLAMP));
		}

		if (null != rootLayout) {
			try {
				rootLayout.setBackgroundDrawable(overlayDrawable);
			} catch (Exception e) {
				rootLayout.setBackgroundDrawable(overlayDrawable);
			}
		}
	}

	/**
	 * Only the light fill drawable is set as the card's background. Below API 14 the card keeps no
	 * background at all.
	 */
	private void applyBackground() {
		try {
			// Used as padding on the border layer so the white border shows one dp around the
			// fill.
			int borderWidth = dpToPx(1);
			if (Build.VERSION.SDK_INT >= 14) {
				ShapeDrawable fillDrawable = new ShapeDrawable(new RoundRectShape(largeCornerRadii, null, null));
				fillDrawable.getPaint().setColor(Color.parseColor("#FFE8EAF6"));

				ShapeDrawable borderDrawable = new ShapeDrawable(new RoundRectShape(largeCornerRadii, null, null));
				borderDrawable.getPaint().setColor(Color.WHITE);
				borderDrawable.setPadding(borderWidth, borderWidth, borderWidth, borderWidth);

				ShapeDrawable shadowDrawable = new ShapeDrawable(new RoundRectShape(largeCornerRadii, null, null));
				shadowDrawable.getPaint().setColor(Color.parseColor("#60000000"));
				shadowDrawable.setPadding(0, 0, 0, dpToPx(2));

				Drawable[] layers = new Drawable[3];
				layers[2] = fillDrawable;
				layers[1] = borderDrawable;
				layers[0] = shadowDrawable;
				new LayerDrawable(layers);

				if (messageLayout != null) {
					try {
						messageLayout.setBackgroundDrawable(fillDrawable);
					} catch (Throwable e) {
						messageLayout.setBackgroundDrawable(fillDrawable);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Holds the exit or cancel button in the two-button layout, or the only confirm button
	 * otherwise. Each buildLayout call replaces it.
	 */
	private Button actionButton = null;

	/**
	 * Layout order matters: root first so the overlay has a target, then the card, then text, then
	 * the button row placed below the text by id.
	 */
	private void buildLayout(NoticeType noticeType) {
		try {
			/* Obtain screen dimension */
			ScreenSize screen = ScreenSize.getInstance(context);

			int screenWidth = 0;
			int screenHeight = 0;

			try {
				screenWidth = Integer.parseInt(Integer.toString(screen.getWidth()));
				screenHeight = Integer.parseInt(Integer.toString(screen.getHeight()));
			} catch (Throwable e) {
				e.printStackTrace();
			}

			rootLayout = new RelativeLayout(context);
			applyGradientBackground();
			this.setContentView(rootLayout,
					new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			int messageLayoutWidth = 0;
			int messageLayoutHeight = 0;

			// In portrait the card is 80% of the screen width, so 1080 px gives 864. In landscape
			// it is half the screen height, so 1080 gives 540. The computed height is not applied,
			// and the card wraps its content.
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				messageLayoutWidth = (int) (screenWidth * 0.8);
				messageLayoutHeight = (int) (messageLayoutWidth * 0.8);
			} else {
				messageLayoutWidth = (int) (screenHeight * 0.50);
				messageLayoutHeight = (int) (screenWidth * 0.55);
			}

			messageLayout = new RelativeLayout(context);
			RelativeLayout.LayoutParams messageLayoutParams = new RelativeLayout.LayoutParams(messageLayoutWidth,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			// Centres the card in the root both horizontally and vertically.
			messageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			/* Apply style */
			applyBackground();
			// applyBackground runs first because it needs messageLayout to be non-null.
			rootLayout.addView(messageLayout, messageLayoutParams);

			/* Display instruction text */
			TextView textView = new TextView(context);
			// This id must match the BELOW rule for the button row, or the row would overlap the
			// text.
			textView.setId(1965);
			textView.setTextSize(18);
			textView.setTextColor(textColor);
			// Sets the text width to eleven ems, but the MATCH_PARENT layout width and margins
			// decide the final width.
			textView.setEms(11);
			textView.setLineSpacing(0, 1.5f);

			switch (noticeType) {
			case EXIT_NOTICE:
				// A null message is replaced with an empty string so the text does not begin with
				// the word null.
				if (message == null) {
					message = "";
				}
				textView.setText(message + " \n确定要退出吗？");
				break;
			case NET_UNAVAILABLE:
				textView.setText("您当前无可用网络！\n不能正常播放！");
				break;
			case NET_NOT_WIFI:
				textView.setText("当前网络在非WiFi状态下，播放有流量损耗");
				break;
			case NO_VIDEO_TRY_TOMORROW:
				textView.setText("今天已无可播放视频！\n请明天再试。");
				break;
			case NO_VIDEO_NOW:
				textView.setText("暂时无可播放视频！\n请稍后再试。");
				break;
			case ERROR_LOAD_VIDEO:
				textView.setText("加载视频错误！\n请稍后再试。");
				break;
			case ERROR_DOWNLOAD_APP:
				textView.setText("安装包下载有误\n");
				break;
			case ERROR_PLAYING:
				textView.setText("视频播放时有错误\n");
				break;
			case DOWNLOAD_APP_NOTICE:
				textView.setText("确定要下载吗？\n");
				break;
			default:
				break;
			}

			textView.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// Keeps the text 20 dp from the top and sides of the card.
			textViewParams.topMargin = dpToPx(20);
			textViewParams.leftMargin = dpToPx(20);
			textViewParams.rightMargin = dpToPx(20);
			messageLayout.addView(textView, textViewParams);

			/* Button layout */
			int buttonLayoutPadding = dpToPx(4);
			LinearLayout buttonLayout = new LinearLayout(context);
			buttonLayout.setPadding(buttonLayoutPadding, buttonLayoutPadding, buttonLayoutPadding, buttonLayoutPadding);
			buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
			buttonLayout.setGravity(Gravity.CENTER);

			// NET_NOT_WIFI is matched here, so it gets the two-button exit style. NET_UNAVAILABLE
			// gets the single confirm button of the second branch.
			if (noticeType == NoticeType.EXIT_NOTICE || noticeType == NoticeType.NET_NOT_WIFI
					|| noticeType == NoticeType.DOWNLOAD_APP_NOTICE) {
				// The continue or confirm button is added to the row first, so it sits on the left
				// and the exit or cancel button sits on the right.
				actionButton = new Button(context, null, android.R.attr.buttonStyleInset);

				switch (noticeType) {
				case DOWNLOAD_APP_NOTICE:
					actionButton.setId(1050541);
					actionButton.setText("取消");
					break;

				// EXIT_NOTICE and NET_NOT_WIFI both get this id and the exit label.
				default:
					actionButton.setId(1049773);
					actionButton.setText("退出");
					break;
				}

				actionButton.setTextSize(16);
				actionButton.setTextColor(textColor);
				styleButton(actionButton, grayGradientColors);

				if (clickListener != null) {
					actionButton.setOnClickListener(clickListener);
				}

				Button actionButtonContinue = new Button(context, null, android.R.attr.buttonStyleInset);

				switch (noticeType) {
				case EXIT_NOTICE:
					actionButtonContinue.setId(1050029);
					actionButtonContinue.setText("继续");
					break;

				case DOWNLOAD_APP_NOTICE:
					actionButtonContinue.setId(1050797);
					actionButtonContinue.setText("确定");
					break;

				// Only NET_NOT_WIFI reaches this branch, so its continue button keeps no explicit
				// id.
				default:
					actionButtonContinue.setText("继续");
					break;
				}

				actionButtonContinue.setTextSize(16);
				actionButtonContinue.setTextColor(Color.WHITE);
				styleButton(actionButtonContinue, redGradientColors);

				if (clickListener != null) {
					actionButtonContinue.setOnClickListener(clickListener);
				}

				// 继续/确定按钮布局
				LinearLayout.LayoutParams actionButtonContinueParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(40));
				// This margin is the only spacing between the two buttons.
				actionButtonContinueParams.rightMargin = dpToPx(20);
				actionButtonContinueParams.gravity = Gravity.CENTER;
				actionButtonContinue.setLayoutParams(actionButtonContinueParams);
				buttonLayout.addView(actionButtonContinue);

				// 退出/取消按钮布局
				LinearLayout.LayoutParams actionButtonParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(40));
				actionButtonParams.gravity = Gravity.CENTER;
				actionButton.setLayoutParams(actionButtonParams);
				buttonLayout.addView(actionButton);
			} else if (noticeType == NoticeType.NET_UNAVAILABLE
					|| noticeType == NoticeType.NET_NOT_WIFI || noticeType == NoticeType.NO_VIDEO_TRY_TOMORROW
					|| noticeType == NoticeType.NO_VIDEO_NOW || noticeType == NoticeType.ERROR_LOAD_VIDEO
					|| noticeType == NoticeType.ERROR_DOWNLOAD_APP || noticeType == NoticeType.ERROR_PLAYING) {

				/* 底部按钮 */
				actionButton = new Button(context, null, android.R.attr.buttonStyleInset);
				// This single confirm button uses the same id for every notice type in this
				// branch.
				actionButton.setId(1049005);
				actionButton.setTextSize(16);
				actionButton.setText("确定");
				actionButton.setTextColor(Color.WHITE);
				styleButton(actionButton, redGradientColors);

				if (clickListener != null) {
					actionButton.setOnClickListener(clickListener);
				}

				LinearLayout.LayoutParams actionButtonParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(40));
				actionButtonParams.gravity = Gravity.CENTER;
				actionButton.setLayoutParams(actionButtonParams);
				actionButtonParams.gravity = Gravity.CENTER;

				buttonLayout.setGravity(Gravity.CENTER);
				buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
				buttonLayout.addView(actionButton, actionButtonParams);
			}

			// 按钮布局
			RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// The BELOW rule uses the text view id 1965, with a 10 dp gap.
			buttonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			buttonLayoutParams.addRule(RelativeLayout.BELOW, 1965);
			buttonLayoutParams.topMargin = dpToPx(10);
			/* Apply style */
			messageLayout.setPadding(0, 0, 0, dpToPx(20));
			messageLayout.addView(buttonLayout, buttonLayoutParams);
		} catch (Exception e) {
		}
	}

	private String message = "";

	/**
	 * The theme is applied through super before any field is set, and then the whole layout is
	 * built at once. Any exception is swallowed, so construction never fails.
	 */
	public VideoDialog(Context context, NoticeType noticeType, String message, View.OnClickListener clickListener) {
		super(context, themeResId);
		try {
			this.context = context;
			this.clickListener = clickListener;
			this.message = message;
			buildLayout(noticeType);
		} catch (Exception e) {
		}
	}

	/**
	 * Builds a top-to-bottom linear gradient from the two given colours with 10 px corners, and
	 * adds 20 dp side padding so the label does not touch the rounded edges.
	 */
	public void styleButton(Button button, int[] gradientColors) {
		try {
			GradientDrawable buttonBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
			buttonBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
			buttonBackground.setCornerRadii(smallCornerRadii);

			button.setPadding(dpToPx(20), 0, dpToPx(20), 0);

			try {
				button.setBackgroundDrawable(buttonBackground);
			} catch (Exception e) {
				button.setBackgroundDrawable(buttonBackground);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Converts dp using the display density and truncates the result. For example, 20 dp at
	 * density 2.75 is 55 px, and 1 dp at density 0.75 becomes 0.
	 */
	private int dpToPx(float dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * buildLayout chooses both the message text and the button set from this value.
	 */
	public enum NoticeType {
		EXIT_NOTICE, // 退出提示
		NET_UNAVAILABLE, // 网络不可用
		NET_NOT_WIFI, // 非WIFI
		NO_VIDEO_TRY_TOMORROW, // 重试
		NO_VIDEO_NOW, // 无视频
		ERROR_LOAD_VIDEO, // 加载有误
		ERROR_DOWNLOAD_APP, // 安装包下载有误
		DOWNLOAD_APP_NOTICE, ERROR_PLAYING, // 播放视频时有异常
	}
}
