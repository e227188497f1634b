/*
 * Handles commands while an ad is loading, and ignores all others. Command 4 requests an ad when
 * none is held, or else reissues itself as 27. Command 27 starts the resource downloads. Command
 * 5, sent after the zip unpacks, marks the ad preloaded and tells the listener loading succeeded.
 */
package com.nordaza.ads.instreamad.core;

import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.request.ReportTask;

public class LoadingState extends State
{

    private final StateContext controller;

    public LoadingState(StateContext controller)
    {
        this.controller = controller;
    }

    @Override
    public String toString()
    {
        return "StateLoading";
    }

    @Override
    public void handleEvent(byte command, Object args)
    {
        InStreamAdController videoController = controller.getController();

        if (videoController == null)
        {
            LogUtil.error("StateLoading VideoController is null.");
            return;
        }

        // 5: 资源文件路径已更新
        if (command == 5)
        {
            controller.toPreLoaded();
            if (videoController.adView != null)
            {
                // Sends the show command only when a view is already attached, so loadAd without
                // showAd just preloads.
                videoController.executeCommand((byte) 1);
            }
            // The load end time is stamped before the listener hears of success.
            ReportTask.endTime = System.currentTimeMillis();
            videoController.notifyLoadSuccess();
        }

        // 4: 广告数据已更新, 27: 请求资源
        if (command == 4)
        {
            if (videoController.adResponse == null)
            {
                LogUtil.info("stateLoading 还没有广告先请求广告");
                videoController.requestAd();
                videoController.resendFailedReports();
            }
            else
            {
                LogUtil.info("stateLoading 已经有广告直接下载");
                // Calls this handler directly rather than through the state context, so 27 is
                // handled here without a state change.
                handleEvent((byte) 27, videoController.adResponse);
            }
        }
        else if (command == 27)
        {
            videoController.startResourceDownloads();
        }
    }

}
