package melo.com.androidsocket.socket.udp;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import melo.com.androidsocket.listener.OnMessageReceiveListener;
import melo.com.androidsocket.utils.HeartbeatTimer;

/**
 * Listens for the recorder's status datagrams on a local UDP port and hands each one, as text, to
 * the listeners on its receiving thread (off the main thread). It only receives. A heartbeat binds
 * the port on start and binds it again whenever the socket is gone (port busy, socket error) until
 * stopUDPSocket.
 */
public class UDPSocket {

    /** Local port; the same number as the recorder's TCP status port 3333 (UDP ports are separate). */
    public static final int CLIENT_PORT = 3333;
    /**
     * Milliseconds between checks; a lost socket is reopened within 5 s.
     */
    private static final long HEARTBEAT_INTERVAL = 5000;
    private static final String TAG = "UDPSocket";

    private final List<OnMessageReceiveListener> listeners = new CopyOnWriteArrayList<>();
    private volatile HeartbeatTimer heartbeatTimer;
    private DatagramSocket client;

    public UDPSocket(Context context) {
    }

    public void addOnMessageReceiveListener(OnMessageReceiveListener listener) {
        listeners.add(listener);
    }

    public synchronized void startUDPSocket() {
        // A second start while running does nothing.
        if (heartbeatTimer != null) {
            return;
        }
        heartbeatTimer = new HeartbeatTimer();
        heartbeatTimer.setOnScheduleListener(new HeartbeatTimer.OnScheduleListener() {
            @Override
            public void onSchedule() {
                openIfClosed();
            }
        });
        // Delay 0: the first bind happens at once.
        heartbeatTimer.startTimer(0, HEARTBEAT_INTERVAL);
    }

    public synchronized void stopUDPSocket() {
        // Cleared before closing, so a pending heartbeat sees null and does not reopen.
        if (heartbeatTimer != null) {
            heartbeatTimer.exit();
            heartbeatTimer = null;
        }
        if (client != null) {
            // Closing makes the blocked receive throw, which ends the receiving thread.
            client.close();
            client = null;
        }
    }

    private synchronized void openIfClosed() {
        if (heartbeatTimer == null || (client != null && !client.isClosed())) {
            return;
        }
        final DatagramSocket socket;
        try {
            // Created unbound so address reuse can be set before the bind.
            socket = new DatagramSocket(null);
        } catch (IOException e) {
            Log.e(TAG, "no UDP socket: " + e);
            return;
        }
        try {
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(CLIENT_PORT));
            // Stored only once bound; a failed bind leaves client as it was and the next beat
            // tries again.
            client = socket;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Given this socket rather than the field, so a thread never reads from a
                    // later socket.
                    receive(socket);
                }
            }, TAG).start();
        } catch (IOException e) {
            socket.close();
            Log.e(TAG, "cannot listen on UDP port " + CLIENT_PORT + ": " + e);
        }
    }

    /** Runs until the socket is closed (by stopUDPSocket, or on an error: the heartbeat then reopens). */
    private void receive(DatagramSocket socket) {
        // A datagram longer than 4096 bytes is cut to that length.
        byte[] buffer = new byte[4096];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
            while (true) {
                // receive() shrinks the length to the last datagram; without the reset a longer
                // one would be cut.
                packet.setLength(buffer.length);
                socket.receive(packet);
                String message = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8);
                for (OnMessageReceiveListener listener : listeners) {
                    if (heartbeatTimer != null) { // not stopped meanwhile
                        listener.onMessageReceived(message);
                    }
                }
            }
        } catch (IOException e) {
            // Closed so isClosed() is true and the next heartbeat opens a new socket.
            socket.close();
        }
    }
}
