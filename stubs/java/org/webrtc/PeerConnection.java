// Stand-in for the WebRTC Android library (org.webrtc): its media engine, camera capturer and GL renderer cannot
// run on the JVM. Negotiation is real and goes over the app's own signaling: a description lists the local stream's
// tracks, each side gathers one host candidate (a loopback listener), ICE is CONNECTED once this side's link to the
// other side's candidate is up, and DISCONNECTED 2 s after the other side closes it. The remote description's tracks
// arrive through onAddStream. Every observer callback runs on the connection's own thread. No media flows.
package org.webrtc;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER }

    public enum IceGatheringState { GATHERING, COMPLETE }

    public enum IceConnectionState { CHECKING, CONNECTED, DISCONNECTED, FAILED }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    /** No STUN or TURN server is asked: the candidates are loopback ones. */
    public static class IceServer {
        /**
         * The uri, username and password are dropped; the WebRTC class keeps them as public
         * fields.
         */
        public IceServer(String uri, String username, String password) {
        }
    }

    private static final long CHECKS_UNANSWERED_MS = 2000;
    private final Observer observer;
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "webrtc-signaling");
        thread.setDaemon(true);
        return thread;
    });
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final List<Socket> acceptedLinks = new CopyOnWriteArrayList<>();
    private SessionDescription localDescription, remoteDescription;
    private ServerSocket listener;
    private Socket link;
    private volatile boolean closed;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    /**
     * No onRenegotiationNeeded follows, though the WebRTC class fires it when a stream is added.
     */
    public boolean addStream(MediaStream stream) {
        run(() -> localStreams.add(stream));
        return true;
    }

    /**
     * The constraints are ignored; the WebRTC engine reads them, e.g. OfferToReceiveAudio and
     * OfferToReceiveVideo.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        run(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describeLocalStreams())));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        run(() -> {
            if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("No remote offer to answer");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describeLocalStreams()));
            }
        });
    }

    /**
     * Never calls onSetFailure, though the WebRTC class reports malformed or out-of-order
     * descriptions there.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        run(() -> {
            localDescription = description;
            observer.onSignalingChange(description.type == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            if (listener == null && !gatherHostCandidate()) {
                return;
            }
            startChecks();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        run(() -> {
            remoteDescription = description;
            observer.onSignalingChange(description.type == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            observer.onAddStream(remoteStream(description.description));
            startChecks();
        });
    }

    /**
     * Always true; the WebRTC call returns false when the candidate cannot be applied.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        run(() -> {
            remoteCandidates.add(candidate);
            startChecks();
        });
        return true;
    }

    public void close() {
        run(() -> {
            closed = true;
            closeQuietly(listener);
            closeQuietly(link);
            acceptedLinks.forEach(PeerConnection::closeQuietly);
        });
    }

    private void run(Runnable task) {
        thread.execute(() -> {
            if (!closed) {
                task.run();
            }
        });
    }

    /** "m=" and "a=msid:STREAM TRACK" lines, one pair a track. */
    private String describeLocalStreams() {
        // Holds no ice-ufrag, ice-pwd, fingerprint or rtpmap lines, which the WebRTC engine
        // writes.
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(System.nanoTime())
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (MediaStream stream : localStreams) {
            for (AudioTrack track : stream.audioTracks) {
                sdp.append("m=audio 9 RTP/AVP 0\r\na=msid:").append(stream.label).append(' ').append(track.id()).append("\r\n");
            }
            for (VideoTrack track : stream.videoTracks) {
                sdp.append("m=video 9 RTP/AVP 96\r\na=msid:").append(stream.label).append(' ').append(track.id()).append("\r\n");
            }
        }
        return sdp.toString();
    }

    private static MediaStream remoteStream(String sdp) {
        MediaStream stream = null;
        String kind = "";
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2, line.indexOf(' '));
            } else if (line.startsWith("a=msid:")) {
                String[] ids = line.substring("a=msid:".length()).split(" ");
                // Every track goes into the stream named by the first msid line; the WebRTC class
                // builds one stream per stream id.
                if (stream == null) {
                    stream = new MediaStream(ids[0]);
                }
                if (kind.equals("audio")) {
                    stream.addTrack(new AudioTrack(ids[1]));
                } else if (kind.equals("video")) {
                    stream.addTrack(new VideoTrack(ids[1]));
                }
            }
        }
        return stream != null ? stream : new MediaStream("default");
    }

    private boolean gatherHostCandidate() {
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        try {
            listener = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            observer.onIceConnectionChange(IceConnectionState.FAILED);
            return false;
        }
        Thread accepting = new Thread(() -> {
            try {
                while (true) {
                    acceptedLinks.add(listener.accept());
                }
            } catch (IOException closedListener) {
                // close() ends the listener
            }
        }, "webrtc-ice-listener");
        accepting.setDaemon(true);
        accepting.start();
        observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 tcp 2122260223 "
                + listener.getInetAddress().getHostAddress() + " " + listener.getLocalPort() + " typ host"));
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        return true;
    }

    /** Once both descriptions and a remote candidate are known, links to the first candidate that answers. */
    private void startChecks() {
        if (link != null || localDescription == null || remoteDescription == null || remoteCandidates.isEmpty()) {
            return;
        }
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        for (IceCandidate candidate : remoteCandidates) {
            String[] fields = candidate.sdp.split(" ");
            try {
                // A TCP connect to the candidate's address and port stands in for the STUN checks
                // the WebRTC engine sends; fields 4 and 5 of the candidate line are the address
                // and the port.
                link = new Socket(fields[4], Integer.parseInt(fields[5]));
                break;
            } catch (IOException | RuntimeException unreachable) {
                // try the next candidate
            }
        }
        if (link == null) {
            observer.onIceConnectionChange(IceConnectionState.FAILED);
            return;
        }
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        Socket watched = link;
        Thread watching = new Thread(() -> {
            try (InputStream in = watched.getInputStream()) {
                while (in.read() != -1) {
                    // nothing is sent on the link: it stands for the media path
                }
            } catch (IOException gone) {
                // the link is gone
            }
            // ICE tells that a peer is gone only once its checks have gone unanswered for a while
            thread.schedule(() -> run(() -> observer.onIceConnectionChange(IceConnectionState.DISCONNECTED)),
                    CHECKS_UNANSWERED_MS, TimeUnit.MILLISECONDS);
        }, "webrtc-ice-link");
        watching.setDaemon(true);
        watching.start();
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
    }
}
