package com.lantavel.rickrossbestsong;

/** How tracks are played: STREAM plays them straight from their source. */
public enum PlaybackType {
	STREAM
}
