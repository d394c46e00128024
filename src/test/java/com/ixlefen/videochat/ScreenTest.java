/*
 * Robolectric tests of the launched activity and of taps on its speaker, mic, camera and report
 * buttons, checking saved settings, audio routing, track state, button icons and started intents.
 * Each test brings the activity up through start(), call(true) or controller, taps a button with
 * performClick, then reads the outcome from the activity's fields and from Robolectric shadows.
 * RefusedMicrophone gives one test an uninitialised AudioRecord. icon() reads which resource a
 * button's background came from, and report() opens the report dialog and checks its title.
 */
package com.ixlefen.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/** The start and the controls. */
public class ScreenTest extends AppTest {
    @Test
    public void launcherOpensFullScreenWithSelfPreviewSavedSettingsAndAnAuthorizedSocket() {
        // Saved before start() so that the launch reads speaker as off; the earpiece route and
        // icon checked below depend on it.
        Utiles.SaveFirstValue(app, "speaker", false);
        start();
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertSame(app.previewVideoView, app.localVideoTrack.renderers.get(0).view);
        assertFalse(app.audioManager.isSpeakerphoneOn());
        assertEquals(R.mipmap.ic_earpiece, icon(app.btn_speaker));
        assertTrue(app.localAudioTrack.enabled());
        assertTrue(appOnline());
    }

    /** A phone that refuses the microphone: the recorder does not initialise. */
    @Implements(AudioRecord.class)
    public static class RefusedMicrophone {
        @Implementation
        protected int getState() {
            return AudioRecord.STATE_UNINITIALIZED;
        }
    }

    @Test
    @Config(shadows = RefusedMicrophone.class)
    public void withTheMicrophoneRefusedTheMicTapAndLeavingDoNotCrash() {
        // setup() drives create, start and resume without start(), so the mic tap below meets the
        // refused recorder.
        controller.setup();
        app.btn_mic.performClick();
        controller.pause().stop();
        // Reaching this line means neither the tap nor pause and stop threw, and the activity is
        // finishing on leaving.
        assertTrue(app.isFinishing());
    }

    @Test
    public void speakerTapsFlipTheSavedSettingTheRouteAndTheIcon() {
        start();
        // The first tap turns speaker off, so start() must leave it on.
        app.btn_speaker.performClick();
        assertFalse(Utiles.GetFirstValue(app, "speaker"));
        assertFalse(app.audioManager.isSpeakerphoneOn());
        assertEquals(R.mipmap.ic_earpiece, icon(app.btn_speaker));
        app.btn_speaker.performClick();
        assertTrue(app.audioManager.isSpeakerphoneOn());
        assertEquals(R.mipmap.ic_speaker, icon(app.btn_speaker));
    }

    @Test
    public void micTapsFlipTheSavedSettingTheTrackAndTheIcon() {
        start();
        // As with the speaker, one tap from the launch state turns the mic off.
        app.btn_mic.performClick();
        assertFalse(Utiles.GetFirstValue(app, "mic"));
        assertFalse(app.localAudioTrack.enabled());
        assertEquals(R.mipmap.ic_mic_off, icon(app.btn_mic));
        app.btn_mic.performClick();
        assertTrue(app.localAudioTrack.enabled());
        assertEquals(R.mipmap.ic_mic, icon(app.btn_mic));
    }

    @Test
    public void switchCameraInACallSwitchesTheCapturer() throws Exception {
        call(true);
        app.btn_camera.performClick();
        // The stub moves to (id + 1) % count, so landing on camera 0 means the call was on the
        // last camera: with two cameras, 1 becomes 0.
        assertEquals("camera 0 (back)", app.videoCapturerAndroid.getDeviceName());
    }

    @Test
    public void reportYesOpensTheEmailChooserToTheAdmin() {
        start();
        // The neutral button acts as yes here; the activity it starts is a chooser that wraps the
        // email intent in EXTRA_INTENT.
        report().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Dialog button clicks are handled through a posted message, so the looper must idle
        // before the started activity is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent email = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // Only the part after the URI scheme is compared to R.string.adminmain; the scheme itself
        // is not checked.
        assertEquals(app.getString(R.string.adminmain), email.getData().getSchemeSpecificPart());
        assertEquals(app.getString(R.string.emailsubject), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app.getString(R.string.emailbody), email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void reportNoOrCancelSendsNothing() {
        start();
        // report() opens a fresh dialog each time, so No and cancel are each tried on their own
        // dialog.
        report().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        report().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Robolectric records which resource id a drawable was created from; the app shows these icons
     * as the button background.
     */
    private static int icon(ImageButton button) {
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    private AlertDialog report() {
        app.btn_report.performClick();
        // The tap must have shown an androidx AlertDialog for this cast to hold.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title must be the app name, so a different dialog shown on top fails here.
        assertEquals(app.getString(R.string.app_name), ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        return dialog;
    }
}
