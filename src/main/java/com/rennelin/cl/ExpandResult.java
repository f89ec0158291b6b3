package com.rennelin.cl;

import java.util.List;

/**
 * The entries of a playlist file, in the order they stand in it.
 */
final class ExpandResult {
	/**
	 * Never empty when built by Fetcher, which reports -3 instead.
	 */
	final List<String> entries;

	ExpandResult(List<String> entries) {
		this.entries = entries;
	}
}
