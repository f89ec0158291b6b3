package com.rennelin.cl;

/**
 * One track of a playlist: where it is, what it is called and what kind of file it is.
 */
public class AudioItem {
	public String url;
	public String title;
	public String description;
	/**
	 * "m3u" or "pls" marks a playlist file, which is expanded before it is played.
	 */
	public String trackType;

	public AudioItem(String url, String title, String description, String trackType) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
