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
import static org.junit.Assert.assertFalse;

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
        // The cache file is named by the URL's hashCode plus ".png", directly inside the cache
        // folder.
        File file = new File(cacheDir, url.hashCode() + ".png");
        assertEquals(file.getPath(), done.getFilePath(url));
        assertArrayEquals(png(), Files.readAllBytes(file.toPath()));
        assertEquals(102, done.getRequestType());
    }

    /** Two creatives of a load can't be fetched: the load answers once, with the failure, even when the other arrives later. */
    @Test
    public void failedLoadAnswersOnce() throws Exception {
        List<String> answers = new ArrayList<>();
        // Binding to port 0 and closing at once gives a free port with no listener, so connections
        // to it are refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // This socket accepts nothing until after the failure, so the third download is held open.
        try (ServerSocket slow = new ServerSocket(0)) {
            String later = "http://localhost:" + slow.getLocalPort() + "/b.png";
            new ResourceDownloadRequest.ResourceRequestBuilder()
                    .setAdType(AdType.NATIVE_AD)
                    .setCacheDir(temp.newFolder("cache").getPath())
                    .addPictureUrl("http://localhost:" + closed.getLocalPort() + "/a.png")
                    .addPictureUrl("http://localhost:" + closed.getLocalPort() + "/c.png")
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
            // Waits for the answer from the refused URLs before the held download may finish.
            waitFor(() -> !answers.isEmpty());

            // the other creative arrives after the failure
            try (Socket socket = slow.accept()) {
                // HTTP/1.0 with no Content-Length: the body ends when the socket closes.
                socket.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                socket.getOutputStream().write(png());
            }
            // Waits for the late download to end, so any second answer would be recorded before
            // the assertion.
            waitFor(() -> !DownloadManager.getInstance().isUrlDownloading(later));
        }
        assertEquals(Arrays.asList("failed"), answers);
    }

    @Test
    public void unpackingAnotherAdTypeAnswersFailure() {
        // An empty AdResource is unpacked as a SPLASH load.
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

        // 101 is the failure code, as in the other download tests.
        assertEquals(101, done.getCode());
    }

    /** A load with nothing it can fetch answers, failed: no cache folder, or a video whose only zip URL is empty. */
    @Test
    public void loadWithNothingToFetchAnswersFailed() throws Exception {
        List<String> answers = new ArrayList<>();
        // This request has no cache folder set.
        new ResourceDownloadRequest.ResourceRequestBuilder()
                .setAdType(AdType.NATIVE_AD)
                .addPictureUrl(server.getUrl() + "/img/a.png")
                .setCallback(answerInto(answers))
                .build().execute();
        new ResourceDownloadRequest.ResourceRequestBuilder()
                .setAdType(AdType.NATIVE_AD_VIDEO)
                .setCacheDir(temp.newFolder("cache").getPath())
                .addZipUrl("")
                .setCallback(answerInto(answers))
                .build().execute();
        // Asserted with no wait: both failures are answered before execute returns.
        assertEquals(Arrays.asList("failed", "failed"), answers);
    }

    /** The connection drops in the middle of an image: nothing is left where the next load would take it for the image. */
    @Test
    public void brokenImageDownloadLeavesNoFile() throws Exception {
        File dir = temp.newFolder("images");
        List<String> answers = new ArrayList<>();
        try (ServerSocket broken = new ServerSocket(0)) {
            String url = "http://localhost:" + broken.getLocalPort() + "/c.png";
            new ImageDownloadTask.ImageTaskBuilder().setUrl(url).setDirectory(dir.getPath()).setCallback(new ImageDownloadCallback() {
                @Override
                public void onImageDownloaded(ImageDownloadResult result) {
                    answers.add("success");
                }

                @Override
                public void onImageFailed(ImageDownloadTask task) {
                    answers.add("failed");
                }
            }).build().start();
            try (Socket socket = broken.accept()) {
                // Reads the request first, so the client has sent it before the response starts.
                socket.getInputStream().read(new byte[4096]);
                // The chunk size 10 is hexadecimal, 16 bytes, matching the 16 bytes of png()
                // written next.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n10\r\n".getBytes(StandardCharsets.US_ASCII));
                // The socket then closes with no chunk terminator and no final zero chunk, so the
                // body is cut short.
                socket.getOutputStream().write(png(), 0, 16);
            }
            waitFor(() -> !answers.isEmpty());
            assertEquals(Arrays.asList("failed"), answers);
            // A partial file under the hashed name would be taken for the image by a later load.
            assertFalse(new File(dir, url.hashCode() + ".png").exists());
        }
    }

    private static DownloadCallback answerInto(List<String> answers) {
        return new DownloadCallback() {
            @Override
            public void onDownloadSuccess(AdResource resource) {
                answers.add("success");
            }

            @Override
            public void onDownloadFailed(AdResource resource) {
                answers.add("failed");
            }
        };
    }
}
