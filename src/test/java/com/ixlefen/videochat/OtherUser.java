/*
 * Plays the remote side of a call against the app. It builds its own PeerConnection carrying one
 * video stream and a socket authorised with the app's API key. handle() records every message and
 * reacts to it: createoffer makes an offer, offer sets the remote description and makes an answer,
 * answer sets the remote description, and candidate is added. onCreateSuccess and onIceCandidate
 * send the results back through emit(), addressed to the peer id learned from createoffer or
 * offer. The ICE state is kept for connected().
 */
package com.ixlefen.videochat;

import android.util.Base64;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/** The other user of a call, played by a test over the stub server, with the org.webrtc stand-in. */
final class OtherUser implements PeerConnection.Observer, SdpObserver {
    final Socket socket;
    final PeerConnection peerConnection;
    /** The last message of each event that the server sent. */
    final Map<String, JSONObject> received = new ConcurrentHashMap<>();
    /**
     * volatile, because it is set on a WebRTC callback thread and read by the test thread through
     * connected().
     */
    private volatile PeerConnection.IceConnectionState iceState;
    /**
     * The app's socket id; it stays null until a createoffer or offer message arrives.
     */
    private volatile String peer;

    OtherUser(MainActivity app) throws Exception {
        // The globals are set up with the app's context before any factory is created.
        PeerConnectionFactory.initializeAndroidGlobals(app, true, true, true, null);
        PeerConnectionFactory factory = new PeerConnectionFactory();
        MediaStream stream = factory.createLocalMediaStream("other");
        stream.addTrack(factory.createVideoTrack("other-video", null));
        peerConnection = factory.createPeerConnection(new ArrayList<>(), null, this);
        peerConnection.addStream(stream);
        IO.Options options = new IO.Options();
        // The token is the app's API key in Base64 without line breaks, passed in the connection
        // query.
        options.query = "auth_token=" + Base64.encodeToString(app.getAPIKey().getBytes(), Base64.NO_WRAP);
        socket = IO.socket(app.getServerIp(), options);
        for (String event : new String[] {"createoffer", "offer", "answer", "candidate", "Leave"}) {
            // Each listener captures its own event name, so handle() knows which event arrived.
            socket.on(event, args -> handle(event, (JSONObject) args[0]));
        }
        socket.connect();
    }

    private void handle(String event, JSONObject message) {
        received.put(event, message);
        if (event.equals("createoffer")) {
            // A createoffer message names the app under "id", while an offer names its sender
            // under "from".
            peer = message.optString("id");
            peerConnection.createOffer(this, null);
        } else if (event.equals("offer")) {
            peer = message.optString("from");
            // The remote offer is set before the answer is created.
            peerConnection.setRemoteDescription(this, new SessionDescription(SessionDescription.Type.OFFER, message.optString("sdp")));
            peerConnection.createAnswer(this, null);
        } else if (event.equals("answer")) {
            peerConnection.setRemoteDescription(this, new SessionDescription(SessionDescription.Type.ANSWER, message.optString("sdp")));
        } else if (event.equals("candidate")) {
            peerConnection.addIceCandidate(new IceCandidate(message.optString("sdpMid"), message.optInt("sdpMLineIndex"), message.optString("sdp")));
        }
    }

    boolean connected() {
        return iceState == PeerConnection.IceConnectionState.CONNECTED;
    }

    void emit(String event, Map<String, Object> message) {
        // A copy, so the caller's map, which may be immutable like Map.of, is never changed when
        // "To" is added.
        Map<String, Object> addressed = new HashMap<>(message);
        addressed.put("To", peer);
        socket.emit(event, new JSONObject(addressed));
    }

    /** Goes away without a word: the link and the socket close. */
    void close() {
        // Nothing is sent first, so the app learns of the end only from the dropped link and
        // socket.
        peerConnection.close();
        socket.disconnect();
    }

    @Override
    public void onCreateSuccess(SessionDescription description) {
        peerConnection.setLocalDescription(this, description);
        // The description's type picks the event: an offer when it came from createOffer,
        // otherwise an answer.
        emit(description.type == SessionDescription.Type.OFFER ? "offer" : "answer", Map.of("sdp", description.description));
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        emit("candidate", Map.of("sdpMid", candidate.sdpMid, "sdpMLineIndex", candidate.sdpMLineIndex, "sdp", candidate.sdp));
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
        // connected() reads this state.
        iceState = state;
    }

    // The rest is not needed to play the other side.
    @Override public void onSetSuccess() {}
    @Override public void onCreateFailure(String error) {}
    @Override public void onSetFailure(String error) {}
    @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
    @Override public void onIceConnectionReceivingChange(boolean receiving) {}
    @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}
    @Override public void onAddStream(MediaStream stream) {}
    @Override public void onRemoveStream(MediaStream stream) {}
    @Override public void onDataChannel(DataChannel dataChannel) {}
    @Override public void onRenegotiationNeeded() {}
}
