/*
 * WebSocketClient.connect asks this before connecting and throws ConnectionException when the
 * answer is false.
 */
package com.elmetia.chat.websocket;

/**
 * Tells the chat socket whether the device has a network to connect through.
 */
public interface ConnectionChecker {

    boolean isNetworkAvailable();
}
