// Stand-in for the WebRTC Android library (its media engine, camera capturer and GL renderer cannot run on the JVM): see PeerConnection.java.
package org.webrtc;

public class VideoSource {
    public enum State { LIVE, ENDED }

    private volatile State state = State.LIVE;

    VideoSource() {
    }

    public State state() {
        return state;
    }

    /**
     * Only flips the state; no capturer stops.
     */
    public void stop() {
        state = State.ENDED;
    }

    public void restart() {
        state = State.LIVE;
    }
}
