/*
 * Drives one native ad through request, image preload, display, click, APK download and install.
 * Network and download callbacks arrive here and are turned into byte commands for StateMachine
 * through handleCommand. The State* classes then call back into this controller, for example
 * requestAd, preloadAd, show or handleClick. The usual order is requestAd, onReceiveResponse
 * (command 4), preloadAd, onDownloadSuccess (command 5), then listener.onReceiveAd. The state
 * classes and the public getters all read the shared adResponse, adData and bitmapCache.
 */
package com.nordaza.ads.nativead.core;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;

import com.nordaza.ads.commonlib.ad.Ad;
import com.nordaza.ads.commonlib.ad.AdType;
import com.nordaza.ads.commonlib.ad.BaseAdController;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.BitmapLoader;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.commonlib.util.NetworkUtils;
import com.nordaza.ads.download.AdResource;
import com.nordaza.ads.download.ApkDownloadRequest;
import com.nordaza.ads.download.DownloadCallback;
import com.nordaza.ads.download.DownloadManager;
import com.nordaza.ads.download.ResourceDownloadRequest;
import com.nordaza.ads.nativead.BitmapLruCache;
import com.nordaza.ads.nativead.NativeAdException;
import com.nordaza.ads.nativead.NativeAdView;
import com.nordaza.ads.nativead.NativeImage;
import com.nordaza.ads.nativead.listener.NativeAdInnerListener;
import com.nordaza.ads.nativead.listener.NativeAdListener;
import com.nordaza.ads.request.AdBean;
import com.nordaza.ads.request.AdListener;
import com.nordaza.ads.request.AdLoader;
import com.nordaza.ads.request.AdRequest;
import com.nordaza.ads.request.AdRequestTask;
import com.nordaza.ads.request.AdResponse;
import com.nordaza.ads.request.JsonAdResponse;
import com.nordaza.ads.request.ReportTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

/**
 * 原生广告 {@link NativeAd} 的控制器
 */
