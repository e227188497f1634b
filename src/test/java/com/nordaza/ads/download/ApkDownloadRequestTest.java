package com.nordaza.ads.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.testing.ServerTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class ApkDownloadRequestTest extends ServerTest {

    private AdResource done;

    @Test
    public void apkIsDownloadedBySystemDownloadManagerToThePathTheControllersLookFor() throws Exception {
        // Cached once per process; Robolectric gives each test its own external files dir.
        ReflectionHelpers.setStaticField(FileUtils.class, "apkRootPath", null);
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

        // The device's part: the system DownloadManager fetches into the asked destination and broadcasts.
        ShadowDownloadManager dm = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        DownloadManager.Request request = dm.getRequest(0);
        File dest = new File(shadowOf(request).getDestination().getPath());
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, dest.toPath());
        }
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(request).getId()));
        waitFor(() -> done != null);

        assertEquals(100, done.getCode());
        assertFalse(done.isCached());
        assertEquals(FileUtils.findApkFile(url), done.getFilePath(url));
        assertEquals(dest.getPath(), done.getFilePath(url));
        assertFalse(com.nordaza.ads.download.DownloadManager.getInstance().isUrlDownloading(url));
    }
}
