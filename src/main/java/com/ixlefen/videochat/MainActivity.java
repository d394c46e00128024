/*
 * Runs a one-to-one video call. It builds local camera and microphone tracks with WebRTC, opens a
 * peer connection and a socket.io signaling connection, and relays offers, answers and ICE
 * candidates through the server to the peer whose id is held in To. The server either tells this
 * side to create an offer, sends it an offer to answer, or, when no peer is found, sends a video
 * url that MediaPlayer plays while the raw front camera previews on a separate surface. ICE state
 * changes move the screen from the self preview to the call view. Disconnect resets audio routing,
 * releases the connection, player and camera, and finishes the activity.
 */
package com.ixlefen.videochat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Fields here are read and written from the UI thread, from socket.io listener threads and from
 * WebRTC observer threads, so UI changes made from those callbacks are posted with runOnUiThread.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Peer id taken from the createoffer, offer and answer events, and stamped into every outgoing
     * candidate, sdp and Leave message. Being static, it keeps its last value after this activity
     * finishes, and a later instance sees it until an event overwrites it.
     */
    private static String To = "to";
    private PeerConnection peerConnection;
    private Socket socket;
    private PeerConnectionFactory peerConnectionFactory;
    private VideoRenderer previewRenderer, newPeerRenderer, localPeerRenderer;
    private VideoSource localVideoSource;
    private MediaStream localMediaStream;
    private static final String VIDEO_TRACK_ID = "video1";
    private static final String AUDIO_TRACK_ID = "audio1";
    private static final String LOCAL_STREAM_ID = "stream1";
    /**
     * Filled by the native getServerIp during instance field setup; the static block below has
     * already loaded the library by then, because class initialization runs before any instance is
     * built.
     */
    private String SIGNALING_URI = getServerIp();
    /**
     * Base url for the no-user video; the nouser handler appends the event's "url" value to it.
     */
    private String VIDEO_URI = SIGNALING_URI + "/videos/";
    /**
     * Delay in milliseconds before the posted check in onCreate reports a failed connection.
     */
    int UserconnectTimeout = 8000;
    private static final String OFFER = "offer";
    private static final String ANSWER = "answer";
    private static final String CANDIDATE = "candidate";
    private static final String SDP = "sdp";
    private static final String SDP_MID = "sdpMid";
    private static final String SDP_M_LINE_INDEX = "sdpMLineIndex";
    private static final String Connected = "connected";
    private static final String Leave = "Leave";
    LinearLayout lin_callContainer;
    ImageButton btn_speaker;
    ImageButton btn_callEnd, btn_camera;
    ImageButton btn_mic;
    SurfaceView gl_local_video;
    TextView tv_status;
    Chronometer chronometer;
    ImageButton btn_report;
    VideoView otherVideo;
    SurfaceView gl_other_video;
    FrameLayout frameNouser;
    RelativeLayout rel_other_video;
    static {
        // Provides the native getServerIp and getAPIKey; it must be loaded before field
        // initialization calls getServerIp.
        System.loadLibrary("native-lib");
    }
    MediaPlayer mediaPlayer;
    AudioManager audioManager;
    /**
     * The flags below are boxed Booleans, but each one starts non-null, so the plain if tests on
     * them cannot unbox a null.
     */
    Boolean speaker = false;
    Boolean mics = false;
    /**
     * Set true only on ICE CONNECTED. It decides whether disconnectCall enforces the minimum call
     * length and whether onStop sends Leave.
     */
    Boolean connected = false;
    /**
     * Set by the nouser event. switchCamera uses it to pick between the raw Camera and the WebRTC
     * capturer, and the failure check skips its report once it is set.
     */
    Boolean nouser = false;
    Boolean cameraBack = false;
    GLSurfaceView previewVideoView;
    GLSurfaceView callVideoView;
    VideoCapturerAndroid videoCapturerAndroid;
    Handler failedhandler;
    CountDownTimer countDownTimer;
    CryptLib cryptLib;
    String authToken;
    /**
     * Minimum call length in seconds; disconnectCall compares it as 5 * 1000 = 5000 ms against the
     * chronometer.
     */
    int second = 5; //disconnect after 5 sec
    /**
     * Set once a leave or end-of-video dialog is shown. A DISCONNECTED ICE state then leaves the
     * ending to that dialog's buttons instead of calling Disconnect itself.
     */
    Boolean isDialogShown = false;
    VideoTrack localVideoTrack;
    VideoTrack remoteVideoTrack;
    private static final String NOUSER = "nouser";
    private static final String FAILEDCONNECT = "failedconnect";
    private static final String CREATEOFFER = "createoffer";
    private static final String DISCONNECT = "disconnect";
    /**
     * Last ICE connection state as text. The delayed failure check in onCreate compares it with
     * "CONNECTED".
     */
    String ConnectedStatus = "";
    private SurfaceHolder surfaceHolder_other;
    private SurfaceHolder surfaceHolder_local;
    private FirebaseAnalytics mFirebaseAnalytics;
    AudioTrack localAudioTrack;

    /**
     * Callbacks arrive on a WebRTC thread. State strings are compared through toString or
     * String.valueOf, so they depend on the enum constant names.
     */
    PeerConnection.Observer peerConnectionObserver =new PeerConnection.Observer() {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState)
        {
            Log.e("RTCAPP", "onSignalingChange:" + signalingState.toString());
            if (signalingState.toString().equals("STABLE")) {
            }
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState connectionState)
        {
            Log.e("RTCAPP", "onIceConnectionChange:" + connectionState.toString());
            Log.e("RTCAPP", "To "+To);
            ConnectedStatus = connectionState.toString();
            // On CONNECTED the UI thread cancels the pending failure report, tells the server the
            // call is up, swaps the preview view for the call view, and restarts the chronometer
            // from now.
            if (String.valueOf(connectionState).equals("CONNECTED")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Passing null clears every pending runnable on this handler, including
                        // the FAILEDCONNECT check posted in onCreate. Without it, the server could
                        // be told of a failure after the call has connected.
                        failedhandler.removeCallbacksAndMessages(null);
                        connected = true;
                        btn_callEnd.setVisibility(View.VISIBLE);
                        socket.emit(Connected);
                        previewVideoView.setVisibility(View.GONE);
                        // Pauses the preview GLSurfaceView's render thread, since that view is
                        // hidden for the rest of the call.
                        previewVideoView.onPause();
                        callVideoView.setVisibility(View.VISIBLE);
                        tv_status.setVisibility(View.GONE);
                        chronometer.setVisibility(View.VISIBLE);
                        chronometer.setBase(SystemClock.elapsedRealtime());
                        chronometer.start();
                    }
                });

            } else if (String.valueOf(connectionState).equals("DISCONNECTED") ) {
                // Disconnect runs only while Utiles reports the device online. It is also skipped
                // when a leave or end dialog is already showing, because that dialog's buttons
                // call Disconnect themselves.
                if (Utiles.isInternetOn(MainActivity.this)){
                    connected = false;
                    if (!isDialogShown) {
                        Disconnect();
                    }
                }
            }else  if (String.valueOf(connectionState).equals("FAILED")){
                // FAILED uses the same online check but ignores isDialogShown, so it can end the
                // activity even while a dialog is showing.
                if (Utiles.isInternetOn(MainActivity.this)){
                    connected = false;
                    Disconnect();
                }
            }

        }



        @Override
        public void onIceConnectionReceivingChange(boolean b)
        {
            Log.e("RTCAPP", "onSignalingChange:" + String.valueOf(b));

        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState)
        {
            Log.e("RTCAPP", "onGhatehringstatechage " + iceGatheringState.toString());
        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate)
        {
            // Each local candidate is sent with the same three keys the CANDIDATE listener in
            // onConnect reads back, plus the peer id, so the server can forward it.
            Log.e("RTCAPP", "onIceCandidate " + iceCandidate);
            try {
                JSONObject obj = new JSONObject();
                obj.put(SDP_MID, iceCandidate.sdpMid);
                obj.put(SDP_M_LINE_INDEX, iceCandidate.sdpMLineIndex);
                obj.put(SDP, iceCandidate.sdp);
                obj.put("To", To);
                Log.e("RTCAPP", "onIceCandidate obj: " + obj);
                socket.emit(CANDIDATE, obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAddStream(final MediaStream mediaStream)
        {
            Log.e("RTCAPP","onAddStream:");
            Log.e("RTCAPP ","audio size"+mediaStream.audioTracks);
            Log.e("RTCAPP ","video size"+mediaStream.videoTracks);

            // The work hops to the UI thread and is then posted once more to a main-looper
            // Handler. Renderer setup therefore runs after the messages already queued.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                // Streams with more than one audio or video track are logged and
                                // ignored. A stream with no video track makes get(0) throw, and
                                // the outer catch only logs it.
                                if (mediaStream.audioTracks.size() > 1 || mediaStream.videoTracks.size() > 1 ) {
                                    Log.d("Weird-looking stream:", mediaStream.toString());
                                    return;
                                } else {
                                    // The local track is disabled while the renderers are rebuilt
                                    // on callVideoView, then enabled again with its new renderer.
                                    // Sizes are percentages of the view: the remote renderer fills
                                    // 0–100 on both axes, and the local inset starts at 67 and
                                    // spans 30, so it covers 67–97 and leaves a 3 percent margin.
                                    localVideoTrack.setEnabled(false);
                                    VideoRendererGui.setView(callVideoView, null);
                                    try {
                                        // Both renderers are recreated because setView just bound
                                        // VideoRendererGui to callVideoView. The localPeerRenderer
                                        // made in onCreate belonged to the preview view.
                                        newPeerRenderer= VideoRendererGui.createGui(0, 0, 100, 100, VideoRendererGui.ScalingType.SCALE_ASPECT_FILL, true);
                                        localPeerRenderer= VideoRendererGui.createGui( 67, 67, 30, 30, VideoRendererGui.ScalingType.SCALE_ASPECT_FILL, true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    remoteVideoTrack=mediaStream.videoTracks.get(0);
                                    remoteVideoTrack.setEnabled(true);
                                    remoteVideoTrack.addRenderer(newPeerRenderer);
                                    localVideoTrack.setEnabled(true);
                                    localVideoTrack.addRenderer(localPeerRenderer);
                                    // Restarts local capture after the track has been re-enabled
                                    // and given its new renderer.
                                    localVideoSource.restart();
                                }

                            } catch (Exception exception) {
                                Log.d("onstop","addstream");
                                exception.printStackTrace();
                            }
                        }
                    });

                }
            });
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream)
        {
            Log.e("RTCAPP","onRemoveStream");

        }

        @Override
        public void onDataChannel(DataChannel dataChannel)
        {
            Log.e("RTCAPP","onDatachannel");
        }

        @Override
        public void onRenegotiationNeeded()
        {
            Log.e("RTCAPP","onRenagotiationNeeded");
        }
    };
    Camera mCamera;
    public native String getServerIp();
    public native String getAPIKey();
    private SurfaceHolder surfaceHolder;
    private SurfaceHolder playerSurfaceHolder=null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window setup comes before setContentView. requestWindowFeature must be called before
        // content is set, or the framework throws.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        lin_callContainer = findViewById(R.id.buttons_call_container);
        btn_speaker = findViewById(R.id.button_speaker);
        btn_camera = findViewById(R.id.button_call_switch_camera);
        btn_mic = findViewById(R.id.button_mic);
        btn_callEnd = findViewById(R.id.button_call_disconnect);
        tv_status = findViewById(R.id.tvstatus);
        chronometer = findViewById(R.id.simpleChronometer);
        btn_report = findViewById(R.id.img_report);
        otherVideo = findViewById(R.id.other_video);
        gl_local_video = findViewById(R.id.small_video);
        gl_other_video= findViewById(R.id.big_video);
        frameNouser = findViewById(R.id.no_user);
        rel_other_video = findViewById(R.id.rel_other_video);

        // Marks the big remote surface as secure, so Android keeps its content out of screenshots
        // and non-secure displays.
        gl_other_video.setSecure(true);
        gl_local_video.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        // The small local surface is stacked above the other surfaces, so the raw camera preview
        // in no-user mode shows over the video.
        gl_local_video.setZOrderMediaOverlay(true);
        gl_local_video.setZOrderOnTop(true);
        // A single player serves the no-user video and is released in Disconnect whether or not it
        // was used.
        mediaPlayer = new MediaPlayer();
        // Report asks for confirmation. YES opens an email chooser addressed to the admin address
        // from resources, with a subject and body also taken from resources.
        btn_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setIconAttribute(android.R.attr.alertDialogIcon);
                builder.setTitle(getString(R.string.app_name));
                builder.setMessage("Are you sure to report this user?");
                builder.setNegativeButton("NO",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Log.e("RTCAPP dialog","on nagative");
                            }
                        });
                builder.setNeutralButton("YES",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Log.e("RTCAPP dialog","on neutral");
                                dialog.cancel();
                                Intent Email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                        "mailto",getString(R.string.adminmain), null));
                                Email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.emailsubject));
                                Email.putExtra(Intent.EXTRA_TEXT,getString(R.string.emailbody));
                                startActivity(Intent.createChooser(Email, "Send email..."));
                            }
                        });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Log.e("RTCAPP dialog","on cancel");
                        dialog.cancel();
                    }
                });
                // The dialog is shown only while the activity is not finishing, so no window is
                // attached to an activity that is going away.
                if (!isFinishing()) {
                    //show dialog
                    builder.create().show();
                }
            }
        });
        btn_callEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The ad is shown before disconnectCall, even when the five-second rule then keeps
                // the call going.
                Utiles.showAd(MainActivity.this);
                disconnectCall();
            }
        });
        // speaker set
        btn_speaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSpeaker();
            }
        });
        btn_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("RTCAPP","onDiconnect");
                switchCamera();
            }
        });
        btn_mic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMic();
            }
        });
        //to create our local mediastream
        MediaConstraints audioConstraints = new MediaConstraints();
        // Mandatory constraints ask the audio source for noise suppression and echo cancellation.
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Communication mode routes audio as a call. Speakerphone is turned on here, but the saved
        // preference further down overrides it.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(true);
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        // Sets the music stream to index 100 with flags 0, so no volume UI appears. The no-user
        // video plays on this stream.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 100, 0);

        int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        // Global Android init must come before the factory is created. The flags enable audio,
        // video and hardware video acceleration, with no shared EGL context.
        PeerConnectionFactory.initializeAndroidGlobals(this, true,  true, true, null);
        peerConnectionFactory = new PeerConnectionFactory();

        int sampleRate = 16000;
        int min = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // If the minimum buffer query fails or the recorder cannot initialize, onCreate returns
        // here. No audio track, local stream, peer connection or socket is made, which is why
        // toggleMic and Disconnect check for null.
        if (min == AudioRecord.ERROR_BAD_VALUE || min == AudioRecord.ERROR) return;
        AudioRecord audio = new AudioRecord(audioSource,sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, min);
        if(audio.getState() != AudioRecord.STATE_INITIALIZED) return;
        // The AudioRecord is used here only to get a session id for the platform echo canceler.
        // When the effect cannot be created, only a log line is written.
        if (AcousticEchoCanceler.isAvailable()) {
            AcousticEchoCanceler aec = AcousticEchoCanceler.create(audio.getAudioSessionId());
            if (aec != null) {
                aec.setEnabled(true);
                Log.d("acoustic","AEC enabled");
            } else {
                Log.d("acoustic","AEC disabled");
            }
        }
        AudioSource localAudioSource = peerConnectionFactory.createAudioSource(audioConstraints);
        localAudioTrack = peerConnectionFactory.createAudioTrack(AUDIO_TRACK_ID, localAudioSource);
        localAudioTrack.setEnabled(true);

        // Capture starts on the front-facing camera. In call mode, switchCamera flips this
        // capturer instead of opening a Camera.
        videoCapturerAndroid = VideoCapturerAndroid.create(VideoCapturerAndroid.getNameOfFrontFacingDevice(), null);
        localVideoSource = peerConnectionFactory.createVideoSource(videoCapturerAndroid, new MediaConstraints());
        localVideoTrack = peerConnectionFactory.createVideoTrack(VIDEO_TRACK_ID, localVideoSource);
        localVideoTrack.setEnabled(true);

        // The stream carries both local tracks. onConnect adds it to the peer connection, so both
        // appear in the first offer or answer.
        localMediaStream = peerConnectionFactory.createLocalMediaStream(LOCAL_STREAM_ID);
        localMediaStream.addTrack(localVideoTrack);
        localMediaStream.addTrack(localAudioTrack);
        //local view

        previewVideoView = findViewById(R.id.glview_call);
        callVideoView = findViewById(R.id.glview_call1);
        // VideoRendererGui is first bound to the preview view. onAddStream later rebinds it to
        // callVideoView and builds new renderers there.
        VideoRendererGui.setView(previewVideoView, null);
        try {
            previewRenderer = VideoRendererGui.createGui(0, 0, 100, 100, VideoRendererGui.ScalingType.SCALE_ASPECT_FILL, true);
            localPeerRenderer= VideoRendererGui.createGui( 67, 67, 30, 30, VideoRendererGui.ScalingType.SCALE_ASPECT_FILL, true);
            // Until a peer stream arrives, the local camera fills previewVideoView through
            // previewRenderer, as a full-screen self preview.
            localVideoTrack.addRenderer(previewRenderer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // These callbacks only record holders when the surfaces are created. MediaPlayer uses
        // playerSurfaceHolder, and the raw Camera previews into surfaceHolder; both stay null
        // until the surfaces exist.
        surfaceHolder_other = gl_other_video.getHolder();
        surfaceHolder_local = gl_local_video.getHolder();
        surfaceHolder_other.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder){
                Log.d("RTCAPP","On created");
                playerSurfaceHolder=holder;
            }
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){

            }
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });
        surfaceHolder_local.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder){
                surfaceHolder = holder;
            }
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { Log.e("RTCAPP", " surface changed");
            }
            @Override
            public void surfaceDestroyed(SurfaceHolder holder){ Log.e("RTCAPP", " surface destroyed");
                // The raw Camera is released when its preview surface is destroyed, and the field
                // is cleared so later code sees that no camera is open.
                if (mCamera != null){
                    mCamera.release();
                    mCamera = null;
                }
            }
        });
        // Saved "speaker" and "mic" preferences restore audio routing, the mic track state and the
        // button icons, so a new call matches the last toggles.
        if (Utiles.GetFirstValue(this, "speaker")) {
            audioManager.setSpeakerphoneOn(true);
            btn_speaker.setBackgroundResource(R.mipmap.ic_speaker);
        } else {
            audioManager.setSpeakerphoneOn(false);
            btn_speaker.setBackgroundResource(R.mipmap.ic_earpiece);
        }
        if (Utiles.GetFirstValue(this, "mic")) {
            localAudioTrack.setEnabled(true);
            btn_mic.setBackgroundResource(R.mipmap.ic_mic);
        } else {
            localAudioTrack.setEnabled(false);
            btn_mic.setBackgroundResource(R.mipmap.ic_mic_off);
        }
        // The local stream must already exist, because onConnect adds it to the new peer
        // connection.
        onConnect();
        failedhandler = new Handler();
        // After 8000 ms the server is told the connection failed, unless the no-user video took
        // over or ICE reports CONNECTED. Both of those paths also cancel this runnable.
        failedhandler.postDelayed(new Runnable() {
            public void run() {
                Log.d("onfinish","");
                if (!nouser && !ConnectedStatus.equals("CONNECTED")){
                    Log.d("RTC","FAILEDCONNECT");
                    socket.emit(FAILEDCONNECT);
                }
            }
        }, UserconnectTimeout);
    }
    /**
     * Two camera paths exist. After the nouser event, the raw Camera is closed and reopened facing
     * the other way, and cameraBack records which way it faces. During a call, the WebRTC capturer
     * flips cameras itself. A camera cannot be held twice, so each branch releases before opening.
     * If attaching the preview fails, the camera is released and the field set to null, yet
     * cameraBack still flips.
     */
    public void switchCamera(){
        if (nouser) {
            // No Camera is open until the server's video is prepared.
            if (mCamera == null) {
                return;
            }
            if (cameraBack) {
                mCamera.release();
                mCamera = Camera.open(CameraInfo.CAMERA_FACING_FRONT);
                mCamera.setDisplayOrientation(90);
                try {
                    mCamera.setPreviewDisplay(surfaceHolder);
                } catch (IOException exception) {
                    mCamera.release();
                    mCamera = null;
                }
                if (mCamera != null) {
                    mCamera.startPreview();
                }
                cameraBack = false;
            } else {
                mCamera.release();
                mCamera = Camera.open(CameraInfo.CAMERA_FACING_BACK);
                mCamera.setDisplayOrientation(90);
                try {
                    mCamera.setPreviewDisplay(surfaceHolder);
                } catch (IOException exception) {
                    mCamera.release();
                    mCamera = null;
                }
                if (mCamera != null) {
                    mCamera.startPreview();
                }
                cameraBack= true;
            }
        }else{
            if (videoCapturerAndroid != null) {
                // null means no completion callback is wanted from the capturer.
                videoCapturerAndroid.switchCamera(null);
            }
        }
    }
    /**
     * The stored "mic" preference, not the track state, decides the direction: stored true mutes
     * the track, shows the off icon and stores false, and the reverse unmutes.
     */
    public void toggleMic(){
        // Without a recorder, onCreate returned before the audio track was made.
        if (localAudioTrack == null) {
            return;
        }
        if (Utiles.GetFirstValue(this, "mic")) {
            localAudioTrack.setEnabled(false);
            btn_mic.setBackgroundResource(R.mipmap.ic_mic_off);
            Utiles.SaveFirstValue(this, "mic", false);

        } else {
            localAudioTrack.setEnabled(true);
            btn_mic.setBackgroundResource(R.mipmap.ic_mic);
            Utiles.SaveFirstValue(MainActivity.this, "mic", true);
        }
    }
    /**
     * Same pattern as toggleMic: the stored "speaker" value picks the route, and the opposite
     * value is saved for the next toggle and the next call.
     */
    public void toggleSpeaker(){
        if (Utiles.GetFirstValue(this, "speaker")) {
            audioManager.setSpeakerphoneOn(false);
            btn_speaker.setBackgroundResource(R.mipmap.ic_earpiece);
            Utiles.SaveFirstValue(MainActivity.this, "speaker", false);
        } else {
            audioManager.setSpeakerphoneOn(true);
            btn_speaker.setBackgroundResource(R.mipmap.ic_speaker);
            Utiles.SaveFirstValue(MainActivity.this, "speaker", true);
        }
    }
    //disconnect call
    public void disconnectCall(){
        // A connected call can only be ended by the user after the minimum length. When not
        // connected, leave and disconnect happen at once.
        Log.e("RTCAPP","on disconnect"+connected);
        // The chronometer base was set when ICE connected. For example, a call that started 3200
        // ms ago gives time 3200, which is under 5000, so only the toast shows; at 7000 the call
        // ends. Before any connection the base is its initial value, but connected is false then,
        // so time is not used.
        int time = (int) (SystemClock.elapsedRealtime() - chronometer.getBase());
        if (connected) {
            if (time < second * 1000) {
                //Show warning for minimum second
                Toast.makeText(MainActivity.this, getString(R.string.diconnectA5), Toast.LENGTH_SHORT).show();
            } else {
                Log.e("RTCAPP","on stopped");
                onLeave();
                Disconnect();
            }
        } else {
            onLeave();
            Disconnect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (connected) {
            //disconnect
            Log.e("RTCAPP","on stopped");
            onLeave();
        }
        Disconnect();
    }
    @Override
    public void onBackPressed() {
        // Don't allow back to dismiss.
    }
    @Override
    protected void onUserLeaveHint() {
        Log.e("RTCAPP onUserLeaveHint", "Home button pressed");
        super.onUserLeaveHint();
    }
    /**
     * Creates the peer connection with the local stream, opens the signaling socket, and registers
     * every server event handler on it.
     */
    public void onConnect()
    {
        Log.e("RTCAP", "ONCONNECT");
        // An existing connection returns early, so a repeated call makes no second connection or
        // socket.
        if (this.peerConnection != null) {
            return;
        }
        Log.e("RTCAPP peerconection","yes");
        ArrayList<PeerConnection.IceServer> ice = new ArrayList<>();
        // A single STUN server with credentials is the only ICE server given.
        ice.add(new PeerConnection.IceServer("stun:numb.viagenie.ca", "stunuser@mail.example", "STUN_PASSWORD"));
        this.peerConnection = peerConnectionFactory.createPeerConnection(ice, new MediaConstraints(), peerConnectionObserver);
        this.peerConnection.addStream(localMediaStream);
        try {
            cryptLib=new CryptLib();
            JSONObject obj = new JSONObject();
            obj.put("name", getAPIKey());
            final IO.Options options = new IO.Options();
            // The API key from native code is Base64-encoded and sent as the auth_token query
            // parameter of the socket handshake.
            authToken = Base64.encodeToString(getAPIKey().getBytes(), Base64.DEFAULT);
            options.query = "auth_token="+authToken;
            this.socket = IO.socket(SIGNALING_URI, options);
            this.socket.connect();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // createoffer makes this side the offerer. It stores the peer id and sets createOffer, so
        // sdpObserver emits the result as OFFER.
        this.socket.on(CREATEOFFER, new Emitter.Listener() {
            public void call(Object... args)
            {

                try {
                    Log.e("RTCAPP","onCreateOffer from "+((JSONObject) args[0]).getString("id"));
                    To=((JSONObject) args[0]).getString("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                createOffer = true;
                peerConnection.createOffer(sdpObserver, new MediaConstraints());
            }
        }).on(OFFER, new Emitter.Listener() {
            // Answerer path: the offer's "from" becomes To, the remote description is set, and an
            // answer is created. createOffer stays false, so sdpObserver emits it as ANSWER.
            public void call(Object... args)
            {

                Log.e("RTCAPP","onOffer");
                try {
                    JSONObject obj = (JSONObject) args[0];
                    SessionDescription readyOffer = new SessionDescription(SessionDescription.Type.OFFER, obj.getString(SDP));
                    To = obj .getString("from");
                    Log.e("RTCAPP from",To);
                    peerConnection.setRemoteDescription(sdpObserver,readyOffer);
                    peerConnection.createAnswer(sdpObserver, new MediaConstraints());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).on(ANSWER, new Emitter.Listener() {
            // Offerer path: applying the answer completes negotiation, and To is refreshed from
            // "from".
            public void call(Object... args)
            {
                Log.e("RTCAPP","onAnswer");
                try
                {
                    JSONObject obj = (JSONObject) args[0];
                    SessionDescription ans = new SessionDescription(SessionDescription.Type.ANSWER, obj.getString(SDP));
                    To = obj .getString("from");
                    Log.e("RTCAPP from",To);
                    peerConnection.setRemoteDescription(sdpObserver,ans);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }).on(CANDIDATE, new Emitter.Listener() {
            // Rebuilds the candidate from the same three keys onIceCandidate sends and hands it to
            // the peer connection.
            public void call(Object... data) {
                try
                {
                    Log.e("RTCApp","socket on candidate data is :"+data);
                    JSONObject obj = (JSONObject) data[0];
                    Log.e("RTCAPP","socket on Candidate object : "+obj);
                    IceCandidate candidate = new IceCandidate(obj.getString(SDP_MID),obj.getInt(SDP_M_LINE_INDEX), obj.getString(SDP));
                    Log.e("RTCApp","New Ice Candidate :"+candidate);
                    peerConnection.addIceCandidate(candidate);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).on(NOUSER, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                nouser = true;
                connected = false;
                final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(getString(R.string.app_name));
                builder.setMessage(getString(R.string.buddyLeft));
                builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Utiles.showAd(MainActivity.this);
                        Disconnect();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Disconnect();
                    }
                });
                final JSONObject obj = (JSONObject) args[0];
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.e("RTCAPP","on no user");
                        try {
                            Log.e("RTCAPP","on no user"+Uri.parse(VIDEO_URI + obj.getString("url")));
                            if (!isFinishing()) {
                                // For example, a "url" of "a.mp4" plays from SIGNALING_URI +
                                // "/videos/a.mp4".
                                mediaPlayer.setDataSource(VIDEO_URI + obj.getString("url"));
                                mediaPlayer.setDisplay(playerSurfaceHolder);
                                mediaPlayer.prepareAsync();
                                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                    @Override
                                    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                                        Log.d("RTCAPP","On error");
                                        return false;
                                    }
                                });
                                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
                                    @Override
                                    public void onPrepared(final MediaPlayer player){
                                        // Stops WebRTC capture and closes the peer connection
                                        // before Camera.open, so the front camera is free for the
                                        // raw preview. The chronometer then times the video.
                                        Log.d("RTCAPP","On prepare");
                                        // Cancels the pending FAILEDCONNECT check, since the
                                        // no-user video has taken over.
                                        failedhandler.removeCallbacksAndMessages(null);
                                        previewVideoView.setVisibility(View.GONE);
                                        tv_status.setVisibility(View.GONE);
                                        localVideoSource.stop();
                                        localVideoTrack.removeRenderer(previewRenderer);
                                        peerConnection.close();
                                        mCamera = Camera.open(CameraInfo.CAMERA_FACING_FRONT);
                                        mCamera.setDisplayOrientation(90);
                                        try {
                                            mCamera.setPreviewDisplay(surfaceHolder);
                                        } catch (IOException exception) {
                                            mCamera.release();
                                            mCamera = null;
                                        }
                                        if (mCamera != null) {
                                            mCamera.startPreview();
                                        }
                                        mediaPlayer.start();
                                        chronometer.setVisibility(View.VISIBLE);
                                        chronometer.setBase(SystemClock.elapsedRealtime());
                                        chronometer.start();
                                    }
                                });
                                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mediaPlayer) {
                                        // At the end of the video the leave dialog is shown.
                                        // isDialogShown stops a later DISCONNECTED ICE state from
                                        // calling Disconnect on its own.
                                        if (!isFinishing()) {
                                            builder.create().show();
                                            isDialogShown = true;
                                        }
                                    }
                                });
                                // This listener replaces the one set above. Returning true marks
                                // the error as handled, so the completion listener is not called
                                // as well, and the dialog shows once.
                                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                    @Override
                                    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                                        if (!isFinishing()) {
                                            builder.create().show();
                                        }
                                        return true;
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        }).on(Leave, new Emitter.Listener() {
            // The peer left. The chronometer stops and a dialog offers to continue; either choice
            // calls Disconnect.
            public void call(Object... args) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        connected = false;
                        chronometer.stop();
                        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(getString(R.string.app_name));
                        builder.setMessage(getString(R.string.buddyLeft));
                        builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Utiles.showAd(MainActivity.this);
                                Disconnect();
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Disconnect();
                            }
                        });
                        builder.create().show();
                        isDialogShown = true;
                    }
                });

            }
        });
    }
    /**
     * One observer serves both offer and answer. A created description is set as local first and
     * then sent with the peer id; set results and failures are only logged.
     */
    SdpObserver sdpObserver = new SdpObserver() {
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription)
        {
            Log.e("RTCAPP", "onSDPCreate4 Success : " + sessionDescription.description);
            peerConnection.setLocalDescription(sdpObserver, sessionDescription);
            try {
                JSONObject sdpObject = new JSONObject();
                sdpObject.put(SDP, sessionDescription.description);
                sdpObject.put("To", To);
                Log.e("RTCAPP to", To);
                Log.e("RTCAPP objobjobj", String.valueOf(sdpObject));
                // createOffer is set only by the createoffer event and never reset, so it picks
                // the event name for every description created.
                if (createOffer) {
                    socket.emit(OFFER, sdpObject);
                } else {
                    socket.emit(ANSWER, sdpObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSetSuccess() {
            Log.e("RTCAPP", "onSDPSetCreateSuccess");
        }

        @Override
        public void onCreateFailure(String s) {
            Log.e("RTCAPP", "onSDPCreateFailure" + s);
        }

        @Override
        public void onSetFailure(String s) {
            Log.e("RTCAPP", "onSDPSetFailer");
        }
    };
    /**
     * Read by sdpObserver when choosing between OFFER and ANSWER.
     */
    private boolean createOffer = false;
    //disconnect and release resources
    public void Disconnect() {
        // Tears down the call and finishes the activity. Audio is returned to normal mode with the
        // speaker off before any release.
        chronometer.stop();
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
        // Without a recorder, onCreate returned before the local stream, connection and socket were made.
        if (peerConnection != null) {
            // The local source is stopped before the connection closes and the socket disconnects.
            localVideoSource.stop();
            peerConnection.close();
            this.socket.disconnect();
        }
        // The player is released even if the no-user video never played.
        mediaPlayer.release();
        if (mCamera!=null){
            // mCamera is set only on the no-user path, so during a normal call this release is
            // skipped.
            mCamera.release();
        }
        finish();
    }
    public void onLeave() {
        // Tells the server to notify the peer stored in To that this side left.
        Log.e("RTCAPP onLeave", "true");
        try {
            JSONObject obj = new JSONObject();
            obj.put("To", To);
            socket.emit(Leave, obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
