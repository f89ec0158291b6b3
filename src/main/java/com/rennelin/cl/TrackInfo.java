package com.rennelin.cl;

/**
 * Tags read from an audio stream; a tag the stream lacks is empty.
 */
final class TrackInfo {
	/**
	 * Copied unchanged into the activity by ShowTrackInfoListener.
	 */
	String artist;
	String album;
	String genre;
}
