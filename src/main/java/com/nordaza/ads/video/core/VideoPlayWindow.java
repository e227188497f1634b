/*
 * Builds an ad player surface as a RelativeLayout: a full-size video view plus close, skip text,
 * progress ring, scale, download, sound and logo controls, with clicks and preparation reported to
 * a VideoWindowListener. Each init method places its control from isFullScreen and downloadState
 * as they stand when it runs. For that reason the two layout switches set those flags first, then
 * remove and rebuild the affected buttons. Once playback is prepared, a one-second Timer on a
 * background thread decides whether the skip label may show and posts it to the UI thread. Pausing
 * saves the position and sets seekPending; resumeVideo seeks there, and onSeekComplete restarts
 * playback, progress and the timer.
 */
package com.nordaza.ads.video.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.instreamad.view.SFVideoView;
import com.nordaza.ads.commonlib.util.BitmapLoader;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.request.VideoAdBean;
import com.nordaza.ads.video.api.VideoAdService;
import com.nordaza.ads.video.widget.BiddingXImageView;
import com.nordaza.ads.video.widget.DownloadButton;
import com.nordaza.ads.video.widget.RoundProgressBar;
import com.nordaza.ads.video.widget.ScaleButton;
import com.nordaza.ads.video.widget.SoundWidget;

