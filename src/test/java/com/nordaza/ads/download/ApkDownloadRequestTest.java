package com.nordaza.ads.download;

import android.content.Context;
import android.content.Intent;

import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.testing.ServerTest;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ApkDownloadRequestTest extends ServerTest {

    private AdResource done;

    @Test
    public void apkIsDownloadedBySystemDownloadManagerToThePathTheControllersLookFor() throws Exception {
        // The bytes begin like a zip archive, as an APK does.
        serve("/app/game.apk", new byte[]{'P', 'K', 3, 4});
        String url = server.getUrl() + "/app/game.apk";
        new ApkDownloadRequest.ApkRequestBuilder(activity).setUrl(url).setPrefix("").setListener(new DownloadCallback() {
            @Override
            public void onDownloadSuccess(AdResource resource) {
                done = resource;
            }

            @Override
            public void onDownloadFailed(AdResource resource) {
                done = resource;
            }
        }).build().start();

        // Completes system download request 0, the only one, and returns the file it was written
        // to.
        File dest = answerDownload(activity, 0);
        waitFor(() -> done != null);

        assertEquals(100, done.getCode());
        // The APK has just been fetched, so the resource must not be marked as cached.
        assertFalse(done.isCached());
        // The file must sit where FileUtils.findApkFile looks for this URL, or the controllers
        // would not find it.
        assertEquals(FileUtils.findApkFile(url), done.getFilePath(url));
        assertEquals(dest.getPath(), done.getFilePath(url));
        // Once answered, the URL is no longer marked as downloading, so the same URL can be
        // fetched again.
        assertFalse(com.nordaza.ads.download.DownloadManager.getInstance().isUrlDownloading(url));
    }

    /** A paused download is left alone when another download of the app completes; its own completion answers it, failed. */
    @Test
    public void pausedDownloadWaitsForItsOwnCompletion() throws Exception {
        serve("/app/a.apk", new byte[]{'P', 'K', 3, 4});
        serve("/app/b.apk", new byte[]{'P', 'K', 3, 4});
        String paused = server.getUrl() + "/app/a.apk";
        List<Integer> answers = new ArrayList<>();
        for (String url : Arrays.asList(paused, server.getUrl() + "/app/b.apk")) {
            new ApkDownloadRequest.ApkRequestBuilder(activity).setUrl(url).setPrefix("").setListener(new DownloadCallback() {
                @Override
                public void onDownloadSuccess(AdResource resource) {
                    answers.add(resource.getCode());
                }

                @Override
                public void onDownloadFailed(AdResource resource) {
                    answers.add(resource.getCode());
                }
            }).build().start();
        }
        android.app.DownloadManager dm = (android.app.DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Request 0 is a.apk, because the loop enqueues the paused URL first.
        android.app.DownloadManager.Request request = shadowOf(dm).getRequest(0);
        shadowOf(request).setStatus(android.app.DownloadManager.STATUS_PAUSED);

        // Completing b.apk must answer only its own listener.
        answerDownload(activity, 1);
        waitFor(() -> answers.size() == 1);
        assertTrue(com.nordaza.ads.download.DownloadManager.getInstance().isUrlDownloading(paused));

        // The completion broadcast for the paused request's id; with its status still paused, it
        // is answered as failed.
        activity.sendBroadcast(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(request).getId()));
        waitFor(() -> answers.size() == 2);
        // b.apk answers first with 100, then a.apk with 101.
        assertEquals(Arrays.asList(100, 101), answers);
        assertFalse(com.nordaza.ads.download.DownloadManager.getInstance().isUrlDownloading(paused));
    }
}
