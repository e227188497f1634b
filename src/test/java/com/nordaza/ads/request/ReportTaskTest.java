package com.nordaza.ads.request;

import com.nordaza.ads.testing.ServerTest;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ReportTaskTest extends ServerTest {

    private JsonAdResponse response(String server) {
        return new JsonAdResponse("{\"id\":\"r1\",\"result\":0,\"ads\":[{\"adslot_id\":1,"
                + "\"action_url\":[\"" + server + "/t?a={action}&ts={time}&p={process}\"],"
                + "\"exposure\":[\"" + server + "/imp?pt={play_time}\"]}]}", 0L);
    }

    @Test
    public void impressionReachesServerWithMacrosFilled() {
        new ReportTask(response(server.getUrl())).reportImpression();

        waitFor(() -> hit("/imp?pt=0") && hit("/t?a=5&ts="));
        assertTrue(hit("&p=1"));
        for (String hit : hits()) {
            assertFalse(hit, hit.contains("{"));
        }
    }

    @Test
    public void failedReportIsStoredThenResent() throws Exception {
        String url = server.getUrl();
        server.stop();
        FailedReportStore.getInstance().getFailedReports().clear();
        new ReportTask(response(url)).reportStart();
        waitFor(() -> !FailedReportStore.getInstance().getFailedReports().isEmpty());
        // stored in SharedPreferences after a short delay, read back as the next session would
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        FailedReportStore.getInstance().loadFailedReports();
        String stored = FailedReportStore.getInstance().getFailedReports().iterator().next();
        assertTrue(stored, stored.contains("/t?a=3&"));

        server.start(Integer.parseInt(url.replaceAll(".*:", "")));
        new ReportTask(null).reportLastRecords();
        waitFor(() -> hit("/t?a=3&") && FailedReportStore.getInstance().getFailedReports().isEmpty());
    }

    private static org.robolectric.shadows.ShadowLooper shadowOf(android.os.Looper looper) {
        return org.robolectric.Shadows.shadowOf(looper);
    }
}