public class NativeAdController extends BaseAdController implements DownloadCallback, AdListener,
		NativeAdInnerListener {

	/**
	 * Created in the constructor. handleCommand recreates it if it is ever null, so commands are
	 * never dropped for lack of a machine.
	 */
	private StateMachine stateMachine;

	/**
	 * The same object as the base-class ad, cast once. It is passed back in every NativeAdListener
	 * callback.
	 */
	private NativeAd nativeAd = null;
	private NativeAdView adView;
	private NativeAdListener listener;
	/**
	 * 记录所有的广告数据请求返回结果
	 */
	JsonAdResponse adResponse = null;
	/**
	 * 过滤服务器返回的广告json数据中某一条具体广告对应的数据
	 */
	private AdBean adData = null;
	/*
	 * 缓存 native 广告需要的图片
	 */
	private BitmapLruCache bitmapCache;

	/**
	 * The ad must be a NativeAd, or the cast throws ClassCastException. The state machine receives
	 * this controller so its states can call back into it.
	 */
	public NativeAdController(Ad ad) {
		super(ad);
		this.nativeAd = (NativeAd) ad;
		this.bitmapCache = new BitmapLruCache();
		stateMachine = new StateMachine(this);
	}

	/**
	 * 绑定展示广告的 NativeAdView，并由 SDK 处理其点击事件
	 *
	 * @param adView
	 */
	public void bindAdView(final NativeAdView adView) {
		// Registering this controller as the view's inner listener routes the view's click,
		// impression and detach events to performClick, recordImpression and onAdViewDetached. A
		// null view leaves adView null, so show and hide then do nothing.
		this.adView = adView;
		if (this.adView != null) {
			this.adView.setNativeAdListener(this);
			// 在SDK内部设置广告的点击处理事件
			this.adView.setOnClickListener(this.adView);
		} else {
			LogUtil.error("NativeAdView maybe is null");
		}
	}

	public void setListener(NativeAdListener listener) {
		this.listener = listener;
	}

	/**
	 * 显示广告视图
	 */
	public void show() {
		if (adView != null) {
			adView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 隐藏广告视图
	 */
	public void hide() {
		if (adView != null) {
			adView.setVisibility(View.GONE);
		}
	}

	/**
	 * The slot id is the third dash-separated part of the ad unit id; for example "x-y-42" gives
	 * 42. Fewer than three parts, or a non-numeric part, reports failure with code -1 and sends no
	 * request.
	 */
	public void requestAd() {
		int slotId;
		try {
			slotId = Integer.parseInt(ad.getAdUnitID().split("-")[2]);
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			LogUtil.error("NativeAd adUnitID maybe not right, request failed.");
			onRequestFailed(null, -1);
			return;
		}
		// The loader carries this controller as its AdListener, so the result returns through
		// onRequestFailed or onReceiveResponse.
		AdLoader adLoader = createTask(this);
		new AdRequestTask(AppUtils.appContext, slotId, adLoader).execute();
	}

	/**
	 * Copies only the type and size from the ad; AdRequestTask supplies the slot id separately.
	 */
	public AdRequest createRequest() {
		AdRequest request = new AdRequest(AppUtils.appContext);
		request.setAdType(ad.getAdType());
		request.setAdWidth(ad.getAdWidth());
		request.setAdHeight(ad.getAdHeight());
		return request;
	}

	// 生成 adLoader异步请求数据
	public AdLoader createTask(AdListener listener) {
		AdLoader.Builder builder = new AdLoader.Builder(AppUtils.appContext);
		builder.setListener(listener);
		builder.setRequest(createRequest());
		return builder.build();
	}

	/*
	 * 如果已有未过期的广告响应则直接使用，否则重新请求广告
	 */
	public void popResponse() {
		// With no response, or an expired one, command 2 is sent; StateIdle turns command 2 into a
		// new requestAd.
		if (adResponse == null || isExpired()) {
			handleCommand((byte) 2, null);
			return;
		}

		LogUtil.info("popResponse!");
		// The machine is moved to the request state before the cached response is replayed. That
		// way the command 4 raised by onReceiveResponse reaches StateRequestAd, which preloads the
		// images again.
		stateMachine.toRequestState();

		onReceiveResponse(adResponse);
	}

	/*
	 * 广告已返回且未过期时可用
	 */
	public boolean isReady() {
		// Expiry is checked first, so an expired cached response is not ready even though it is
		// non-null.
		if (isExpired()) {
			return false;
		}
		return (adResponse != null);
	}

	/*
	 * 判断广告是否过期， 依据返回的 adResponse中的 ExpireTime
	 */
	public boolean isExpired() {
		boolean expired = false;

		if (adResponse != null) {
			// Only the first ad's expireTime is checked; the other ads in the response are
			// ignored.
			AdBean ad = (AdBean) adResponse.getFirstAd();
			if (ad != null) {
				LogUtil.info(" ad.expired  " + ad.expireTime + "  adResponse.createTime " + adResponse.createTime);
				// expireTime is in minutes; for example, 30 expires the ad once more than
				// 1,800,000 ms have passed since createTime. A value of 0 or less means the ad
				// never expires.
				if (ad.expireTime > 0 && System.currentTimeMillis() - adResponse.createTime > ad.expireTime * 60 * 1000) {
					expired = true;
					LogUtil.info("广告过期了");
				}
			}
		}
		return expired;
	}

	public void preloadAd() {
		// Does nothing until a response with at least one ad exists. The download result comes
		// back through onDownloadSuccess or onDownloadFailed, because the callback is this
		// controller.
		if (adResponse == null || adResponse.getFirstAd() == null) {
			return;
		}
		LogUtil.info("NativeAdController preLoadAd mAdResponse " + adResponse + " mAdResponse.getAD "
				+ adResponse.getFirstAd());
		AdBean adBean = (AdBean) adResponse.getAds().get(0);
		ResourceDownloadRequest.ResourceRequestBuilder builder = new ResourceDownloadRequest.ResourceRequestBuilder()
				.setCallback(this).setAdType(AdType.NATIVE_AD)
				.setCacheDir(FileUtils.getSspRootPath()).addPictureUrl(adBean.logoUrl);
		// The logo is always downloaded. The icon and content images are downloaded only when
		// image preload is enabled on the ad.
		if (ad != null && ((NativeAd) ad).isPreloadImageResource()) {
			builder.addPictureUrl(adBean.icon);
			builder.addPictureUrls(adBean.imageUrls);
		}
		ResourceDownloadRequest request = builder.build();
		request.execute();
	}

	/**
	 * Reached when command 5 carries no AdResource, so cacheImages derives each file path itself.
	 * Without a listener, nothing is cached or delivered.
	 */
	public void onPreloadDone() {
		LogUtil.info("AdController preloadDone " + listener);
		if (listener != null) {
			if (ad != null && ((NativeAd) ad).isPreloadImageResource()) {
				cacheImages(null);
			}
			listener.onReceiveAd(nativeAd);
		}
	}

	/*
	 * 广告预加载成功 通知业务层
	 */
	public void onPreloadDoneWithResolver(AdResource resolver) {
		LogUtil.info("AdController preloadDone " + listener);
		if (listener != null) {
			// Images are decoded before onReceiveAd, so getters called from that callback already
			// find cached bitmaps.
			if (ad != null && ((NativeAd) ad).isPreloadImageResource()) {
				cacheImages(resolver);
			}
			listener.onReceiveAd(nativeAd);
		}
	}

	/**
	 * For the logo, the icon and each content image, resolves a local file, decodes it and stores
	 * it under the decimal string of the URL's hashCode. getImages, getIcon and getLogo look
	 * bitmaps up by that same key. A missing file is only logged, and the getter then returns an
	 * image with just its URL.
	 */
	private void cacheImages(AdResource resolver) {
		// 未开启图片预加载时直接返回
		if (ad != null && !((NativeAd) ad).isPreloadImageResource()) {
			LogUtil.debug("设置了禁用预下载图片，不进行 LoadAndCacheAdImage");
			return;
		}

		// Serialises the cache fill, so two calls on this controller do not decode and put into
		// bitmapCache at the same time.
		synchronized (this) {
			// Logo图片 缓存
			String url = getLogoUrl();
			String logoFilePath = null;
			if (!TextUtils.isEmpty(url)) {
				if (resolver == null) {
					// Without a resolver the path is assumed to be the root path, a separator, the
					// URL's hashCode and ".png".
					logoFilePath = FileUtils.getSspRootPath() + File.separator + url.hashCode() + ".png";
				} else {
					logoFilePath = resolver.getFilePath(url);
				}
				if (TextUtils.isEmpty(logoFilePath) || !FileUtils.fileExists(logoFilePath)) {
					LogUtil.info("getDrawable image:" + logoFilePath
							+ " not existed, you maybe execute disableImageResourcePreload()");
				} else {
					Bitmap bitmap = BitmapLoader.decodeSampledBitmap(logoFilePath, -1, -1);
					bitmapCache.putBitmap(String.valueOf(url.hashCode()), bitmap);
				}
			}
			// 广告主图标 缓存
			url = getIconUrl();
			String iconFilePath = null;
			if (!TextUtils.isEmpty(url)) {
				if (resolver == null) {
					iconFilePath = FileUtils.getSspRootPath() + File.separator + url.hashCode() + ".png";
				} else {
					iconFilePath = resolver.getFilePath(url);
				}
				if (TextUtils.isEmpty(iconFilePath) || !FileUtils.fileExists(iconFilePath)) {
					LogUtil.info("getDrawable image:" + iconFilePath
							+ " not existed, you maybe execute disableImageResourcePreload()");
				} else {
					Bitmap bitmap = BitmapLoader.decodeSampledBitmap(iconFilePath, -1, -1);
					bitmapCache.putBitmap(String.valueOf(url.hashCode()), bitmap);
				}
			}
			// 广告内容图片
			List<String> urls = getImageUrls();
			if (urls != null && !urls.isEmpty()) {
				for (String imgUrl : urls) {
					String filePath = null;
					if (resolver == null) {
						filePath = FileUtils.getSspRootPath() + File.separator + imgUrl.hashCode() + ".png";
					} else {
						filePath = resolver.getFilePath(imgUrl);
					}
					if (TextUtils.isEmpty(filePath) || !FileUtils.fileExists(filePath)) {
						LogUtil.info("getDrawable image:" + filePath
								+ " not existed, you maybe execute disableImageResourcePreload()");
					} else {
						Bitmap bitmap = BitmapLoader.decodeSampledBitmap(filePath, -1, -1);
						bitmapCache.putBitmap(String.valueOf(imgUrl.hashCode()), bitmap);
					}
				}
			}
		}
	}

	// 广告展示后更新展示状态
	private boolean displayReported = false;

	/**
	 * Every call moves to the display state. The impression is reported only on the first call,
	 * because displayReported stays true for the life of this controller.
	 */
	private void handleDisplayed() {
		stateMachine.toDisplayState();
		// 汇报displayed状态，所有触发记为一次
		if (!displayReported) {
			LogUtil.info("NativeAdView First onDisplayed");
			new ReportTask(adResponse).reportImpression();
			displayReported = true;
		}
	}

	// ===================================================================
	// NativeAd 广告接口

	@SneakyThrows
	public List<NativeAd.Image> getImages() throws NativeAdException {
		// Throws when no ad has been received or the ad has no image URLs. Otherwise it returns
		// one image per URL, with a drawable when the bitmap is cached and with only the URL when
		// it is not.
		if (adResponse == null || adResponse.getFirstAd() == null || ((AdBean) adResponse.getFirstAd()).imageUrls.isEmpty()) {
			throw new NativeAdException("NativeAd images not found");
		}
		List<NativeAd.Image> images = new ArrayList<NativeAd.Image>();
		for (String imageUrl : ((AdBean) adResponse.getFirstAd()).imageUrls) {
			if (bitmapCache != null) {
				Bitmap bitmap = bitmapCache.getBitmap(String.valueOf(imageUrl.hashCode()));
				if (bitmap != null) {
					images.add(new NativeImage(imageUrl, new BitmapDrawable(bitmap)));
				} else {
					images.add(new NativeImage(imageUrl));
				}
			} else {
				images.add(new NativeImage(imageUrl));
			}
		}
		return images;
	}

	/**
	 * Returns null when there is no ad; cacheImages relies on this, through getImageUrls, to skip
	 * the content images.
	 */
	private List<String> getImageUrls() {
		if (adResponse != null && adResponse.getFirstAd() != null) {
			return ((AdBean) adResponse.getFirstAd()).imageUrls;
		}
		return null;
	}

	public String getTitle() throws NativeAdException {
		// Like the other public getters, throws NativeAdException rather than returning null when
		// no ad has been received.
		if (adResponse == null || adResponse.getFirstAd() == null) {
			throw new NativeAdException("NativeAd title not found");
		}
		return ((AdBean) adResponse.getFirstAd()).title;
	}

	public String getDescription() throws NativeAdException {
		if (adResponse == null || adResponse.getFirstAd() == null) {
			throw new NativeAdException("NativeAd description not found");

		}

		return ((AdBean) adResponse.getFirstAd()).description;
	}

	@SneakyThrows
	public NativeAd.Image getIcon() throws NativeAdException {
		// The cache is looked up by the icon URL's hashCode, the same key cacheImages used.
		if (adResponse == null || adResponse.getFirstAd() == null) {
			throw new NativeAdException("NativeAd Icon not found");
		}
		if (bitmapCache != null) {
			Bitmap iconBitmap = bitmapCache
					.getBitmap(String.valueOf(((AdBean) adResponse.getFirstAd()).icon.hashCode()));
			if (iconBitmap != null) {
				return new NativeImage(((AdBean) adResponse.getFirstAd()).icon, new BitmapDrawable(iconBitmap));
			}
		}
		return new NativeImage(((AdBean) adResponse.getFirstAd()).icon);
	}

	private String getIconUrl() {
		if (adResponse != null && adResponse.getFirstAd() != null) {
			return ((AdBean) adResponse.getFirstAd()).icon;
		}
		return null;
	}

	@SneakyThrows
	public NativeAd.Image getLogo() throws NativeAdException {
		if (adResponse == null || adResponse.getFirstAd() == null) {
			throw new NativeAdException("NativeAd Logo not found");

		}
		if (bitmapCache != null) {
			Bitmap logoBitmap = bitmapCache.getBitmap(String.valueOf(((AdBean) adResponse.getFirstAd()).logoUrl
					.hashCode()));
			if (logoBitmap != null) {
				return new NativeImage(((AdBean) adResponse.getFirstAd()).logoUrl, new BitmapDrawable(logoBitmap));
			}
		}
		return new NativeImage(((AdBean) adResponse.getFirstAd()).logoUrl);
	}

	private String getLogoUrl() {
		if (adResponse != null && adResponse.getFirstAd() != null) {
			return ((AdBean) adResponse.getFirstAd()).logoUrl;
		}
		return null;
	}

	public String getButtonContent() throws NativeAdException {
		if (adResponse == null || adResponse.getFirstAd() == null) {
			throw new NativeAdException("NativeAd buttonContent not found");
		}
		return ((AdBean) adResponse.getFirstAd()).buttonText;
	}

	// =========================================================================
	// NativeAdView发给SDK的通知并响应事件
	@Override
	public void performClick() {
		// adData is set only in onReceiveResponse, so clicks before any ad arrives are ignored.
		// The listener hears about the click before command 7 runs, and only the display,
		// downloading and install states act on command 7.
		LogUtil.info("NativeAdView onCLickAd");
		if (adData == null) {
			LogUtil.error("NativeAd not loaded, click ignored.");
			return;
		}
		if (listener != null) {
			listener.onClickAd(nativeAd);
		}
		// 点击广告
		handleCommand((byte) 7, getClickUrl());
		//上报空白区域点击
		if (adResponse.getFirstAd().clickType == 1) {
			new ReportTask(adResponse).reportEmptyClick();
		}
	}

	@Override
	public void onAdViewDetached() {
		// Detaching the view returns the machine to idle, so a later command 1 or 2 starts a fresh
		// request.
		stateMachine.toIdleState();
	}

	@Override
	public void recordImpression() {
		handleDisplayed();
	}

	@Override
	public void onNotify(int type, Object object) {
		LogUtil.info("onNotify -- + " + type);
		// Type 3 means install complete. Command 8 lets StateInstall return to the display state.
		if (type == 3) {
			// 安装完成
			handleCommand((byte) 8, object);
			// A String payload is compared with adData.deepUrl. Any other payload falls back to
			// adData.deepUrl itself, which matches whenever it is non-null.
			if (object != null && object instanceof String) {
				reportDeepLink((String) object);
			} else {
				reportDeepLink(adData == null ? null : adData.deepUrl);
			}
			refreshState();
		}
	}

	/**
	 * Reports the install only when the URL equals the current ad's deepUrl; a null URL or a
	 * missing ad reports nothing.
	 */
	private void reportDeepLink(String deepUrl) {
		if (deepUrl != null && adData != null && deepUrl.equals(adData.deepUrl)) {
			new ReportTask(adResponse).reportInstall();
		}
	}

	@Override
	public void onRequestFailed(AdLoader loader, int errorCode) {
		if (listener != null) {
			listener.onFailed(nativeAd, errorCode);
		}
		// 请求失败
		handleCommand((byte) 3, null);
	}

	@Override
	public void onReceiveResponse(AdResponse response) {
		LogUtil.info("NativeAdController onReceiveResponse");

		// An empty ad list maps status 1 to error 201, status 2 to 202 and any other status to 2.
		// For example, status 2 with zero ads gives onFailed(nativeAd, 202). Every branch then
		// sends command 3.
		if (response.getAds().size() <= 0) {
			switch (response.getStatus()) {
				case 1:
					if (null != listener) {
						listener.onFailed(nativeAd, 201);
					}
					handleCommand((byte) 3, null);
					break;
				case 2:
					if (null != listener) {
						listener.onFailed(nativeAd, 202);
					}
					handleCommand((byte) 3, null);
					break;
				default:
					if (null != listener) {
						listener.onFailed(nativeAd, 2);
					}
					handleCommand((byte) 3, null);
					break;
			}
		} else {
			// Both fields are replaced only when ads exist, so an empty response keeps the
			// previous ad.
			adResponse = (JsonAdResponse) response;
			adData = (AdBean) response.getFirstAd();
			// 有可用广告
			handleCommand((byte) 4, null);
		}
	}

	@Override
	public void onDownloadFailed(AdResource resourceResolver) {
		// 请求类型 100 表示 APK 下载
		if (resourceResolver.getRequestType() == 100) {
			LogUtil.info("Download APK failed!");
		} else {
			LogUtil.info("fail to nativeAd res");
			// 资源预加载失败
			handleCommand((byte) 10, resourceResolver);
		}
	}

	// 下载完成：APK 则安装，否则视为资源预加载完成
	@Override
	public void onDownloadSuccess(AdResource resourceResolver) {
		// The install path is recomputed from the ad's first download URL, not taken from the
		// finished resource. After installApk the machine moves to the install state to wait for
		// command 8.
		if (resourceResolver.getRequestType() == 100) {
			if (getInstallFilePath() == null) {
				LogUtil.error("StateDownloading can't deal COMMAND_DOWNLOAD_DONE event, because get path error.");
				return;
			}
			String filePath = getInstallFilePath();
			LogUtil.info("install apk " + filePath);
			installApk(filePath);
			stateMachine.toInstallState();
		} else {
			handleCommand((byte) 5, resourceResolver);
		}
	}

	/**
	 * Uses error code 2, the same code as an empty response with an unknown status.
	 */
	public void preloadFailed() {
		LogUtil.info("AdController preloadFailed");
		if (listener != null) {
			listener.onFailed(nativeAd, 2);
		}
	}

	// =======================================================================

	public AdBean getAdData() {
		return adData;
	}

	public JsonAdResponse getAdResponse() {
		return adResponse;
	}

	/*
	 * 下载的apk 临时保存路径 为 getApkRootPath+下载链接.hashcode
	 */
	public String getInstallFilePath() {
		// The path is the APK root, a separator, the hashCode of the first download URL, then
		// "安装包.apk". The same URL always yields the same path, so a file from an earlier download
		// is found and installed instead of downloading again. Returns null when there is no ad or
		// no download URL.
		if (adResponse == null || adResponse.getFirstAd() == null || adResponse.getFirstAd().downloadUrls.size() <= 0) {
			LogUtil.error("getClickUrlSaveFilePath error");
			return null;
		} else {
			String urlString = adResponse.getFirstAd().downloadUrls.get(0);
			int code = urlString.hashCode();
			return FileUtils.getApkRootPath() + File.separator + code + "安装包" + ".apk";
		}
	}

	/**
	 * Returns the first download URL, the same one that getInstallFilePath hashes.
	 */
	public String getClickUrl() {
		if (adResponse == null || adResponse.getFirstAd() == null || adResponse.getFirstAd().downloadUrls.size() <= 0) {
			LogUtil.error("getClickUrl error");
			return null;
		} else {
			return adResponse.getFirstAd().downloadUrls.get(0);
		}
	}

	public void handleCommand(byte command, Object param) {
		if (stateMachine == null) {
			stateMachine = new StateMachine(this);
		}
		stateMachine.handleCommand(command, param);
	}

	/**
	 * Click handling for the downloading and install states. The click is reported before the
	 * in-progress check, so repeated clicks during a download are each reported. A file already on
	 * disk is installed without resetting state. Otherwise a download starts when the network is
	 * up, and resetAdState runs whether or not a download started.
	 */
	public void handleClick() {
		if (getInstallFilePath() == null) {
			LogUtil.error("StateDownloading can't deal COMMAND_CLICK_AD event, because get path error.");
			return;
		}
		String url = getClickUrl();
		if (TextUtils.isEmpty(url)) {
			LogUtil.error("download apk url is empty.");
			return;
		}
		new ReportTask(adResponse).reportDownloadAndClick();
		if (DownloadManager.getInstance().isUrlDownloading(url)) {
			AppUtils.showToast(AppUtils.appContext, "正在下载中");
			return;
		}
		String filePath = getInstallFilePath();
		if (FileUtils.fileExists(filePath)) {
			installApk(filePath);
		} else {
			if (NetworkUtils.isNetworkAvailable(AppUtils.appContext)) {
				if (TextUtils.isEmpty(url)) {
					LogUtil.error("StateDownloading can't deal COMMAND_CLICK_AD event, because get url error.");
					return;
				}
				// 使用ApkDownloadRequest进行下载APK
				ApkDownloadRequest.ApkRequestBuilder builder = new ApkDownloadRequest.ApkRequestBuilder(AppUtils.appContext);
				builder.setUrl(url);
				builder.setListener(this);
				ApkDownloadRequest request = builder.build();
				request.start();
			}
			resetAdState();
		}
	}
}
