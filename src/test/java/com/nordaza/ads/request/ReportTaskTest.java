package com.nordaza.ads.request;

import com.nordaza.ads.testing.ServerTest;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ReportTaskTest extends ServerTest {

    private JsonAdResponse response(String server) {
        // The macros {action}, {time}, {process} and {play_time} must all be filled before
        // sending. The response's createTime is 0.
        return new JsonAdResponse("{\"id\":\"r1\",\"result\":0,\"ads\":[{\"adslot_id\":1,"
                + "\"action_url\":[\"" + server + "/t?a={action}&ts={time}&p={process}\"],"
                + "\"exposure\":[\"" + server + "/imp?pt={play_time}\"]}]}", 0L);
    }

    @Test
    public void impressionReachesServerWithMacrosFilled() {
        // An impression hits the exposure URL with play_time 0 and the action URL with a=5 and
        // p=1.
        new ReportTask(response(server.getUrl())).reportImpression();

        waitFor(() -> hit("/imp?pt=0") && hit("/t?a=5&ts="));
        assertTrue(hit("&p=1"));
        // No URL may still carry an unfilled macro.
        for (String hit : hits()) {
            assertFalse(hit, hit.contains("{"));
        }
    }

    @Test
    public void failedReportIsStoredThenResent() throws Exception {
        String url = server.getUrl();
        // The server is stopped so the start report fails and goes to the store. Its port is kept
        // for the restart.
        server.stop();
        // The store is a process-wide singleton, so reports left by earlier tests are cleared.
        FailedReportStore.getInstance().getFailedReports().clear();
        new ReportTask(response(url)).reportStart();
        waitFor(() -> !FailedReportStore.getInstance().getFailedReports().isEmpty());
        // stored in SharedPreferences after a short delay, read back as the next session would
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        FailedReportStore.getInstance().loadFailedReports();
        String stored = FailedReportStore.getInstance().getFailedReports().iterator().next();
        assertTrue(stored, stored.contains("/t?a=3&"));

        // Restarts on the same port, parsed from the URL after its last colon, so the stored URL
        // reaches it.
        server.start(Integer.parseInt(url.replaceAll(".*:", "")));
        // No response is needed to resend stored reports. A successful resend empties the store.
        new ReportTask(null).reportLastRecords();
        waitFor(() -> hit("/t?a=3&") && FailedReportStore.getInstance().getFailedReports().isEmpty());
    }

    @Test
    public void trackerAnswering204IsSentOnce() throws Exception {
        AtomicInteger sent = new AtomicInteger();
        HttpServer tracker = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tracker.createContext("/", exchange -> {
            sent.incrementAndGet();
            // 204 with length -1 sends no body. It must count as delivered and not be retried.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        tracker.start();
        try {
            ReportTask task = new ReportTask(response("http://127.0.0.1:" + tracker.getAddress().getPort()));
            task.reportStart();
            // Waits for the task's status field to read FINISHED, so any retry would already have
            // been counted.
            waitFor(() -> "FINISHED".equals(ReflectionHelpers.<Object>getField(task, "status").toString()));
            assertEquals(1, sent.get());
        } finally {
            tracker.stop(0);
        }
    }

    @Test
    public void loadingStoredReportsKeepsOnesFailedMeanwhile() {
        FailedReportStore store = FailedReportStore.getInstance();
        store.getFailedReports().clear();
        store.addFailedReport("http://tracker.example/1");
        // Four idle seconds let the delayed save run, so only ".../1" is persisted.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        store.getFailedReports().clear();
        store.addFailedReport("http://tracker.example/2");

        store.loadFailedReports();
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("http://tracker.example/1", "http://tracker.example/2")),
                store.getFailedReports());
    }

    /**
     * This file has no static import of Shadows.shadowOf. This gives the main looper's shadow for
     * idle and idleFor.
     */
    private static org.robolectric.shadows.ShadowLooper shadowOf(android.os.Looper looper) {
        return org.robolectric.Shadows.shadowOf(looper);
    }
}
