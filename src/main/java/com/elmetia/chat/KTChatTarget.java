/*
 * KTChatMessage holds one for its sender and one for its receiver.
 */
package com.elmetia.chat;

/**
 * Someone a chat message goes to or comes from (a user).
 */
public interface KTChatTarget {

    String getId();

    String avatar();

    String displayName();
}
