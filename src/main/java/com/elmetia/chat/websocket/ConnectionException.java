/*
 * A checked exception that WebSocketClient.connect throws before any connection is made; it
 * carries only a message.
 */
package com.elmetia.chat.websocket;

/**
 * Thrown when the chat socket cannot start connecting: no network, or an address that is not a
 * WebSocket URI.
 */
public class ConnectionException extends Exception {

    public ConnectionException(String message) {
        super(message);
    }
}
