package com.nordaza.ads.request;

import com.nordaza.ads.commonlib.AdConfig;
import com.nordaza.ads.commonlib.ad.AdType;
import com.nordaza.ads.testing.ServerTest;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AdRequestTaskTest extends ServerTest {

    private AdResponse response;
    private int error = Integer.MIN_VALUE;

    @Before
    public void channel() {
        AdConfig.getInstance().setChannelInfo("7", "12");
    }

    private void request(AdType type) {
        AdRequest request = new AdRequest(activity);
        request.setAdType(type);
        request.setAdWidth(640);
        request.setAdHeight(960);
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
        inventory(15, "{\"result\":0,\"ads\":[{\"adslot_id\":9,\"resource\":\"{server}/img/a.png\",\"expired\":30,"
                + "\"click_type\":2,\"click_url\":[\"http://landing.example/\"],\"action_url\":[\"{server}/t?a={action}\"]}]}");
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
}
