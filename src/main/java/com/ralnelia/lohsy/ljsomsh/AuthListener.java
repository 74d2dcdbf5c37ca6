package com.ralnelia.lohsy.ljsomsh;

/**
 * Listener that a game hands to an MOAuth sign-in.
 */
public interface AuthListener {
}
