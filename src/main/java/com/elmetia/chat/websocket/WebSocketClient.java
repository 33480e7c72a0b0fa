/*
 * Wraps the Java-WebSocket client so that at most one connection is current and its events are
 * heard on the main thread. connect checks the network and address, closes the previous connection
 * and starts a new inner Connection. The library calls that Connection's callbacks on its own
 * thread, and each callback is posted to the main-thread handler. A posted event is dropped unless
 * its Connection is still current and a listener is set, which is how replaced and released
 * connections fall silent.
 */
package com.elmetia.chat.websocket;

import android.os.Handler;
import android.os.Looper;

import com.lanvotec.util.KTLog;

import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * The chat socket: one WebSocket connection to the chat server at a time. Each connect opens a
 * new connection (the old one is closed); the listener hears of it on the main thread, and only
 * of the current connection.
 */
public class WebSocketClient {
    private static final String TAG = "KTWebSocket";

    /**
     * Because this handler uses the main looper, all listener calls run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ConnectionChecker checker;
    private ConnectionListener listener;
    private Connection connection;
    /**
     * Seconds between pings; a connection whose pong does not come back in that time is closed.
     */
    private long pingInterval;

    public void setConnectionChecker(ConnectionChecker checker) {
        this.checker = checker;
    }

    public void connect(String address, ConnectionListener listener) throws ConnectionException {
        // Without a checker, the network is not checked.
        if (checker != null && !checker.isNetworkAvailable()) {
            throw new ConnectionException("network unavailable");
        }
        URI uri;
        try {
            uri = new URI(address);
        } catch (URISyntaxException e) {
            throw new ConnectionException("bad chat address: " + address);
        }
        if (uri.getScheme() == null || !uri.getScheme().startsWith("ws")) {
            throw new ConnectionException("bad chat address: " + address);
        }
        // The old connection is closed before the field changes; its later events are dropped by
        // post because it is no longer current.
        close();
        this.listener = listener;
        connection = new Connection(uri);
        // Makes the connection's threads daemon threads, so they do not keep the process alive.
        connection.setDaemon(true);
        // An interval of 0 leaves the library's default lost-connection timeout; the long is cast
        // to int.
        if (pingInterval > 0) {
            connection.setConnectionLostTimeout((int) pingInterval);
        }
        // Returns at once; the handshake runs on the library's thread and ends in onOpen or
        // onClose.
        connection.connect();
    }

    public boolean isOpen() {
        return connection != null && connection.isOpen();
    }

    public void send(String text) {
        // Reads the field once so that a concurrent connect or release cannot swap it between the
        // check and the send; text sent while not open is silently dropped.
        Connection c = connection;
        if (c != null && c.isOpen()) {
            try {
                c.send(text);
            } catch (Exception e) {
                // closed between the check and the send; the listener hears of the close
                KTLog.e(TAG, "send failed", e);
            }
        }
    }

    public void setPingInterval(long pingInterval) {
        this.pingInterval = pingInterval;
        // Applies to the current connection as well; later connections get it in connect.
        if (connection != null) {
            connection.setConnectionLostTimeout((int) pingInterval);
        }
    }

    /**
     * Keeps the listener and the connection field, so this connection's close event still reaches
     * the listener.
     */
    public void close() {
        if (connection != null) {
            connection.close();
        }
    }

    /**
     * Closes the connection and drops the listener: nothing more is heard of it.
     */
    public void release() {
        // The listener is cleared first, so even events already queued on the handler are dropped.
        listener = null;
        close();
        connection = null;
    }

    private class Connection extends org.java_websocket.client.WebSocketClient {

        Connection(URI uri) {
            super(uri);
        }

        /**
         * The check runs on the main thread when the event is handled, not when it is posted, so
         * events queued before a reconnect or release are discarded too.
         */
        private void post(final Runnable event) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // events of a connection that was replaced or released are dropped
                    if (connection == Connection.this && listener != null) {
                        event.run();
                    }
                }
            });
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onOpen();
                }
            });
        }

        @Override
        public void onMessage(final String message) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onMessage(message);
                }
            });
        }

        @Override
        public void onClose(int code, final String reason, boolean remote) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onClose(reason);
                }
            });
        }

        @Override
        public void onError(Exception ex) {
            // onClose follows
            KTLog.e(TAG, "chat socket error", ex);
        }
    }
}
