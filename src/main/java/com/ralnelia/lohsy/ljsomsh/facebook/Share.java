package com.ralnelia.lohsy.ljsomsh.facebook;

/**
 * A share that a game hands to a dialog.
 */
public class Share {
}
