package com.elmetia.core;

/**
 * State a list item keeps for itself between binds. TopicItemAdapter holds one and reads nothing
 * from it, so it has no members.
 */
public class ItemState {
}
