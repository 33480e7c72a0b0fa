package com.elmetia.chat.websocket;

/**
 * Hears what happens on the chat socket, always on the main thread.
 */
public interface ConnectionListener {

    /**
     * The connection is open; messages can be sent.
     */
    void onOpen();

    /**
     * A text message came from the server.
     */
    void onMessage(String text);

    /**
     * The connection closed or could not be opened.
     */
    void onClose(String reason);
}
