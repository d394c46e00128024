/*
 * Tests for when no partner turns up: after UserconnectTimeout of looper time, the app plays the
 * video that the server names, through Device's player hooks. The tests cover the front camera
 * preview, the buddy-left dialog once the video ends or fails to load, flipping the camera, and
 * that a call already connected never falls back to that state. Looper time moves with idleFor,
 * and replies from the server and the player are awaited in real time with until().
 */
package com.ixlefen.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class NoPartnerTest extends AppTest {
    /** Alone at the server: after the 8000 ms timeout the server names its video, which plays until it ends. */
    private void playServerVideo() {
        start();
        // Only the looper clock jumps by the timeout; until() then waits in real time for the
        // server's reply and the player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(app.UserconnectTimeout));
        until(() -> shadowOf(app.mediaPlayer).isReallyPlaying());
    }

    @Test
    public void afterTheTimeoutTheServerVideoPlaysWithFrontPreviewThenBuddyLeftAndTheAd() {
        playServerVideo();
        // Device.load() recorded the url that the player was given.
        assertEquals(app.getServerIp() + "/videos/placeholder.mp4", Device.url);
        assertEquals(View.GONE, app.previewVideoView.getVisibility());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(app.mCamera).isPreviewing());
        assertEquals(View.VISIBLE, app.chronometer.getVisibility());
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Advancing the clock by the video's length, read from its MP4 header, completes playback
        // and brings up the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(app.mediaPlayer.getDuration()));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(app::isFinishing);
        assertEquals("[Ad] placeholder advertisement", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aVideoThatFailsToLoadShowsBuddyLeftAndCancelEnds() {
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(app.UserconnectTimeout));
        // The test waits until the player has a source and then raises the error itself, whether
        // or not loading had already succeeded.
        until(() -> app.nouser && shadowOf(app.mediaPlayer).getDataSource() != null);
        shadowOf(app.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.cancel();
        until(app::isFinishing);
    }

    @Test
    public void switchCameraFlipsTheCameraPreviewBetweenBackAndFront() throws Exception {
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(app.UserconnectTimeout));
        // Waits on the flag alone, without idling the main looper, so nothing queued there runs
        // before the first tap.
        while (!app.nouser) {
            Thread.sleep(20);
        }
        app.btn_camera.performClick(); // before the video is prepared: no camera open yet, so nothing to flip
        until(() -> shadowOf(app.mediaPlayer).isReallyPlaying());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        app.btn_camera.performClick();
        // Each later tap switches between camera 1 and camera 0, and the capturer follows the same
        // camera.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(app.mCamera).isPreviewing());
        app.btn_camera.performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals("camera 1 (front)", app.videoCapturerAndroid.getDeviceName());
    }

    @Test
    public void noFailedConnectOnceConnected() throws Exception {
        call(true);
        // The timeout passes after connecting; the sleep lets any late server reply arrive, and
        // the idle delivers it before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(app.UserconnectTimeout));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.nouser);
    }
}
