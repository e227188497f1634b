package com.nordaza.ads.testing;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.nordaza.ads.commonlib.AdConfig;
import com.nordaza.ads.commonlib.AdServices;
import com.nordaza.ads.commonlib.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import adserver.AdServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Base of the tests that run the SDK against the stand-in ad server, inside a host Activity. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected AdServer server;
    protected File folder;
    protected Activity activity;

    @Before
    public void startServer() throws Exception {
        folder = temp.newFolder("ads");
        // Port 0 lets the system pick a free port for each test.
        server = new AdServer(folder).start(0);
        // A static setting, so every SDK request in this test goes to this test's server.
        AdConfig.baseUrl = server.getUrl() + "/rk/bid";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Granted at install on a device; Robolectric's host grants it here.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // Runs after the activity exists and the network permission is granted.
        AdServices.init(activity, "test-secret");
        // Cached once per process (the SDK's APK folder, the host FileProvider's roots); Robolectric gives each
        // test its own external files dir.
        ReflectionHelpers.setStaticField(FileUtils.class, "apkRootPath", null);
        // FileProvider's static cache would keep roots built for an earlier test's files dir. The
        // class is looked up by name.
        ReflectionHelpers.<Map<?, ?>>getStaticField(Class.forName("android.support.v4.content.FileProvider"), "sCache").clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void inventory(int adslotType, String json) throws IOException {
        // The server answers adslot type N from N.json in the folder.
        serve("/" + adslotType + ".json", json.getBytes(StandardCharsets.UTF_8));
    }

    protected void serve(String path, byte[] data) throws IOException {
        // The path starts with "/", and File still resolves it under folder.
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    /** An APK for the URL where the controllers look for it, as if it had been downloaded before. */
    protected static void apkOnDisk(String url) throws IOException {
        // The name must match what the controllers compute: the URL's hashCode followed by the
        // fixed suffix. An empty file is enough because only its presence is needed.
        File apk = new File(FileUtils.getApkRootPath(), url.hashCode() + "安装包.apk");
        apk.getParentFile().mkdirs();
        apk.createNewFile();
    }

    protected void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network. Tests that skip this call run with the shadow's default
        // network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The device's part: the system DownloadManager fetches the asked request into its destination and broadcasts. */
    public static File answerDownload(Context context, int index) throws IOException {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(dm).getRequest(index);
        File dest = new File(shadowOf(request).getDestination().getPath());
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            // Files.copy fails if the destination already exists.
            Files.copy(in, dest.toPath());
        }
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(request).getId()));
        return dest;
    }

    /** The next started activity is the system installer, given the APK through the FileProvider. */
    protected void assertInstallStarted() {
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The content URI authority is the host package name followed by ".fileProvider".
        assertEquals("content://" + activity.getPackageName() + ".fileProvider", intent.getData().getScheme() + "://" + intent.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }

    /** A 4x4 red PNG. */
    protected static byte[] png() {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFCC0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    protected static byte[] zip(String entryName, byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(entryName));
            out.write(data);
            out.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** Runs the main looper until the condition holds; background threads run on their own. */
    protected void waitFor(BooleanSupplier condition) {
        // Fails after 10 seconds of polling.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Idling runs callbacks posted to the main looper. The 20 ms sleep gives background
            // threads time.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last idle runs what the step that met the condition posted before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected List<String> hits() {
        return server.hits();
    }

    /**
     * Substring match over every request the server has seen, including its query.
     */
    protected boolean hit(String contains) {
        for (String hit : server.hits()) {
            if (hit.contains(contains)) {
                return true;
            }
        }
        return false;
    }
}
