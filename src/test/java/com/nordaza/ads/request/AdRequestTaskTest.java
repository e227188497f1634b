package com.nordaza.ads.request;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.nordaza.ads.commonlib.AdConfig;
import com.nordaza.ads.commonlib.ad.AdType;
import com.nordaza.ads.testing.ServerTest;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdRequestTaskTest extends ServerTest {

    private AdResponse response;
    /**
     * Integer.MIN_VALUE means onRequestFailed has not been called yet. request() waits on it as
     * well as on response.
     */
    private int error = Integer.MIN_VALUE;

    @Before
    public void channel() {
        AdConfig.getInstance().setChannelInfo("7", "12");
    }

    private void request(AdType type) {
        // A null type builds a loader with no AdRequest, which is the failure case.
        AdRequest request = type == null ? null : new AdRequest(activity);
        if (request != null) {
            request.setAdType(type);
            request.setAdWidth(640);
            request.setAdHeight(960);
        }
        AdLoader loader = new AdLoader.Builder(activity).setAdBlockKey(3).setRequest(request)
                .setListener(new AdListener() {
                    @Override
                    public void onReceiveResponse(AdResponse adResponse) {
                        response = adResponse;
                    }

                    @Override
                    public void onRequestFailed(AdLoader loader, int code) {
                        error = code;
                    }
                }).build();
        loader.load();
        waitFor(() -> response != null || error != Integer.MIN_VALUE);
    }

    @Test
    public void requestComesBackAsParsedAd() throws Exception {
        // Slot type 15 is what a SPLASH request asks for. The test checks "adslot_type":15 in the
        // device info.
        inventory(15, "{\"result\":0,\"ads\":[{\"adslot_id\":9,\"resource\":\"{server}/img/a.png\",\"expired\":30,"
                + "\"click_type\":2,\"click_url\":[\"http://landing.example/\"],\"action_url\":[\"{server}/t?a={action}\"]}]}");
        // Taken before the request so createTime can be checked as no earlier than the send.
        long before = System.currentTimeMillis();

        request(AdType.SPLASH);

        assertTrue("error " + error, response instanceof JsonAdResponse);
        AdBean ad = (AdBean) response.getFirstAd();
        assertEquals(9, ad.adSlotId);
        assertEquals(server.getUrl() + "/img/a.png", ad.resourceUrl);
        assertEquals("http://landing.example/", ad.downloadUrls.get(0));
        assertEquals(30, ad.expireTime);
        // expiry checks read createTime: it must be the time the answer arrived
        assertTrue(response.createTime >= before);
        assertTrue(response.getDeviceInfo().toString().contains("\"adslot_type\":15"));
    }

    @Test
    public void requestCarriesOsVersionAndFiveDigitCarrier() throws Exception {
        // Clearing the cached country and network codes makes the request read the operator
        // "46000" again. It is then sent as a number in carrier_id.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("46000");
        AdConfig.getInstance().mobileCountryCode = null;
        AdConfig.getInstance().mobileNetworkCode = null;

        request(AdType.SPLASH);

        String body = response.getDeviceInfo().toString();
        // Robolectric's SDK 35 release string is "15"
        assertTrue(body, body.contains("\"os_version_major\":15"));
        assertTrue(body, body.contains("\"carrier_id\":46000"));
    }

    @Test
    public void requestWithoutParametersReportsFailure() {
        // A loader without a request reports failure code 1.
        request(null);

        assertEquals(1, error);
        // the 001 task takes a loader without parameters the same way
        new com.nordaza.ads.bidding.AdRequestTask(activity, 3, new AdLoader.Builder(activity).build());
    }
}
