/*
 * Stand-in for the Facebook SDK (com.facebook), which signs players in through Facebook. Sign-in
 * services are not rebuilt here: this keeps only the members the game calls.
 */
package com.facebook.share.widget;

/**
 * Empty here, unlike the SDK's dialog.
 */
public class GameRequestDialog {
}
