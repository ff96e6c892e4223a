package com.zaltatro.framework.player;

/**
 * The order the player plays its queue in.
 */
public enum PlayMode {
	SEQUENCE, REPEAT_ALL, SHUFFLE
}
