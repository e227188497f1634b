package com.nordaza.ads.video.core;

import com.nordaza.ads.commonlib.util.LogUtil;

/**
 * 暂停状态
 */
public class StateSuspend extends State {
    private final StateMachine stateMachine;

    public StateSuspend(StateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public String toString() {
        return "StateSuspend.";
    }

    @Override
    public void handleEvent(byte event, Object arg) {
        VideoAdController controller = stateMachine.getController();
        if (controller == null) {
            LogUtil.error("StateSuspend VideoController is null.");
            return;
        }


        if (event == 26) {
            controller.reportVideoEnd();
            // 视频播放完成
            controller.errorCode = 402;
            // The machine goes idle only when both an activity and a window exist; otherwise it
            // stays suspended after the report.
            if (controller.activity != null && controller.videoWindow != null) { // 关闭界面
                controller.cancelAndFinish();
                stateMachine.setStateIdle();
            }

        } else if (event == 50) {
            // Events 50 and 54 both close the dialog, resume playback and return to playing.
            if (controller.videoWindow != null) {
                controller.cancelVideoDialog();
                controller.videoWindow.resumeVideo();
                stateMachine.setStatePlaying();
            }
        } else if (event == 52) {
            if (controller.videoWindow != null) {
                controller.videoWindow.refreshView();
                controller.playable = true;
            }
        } else if (event == 53) {
            if (controller.videoWindow != null) {
                controller.videoWindow.refreshView();
                controller.playable = false;
            }
        } else if (event == 54) { // 继续播放
            if (controller.videoWindow != null) {
                controller.cancelVideoDialog();
                controller.videoWindow.resumeVideo();
                stateMachine.setStatePlaying();
            }
        } else if (event == 55) {
            if (controller.activity != null && controller.videoWindow != null) {
                controller.cancelVideoDialog();
                controller.videoWindow.resumeVideo();
                stateMachine.setStatePlaying();
                // The dialog is closed, playback resumes and the state returns to playing before
                // the logo URLs of the first creative are collected. That call throws if the
                // creatives list is empty.
                controller.collectLogoUrls(controller.getCurrentAdBean().creatives.get(0));
            }
        } else if (event == 29) {
            if (controller.activity != null && controller.videoWindow != null) {
                controller.videoWindow.updateSuspendView();
            }
        } else if (event == 37) {
            LogUtil.info("安装成功 " + arg);
            if (arg != null && arg instanceof String) {
                String name = (String) arg;
                controller.onInstallFinished(name);
            }
        }
    }
}
