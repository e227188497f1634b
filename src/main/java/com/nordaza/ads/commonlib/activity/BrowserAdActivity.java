/*
 * Full-screen in-app browser that shows the page at the static url in a WebView under a white
 * toolbar with back, title and close controls. Callers set url and closeListener before starting
 * it. The listener is told when the user taps close, presses back, or when a link is handed to
 * another app, and it is cleared in onDestroy. Links that start with http and don't end in .apk
 * stay in the WebView; all others open through an ACTION_VIEW intent and the activity finishes.
 */
package com.nordaza.ads.commonlib.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordaza.ads.commonlib.callback.CloseListener;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.BitmapLoader;
import com.nordaza.ads.commonlib.util.LogUtil;

public class BrowserAdActivity extends Activity {

	private WebView webView = null;
	/**
	 * Static and read only once in onCreate, so it must be set before the activity starts;
	 * changing it later does not reload the page.
	 */
	public static String url = "";
	private LinearLayout rootLayout = null;
	private RelativeLayout toolbar = null;
	private ImageView backButton = null;
	private ImageView closeButton = null;
	private TextView titleView = null;
	/**
	 * Static, so it outlives an instance; onDestroy sets it to null, so it must be set again
	 * before each launch.
	 */
	public static CloseListener closeListener = null;

	/**
	 * Button edge in dp, turned into pixels with dpToPx; with the 10 dp padding on each side, 10
	 * dp is left for the icon.
	 */
	private final int buttonSize = 30;
	private Context activityContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activityContext = this;
		// requestWindowFeature must run before setContentView, which is why the content is set
		// only at the end of onCreate.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		rootLayout = new LinearLayout(getApplicationContext());
		rootLayout.setOrientation(LinearLayout.VERTICAL);

		toolbar = new RelativeLayout(getApplicationContext());

		int padding = AppUtils.dpToPx(AppUtils.appContext, 10);
		toolbar.setBackgroundColor(Color.WHITE);
		rootLayout.addView(toolbar, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// back button
		backButton = new ImageView(AppUtils.appContext);
		Bitmap bitmap = BitmapLoader.loadAssetBitmap(this, "mob_back");
		BitmapDrawable drawable = new BitmapDrawable(bitmap);
		backButton.setImageDrawable(drawable);
		backButton.setPadding(padding, padding, padding, padding);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				AppUtils.dpToPx(AppUtils.appContext, buttonSize),
				AppUtils.dpToPx(AppUtils.appContext, buttonSize));
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		toolbar.addView(backButton, params);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The null check covers clicks after onDestroy has cleared the field.
				if (webView != null) {
					webView.goBack();
				}
			}
		});

		// close button
		closeButton = new ImageView(AppUtils.appContext);
		bitmap = BitmapLoader.loadAssetBitmap(this, "mob_close");
		drawable = new BitmapDrawable(bitmap);
		closeButton.setImageDrawable(drawable);
		closeButton.setPadding(padding, padding, padding, padding);
		closeButton.setScaleType(ImageView.ScaleType.CENTER_CROP);

		params = new RelativeLayout.LayoutParams(AppUtils.dpToPx(AppUtils.appContext, buttonSize),
				AppUtils.dpToPx(AppUtils.appContext, buttonSize));
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		toolbar.addView(closeButton, params);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The activity is asked to finish first, then the listener is told about the
				// close.
				finish();
				if (closeListener != null) {
					closeListener.onClose();
				}
			}
		});

		// title
		titleView = new TextView(AppUtils.appContext);
		titleView.setTextColor(0xff030303);

		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		toolbar.addView(titleView, params);

		webView = new WebView(getApplicationContext());
		configureWebView(webView);
		rootLayout.addView(webView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		webView.loadUrl(url);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				titleView.setText(title);
			}
		});

		// Hidden at first because there is no history yet; onPageFinished shows it once canGoBack
		// is true.
		backButton.setVisibility(View.INVISIBLE);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// For example a page ending in .html stays here, while a link ending in .apk, or a
				// tel: link, goes to openExternalUrl; returning true stops the WebView from
				// loading it itself.
				if (url.startsWith("http") && !url.endsWith(".apk")) {
					LogUtil.info("shouldOverrideUrlLoading  " + url);
					return false;
				} else {
					LogUtil.info("shouldOverrideUrlLoading   openNativeIntent:" + url);
					openExternalUrl(url);
					return true;
				}
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Cancelling makes the WebView stop loading a page whose certificate check failed
				// instead of showing it.
				handler.cancel();
				LogUtil.error("onReceivedSslError:" + error.toString() + ", code:" + error.getPrimaryError());
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Checked after each page load, so the back button shows only while there is
				// history to return to.
				backButton.setVisibility(webView.canGoBack() ? View.VISIBLE : View.INVISIBLE);
			}
		});

		setContentView(rootLayout);
	}

	private void configureWebView(WebView webView) {
		if (webView == null) {
			return;
		}

        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);

		// setMediaPlaybackRequiresUserGesture exists from API 17, hence the check; false lets
		// media start without a tap.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		}

		// Mixed content modes exist from API 21; ALWAYS_ALLOW lets an https page load http
		// resources.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			// The WebView is removed from its parent before destroy, and the field is nulled so
			// the back button handler does nothing afterwards.
			ViewParent parent = webView.getParent();
			if (parent != null) {
				((ViewGroup) parent).removeView(webView);
			}

			webView.destroy();
			webView = null;
		}

		closeListener = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes the activity rather than stepping back through web history;
		// the listener is then notified.
		super.onBackPressed();
		if (closeListener != null) {
			closeListener.onClose();
		}
	}

	private void openExternalUrl(String urlString) {
		// The listener is told first, so it hears of the close even if no app can open the URI.
		if (closeListener != null) {
			closeListener.onClose();
		}

		Uri uri = Uri.parse(urlString);
		try {
			LogUtil.info("launch_url " + uri);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Exception e) {
			// If the launch fails, for example because no app handles the URI, the user sees a
			// toast instead of a crash.
			e.printStackTrace();
			AppUtils.showToast(activityContext, "Open Error");
		}

		// Runs whether or not the launch succeeded.
		finish();
	}

}
