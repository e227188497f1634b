/*
 * Handles events while the video ad machine is idle. On entry it shows the cover picture and the
 * play button, and it may request an ad early. Event 45 shows loading, enters the loading state,
 * and then either requests an ad or passes the held response on as event 47. Request results
 * arrive as further events that fetch a preview picture and tell the listener the ad can play,
 * switch to pre-downloading in window mode, or report failure codes. Branches send events to the
 * same machine, so one event can chain into another, as 21 into 45 or 62 into 31.
 */
package com.nordaza.ads.video.core;

import android.view.View;

import com.nordaza.ads.request.VideoAdBean;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.commonlib.util.NetworkUtils;

public class IdleState extends State{

    private StateMachine stateMachine;

    public IdleState(StateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public String toString() {
        return "StateIdle";
    }

    @Override
    public void handleEvent(byte command, Object arg) {
        final VideoAdController controller = stateMachine.getController();
        if(controller == null) {
            Logger.error("stateIdle VideoController is null.");
            return;
        }

        if (21 == command) {
            Logger.info("stateIdle " + "EVENT_ENTER");
            // Without external storage, entry stops here, so no play button, no early request and
            // no chained event 45 happen.
            if(!AppUtils.isExternalStorageMounted())
            {
                AppUtils.showToast(controller.getContext(), "No SDCard!");
                return;
            }
            if (controller.videoWindow != null) {
                VideoAdBean videoAd = controller.getCurrentAdBean();
                if (videoAd != null) {
                    controller.videoWindow.setVideoPicture(videoAd.picture);
                    controller.videoWindow.getVideoPlayWindow().setVideoAdBean(videoAd);
                }
                controller.videoWindow.showPlayButtonView();
            }
            // 为准备自动播放预先请求广告
            if(!controller.windowMode && controller.getVideoProperty() != 1 &&
                    controller.adResponse == null && NetworkUtils.isWifi(AppUtils.appContext)) {
                Logger.info("为准备自动播放预先请求广告");
                controller.reportStart();
                controller.requestAd();
            }
            // When the video property is 1, entry chains at once into event 45, so loading starts
            // without a click.
            if(controller.getVideoProperty() == 1 && controller.videoWindow != null){
                stateMachine.sendEvent((byte) 45);
            }
        } else if (45 == command) {
            controller.videoWindow.showLoadingView();
            stateMachine.setStateLoading();

            // 已经有广告了就不需要重新请求广告
            if(controller.adResponse == null) {
                Logger.info("EVENT_CLICK_PLAY 还没有广告先请求广告");
                controller.reportStart();
                controller.requestAd();
            } else {
                Logger.info("EVENT_CLICK_PLAY 已经有广告直接下载");
                // The machine is already in the loading state, which downloads the ad it holds.
                stateMachine.sendEvent((byte) 47, controller.adResponse);
                controller.videoWindow.getVideoPlayWindow().setVideoAdBean(controller.getCurrentAdBean());
            }
        } else if(60 == command) {
            stateMachine.getController().requestAd();
            stateMachine.getController().reportStart();
        } else if(46 == command) {
            Logger.info("预加载广告资源");
            // Setting windowMode first makes a later success (61) enter pre-downloading, and a
            // later failure (31) report error 204 instead of readiness.
            stateMachine.getController().windowMode = true;
            stateMachine.sendEvent((byte) 60);
        } else if (33 == command) {
            controller.downloadPreviewPicture(controller.adResponse);
            // 预加载结束之后马上通知开发者结束可以播放啦
            if (controller.adListener != null && controller.videoWindow != null && !controller.isFullVideoMode() && controller.videoWindow.getVisibility() == View.VISIBLE) {
                // The preview picture is always requested, but readyToPlay is set and the listener
                // told only with a visible window outside full-video mode.
                controller.readyToPlay = true;
                controller.adListener.onReadyPlay(controller.videoAd);
            }
        } else if (31 == command) {
            Logger.error("stateIdle 广告资源请求失败");
            stateMachine.getController().notifyAdReady();
            if (controller.adListener != null) {
                controller.adListener.onLoadFailed(controller.videoAd, 400);
            }
            if(!controller.windowMode) {
                if (controller.adListener != null && controller.videoWindow != null && !controller.isFullVideoMode() && controller.videoWindow.getVisibility() == View.VISIBLE) {
                    controller.readyToPlay = true;
                    controller.adListener.onReadyPlay(controller.videoAd);
                    // Outside window mode a failure is still announced as ready to play, then
                    // event 56 shows the retry view if autoplay is pending and reports 204.
                    stateMachine.sendEvent((byte) 56);
                }
            } else { // 预加载状态
                if (controller.adListener != null) {
                    controller.adListener.onPlayError(controller.videoAd, 204);
                }
            }
        } else if(56 == command) {
            if (controller.activity != null && controller.videoWindow != null && !controller.isFullVideoMode()) {
                if (controller.isAutoPlayPending()) {
                    controller.videoWindow.showRetryView();
                }
                if (controller.adListener != null) {
                    controller.adListener.onPlayError(controller.videoAd, 204);
                }
            }
        }else if (57 == command) {
            // Retry acts only with a network and a window, restarting through event 45; offline it
            // merely logs.
            if(NetworkUtils.isNetworkAvailable(AppUtils.appContext))
            {
                if (controller.videoWindow != null) {
                    VideoAdBean videoAd = controller.getCurrentAdBean();
                    if (videoAd != null) {
                        controller.videoWindow.setVideoPicture(videoAd.picture);
                        controller.videoWindow.getVideoPlayWindow().setVideoAdBean(videoAd);
                    }
                    controller.videoWindow.showPlayerView();
                    stateMachine.sendEvent((byte) 45);
                }
            } else {
                Logger.info("当前网络不可用，重试请求失败");
            }
        } else if(61 == command) {
            Logger.info("成功请求到广告");
            if(controller.windowMode) {
                // Only in window mode does the machine enter pre-downloading before event 33 is
                // sent; otherwise it stays idle.
                stateMachine.enterPreDownloadingState();
                Logger.info("切换到预加载状态");
            }
            stateMachine.sendEvent((byte) 33);
        } else if(62 == command) {
            Logger.info("广告预请求失败，重新请求广告");
            // A failed pre-request is handled as the ordinary failure event 31.
            stateMachine.sendEvent((byte) 31);
        }else if (command == 52) {
            if (controller.videoWindow != null) {
                // Events 52 and 53 both reload the web view and differ only in the playable flag
                // they set.
                controller.videoWindow.reloadWebView();
                controller.playable = true;
            }
        } else if (command == 53) {
            if (controller.videoWindow != null) {
                controller.videoWindow.reloadWebView();
                controller.playable = false;
            }
        }
    }

}
