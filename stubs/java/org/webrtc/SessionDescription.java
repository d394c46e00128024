// Stand-in for the WebRTC Android library (its media engine, camera capturer and GL renderer cannot run on the JVM): see PeerConnection.java.
package org.webrtc;

public class SessionDescription {
    /**
     * No PRANSWER, unlike WebRTC's enum.
     */
    public enum Type { OFFER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
