package com.nordaza.example;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import adserver.AdServer;

import static org.robolectric.Shadows.shadowOf;

/** Runs the example: the stand-in ad server with example/ads, the host Activity with -Dformat, a PNG of its window. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ExampleRun {

    @Test
    public void run() throws Exception {
        String format = System.getProperty("format", "splash");
        AdServer server = new AdServer(new File("example/ads")).start(0);
        try {
            Intent intent = new Intent().putExtra(ExampleActivity.EXTRA_FORMAT, format)
                    .putExtra(ExampleActivity.EXTRA_SERVER, server.getUrl());
            // Granted at install on a device; Robolectric's host grants it here.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
            File png = new File("target/example-" + format + ".png");
            boolean saved = false;
            for (int i = 0; i < 150; i++) {
                pump(100);
                host(format, activity, i);
                if (activity.shown && !saved) {
                    save(activity, png);
                    saved = true;
                }
            }
            if (!saved) {
                save(activity, png);
            }
        } finally {
            server.stop();
        }
    }

    /** The host's part that Robolectric does not play itself (a page's script, a media file), at step i. */
    private void host(String format, ExampleActivity activity, int i) {
        switch (format) {
            default:
        }
    }

    /** Lets background work go on and runs the main looper, advancing its clock by ms. */
    private static void pump(long ms) throws InterruptedException {
        Thread.sleep(30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void save(Activity activity, File file) throws Exception {
        View window = activity.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.EXACTLY));
        window.layout(0, 0, window.getWidth(), window.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}
