/*
 * Shared base for the Robolectric tests, which build a fresh MainActivity for each test after
 * Device has installed its cameras and media player. start() runs the activity's lifecycle,
 * creates its surfaces and waits until its socket is fully online. call() also brings in an
 * OtherUser, either before or after the app, and then waits until both sides report a connected
 * call. until() drives everything by running the main looper in real time, and endApp() closes the
 * other user before disconnecting an app that is still running.
 */
package com.ixlefen.videochat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.engineio.client.Transport;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** MainActivity on the device's part that Device gives, against the stub server that the build starts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    ActivityController<MainActivity> controller;
    MainActivity app;
    OtherUser other;

    @Before
    public void createApp() {
        // Installed before the activity is built, so the cameras and media player hooks are
        // already in place when start() sets the activity up.
        Device.install();
        controller = Robolectric.buildActivity(MainActivity.class);
        app = controller.get();
    }

    @After
    public void endApp() {
        // other stays null in tests that only call start() and never bring in a second user.
        if (other != null) {
            other.close();
        }
        // An app that a test has already ended is not disconnected a second time.
        if (!app.isFinishing()) {
            app.Disconnect();
        }
    }

    void start() {
        controller.setup();
        Device.show(app);
        until(this::appOnline);
    }

    /** The other user waits at the server first, so that the app makes the offer; or comes second and makes it. */
    void call(boolean appOffers) throws Exception {
        if (appOffers) {
            other = new OtherUser(app);
            // Waiting for the other user's socket guarantees it reaches the server first, so the
            // app arrives second and makes the offer.
            until(other.socket::connected);
            start();
        } else {
            start();
            other = new OtherUser(app);
        }
        // The app's own connected flag and the other user's ICE state must both show the link
        // before a test goes on.
        until(() -> app.connected && other.connected());
    }

    /**
     * The server accepted the app's socket, and it has moved from HTTP polling to its WebSocket, as it does within
     * moments. Until then the client may send a message and its disconnect on two connections, in either order.
     */
    boolean appOnline() {
        Socket socket = (Socket) field(app, MainActivity.class, "socket");
        // The chain is read by reflection: the activity's private socket, its Manager's engine,
        // and then that engine's current transport name.
        return socket != null && socket.connected() && ((Transport) field(field(socket.io(), Manager.class, "engine"),
                io.socket.engineio.client.Socket.class, "transport")).name.equals("websocket");
    }

    private static Object field(Object owner, Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            // A reflection failure is rethrown as an AssertionError, so the test fails without
            // every caller having to declare a checked exception.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, without moving its clock, until the condition holds. */
    static void until(BooleanSupplier condition) {
        // The deadline is 10 seconds of wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // idle() runs only the tasks that are already due, so work posted from socket threads
            // reaches the main thread, and the sleep gives those threads time to post.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs whatever the change that satisfied the condition has just posted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