import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayWindow extends RelativeLayout implements OnPreparedListener,OnSeekCompleteListener,OnClickListener,OnTouchListener{

	/**
	 * The ids let onClick tell the controls apart and let RelativeLayout rules such as LEFT_OF
	 * refer to sibling views; they only need to be unique within this layout.
	 */
	private final int videoViewId = 1;//视频view
	private final int skipTextId = 2;//跳过广告view
	private final int scaleButtonId = 3;//放大view
	private final int downloadButtonId = 4;//下载view
	private final int progressBarId = 85;//进圈圈view
	private final int soundWidgetId = 6;//静音view
	private final int closeButtonId = 1001;//关闭广告view	
	private final int biddingImageId = 7;//竞价图片
	private final float radius = 8;
	private VideoView videoView = null;//视频层
	private SoundWidget soundWidget = null;//静音控件
	private ScaleButton scaleButton = null;
	private DownloadButton downloadButton = null;//下载按钮
	/**
	 * Static, so every window shares the last label written by any timer; it stays empty until the
	 * skip condition is met.
	 */
	private static String skipText = "";
	private TextView skipTextView = null;
	private RoundProgressBar progressBar = null;
	private ImageView closeButton = null;
	private BiddingXImageView biddingImage = null;//竞价图片
	private final float width = 23.0f;//23dp
	private boolean isFullScreen = false;//是否全屏
	private Context context;
	private int downloadState = 0;//0:显示下载按钮 4:隐藏下载按钮
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * isFullScreen is still false here, so every control is built in its windowed position. The
	 * close button exists only when VideoAdService.isCloseVideoEnable is set, which is why later
	 * code checks closeButton for null. Scale, download, progress and sound controls all start
	 * invisible.
	 */
	public VideoPlayWindow(Context context) {
		super(context);
		this.context = context;
		initVideoView(context);
		if(VideoAdService.isCloseVideoEnable){//关闭按钮
			initCloseButton(context);
		}
		initScaleButton(context);
		if(scaleButton!=null){//放大按钮
			scaleButton.setVisibility(View.INVISIBLE);
		}
		initDownloadButton(context);
		if(downloadButton!= null) {
			downloadButton.setVisibility(View.INVISIBLE);
		}
		initProgressLayout(context);
		if(progressBar!=null){//圆圈
			progressBar.setVisibility(View.INVISIBLE);
		}
		initSoundWidget(context);
		if(soundWidget!=null){//静音
			soundWidget.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * 
	 * 视频层
	 * @param context
	 */
	private void initVideoView(Context context){
		// 设置视频控件
		videoView = new SFVideoView(context);
		videoView.setId(videoViewId);
		RelativeLayout.LayoutParams lp = null;
		// 获得视频控件的布局参数，设置为居中显示
		lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		addView(videoView,lp);
		videoView.setOnTouchListener(this);
		videoView.setOnPreparedListener(this);
	}



	private void initSoundWidget(Context context){
		LayoutParams lp = null;
		soundWidget = new SoundWidget(context);
		soundWidget.setId(soundWidgetId);
		// The widget box is 23dp square; at density 2.0, dpToPx turns this into 46 px, truncating
		// any fraction.
		int dp24 = dpToPx(context,width);
		lp = new LayoutParams(dp24,dp24);
		soundWidget.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		soundWidget.setMaxHeight(dp24);
		soundWidget.setMaxWidth(dp24);
		soundWidget.setScaleType(ScaleType.CENTER_CROP);
		soundWidget.setAdjustViewBounds(true);

		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// In full screen the widget sits left of the download button with a 16dp gap, or at the
		// right edge when the download button is hidden (state 4). In windowed mode it is GONE.
		if(isFullScreen){
			if(downloadState == 0){
				lp.addRule(RelativeLayout.LEFT_OF,downloadButtonId);
				lp.rightMargin = dpToPx(context,16);
			} else {
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				lp.rightMargin = dpToPx(context,8);
			}
		}else{
			soundWidget.setVisibility(View.GONE);
		}
		lp.bottomMargin = dpToPx(context,8);
		addView(soundWidget,lp);
	}

	private void initCloseButton(Context context){
		RelativeLayout.LayoutParams lp = null;
		closeButton = new ImageView(context);
		closeButton.setId(closeButtonId);
		Bitmap closeBitmap = BitmapLoader.getBitmap(context, "v_close.png");
		closeButton.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// 10dp of padding on each side around an image capped at 19dp fills the 39dp box exactly:
		// 10 + 19 + 10 = 39.
		int dp0 = dpToPx(context,10);
		closeButton.setPadding(dp0,dp0,dp0,dp0);
		closeButton.setScaleType(ScaleType.CENTER_CROP);
		closeButton.setAdjustViewBounds(true);
		closeButton.setVisibility(View.INVISIBLE);

		closeButton.setImageBitmap(closeBitmap);
		int dp10 = dpToPx(context,19);
		closeButton.setMaxHeight(dp10);
		closeButton.setMaxWidth(dp10);
		int dp20 = dpToPx(context,39);
		lp = new RelativeLayout.LayoutParams(dp20,dp20);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		addView(closeButton,lp);
		closeButton.setOnClickListener(this);
	}

	/**
	 * 放大按钮
	 * @param context
	 */
	private void initScaleButton(Context context){
		LayoutParams lp = null;
		scaleButton = new ScaleButton(context);
		scaleButton.setId(scaleButtonId);
		int dp20 = dpToPx(context,width);
		lp = new RelativeLayout.LayoutParams(dp20,dp20);
		scaleButton.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		scaleButton.setScaleType(ScaleType.CENTER_CROP);
		scaleButton.setAdjustViewBounds(true);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		int dp8 = dpToPx(context,8);
		lp.bottomMargin = dp8;
		// In full screen the button chains left of the sound widget and shows the shrink icon; in
		// windowed mode it takes the bottom-right corner with the enlarge icon.
		if(isFullScreen){
			lp.addRule(RelativeLayout.LEFT_OF,soundWidgetId);
			int dp16 = dpToPx(context,16);
			lp.rightMargin = dp16;
			scaleButton.setImageBitmap(BitmapLoader.getBitmap(this.context, "v_scalemini.png"));
		}else{
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.rightMargin = dp8;
			scaleButton.setImageBitmap(BitmapLoader.getBitmap(this.context, "v_scale.png"));
		}

		addView(scaleButton,lp);
		scaleButton.setOnClickListener(this);
	}

	/**
	 * 竞价图片
	 * @param context
	 */
	private void initBiddingImage(Context context){
		// Needs setVideoAdBean first; with no bean, no logo URL or position 9, nothing is shown.
		if(videoAdBean == null){
			return;
		}
		// 9 表示不显示竞价图片
		if(videoAdBean.logoPosition == 9 || TextUtils.isEmpty(videoAdBean.logoUrl)){
			return;
		}

		// An existing logo view is reused: its bitmap is reloaded and it is made visible again,
		// since switchToDefaultLayout only hides it.
		if(biddingImage != null){
			// The file is looked up by the URL's hashCode, so one URL always maps to the same
			// name; a negative hash gives a name such as "-42.png".
			String fileName = videoAdBean.logoUrl.hashCode()+".png";
			Bitmap bitmap = BitmapLoader.loadBitmapInDir(this.context,FileUtils.getVideoRootPath(),fileName);
			biddingImage.setImageBitmap(bitmap);
			biddingImage.setVisibility(VISIBLE);
			return;
		}

		biddingImage = null;
		biddingImage = new BiddingXImageView(context);
		biddingImage.setId(biddingImageId);
		int dp20 = dpToPx(context,46);
		int dp16 = dpToPx(context,16);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		biddingImage.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		biddingImage.setScaleType(ScaleType.CENTER_CROP);
		biddingImage.setMaxWidth(dp20);
		biddingImage.setMaxHeight(dp16);
		biddingImage.setAdjustViewBounds(true);
		// Positions 0 to 3 pick a corner; any other value adds no rule, so the image falls at the
		// layout's top-left.
		if(videoAdBean.logoPosition == 2){//左下
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		} else if(videoAdBean.logoPosition == 3){//左上
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		} else if(videoAdBean.logoPosition == 0){//右上
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		} else if(videoAdBean.logoPosition == 1){//右下
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}

		int dp0 = dpToPx(context,0);
		lp.leftMargin = dp0;
		lp.bottomMargin = dp0;

		if(videoAdBean != null) {
			String fileName = videoAdBean.logoUrl.hashCode()+".png";
			Bitmap bitmap = BitmapLoader.loadBitmapInDir(this.context,FileUtils.getVideoRootPath(),fileName);
			biddingImage.setImageBitmap(bitmap);
		}
		addView(biddingImage,lp);
		if(videoAdBean.logoPosition != 9){
			biddingImage.setVisibility(View.VISIBLE);
		}
	}

	private void initDownloadButton(Context context){
		LayoutParams lp = null;
		downloadButton = new DownloadButton(context);
		downloadButton.setId(downloadButtonId);
		int dp23 = AppUtils.dpToPx(context,width);
		lp = new RelativeLayout.LayoutParams(dp23,dp23);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		int dp8 = dpToPx(context,8);
		lp.bottomMargin = dp8;
		// Full screen moves the button to the bottom-right corner, the anchor the sound and scale
		// controls chain from; in windowed mode it sits bottom-left.
		if(isFullScreen){
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.rightMargin = dpToPx(context,8);
		} else {
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.leftMargin = dp8;
		}
		addView(downloadButton,lp);
		downloadButton.setOnClickListener(this);
	}

	/**
	 * 加载进度条
	 *
	 * @param context
	 */
	private void initProgressLayout(Context context) {
		int dp4 = dpToPx(context,4);
		// A LinearLayout keeps the skip text and the 28dp progress ring side by side, text first,
		// as one block pinned to the top-right corner.
		LinearLayout linearLayout = new LinearLayout(context);
		LinearLayout.LayoutParams lp = null;
		skipTextView = null;
		skipTextView = new TextView(context);
		skipTextView.setTextColor(Color.WHITE);
		skipTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		skipTextView.setPadding(dp4, dp4, dp4, dp4);
		skipTextView.setId(skipTextId);
		lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		skipTextView.setOnClickListener(this);

		lp.topMargin = dpToPx(context,4);
		lp.rightMargin = dpToPx(context,4);
		linearLayout.addView(skipTextView,lp);
		lp = new LinearLayout.LayoutParams(
				AppUtils.dpToPx(context,28),
				AppUtils.dpToPx(context,28));
		progressBar = null;
		progressBar = new RoundProgressBar(context); // 创建圆圈
		progressBar.setId(progressBarId);
		linearLayout.addView(progressBar,lp);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		int dp8 = dpToPx(context,8);
		lp.rightMargin = dp8;
		lp.topMargin = dp8;
		addView(linearLayout,lp2);
	}
	
	/**
	 * 播放视频
	 * @param path 视频路径
	 */
	public void playVideo(String path){
		// Resets savedPosition, so showControls will start the progress ring again for the new
		// clip.
		videoView.setVideoPath(path);
		savedPosition=0;
		videoView.start();
	}

	/**
	 * 从暂停处恢复播放 请求onPrepared()完成调用
	 */
	public void resumeVideo(){
		LogUtil.info("startVideo "+savedPosition);
		// Only seeks; playback restarts in onSeekComplete, and only if pauseVideo set seekPending.
		// After suspendVideo the seek leaves the video paused.
		videoView.seekTo(savedPosition);
	}
	
	/**
	 * 设置完成回调函数
	 * @param listener
	 */
	public void setOnCompleteListener(OnCompletionListener listener){
		videoView.setOnCompletionListener(listener);
	}
	/**
	 * 设置异常回调函数
	 * @param listener
	 */
	public void setOnErrorListener(OnErrorListener listener){
		videoView.setOnErrorListener(listener);
	}
	/**
	 * 隐藏播放器上的控制
	 */
	public void hideControls(){
		if(closeButton!=null){
			closeButton.setVisibility(View.INVISIBLE);	
		}
		skipTextView.setVisibility(View.INVISIBLE);
		scaleButton.setVisibility(View.INVISIBLE);	
		progressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * 显示播放器上的控制
	 */
	public void showControls(){
		if(closeButton!=null){
			closeButton.setVisibility(View.VISIBLE);	
		}
		skipTextView.setVisibility(View.VISIBLE);
		skipTextView.setOnClickListener(this);
		scaleButton.setVisibility(View.VISIBLE);	
		// The ring starts from the current position only when it is not already running and no
		// pause position has been saved since playVideo.
		if(!progressBar.isRunning() && savedPosition==0){
			progressBar.start(videoView.getCurrentPosition(), getVideoDuration());
			progressBar.setVisibility(View.VISIBLE);	
		}
	}

	public int getRemainTime(){
		int duration = videoView.getDuration();
		int currentPosition = videoView.getCurrentPosition();

		// Both values are milliseconds: duration 15000 and position 4000 give 11000.
		return duration-currentPosition;
	}

	private int getVideoDuration(){
		return videoView.getDuration();
	}

	/**
	 * 获取当前播放到多少秒了
	 * @return
	 */
	public float getCurPlayTimeBySeconds(){
		// The integer division happens before the float conversion, so 4500 ms gives 4.0, not 4.5.
		return videoView.getCurrentPosition()/1000;
	}
	
	private VideoWindowListener videoListener = null;

	/**
	 * 设置用户点击事件回调
	 * @param listener
	 */
	public void setVideoViewClickListener(VideoWindowListener videoListener){
		this.videoListener = videoListener;
	}
	
    private int dpToPx(Context context,float dp)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_DOWN reports a click; returning false leaves the event to the VideoView's
		// own handling.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if(videoListener!=null)
				videoListener.onVideoClick();
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			break;
		}

		return false;
	}

	/**
	 * 暂停时的播放位置
	 */
	private int savedPosition = 0;
	public void pauseVideo(){
		try {
			int temp = videoView.getCurrentPosition();
			recordPlayTime(temp);
			LogUtil.info("pauseVideo temp"+temp);
			// A position of zero or less means playback has not really started, so nothing is
			// paused or saved and seekPending is left unchanged.
			if(temp<=0){
				return;
			}
			savedPosition = videoView.getCurrentPosition();
			LogUtil.info("pauseVideo "+savedPosition);
			videoView.pause();
			progressBar.setVisibility(View.INVISIBLE);
			resetProgress();
			stopTimer();
			// Tells the next seek completion, normally triggered by resumeVideo, to restart
			// playback.
			seekPending = true;
		} catch (Exception e) {
			LogUtil.info(e.toString());
		}
	}

	public void updateProgress(){
		if(progressBar!=null){
			progressBar.start(videoView.getCurrentPosition(), getVideoDuration());
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 暂停视频播放
	 */
	public void suspendVideo(){
		try {
			recordPlayTime(videoView.getCurrentPosition());
			// Unlike pauseVideo, this keeps savedPosition and does not set seekPending.
			videoView.pause();
			progressBar.setVisibility(View.INVISIBLE);
			resetProgress();
			stopTimer();
		} catch (Exception e) {
			LogUtil.info(e.toString());
		}
	}

	public void finishVideo(){
		try {
			// The clip has ended, so its full duration is recorded as time played.
			recordPlayTime(videoView.getDuration());
			progressBar.setVisibility(View.INVISIBLE);
			resetProgress();
			stopTimer();
		} catch (Exception e) {
			LogUtil.info(e.toString());
		}
	}

	/**
	 * 播放时间（秒）
	 */
	private int playSeconds = 15;

	public void recordPlayTime(int duration){

		// Zero is treated as unknown and replaced by the live position. Milliseconds are truncated
		// to whole seconds, so 12345 becomes 12.
		if(duration == 0) {
			duration = videoView.getCurrentPosition();
		}
		playSeconds = duration / 1000;
		LogUtil.info("Duration : " + playSeconds);
	}

	/**
	 * 获取播放时间
	 * @return
	 */
	public int getPlayTime(){
		return playSeconds;
	}

	public void onClick(View v) {
		// Without a listener every click is ignored; the sound widget has no click listener
		// registered, so its case never fires.
		if(videoListener==null){
			return ;
		}
		switch (v.getId()) {
		case closeButtonId:
			videoListener.onCloseClick();
			break;
		case videoViewId:
			break;
		case skipTextId:
			videoListener.onSkipClick();
			break;
		case scaleButtonId:
			videoListener.onScaleClick();
			break;
		case soundWidgetId:

			break;
		case downloadButtonId:
			videoListener.onDownloadClick();
			break;
		default:
			break;
		}
	}

	Timer timer = null;
	TimerTask timerTask = null;

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Registering the seek listener and starting the timer both depend on a listener being
		// present. setVideoViewClickListener must therefore be called before preparation for the
		// skip timer and the pause-resume restart to work.
		if(videoListener!=null){
			mp.setOnSeekCompleteListener(this);
			LogUtil.info("onPrepared ");
			// startTimer only builds the timer and task, so they must be scheduled right after:
			// here at once, then every 1000 ms.
			startTimer();
			timer.schedule(timerTask, 0,1000);
			videoListener.onVideoPrepared();
		}
	}

	public void releaseSound(){
		if(soundWidget!=null){
			soundWidget.onLeavePage();
		}
		resetProgress();
		stopTimer();
	}

	public void startSound() {
		if(soundWidget!=null){
			soundWidget.onEnterPage();
		}
	};

	public void stopSound() {
		if(soundWidget!=null){
			soundWidget.onLeavePage();
		}
	};

	public void raiseSoundVolume() {
		if(soundWidget!=null){
			soundWidget.onVolumeChanged();
		}
	};

	public void lowerSoundVolume() {
		if(soundWidget!=null){
			soundWidget.onVolumeChanged();
		}
	};


	private VideoAdBean videoAdBean = null;
	public void setVideoAdBean(VideoAdBean videoAd){
		this.videoAdBean = videoAd;
	}

	public boolean hasSkipText(){
		if(skipTextView != null ){
			return !TextUtils.isEmpty(skipTextView.getText());
		}
		return false;
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
	}

	public void hideScaleButton() {
		scaleButton.setVisibility(View.GONE);
	}

	public void hideDownloadButton() {
		downloadButton.setVisibility(View.GONE);
		downloadState = 4;
		// downloadState is set first because the rebuild in switchToBiddingLayout reads it to
		// place the sound widget.
		if(isFullScreen){
			switchToBiddingLayout();
		}
	}

	/**
	 * 显示下载按钮
	 */
	public void showDownloadButton() {
		downloadButton.setVisibility(View.VISIBLE);
		downloadState = 0;
	}

	/**
	 * 重置进度
	 */
	public void resetProgress() {
		if(progressBar!= null) {
			progressBar.reset();
		}
	}

	/**
	 * 切换竞价布局
	 */
	public void switchToBiddingLayout(){
		// isFullScreen must be true before the init calls, since they read it to choose
		// full-screen positions. This also requires videoAdBean to have been set. The rebuilt
		// sound widget uses downloadState to anchor either to the download button or to the right
		// edge.
		isFullScreen = true;

		removeView(downloadButton);
		initDownloadButton(context);

		soundWidget.setVisibility(View.VISIBLE);

		if(!TextUtils.isEmpty(videoAdBean.logoUrl)){
			initBiddingImage(context);
		}
		// A freshly built download button is visible by default, so a hidden state has to be
		// reapplied.
		if (null != downloadButton && downloadState == 4) {
			downloadButton.setVisibility(View.GONE);
		}

		removeView(soundWidget);
		initSoundWidget(context);

		removeView(scaleButton);
		initScaleButton(context);
	}

	/**
	 * 切换默认布局
	 */
	public void switchToDefaultLayout(){
		// The sound widget and logo are only hidden, not rebuilt. Scale and download are rebuilt
		// in windowed positions, and the download button's visibility is restored from
		// downloadState.
		isFullScreen = false;
		if(soundWidget!=null){
			soundWidget.setVisibility(INVISIBLE);
		}

		if(null != biddingImage){
			biddingImage.setVisibility(INVISIBLE);
		}
		removeView(scaleButton);
		initScaleButton(context);

		removeView(downloadButton);
		initDownloadButton(context);
		if(null !=  downloadButton){
			if(downloadState == 4){
				downloadButton.setVisibility(View.GONE);
			}else {
				downloadButton.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * Any running timer is cancelled first, so at most one skip timer per window is active.
	 */
	private void startTimer() {
		stopTimer();
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				if (videoAdBean != null) {
					// With videoControl 1 and videoSkip 5, the label appears once play time
					// reaches 5 seconds, or when AppUtils.counter exceeds 1, and the timer then
					// stops so the label stays. In every other case the label is cleared on each
					// tick.
					if (videoAdBean.videoControl == 1 && videoAdBean.videoSkip > 0) {
						if (getCurPlayTimeBySeconds() >= videoAdBean.videoSkip || AppUtils.counter > 1) {
							skipText = "跳过广告";
							stopTimer();
						} else {
							if (getCurPlayTimeBySeconds() < 0)
								stopTimer();
							skipText = "";
						}
					} else {
						skipText = "";
					}
					updateSkipText();
				}
			}
		};
	}

	public  void stopTimer(){
		if(timer!=null){
			timer.cancel();
			timer=null;
		}
		if(timerTask !=null){
			// A cancelled Timer cannot be reused, so both the timer and its task are cancelled and
			// cleared, letting startTimer create fresh ones.
			timerTask.cancel();
			timerTask=null;
		}
	}
	private void updateSkipText(){
		// This runs on the Timer thread, so the view update is posted to the UI thread, which
		// requires the window's context to be an Activity. The text is only set when it differs,
		// avoiding an update every second.
		if(context != null){
			((Activity)context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(skipTextView != null)
						if(!skipText.equals(skipTextView.getText().toString())){
							skipTextView.setText(skipText);
							skipTextView.setOnClickListener(VideoPlayWindow.this);
						}

				}
			});
		}
	};

	private boolean seekPending = false;
	@Override
	public void onSeekComplete(MediaPlayer mp) {
		LogUtil.info("onSeekComplete ");
		// Seeks that pauseVideo did not request are ignored, so they do not restart the video,
		// progress or timer.
		if(seekPending){
			seekPending =false;
			videoView.start();
			updateProgress();
			startTimer();
			timer.schedule(timerTask, 0,1000);
		}

	}

	/**
	 * The window keeps no automatic retry of its own, so a failed play has no retry left.
	 */
	public boolean isRetryExhausted(){
		return true;
	}
}
