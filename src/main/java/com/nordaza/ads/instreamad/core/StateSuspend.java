/*
 * Represents the suspended state, in which every event is ignored: both handleEvent and onCommand
 * only look up the controller from the shared StateContext and log an error when it is null.
 */
package com.nordaza.ads.instreamad.core;

import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.commonlib.util.Logger;

/**
 * 暂停状态
 */
public class StateSuspend extends State {

  private final StateContext stateContext;

  public StateSuspend(StateContext context) {
    stateContext = context;
  }

  @Override
  public String toString() {
    return "StateSuspend.";
  }

  @Override
  public void handleEvent(byte command, Object obj) {

    InStreamAdController vController = stateContext.getController();
    if (vController == null) {
      LogUtil.error("StateSuspend VideoController is null.");
      return;
    }

  }

  public void onCommand(byte event, Object object) {

    InStreamAdController videoController = stateContext.getController();
    if (videoController == null) {
      Logger.error("StateSuspend VideoController is null.");
      return;
    }
  }
}
