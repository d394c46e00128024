/*
 * Supplies the device pieces that the tests and Launcher need under Robolectric. install()
 * registers a back and a front camera and hooks media player creation and loading. show() makes
 * the window visible and fires the surface callbacks of the two video views. When a player loads a
 * url, load() fetches it over HTTP, records it in url and gives the player the length read from
 * its MP4 header, or an error if it cannot be played. keepSettings() copies the app's shared_prefs
 * to target/device or back, so settings last from one Launcher run to the next.
 */
package com.ixlefen.videochat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.QueuedWork;
import android.hardware.Camera.CameraInfo;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.util.DataSource;

/** The device's part that Robolectric leaves to its user: cameras, surfaces, and a media player that streams. */
final class Device {
    /**
     * Holds the last url given to a media player; tests and Launcher read it, and it stays static
     * from one test to the next.
     */
    static String url;
    /**
     * Holds the shadow of the most recently created player, so load(), which is only given the
     * DataSource, can post an error to it.
     */
    private static ShadowMediaPlayer lastPlayer;

    /** Reports a back (id 0) and a front (id 1) camera, and lets the media player load what a url serves. */
    static void install() {
        ShadowCamera.addCameraInfo(0, camera(CameraInfo.CAMERA_FACING_BACK));
        ShadowCamera.addCameraInfo(1, camera(CameraInfo.CAMERA_FACING_FRONT));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        ShadowMediaPlayer.setMediaInfoProvider(Device::load);
    }

    /** Shows the activity's window and creates its two video surfaces, as a phone does once they are laid out. */
    static void show(Activity activity) {
        // Marks the window visible, as the system does when an activity comes to the front.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        for (int id : new int[] {R.id.big_video, R.id.small_video}) {
            FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(id)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                // Each registered callback is called directly, because the fake holder does not
                // create surfaces by itself.
                callback.surfaceCreated(holder);
            }
        }
    }

    /** Brings back the settings that the app saved in an earlier run (kept in target/device), or keeps them for the next. */
    static void keepSettings(boolean restore) throws IOException {
        Path saved = Paths.get("target", "device", "shared_prefs");
        Path app = RuntimeEnvironment.getApplication().getDataDir().toPath().resolve("shared_prefs");
        if (!restore) {
            // Waiting for queued work first flushes pending apply() writes, such as those from
            // Utiles.SaveFirstValue, so the copy includes the latest value.
            QueuedWork.waitToFinish();
        }
        Path from = restore ? saved : app;
        Path to = restore ? app : saved;
        // A missing source folder, as on a first run, copies nothing.
        if (Files.isDirectory(from)) {
            Files.createDirectories(to);
            try (Stream<Path> files = Files.list(from)) {
                // The cast lets for-each walk the stream, and the try block closes the folder
                // listing afterwards.
                for (Path file : (Iterable<Path>) files::iterator) {
                    Files.copy(file, to.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static CameraInfo camera(int facing) {
        CameraInfo info = new CameraInfo();
        info.facing = facing;
        return info;
    }

    /** A url that is served plays for the length that its MP4 header gives; any other fails to load. */
    private static MediaInfo load(DataSource source) {
        try {
            // DataSource keeps the path in a private field, so it is read by reflection.
            Field path = DataSource.class.getDeclaredField("dataSource");
            path.setAccessible(true);
            url = (String) path.get(source);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 falls through to the error below.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (InputStream video = connection.getInputStream()) {
                    // Preparation delay 0: the player is ready as soon as it is prepared.
                    return new MediaInfo(mp4Duration(video.readAllBytes()), 0);
                }
            }
        } catch (IOException | ReflectiveOperationException | IllegalArgumentException notPlayable) {
            // fails below, as a phone's player does
        }
        // The error is posted as an event rather than raised here, so the error listener runs
        // after loading returns, as with a real player's asynchronous failure.
        lastPlayer.postEvent((player, shadow) -> shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO));
        return new MediaInfo(0, -1);
    }

    /** Milliseconds, from the movie header box (version 0: timescale and duration after two 4-byte dates). */
    private static int mp4Duration(byte[] mp4) {
        // ISO_8859_1 maps each byte to exactly one char, so the string index is the byte offset of
        // the box type.
        int box = new String(mp4, StandardCharsets.ISO_8859_1).indexOf("mvhd");
        if (box < 0) {
            throw new IllegalArgumentException("not an MP4 video");
        }
        ByteBuffer header = ByteBuffer.wrap(mp4);
        // After the type come version and flags at +4, the dates at +8 and +12, the timescale at
        // +16 and the duration at +20. With a timescale of 600 and a duration of 3000, this gives
        // 3000*1000/600 = 5000 ms, and the 1000L keeps the product from overflowing an int.
        return (int) (header.getInt(box + 20) * 1000L / header.getInt(box + 16));
    }
}
