package com.nordaza.ads.instreamad.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.RelativeLayout;

import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.instreamad.core.VideoController;
import com.nordaza.ads.instreamad.listener.VideoClickListener;

/**
 * 广告视图
 */
public class ShowAdView extends RelativeLayout {

	/**
	 * playView and shotView both fill the layout. playVideo makes the player visible and hides the
	 * shot view.
	 */
	private VideoPlayView playView = null;
	private VideoShot shotView = null;
	private Bitmap videoPicture = null;
	private Context context = null;

	public ShowAdView(Context context) {
		super(context);
		this.context = context;
		this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		initViews();
	}

	// 初始化视图
	private void initViews() {

		// 视频播放器
		playView = new VideoPlayView(context);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		params.addRule(CENTER_IN_PARENT);
		addView(playView, params);
		playView.setVisibility(INVISIBLE);

		// 截屏
		shotView = new VideoShot(context);
		LayoutParams params1 = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// -1 is RelativeLayout.TRUE, so this matches the one-argument addRule above.
		params1.addRule(CENTER_IN_PARENT, -1);
		addView(shotView, params1);
		shotView.setVisibility(GONE);

	}

	/**
	 * 返回视频播放View
	 */
	public VideoPlayView getVideoPlayView() {
		return playView;
	}

	/**
	 * 播放视频
	 * 
	 * @param videoPath
	 *            视频路径
	 */
	public void playVideo(String videoPath) {
		Logger.info("开始播放视频" + videoPath);
		playView.playVideo(videoPath);
		playView.setVisibility(VISIBLE);
		shotView.setVisibility(GONE);
	}

	/**
	 * 设置播放结果监听
	 */
	public void setListeners(VideoController core) {
		// The same VideoController receives both error and completion callbacks.
		playView.setOnErrorListener(core);
		playView.setOnCompleteListener(core);
	}

	public void setVideoViewClickListener(VideoClickListener lis) {
		playView.setVideoViewClickListener(lis);
	}

	/**
	 * 隐藏进度条
	 */
	public void hideProgress() {
		playView.hideProgress();
	}

	/**
	 * 用于恢复播放
	 */
	public void resumeVideo() {
		playView.resumeVideo();
	}

	public void pauseVideo() {
		playView.pauseVideo();
	}

	public Bitmap getVideoPicture() {
		return videoPicture;
	}

	public void setVideoPicture(Bitmap videoPicture) {

		// A null bitmap is ignored and the previous picture stays.
		if (videoPicture != null) {
			this.videoPicture = videoPicture;
			BitmapDrawable drawable = new BitmapDrawable(context.getResources(),
					videoPicture);
			shotView.setImageDrawable(drawable);
		}
	}

	public void recordPlayTime() {
		// 0 makes the player's current position the one recorded.
		playView.recordPlayTime(0);
	}

}
