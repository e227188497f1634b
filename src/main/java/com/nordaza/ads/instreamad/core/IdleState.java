/*
 * Handles the load and show commands (2 and 1) while the ad is idle, and ignores every other
 * command. Both commands first need mounted external storage; without it a toast is shown and
 * nothing is requested. With storage present, an ad request is started and stored failed reports
 * are resent, but only when the controller holds no response.
 */
package com.nordaza.ads.instreamad.core;

import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.LogUtil;

public class IdleState extends State
{
    private StateContext controller;
    
    public IdleState(StateContext controller)
    {
        this.controller = controller;
    }
    
    @Override
    public String toString()
    {
        return "StateIdle";
    }
    
    @Override
    public void handleEvent(byte command, Object args)
    {
        InStreamAdController videoController = controller.getController();
        if (videoController == null)
        {
            LogUtil.error("stateIdle VideoController is null.");
            return;
        }
        switch (command)
        {
        case 2: // 加载广告
        case 1: // 展示广告
            // 请求广告资源
            LogUtil.info("stateIdle COMMAND_LOAD_AD");
            if(!AppUtils.isExternalStorageMounted()){
                AppUtils.showToast(videoController.getContext(), "No SDCard!");
                return;
            }
            // An existing response is left alone here; InStreamAdController.play clears adResponse
            // before sending command 2 when it needs a fresh request.
            if (videoController.adResponse == null)
            {
                LogUtil.info("请求广告");
                videoController.requestAd();
                videoController.resendFailedReports();
            }
            break;
        default:
            break;
        }
    }
    
}
