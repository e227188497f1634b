/*
 * Abstract base for ad states that adds nothing to AdState.
 */
package com.nordaza.ads.nativead.video.controller;

import com.nordaza.ads.commonlib.ad.AdState;

public abstract class BaseState implements AdState {

}
