/*
 * Holds one conversation-list row; getId returns conversationId, so Identifiable lookups match
 * rows by the other user's id.
 */
package com.elmetia.chat;

import com.lanvotec.config.Identifiable;

/**
 * One row of the conversation list: the user talked with (conversationId is that user's id), the
 * unread count and the last message.
 */
public class ConversationRef implements Identifiable {
    public String conversationId;
    public int unreadCount;
    public long lastTime;
    /**
     * Status of the last message (5: sending failed).
     */
    public int sendStatus;
    /**
     * Uses the same type codes as lastMessageMedia: 2 image, 10 link.
     */
    public int lastMessageType;
    public String lastMessageText;
    /**
     * The media of the last message: a MediaLink for type 10, a MediaImage for type 2.
     */
    public Object lastMessageMedia;

    @Override
    public String getId() {
        return conversationId;
    }
}
