package com.ralnelia.lohsy.ljsomsh.api;

import com.ralnelia.lohsy.ljsomsh.PTUser;

/**
 * What a game hands to the server client: the signed-in user.
 */
public interface Plugin {
	PTUser getUser();
}
