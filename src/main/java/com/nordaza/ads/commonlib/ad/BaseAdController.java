package com.nordaza.ads.commonlib.ad;

import android.content.Context;

import com.nordaza.ads.commonlib.util.AppUtils;

/**
 * Common base of the ad controllers: holds the ad, a context and the current state, hands
 * commands to the current state, and once it has handed an APK to the installer receives
 * event 3 (app installed) from AdEventDispatcher as onNotify. The dispatcher holds listeners
 * weakly, so the controller must stay referenced by its ad.
 */
public abstract class BaseAdController implements AdEventDispatcher.Listener {

    protected Ad ad;
    protected Context context;
    protected AdState currentState;

    public BaseAdController(Ad ad) {
        this.ad = ad;
        // Uses the shared application context, so AppUtils.appContext must be set before a
        // controller is built; otherwise context stays null until setContext.
        this.context = AppUtils.appContext;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void sendCommand(byte command, Object param) {
        // Throws if setState has not been called yet.
        currentState.handleCommand(command, param);
    }

    public void installApk(String filePath) {
        // Registers before the installer starts. Repeated calls add no duplicate, because register
        // skips a listener that is already present.
        AdEventDispatcher.getInstance().register(this, 3);
        AppUtils.installApk(context, filePath);
    }

    @Override
    public void onEvent(int eventId, Object obj) {
        onNotify(eventId, obj);
    }

    public abstract void onNotify(int type, Object param);

    public void setState(AdState state) {
        currentState = state;
    }

    /** Hook run when an APK download starts or a downloaded APK goes to the installer; nothing here. */
    public void resetAdState() {
    }

    /** Hook run after the ad's APK was installed; nothing here. */
    public void refreshState() {
    }
}
