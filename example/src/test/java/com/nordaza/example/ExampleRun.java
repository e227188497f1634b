package com.nordaza.example;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import com.nordaza.ads.interstitial.activity.InterstitialActivity;
import com.nordaza.ads.interstitial.core.InterstitialAd;
import com.nordaza.ads.testing.ServerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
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
        // The format defaults to splash when -Dformat is not given.
        String format = System.getProperty("format", "splash");
        AdServer server = new AdServer(new File("example/ads")).start(0);
        try {
            Intent intent = new Intent().putExtra(ExampleActivity.EXTRA_FORMAT, format)
                    .putExtra(ExampleActivity.EXTRA_SERVER, server.getUrl());
            // Granted at install on a device; Robolectric's host grants it here.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
            if ("windowvideo".equals(format)) {
                // The host is on Wi-Fi, where a prepared window video plays.
                android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                        .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
                shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                        android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                        android.net.NetworkInfo.State.CONNECTED));
            }
            // A device's shared storage is mounted; Robolectric's starts removed.
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
            // setup() takes the activity through create, start, resume and visible, so onCreate's
            // loads begin here.
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
            // Each format gets its own image, for example target/example-banner.png.
            File png = new File("target/example-" + format + ".png");
            boolean saved = false;
            // 150 steps of 100 ms give the ads 15 s of main-looper time, at a cost of about 4.5 s
            // of real sleep.
            for (int i = 0; i < 150; i++) {
                pump(100);
                host(format, activity, i);
                // The image is saved once, at the first step after shown is set. screen is
                // non-null only for the interstitial, whose own activity is saved instead of the
                // host.
                if (activity.shown && !saved) {
                    save(screen != null ? screen.get() : activity, png);
                    saved = true;
                }
            }
            // If no ad was ever shown, the host window's final state is saved, so every run leaves
            // an image.
            if (!saved) {
                save(activity, png);
            }
        } finally {
            // The server is stopped even when a step throws.
            server.stop();
        }
    }

    /** The host's part that Robolectric does not play itself (a page's script, a media file), at step i. */
    private void host(String format, ExampleActivity activity, int i) throws Exception {
        switch (format) {
            case "banner": {
                WebView web = find(activity.root, WebView.class);
                // Nothing happens until the banner's WebView has been given its HTML.
                if (web == null || shadowOf(web).getLastLoadDataWithBaseURL() == null) {
                    break;
                }
                // loadedAt is the step of that first load. The page events below are timed from
                // it, and 10 steps are 1 s of main-looper time.
                if (loadedAt < 0) {
                    loadedAt = i;
                }
                // the page's script: loaded, later a click, after a refresh the close button
                int t = i - loadedAt;
                if (t == 0) {
                    navigate(web, "biddingx://finishLoad");
                } else if (t == 20) {
                    navigate(web, "biddingx://click");
                } else if (t == 90) {
                    navigate(web, "biddingx://close");
                }
                break;
            }
            case "interstitial": {
                // InterstitialAd's private adView field is read by name, so renaming that field
                // breaks this step.
                Field field = InterstitialAd.class.getDeclaredField("adView");
                field.setAccessible(true);
                WebView web = find((View) field.get(activity.interstitial), WebView.class);
                if (shadowOf(web).getLastLoadDataWithBaseURL() == null) {
                    break;
                }
                if (loadedAt < 0) {
                    loadedAt = i;
                }
                int t = i - loadedAt;
                if (t == 0) {
                    navigate(web, "biddingx://finishLoad");
                } else if (t == 1) {
                    // the user asks for the ad; the system starts the activity the SDK asked for
                    System.out.println("isReady " + activity.interstitial.isReady());
                    activity.interstitial.showAd();
                    // Robolectric records the start instead of launching it, so
                    // InterstitialActivity is built from the recorded intent.
                    Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
                    // Kept in screen so the main loop saves this activity's window rather than the
                    // host's.
                    screen = Robolectric.buildActivity(InterstitialActivity.class, started).setup();
                } else if (t == 20) {
                    navigate(web, "biddingx://click");
                } else if (t == 40) {
                    navigate(web, "biddingx://close");
                    System.out.println("InterstitialActivity finishing " + screen.get().isFinishing());
                    // Robolectric does not pause, stop or destroy the activity on its own, so
                    // those steps follow the close here.
                    screen.pause().stop().destroy();
                }
                break;
            }
            case "native":
                // the user taps the ad a while after it is shown
                if (activity.nativeView != null && i == 40) {
                    // Step 40 is absolute, not relative: the tap happens only if the ad was on
                    // screen before then.
                    activity.nativeView.performClick();
                    // The printed value is null when the tap started nothing.
                    System.out.println("opened " + shadowOf(activity.getApplication()).getNextStartedActivity());
                }
                break;
            case "video":
                if (videoActivity == null) {
                    // getNextStartedActivity consumes the recorded intent, so the activity is
                    // built once and afterwards only played.
                    Intent next = shadowOf(activity).getNextStartedActivity();
                    if (next != null) {
                        // Android starts the SDK's full-screen activity.
                        videoActivity = Robolectric.buildActivity(
                                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                    }
                } else {
                    // With toEnd true, the full-screen video goes through skip, end page and
                    // close.
                    playVideo(videoActivity.getWindow().getDecorView(), true);
                }
                break;
            case "windowvideo":
                // With toEnd false, the window video is only prepared and sought.
                playVideo(activity.getWindow().getDecorView(), false);
                break;
            case "nativevideo":
                if (activity.nativeMediaView == null) {
                    return;
                }
                // The VideoView is taken to be the media view's first child.
                VideoView video = (VideoView) activity.nativeMediaView.getChildAt(0);
                // Playback is completed only if the video is in the START state exactly at step
                // 20.
                if (i == 20 && shadowOf(video).getCurrentVideoState() == ShadowVideoView.START) {
                    // Robolectric's VideoView plays nothing: the host registers the unpacked file and ends its playback.
                    String path = shadowOf(video).getVideoPath();
                    System.out.println("host: playing " + path + ", played to the end");
                    // This registers a 3000 ms duration and a 0 ms preparation delay for the path,
                    // so prepare() below can succeed on Robolectric's MediaPlayer.
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
                    MediaPlayer player = new MediaPlayer();
                    player.setDataSource(path);
                    player.prepare();
                    shadowOf(video).getOnCompletionListener().onCompletion(player);
                } else if (i == 30) {
                    System.out.println("host: tap the ad");
                    activity.nativeVideoView.performClick();
                } else if (i == 31) {
                    // the system DownloadManager fetches the APK the tap asked for; the installer opens it
                    System.out.println("host: downloaded " + ServerTest.answerDownload(activity, 0));
                } else if (i == 32) {
                    System.out.println("host: started " + shadowOf(activity.getApplication()).getNextStartedActivity());
                }
                break;
            case "instream":
                playInStream(activity);
                break;
            default:
        }
    }

    /**
     * The step of the page's first load, or -1 until then. Banner and interstitial share it, but
     * one run uses only one format.
     */
    private int loadedAt = -1;
    /** The activity the ad is shown in when it is not the host's. */
    private ActivityController<? extends Activity> screen;

    private Activity videoActivity;
    /**
     * These flags make each stage of playVideo run once and in order: prepare, then skip, then end
     * page.
     */
    private boolean prepared;
    private boolean skipped;
    private boolean pageShown;

    /** Plays Robolectric's VideoView (prepared, past the skip seconds), taps skip, finishes the end page, closes it. */
    private void playVideo(View root, boolean toEnd) throws Exception {
        android.widget.VideoView player = find(root, android.widget.VideoView.class);
        if (player == null || shadowOf(player).getVideoPath() == null) {
            return;
        }
        // The first call fires the prepared listener, seeks to 6000 ms and returns, so later steps
        // see the advanced state.
        if (!prepared) {
            prepared = true;
            System.out.println("HOST plays " + shadowOf(player).getVideoPath());
            shadowOf(player).getOnPreparedListener().onPrepared(new android.media.MediaPlayer());
            player.seekTo(6000);
            return;
        }
        if (!toEnd) {
            return;
        }
        android.widget.TextView skip = findSkip(root);
        if (!skipped && skip != null) {
            skipped = true;
            // The playing video is saved before the tap replaces it.
            save(videoActivity, new File("target/example-video-playing.png"));
            System.out.println("HOST taps " + skip.getText());
            skip.performClick();
            return;
        }
        android.webkit.WebView page = find(root, android.webkit.WebView.class);
        String url = page == null ? null : shadowOf(page).getLastLoadedUrl();
        // This runs only after skip, and only once the end page's WebView has loaded a URL ending
        // in .html.
        if (skipped && !pageShown && url != null && url.endsWith(".html")) {
            pageShown = true;
            System.out.println("HOST end page " + url);
            // The SDK's WebViewClient receives the page-finished and close callbacks that a real
            // page would cause.
            shadowOf(page).getWebViewClient().onPageFinished(page, url);
            save(videoActivity, new File("target/example-video.png"));
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "video://close");
        }
    }

    /**
     * This stays at -1 until the player has a path, then goes up once per step, so steps 0, 10 and
     * 20 are 1 s of main-looper time apart.
     */
    private int inStreamStep = -1;

    /** Robolectric's VideoView plays nothing: the host reports the in-stream video prepared, taps it, then ends it. */
    private void playInStream(ExampleActivity activity) {
        android.widget.VideoView player = find(activity.getWindow().getDecorView(), android.widget.VideoView.class);
        if (player == null || shadowOf(player).getVideoPath() == null) {
            return;
        }
        android.media.MediaPlayer media = new android.media.MediaPlayer();
        inStreamStep++;
        if (inStreamStep == 0) {
            System.out.println("HOST plays " + shadowOf(player).getVideoPath());
            // The duration is set before onPrepared, so the prepared callback sees 3000 ms.
            shadowOf(player).setDuration(3000);
            shadowOf(player).getOnPreparedListener().onPrepared(media);
        } else if (inStreamStep == 10) {
            System.out.println("HOST taps the video");
            long now = android.os.SystemClock.uptimeMillis();
            // Only ACTION_DOWN is dispatched, with no matching ACTION_UP.
            player.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
            Intent next = shadowOf(activity).getNextStartedActivity();
            System.out.println("HOST sees started " + (next == null ? null : next.getComponent().getShortClassName())
                    + " " + com.nordaza.ads.commonlib.activity.BrowserAdActivity.url);
        } else if (inStreamStep == 20) {
            System.out.println("HOST ends the video");
            shadowOf(player).getOnCompletionListener().onCompletion(media);
        }
    }

    /**
     * The search is depth-first with children in index order. The first match wins, the start view
     * included, and the result is null when none matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What the page does when it navigates: the SDK's WebViewClient gets the URL. */
    private static void navigate(WebView web, String url) {
        System.out.println("page navigates to " + url);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    private static android.widget.TextView findSkip(View view) {
        // Button extends TextView, so buttons are excluded explicitly, and empty TextViews are
        // passed over.
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().length() > 0
                && !(view instanceof android.widget.Button)) {
            return (android.widget.TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.TextView found = findSkip(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lets background work go on and runs the main looper, advancing its clock by ms. */
    private static void pump(long ms) throws InterruptedException {
        // The real 30 ms sleep lets other threads work. idleFor then runs the main-looper tasks
        // due within ms.
        Thread.sleep(30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void save(Activity activity, File file) throws Exception {
        View window = activity.getWindow().getDecorView();
        // The window is measured and laid out at its own size, set by the w360dp-h640dp
        // qualifiers. A zero width or height makes createBitmap throw IllegalArgumentException.
        window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.EXACTLY));
        window.layout(0, 0, window.getWidth(), window.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}
