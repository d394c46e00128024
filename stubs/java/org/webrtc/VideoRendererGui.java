// Stand-in for the WebRTC Android library (its media engine, camera capturer and GL renderer cannot run on the JVM): see PeerConnection.java.
package org.webrtc;

import android.opengl.GLSurfaceView;

public class VideoRendererGui {
    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL }

    private static GLSurfaceView view;

    public static synchronized void setView(GLSurfaceView surface, Runnable eglContextReadyCallback) {
        view = surface;
        // Runs the callback at once, not after an EGL context is made as in WebRTC.
        if (eglContextReadyCallback != null) {
            eglContextReadyCallback.run();
        }
    }

    public static synchronized VideoRenderer createGui(int x, int y, int width, int height, ScalingType scalingType, boolean mirror) {
        if (view == null) {
            throw new IllegalStateException("setView was not called");
        }
        return new VideoRenderer(view, x, y, width, height);
    }
}
