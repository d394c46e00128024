/*
 * Runs MainActivity interactively under Robolectric. main() starts run() through JUnit, so the
 * Robolectric runner prepares the environment. run() reads stdin lines on a daemon thread into a
 * queue, restores saved settings, and builds and shows the activity. Its loop then advances the
 * main looper by the real time that has passed, applies one tap, and prints whatever changed,
 * until the app finishes; after that it stops and destroys the activity and saves the settings for
 * the next run. printScreen() prints a part only when its text differs from the last print, using
 * the shown map.
 */
package com.ixlefen.videochat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

/**
 * The start (README): runs MainActivity in Robolectric as a phone would, in real time. It prints what the screen
 * shows as it changes, and takes taps from standard input: a view id, a dialog button's label, back or home.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * Holds the last text printed for each part, so each part is printed only when it changes.
     */
    private final Map<String, String> shown = new LinkedHashMap<>();
    /**
     * Holds the toast already reported, compared by identity, so a toast is not printed again on
     * every loop.
     */
    private Toast lastToast;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // The exit code is 0 only if run() passed without failures.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws InterruptedException, java.io.IOException {
        BlockingQueue<String> taps = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines()
                .forEach(line -> taps.add(line.trim())), "taps");
        // A daemon thread, so that a read blocked on stdin does not keep the JVM alive after the
        // app has finished.
        reader.setDaemon(true);
        reader.start();
        Device.install();
        // Settings are restored before the activity is built, so it starts with the values an
        // earlier run saved.
        Device.keepSettings(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity app = controller.get();
        Device.show(app);
        System.out.println("Taps: button_speaker, button_mic, button_call_switch_camera, button_call_disconnect,"
                + " img_report, a dialog button's label, back, home");
        boolean stopped = false;
        long last = System.nanoTime();
        while (!app.isFinishing()) {
            // Waiting at most 50 ms keeps the looper clock moving even when nobody taps.
            String tap = taps.poll(50, TimeUnit.MILLISECONDS);
            long now = System.nanoTime();
            // The looper advances by the real time that passed, for example about 50 ms after an
            // empty poll, so timers and the chronometer run at real speed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            if ("home".equals(tap)) {
                // Leaving through home goes through userLeaving, pause and stop, as a phone does;
                // the flag keeps the activity from being stopped twice below.
                controller.userLeaving().pause().stop();
                stopped = true;
            } else if (tap != null && !tap.isEmpty()) {
                tap(app, tap);
            }
            printScreen(app);
        }
        if (!stopped) {
            controller.pause().stop();
        }
        controller.destroy();
        // Called after destroy, so the settings written during shutdown are also kept.
        Device.keepSettings(false);
        printScreen(app);
        System.out.println("The app has finished.");
    }

    private static void tap(MainActivity app, String tap) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog takes taps first: back cancels it, and any other word is matched
        // against its button labels.
        if (dialog != null && dialog.isShowing()) {
            if (tap.equals("back")) {
                dialog.cancel();
            } else if (!click(dialog.getWindow().getDecorView(), tap)) {
                System.out.println("no " + tap + " in the dialog");
            }
        } else if (tap.equals("back")) {
            app.onBackPressed();
        } else {
            // The tap is resolved as an id name; 0 means there is no such id, and hidden views are
            // refused as well.
            int id = app.getResources().getIdentifier(tap, "id", app.getPackageName());
            View view = id == 0 ? null : app.findViewById(id);
            if (view != null && view.isShown()) {
                view.performClick();
            } else {
                System.out.println("no " + tap + " on the screen");
            }
        }
    }

    private void printScreen(MainActivity app) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder screen = new StringBuilder();
        describe(app.getWindow().getDecorView(), screen);
        print("screen", screen.toString());
        // The chronometer gets its own part, and describe() skips it, so the screen line does not
        // reprint every second.
        print("timer", app.chronometer.isShown() ? app.chronometer.getText().toString() : "off");
        StringBuilder dialogText = new StringBuilder();
        if (dialog != null && dialog.isShowing()) {
            describe(dialog.getWindow().getDecorView(), dialogText);
        }
        print("dialog", dialogText.length() > 0 ? dialogText.toString() : "none");
        print("video", video(app));
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Every started activity is drained and printed; an intent that wraps another one in
        // EXTRA_INTENT also shows the inner one.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("opens: " + intent.getAction()
                    + (inner == null ? "" : " -> " + inner.getAction() + " " + inner.getDataString() + " " + inner.getExtras()));
        }
    }

    private void print(String part, String now) {
        // put() returns the previous text, which is null on the first print, so the first value is
        // always printed.
        if (!now.equals(shown.put(part, now))) {
            System.out.println(part + ": " + now);
        }
    }

    private static String video(MainActivity app) {
        // The big video is reported only while its player is really playing.
        StringBuilder video = new StringBuilder(app.mediaPlayer != null && shadowOf(app.mediaPlayer).isReallyPlaying()
                ? "big_video plays " + Device.url : "");
        if (app.mCamera != null) {
            video.append(" small_video previews camera ").append(ShadowCamera.getLastOpenedCameraId());
        }
        for (VideoTrack track : new VideoTrack[] {app.localVideoTrack, app.remoteVideoTrack}) {
            // A null track adds nothing.
            for (VideoRenderer renderer : track == null ? List.<VideoRenderer>of() : track.renderers) {
                // Positions and sizes are in percent of the view, for example 100 for the peer at
                // full size and 30 for the own inset.
                video.append(track == app.localVideoTrack ? " own camera on " : " peer on ").append(name(renderer.view))
                        .append(" at ").append(renderer.x).append(',').append(renderer.y).append(' ')
                        .append(renderer.width).append('x').append(renderer.height).append('%');
            }
        }
        // trim() removes the leading space left when the parts before are empty.
        return video.append(" capturing ").append(app.videoCapturerAndroid.getDeviceName()).toString().trim();
    }

    private static void describe(View view, StringBuilder out) {
        // A hidden view is skipped together with all of its children.
        if (!view.isShown() || view instanceof Chronometer) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        } else if (view instanceof ImageButton) {
            // The icon name comes from the resource that the background was created from; 0 means
            // there is none, and then no name is printed.
            int icon = view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
            out.append(" [").append(name(view)).append(icon == 0 ? "" : " " + view.getResources().getResourceEntryName(icon)).append(']');
        } else if (view instanceof SurfaceView) {
            out.append(" <").append(name(view)).append('>');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static boolean click(View view, String label) {
        // Searches depth first and clicks the first shown text view whose text matches the label,
        // ignoring case.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equalsIgnoreCase(label)) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (click(((ViewGroup) view).getChildAt(i), label)) {
                return true;
            }
        }
        return false;
    }

    private static String name(View view) {
        // A view without an id is named by its class.
        return view.getId() == View.NO_ID ? view.getClass().getSimpleName() : view.getResources().getResourceEntryName(view.getId());
    }
}
