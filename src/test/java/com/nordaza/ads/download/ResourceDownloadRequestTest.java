package com.nordaza.ads.download;

import com.nordaza.ads.commonlib.ad.AdType;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.testing.ServerTest;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ResourceDownloadRequestTest extends ServerTest {

    private AdResource done;

    @Test
    public void creativeIsDownloadedToItsCachePath() throws Exception {
        serve("/img/splash.png", png());
        String url = server.getUrl() + "/img/splash.png";
        File cacheDir = temp.newFolder("cache");

        new ResourceDownloadRequest.ResourceRequestBuilder()
                .setAdType(AdType.SPLASH)
                .setCacheDir(cacheDir.getPath())
                .addPictureUrl(url)
                .setCallback(new DownloadCallback() {
                    @Override
                    public void onDownloadSuccess(AdResource resource) {
                        done = resource;
                    }

                    @Override
                    public void onDownloadFailed(AdResource resource) {
                        done = resource;
                    }
                })
                .build().execute();
        waitFor(() -> done != null);

        assertEquals(100, done.getCode());
        File file = new File(cacheDir, url.hashCode() + ".png");
        assertEquals(file.getPath(), done.getFilePath(url));
        assertArrayEquals(png(), Files.readAllBytes(file.toPath()));
        assertEquals(102, done.getRequestType());
    }

    @Test
    public void cachedApkIsFoundUnderTheNameItIsWrittenWith() throws Exception {
        String url = server.getUrl() + "/app/game.apk";
        Files.write(new File(FileUtils.getApkRootPath(), url.hashCode() + "安装包.apk").toPath(), new byte[]{1});

        new ApkDownloadRequest.ApkRequestBuilder(activity).setUrl(url).setListener(new DownloadCallback() {
            @Override
            public void onDownloadSuccess(AdResource resource) {
                done = resource;
            }

            @Override
            public void onDownloadFailed(AdResource resource) {
                done = resource;
            }
        }).build().start();

        assertTrue(done.isCached());
        assertNotNull(FileUtils.findApkFile(url));
        assertEquals(done.getFilePath(url), FileUtils.findApkFile(url));
    }
}
