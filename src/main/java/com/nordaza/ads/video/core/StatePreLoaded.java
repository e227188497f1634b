/*
 * Handles events after ad assets have been preloaded, mainly starting playback or telling the
 * listener the ad is ready. Before every event except 40 it checks whether the material has
 * expired by comparing the time since receiveTime with expireDuration; an expired ad is dropped
 * and requested again. Event 45 plays the locally stored resource and moves to the playing state.
 * Event 36 in full-video mode switches to loading and then requests, downloads or plays depending
 * on what the controller already holds.
 */
package com.nordaza.ads.video.core;

import android.view.View;

import com.nordaza.ads.commonlib.util.LogUtil;

/**
 * 预加载状态
 */
public class StatePreLoaded extends State {
    private final StateMachine stateMachine;

    public StatePreLoaded(StateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public String toString() {
        return "StatePreLoaded.";
    }

    @Override
    public void handleEvent(byte event, Object arg) {

        // Every event is logged, including codes that no branch handles.
        LogUtil.info("statePreLoaded 预加载完成状态 : " + event);
        VideoAdController controller = stateMachine.getController();
        if (controller == null) {
            LogUtil.error("StatePreLoaded VideoController is null.");
            return;
        }

        // 每个事件的处理都需要先检查广告物料的有效期，过期后重新请求广告
        if (event != 40) {
            // Example: receiveTime 10000 and expireDuration 5000 give expiry at time 15000, since
            // 15000 minus 10000 is 5000 and that is not less than 5000. An expireDuration of zero
            // or less turns the check off.
            if (controller.expireDuration > 0 && System.currentTimeMillis() - controller.receiveTime >= controller.expireDuration) {
                LogUtil.info("statePreLoaded 物料过期，重新请求ad");
                // Clearing adResponse means later checks, such as the null test in event 36, see
                // no ad.
                controller.adResponse = null;
                // Play events (21, 45) wait in loading with the loading view shown; any other
                // event goes back to pre-downloading, where event 61 would start the downloads.
                if (event == 21 || event == 45) {
                    controller.videoWindow.showLoadingView();
                    stateMachine.setStateLoading();
                } else {
                    stateMachine.enterPreDownloadingState();
                }

                controller.requestAd();

                return;
            }
        }

        if (event == 61) {
            if (controller.adListener != null) {
                controller.adListener.onLoadSuccess(controller.videoAd);
            }
        } else if (event == 21) {
            controller.refreshPicture();
            if (controller.videoWindow != null) {
                controller.videoWindow.getVideoPlayWindow().setVideoAdBean(controller.getCurrentAdBean());
            }
            // Same ready rule as pre-downloading: a listener must exist, getVideoProperty() must
            // not return 1, and the window must be visible.
            if (controller.adListener != null && controller.getVideoProperty() != 1) {
                if (controller.videoWindow != null && controller.videoWindow.getVisibility() == View.VISIBLE) {
                    controller.readyToPlay = true;
                    controller.getAdListener().onReadyPlay(controller.videoAd);
                }
            }
            return;
        } else if (event == 36) {
            // 全屏预加载时
            if (controller.isFullVideoMode() && controller.videoWindow != null) {
                controller.videoWindow.showLoadingView();
                stateMachine.setStateLoading();
                // Three outcomes: no response yet requests the ad and reports a start; a valid ad
                // plays or signals ready; a response without a valid ad sends 47 to download.
                if (controller.adResponse == null) { // 还没收到广告结果
                    LogUtil.info("EVENT_FOREGROUND 还没有广告先请求广告");
                    controller.requestAd();
                    controller.reportStart();
                } else {
                    if (controller.hasValidAd()) {
                        LogUtil.info("EVENT_FOREGROUND 已经有广告资源直接播放");
                        if (controller.fullScreen) {
                            // handleEvent is called directly on this object, not through
                            // sendEvent, so the play branch here runs even though the machine was
                            // just switched to loading.
                            handleEvent((byte) 45, null);
                        } else if(controller.adListener != null && controller.getVideoProperty() != 1) {
                            if (controller.videoWindow != null && controller.videoWindow.getVisibility() == View.VISIBLE) {
                                controller.readyToPlay = true;
                                controller.getAdListener().onReadyPlay(controller.videoAd);
                            }
                        }

                    } else {
                        LogUtil.info("EVENT_FOREGROUND 有广告直接下载");
                        // The response exists but its resources are not valid, so event 47 goes to
                        // the loading state entered above, which downloads them.
                        stateMachine.sendEvent((byte) 47, controller.adResponse);
                    }
                    // Runs for both the valid and the invalid case once the response exists.
                    controller.videoWindow.getVideoPlayWindow().setVideoAdBean(controller.getCurrentAdBean());
                }
            }
            return;
        } else if (event == 45) { // 用户点击播放按钮
            // Without a current ad bean the click is ignored and the state stays preloaded.
            if (controller.videoWindow != null && controller.getCurrentAdBean() != null) {
                controller.videoWindow.playVideoUrl(controller.getCurrentAdBean().resourceLocalPath);
                LogUtil.info("setStatePreLoaded enterPlayWindow");
                stateMachine.setStatePlaying();
            }

            return;
        } else if (event == 56) { // 网络错误
            if (controller.videoWindow != null) {
                // In small-window mode onPlayError fires whether or not a play is pending, but the
                // retry layout appears only when one is.
                if (!controller.isFullVideoMode()) { // 小窗播放播放才出错，全屏passive

                    if (controller.isAutoPlayPending()) { // 用户点击了播放按钮
                        controller.videoWindow.showRetryLayout();
                    }

                    if (controller.adListener != null) {
                        controller.adListener.onPlayError(controller.videoAd, 400);
                    }
                }
            }
            return;
        } else if (event == 52) {
            if (controller.videoWindow != null) {
                controller.videoWindow.refreshWebView();
                controller.playable = true;
            }
        } else if (event == 53) {
            if (controller.videoWindow != null) {
                controller.videoWindow.refreshWebView();
                controller.playable = false;
            }
        } else if (event == 46) {
            // Assets are already in place, so event 46 only repeats the load-success callback and
            // starts no new load.
            if (controller.adListener != null) {
                controller.adListener.onLoadSuccess(controller.videoAd);
            }
            LogUtil.info("视频广告资源加载已完成，不处理重复请求。");
            return;
        }

    }
}
