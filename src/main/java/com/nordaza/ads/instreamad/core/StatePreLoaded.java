/*
 * Handles events once the ad material is preloaded. Each event first checks whether the material
 * has expired; if so, it moves the context to loading, drops the cached response and requests a
 * new ad instead of handling the event. Otherwise event 1 asks the controller to run command 26,
 * which plays the current ad's video and moves the context to playing, and event 25 reports a play
 * error. handleEvent and onCommand do the same work with different loggers.
 */
package com.nordaza.ads.instreamad.core;

import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.commonlib.util.Logger;

/**
 * 物料预加载完成状态
 */
public class StatePreLoaded extends State {

  private final StateContext stateContext;

  public StatePreLoaded(StateContext stateContext) {
    this.stateContext = stateContext;
  }

  @Override
  public String toString() {
    return "StatePreLoaded.";
  }

  @Override
  public void handleEvent(byte command, Object obj) {

    LogUtil.info("statePreLoaded 预加载完成状态 : " + command);
    InStreamAdController vController = stateContext.getController();
    if (vController == null) {
      LogUtil.error("StatePreLoaded VideoController is null.");
      return;
    }

    // Expiry is off when expireMillis is zero or negative; otherwise, e.g. with 60000 and
    // createTime 90000 ms ago, 90000 >= 60000 triggers a new request whatever the command.
    long expireDuration = (long)vController.expireMillis;
    if (expireDuration > 0 && System.currentTimeMillis() - vController.createTime >= expireDuration) {

      LogUtil.info("statePreLoaded 物料过期，重新请求ad");
      /**
       *  广告过期
       *  清除缓存 重新请求广告
       *
       *  */
      stateContext.toLoading();
      vController.adResponse = null;
      vController.requestAd();

    } else if (command == 1) {

      //预加载完成，执行播放
      vController.executeCommand((byte) 26);
    } else if (command == 26) {
      String videoUrl = vController.getCurrentVideoAd().title;

      if (vController.isReadyToPlay()) {
        if (videoUrl.startsWith("file://")) {
          String videoPath = videoUrl.replace("file://", "");
          if(!FileUtils.fileExists(videoPath)) {
            LogUtil.error("视频文件:"+videoUrl+"不存在!");
            // A missing file is routed to the play-error branch and returns, so the state does not
            // move to playing.
            this.handleEvent((byte) 25, null);
            return;
          }
        }

        //具备播放条件，执行播放动作
        vController.adView.playVideo(videoUrl);
      }

      stateContext.toPlaying();
    } else if (command == 25) {
      vController.onPlayError();
    }
  }

  public void onCommand(byte event, Object object) {
    Logger.info("statePreLoaded 预加载完成状态 : " + event);

    InStreamAdController videoController = stateContext.getController();
    if (videoController == null) {
      Logger.error("StatePreLoaded VideoController is null.");
      return;
    }

    // 若物料过期
    if (videoController.expireMillis > 0
        && System.currentTimeMillis() - videoController.createTime >= videoController.expireMillis) {
      Logger.info("statePreLoaded 物料过期，重新请求ad");
      stateContext.toLoading();
      videoController.adResponse = null;
      videoController.requestAd();
      return;
    }

    // startshow 触发播放广告
    if (event == 1) {
      videoController.executeCommand((byte) 26);
    }

    // 物料 真正开始播放
    else if (event == 26) {
      String tempPath = videoController.getCurrentVideoAd().title;
      if (videoController.isReadyToPlay()) {
        if (tempPath.startsWith("file://") && 
          !FileUtils.exists(tempPath.replace("file://", ""))) {
          Logger.error("视频文件:" + tempPath + "不存在!");
          this.onCommand((byte) 25, null);
          return;
        }
        videoController.adView.playVideo(tempPath);
      }
      // Reached even when isReadyToPlay is false, so the state becomes playing without
      // playVideo being called.
      stateContext.toPlaying();
    } else if (event == 25) {
      videoController.onPlayError();
    }
  }
}
