// Stand-in for the WebRTC Android library (its media engine, camera capturer and GL renderer cannot run on the JVM): see PeerConnection.java.
package org.webrtc;

import java.util.List;

public class PeerConnectionFactory {
    private static boolean initialized;

    /**
     * Only sets a flag: the context and the audio, video and hardware codec options are ignored,
     * unlike the WebRTC call.
     */
    public static boolean initializeAndroidGlobals(Object context, boolean initializeAudio, boolean initializeVideo,
                                                   boolean videoCodecHwAcceleration, Object renderEglContext) {
        initialized = true;
        return true;
    }

    public PeerConnectionFactory() {
        if (!initialized) {
            throw new IllegalStateException("initializeAndroidGlobals was not called");
        }
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(VideoCapturerAndroid capturer, MediaConstraints constraints) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id);
    }
}
