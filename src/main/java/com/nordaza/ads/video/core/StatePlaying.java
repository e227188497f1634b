/*
 * Handles events during playback. These cover the progress display, pausing with an exit dialog,
 * completion, background and foreground sound, error dialogs, layout switches, logo reporting and
 * install notifications. Events 25 and 28 move the machine to StateSuspend, where the dialog and
 * end-page events are handled. Several branches do not show the video at once: they post the
 * controller's showVideoTask to its main-thread handler.
 */
package com.nordaza.ads.video.core;

import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.video.widget.VideoDialog;

/**
 * 视频播放中
 */
public class StatePlaying extends State {
    /**
     * Machine that supplies the controller and performs this state's transitions.
     */
    private final StateMachine stateMachine;


    public StatePlaying(StateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public void handleEvent(byte event, Object arg) {
        VideoAdController controller = stateMachine.getController();
        if (controller == null) {
            LogUtil.error("StatePlaying VideoController is null.");
            return;
        }

        if (event == 22) {
            // Only properties 1 and 2 stop the timer, hide the progress bar and update the play
            // window's progress. adPlaying is set for every property.
            if (controller.getVideoProperty() == 1 || controller.getVideoProperty() == 2) {
                controller.videoWindow.stopTimer();
                controller.videoWindow.hideProgressBar();
                controller.videoWindow.getVideoPlayWindow().updateProgress();
            }

            // 播放状态
            controller.adPlaying = true;
            LogUtil.info("getVideoProperty " + controller.getVideoProperty());

        } else if (event == 25) { // 退出状态

            // The machine is suspended before the exit dialog appears and playback pauses, so
            // later events such as 50, 54 and 55 are handled by StateSuspend, which resumes
            // playback.
            stateMachine.setStateSuspend();
            if (controller.activity != null) {
                if (controller.videoWindow != null) {
                    controller.videoWindow.showVideoDialog(controller.activity,
                            "",
                            VideoDialog.NoticeType.EXIT_NOTICE, controller);
                    controller.videoWindow.pausePlayback();
                }
            }

        } else if (event == 26) { // 播放完成
            // The end is reported and errorCode set to 402 in every case. Closing with 402 and
            // stopping the timer happen only when an activity exists.
            controller.reportVideoEnd();

            // 视频播放完成
            controller.errorCode = 402;
            if (controller.activity != null) { // 关闭界面
                controller.finishVideo(402);
                controller.videoWindow.stopTimer();
            }

        } else if (event == 28) { // 重新播放
            // The timer is stopped before the skip, and the machine then waits in StateSuspend.
            controller.videoWindow.stopTimer();
            controller.skipVideo();
            stateMachine.setStateSuspend();

        } else if (event == 29) {
            // Events 29 and 30 do the same thing: both post showVideoTask to the main-thread
            // handler.
            controller.mainHandler.post(controller.showVideoTask);

        } else if (event == 30) {
            // 直接通过mainthread运行
            controller.mainHandler.post(controller.showVideoTask);

        } else if (event == 36) {

            // Events 36 and 35 mirror each other: 36 restarts sound and resumes playback, while 35
            // stops sound and pauses it.
            controller.videoWindow.getVideoPlayWindow().startSound();
            controller.videoWindow.resumePlayback();
            LogUtil.info("EVENT_FOREGROUND");

        } else if (event == 35) {

            controller.videoWindow.getVideoPlayWindow().stopSound();
            controller.videoWindow.pausePlayback();
            LogUtil.info("EVENT_BACKGROUND");
        } else if (event == 40) {

            controller.videoWindow.getVideoPlayWindow().raiseSoundVolume();

        } else if (event == 31) { // 播放 错误
            // The error dialog needs both an activity and a window; otherwise the error is
            // dropped.
            if (controller.activity != null) {
                if (controller.videoWindow != null) {
                    controller.videoWindow.showVideoDialog(controller.activity,
                            "",
                            VideoDialog.NoticeType.ERROR_PLAYING, controller);
                }
            }
        } else if (event == 42) {
            // Events 42 and 43 both resume the video directly on the play window.
            controller.videoWindow.getVideoPlayWindow().resumeVideo();

        } else if (event == 43) {
            controller.videoWindow.getVideoPlayWindow().resumeVideo();
        } else if (event == 44) {
            // The controller's own activity is passed back to setActivity. The load success is
            // reported only outside full video mode.
            controller.setActivity(controller.activity);
            if (!controller.isFullVideoMode()) {
                controller.reportLoadSuccess();
            }
        } else if (event == 59) {
            if (controller.activity != null && controller.videoWindow != null) {
                // The layout is switched first and the show task posted after it, so the posted
                // task runs with the new layout. Event 48 below does the same with the default
                // layout.
                controller.videoWindow.switchToBiddingLayout();
                controller.mainHandler.post(controller.showVideoTask);
            }
        } else if (event == 48) {
            if (controller.activity != null && controller.videoWindow != null) {
                controller.videoWindow.switchToDefaultLayout();
                controller.mainHandler.post(controller.showVideoTask);
            }
        } else if (event == 51) { // 上报 logo 的曝光
            if (controller.activity != null) {
                controller.collectLogoUrls(controller.adResponse);
            }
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
        } else if (event == 37) {
            LogUtil.info("安装成功 " + arg);
            // The instanceof test also rejects null, so onInstallFinished only ever receives a
            // non-null package string.
            if (arg != null && arg instanceof String) {
                String name = (String) arg;
                controller.onInstallFinished(name);
            }
        } else if (event == 34) {
            if (controller.videoWindow != null) {
                // Playback starts and the frame is shown before the timer is stopped; a missing
                // window skips all three.
                controller.startVideo();
                controller.showVideoFrame();
                controller.videoWindow.stopTimer();
            }
        }
    }
}
