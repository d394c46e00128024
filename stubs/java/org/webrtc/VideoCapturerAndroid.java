// Stand-in for the WebRTC Android library (its media engine, camera capturer and GL renderer cannot run on the JVM): see PeerConnection.java.
package org.webrtc;

import android.hardware.Camera;

/** Captures from one of the cameras that the device reports; the name of each is "camera N (front|back)". */
public class VideoCapturerAndroid {
    public interface CameraEventsHandler {
    }

    public interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    private int cameraId;

    private VideoCapturerAndroid(int cameraId) {
        this.cameraId = cameraId;
    }

    public static String getNameOfFrontFacingDevice() {
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            if (isFront(id)) {
                return deviceName(id);
            }
        }
        return null;
    }

    public static VideoCapturerAndroid create(String name, CameraEventsHandler eventsHandler) {
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            if (name == null || deviceName(id).equals(name)) {
                return new VideoCapturerAndroid(id);
            }
        }
        return null;
    }

    public String getDeviceName() {
        return deviceName(cameraId);
    }

    /**
     * Switches at once on the caller's thread, with no frames flowing; the WebRTC capturer
     * switches on its camera thread and reports back later.
     */
    public synchronized void switchCamera(CameraSwitchHandler switchHandler) {
        if (Camera.getNumberOfCameras() < 2) {
            if (switchHandler != null) {
                switchHandler.onCameraSwitchError("No camera to switch to");
            }
            return;
        }
        cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
        if (switchHandler != null) {
            switchHandler.onCameraSwitchDone(isFront(cameraId));
        }
    }

    private static boolean isFront(int id) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    private static String deviceName(int id) {
        return "camera " + id + (isFront(id) ? " (front)" : " (back)");
    }
}
