package com.nordaza.ads.download;

import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.testing.ServerTest;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ApkDownloadRequestTest extends ServerTest {

    private AdResource done;

    @Test
    public void apkIsDownloadedBySystemDownloadManagerToThePathTheControllersLookFor() throws Exception {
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

        File dest = answerDownload(activity, 0);
        waitFor(() -> done != null);

        assertEquals(100, done.getCode());
        assertFalse(done.isCached());
        assertEquals(FileUtils.findApkFile(url), done.getFilePath(url));
        assertEquals(dest.getPath(), done.getFilePath(url));
        assertFalse(com.nordaza.ads.download.DownloadManager.getInstance().isUrlDownloading(url));
    }
}
