// Stand-in for the WebRTC Android library (its media engine, camera capturer and GL renderer cannot run on the JVM): see PeerConnection.java.
package org.webrtc;

import android.opengl.GLSurfaceView;

/** A region of a GL view, in percent of its size, that a video track is drawn into. */
public class VideoRenderer {
    public final GLSurfaceView view;
    public final int x, y, width, height;

    /**
     * Nothing ever draws into this view here.
     */
    VideoRenderer(GLSurfaceView view, int x, int y, int width, int height) {
        this.view = view;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
