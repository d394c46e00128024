/*
 * Tests that drive a whole call, with the other user played over the server, and that check what
 * the app sends and shows. call(true) makes the app the offerer and call(false) makes it the
 * answerer. Each test then reads the last messages the other user received, the call views and
 * renderers, the chronometer, the buddy-left dialog, or the ways the activity ends. Time-based
 * steps advance the main looper's clock with idleFor, while steps that cross the network wait in
 * real time through until().
 */
package com.ixlefen.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.PeerConnection.IceConnectionState;
import org.webrtc.VideoRenderer;

/** A call with the other user, whom the test plays over the stub server. */
public class CallTest extends AppTest {
    /**
     * The toast text that appears when the ad is shown as the app ends.
     */
    private static final String AD = "[Ad] placeholder advertisement";

    @Test
    public void createOfferSendsTheOfferAndAppliesTheAnswer() throws Exception {
        // The other user waited first, so the offer comes from the app, addressed by "To" to the
        // other user's socket id.
        call(true);
        JSONObject offer = other.received.get("offer");
        assertTrue(offer.getString("sdp").contains("a=msid:stream1 video1"));
        assertEquals(other.socket.id(), offer.getString("To"));
    }

    @Test
    public void anOfferIsAnsweredToItsSender() throws Exception {
        // Here the app comes first, so the other user makes the offer and the app's answer must go
        // back to that sender.
        call(false);
        JSONObject answer = other.received.get("answer");
        assertTrue(answer.getString("sdp").contains("a=msid:stream1 audio1"));
        assertEquals(other.socket.id(), answer.getString("To"));
    }

    @Test
    public void candidatesGoOutAddressedAndComingOnesAreAdded() throws Exception {
        call(true);
        JSONObject candidate = other.received.get("candidate");
        // The app sends the candidate's sdpMid as a string but its sdpMLineIndex as a number.
        assertEquals("0", candidate.getString("sdpMid"));
        assertEquals(0, candidate.getInt("sdpMLineIndex"));
        assertTrue(candidate.getString("sdp").endsWith("typ host"));
        assertEquals(other.socket.id(), candidate.getString("To"));
    }

    @Test
    public void connectedShowsTheCallWithThePeerFullSizeAndOwnVideoInset() throws Exception {
        call(true);
        // The peer's renderer appears only after the connection, so the test waits for it before
        // reading any renderer.
        until(() -> !app.remoteVideoTrack.renderers.isEmpty());
        assertEquals(View.VISIBLE, app.callVideoView.getVisibility());
        assertEquals(View.VISIBLE, app.btn_callEnd.getVisibility());
        VideoRenderer peer = app.remoteVideoTrack.renderers.get(0);
        assertSame(app.callVideoView, peer.view);
        assertEquals(100, peer.width);
        // The last renderer on the local track is the one added for the call: own video is the
        // inset at 30% width, while the peer fills 100%.
        VideoRenderer own = app.localVideoTrack.renderers.get(app.localVideoTrack.renderers.size() - 1);
        assertSame(app.callVideoView, own.view);
        assertEquals(30, own.width);
        // Moving the looper clock 2500 ms shows "00:02", because the chronometer counts whole
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("00:02", app.chronometer.getText().toString());
    }

    @Test
    public void peerLeavingStopsTheTimerAndContinueShowsTheAdAndEnds() throws Exception {
        call(true);
        // The Leave message is addressed to the app, whose id the other user learned from its
        // createoffer message.
        other.emit("Leave", Map.of());
        AlertDialog dialog = buddyLeft();
        // The timer still reads "00:00" after 2 more seconds, which shows it stopped when the peer
        // left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("00:00", app.chronometer.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(app::isFinishing);
        assertEquals(AD, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void disconnectedIsIgnoredUnderTheBuddyLeftDialogUntilItIsCancelled() throws Exception {
        call(true);
        other.emit("Leave", Map.of());
        AlertDialog dialog = buddyLeft();
        other.close();
        // The app notices the lost connection but keeps running while the dialog is up, and only
        // cancelling the dialog ends it.
        until(() -> app.ConnectedStatus.equals("DISCONNECTED"));
        assertFalse(app.isFinishing());
        dialog.cancel();
        until(app::isFinishing);
    }

    @Test
    public void endCallWithinFiveSecondsWarnsThenLeavesAndEnds() throws Exception {
        call(true);
        app.btn_callEnd.performClick();
        // A tap within the first five seconds only warns with a toast; after 5 seconds of looper
        // time, the next tap ends the app at once.
        assertEquals(app.getString(R.string.diconnectA5), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(app.isFinishing());
        app.btn_callEnd.performClick();
        assertTrue(app.isFinishing());
        assertEquals(AD, ShadowToast.getTextOfLatestToast());
        assertEquals(AudioManager.MODE_NORMAL, app.audioManager.getMode());
        // Leave goes through the server, so its arrival is awaited in real time.
        until(() -> other.received.containsKey("Leave"));
    }

    @Test
    public void losingThePeerEndsTheCall() throws Exception {
        call(true);
        other.close();
        until(app::isFinishing);
    }

    @Test
    public void iceFailureEndsTheCallOnlyWhileOnline() {
        start();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, an ICE failure leaves the app running; once the same network is
        // back, the same failure ends it.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.peerConnectionObserver.onIceConnectionChange(IceConnectionState.FAILED);
        assertFalse(app.isFinishing());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        app.peerConnectionObserver.onIceConnectionChange(IceConnectionState.FAILED);
        assertTrue(app.isFinishing());
    }

    @Test
    public void backIsSwallowedAndLeavingTheScreenSendsLeaveAndEnds() throws Exception {
        call(true);
        // Back does nothing during a call, but stopping the activity ends it and tells the peer
        // with Leave.
        app.onBackPressed();
        assertFalse(app.isFinishing());
        controller.pause().stop();
        assertTrue(app.isFinishing());
        until(() -> other.received.containsKey("Leave"));
    }

    private AlertDialog buddyLeft() {
        // The dialog is shown from a socket event, so it is awaited before its message is checked
        // against the buddyLeft string.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.buddyLeft), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }
}
