package com.ralnelia.lohsy.ljsomsh;

/**
 * Constants shared by the SDK's server clients.
 */
public interface PTConstants {
}
