package com.nordaza.ads.download;

import com.nordaza.ads.commonlib.ad.AdType;
import com.nordaza.ads.request.AdResourceLoader;
import com.nordaza.ads.request.ResourceCallback;
import com.nordaza.ads.testing.ServerTest;

import org.junit.Test;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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

    /** One creative of a load can't be fetched: the load answers once, with the failure, even when the other arrives later. */
    @Test
    public void failedLoadAnswersOnce() throws Exception {
        List<String> answers = new ArrayList<>();
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        try (ServerSocket slow = new ServerSocket(0)) {
            String later = "http://localhost:" + slow.getLocalPort() + "/b.png";
            new ResourceDownloadRequest.ResourceRequestBuilder()
                    .setAdType(AdType.NATIVE_AD)
                    .setCacheDir(temp.newFolder("cache").getPath())
                    .addPictureUrl("http://localhost:" + closed.getLocalPort() + "/a.png")
                    .addPictureUrl(later)
                    .setCallback(new DownloadCallback() {
                        @Override
                        public void onDownloadSuccess(AdResource resource) {
                            answers.add("success");
                        }

                        @Override
                        public void onDownloadFailed(AdResource resource) {
                            answers.add("failed");
                        }
                    })
                    .build().execute();
            waitFor(() -> !answers.isEmpty());

            // the other creative arrives after the failure
            try (Socket socket = slow.accept()) {
                socket.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                socket.getOutputStream().write(png());
            }
            waitFor(() -> !DownloadManager.getInstance().isUrlDownloading(later));
        }
        assertEquals(Arrays.asList("failed"), answers);
    }

    @Test
    public void unpackingAnotherAdTypeAnswersFailure() {
        new AdResourceLoader.Builder().setCache(new AdResource()).setAdType(AdType.SPLASH)
                .setCallback(new ResourceCallback() {
                    @Override
                    public void onSuccess(AdResource result) {
                        done = result;
                    }

                    @Override
                    public void onFailure(AdResource result) {
                        done = result;
                    }
                }).build().start();
        waitFor(() -> done != null);

        assertEquals(101, done.getCode());
    }
}
