/*
 * Robolectric tests for AudioCacheMap. One checks that going past the size given to the
 * constructor evicts an item, deletes its file and reports it to the listener; the other checks
 * how merge combines two maps.
 */
package com.rennelin.cl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

	@Test
	public void pastItsSizeTheOldestItemGoesWithItsFile() throws Exception {
		final List<String> deleted = new ArrayList<>();
		// With a size of 1, adding a second url evicts the first.
		AudioCacheMap map = new AudioCacheMap(1, new AudioCacheMap.DeleteListener() {
			@Override
			public void onFileDeleted(String fromUri, String toPath, boolean wasDeleted) {
				deleted.add(fromUri + " " + wasDeleted);
			}
		});
		map.setFileName("http://127.0.0.1/a.mp3", map.generateFileName("http://127.0.0.1/a.mp3"));
		map.setCached("http://127.0.0.1/a.mp3", true);
		File file = new File(map.getFilePath("http://127.0.0.1/a.mp3"));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());

		// Giving b a status is enough to add it and push a out.
		map.setStatus("http://127.0.0.1/b.mp3", CacheItem.CacheStatus.QUEUED);

		assertFalse(map.hasItem("http://127.0.0.1/a.mp3"));
		assertFalse(file.exists());
		assertEquals("[http://127.0.0.1/a.mp3 true]", deleted.toString());
		// The generated file name keeps the url's .mp3 extension.
		assertTrue(file.getName().endsWith(".mp3"));
	}

	@Test
	public void mergeKeepsTheItemsThatHoldTheirFile() {
		// A null DeleteListener is accepted.
		AudioCacheMap loaded = new AudioCacheMap(10, null);
		loaded.setStatus("http://127.0.0.1/a.mp3", CacheItem.CacheStatus.READY);
		loaded.setCached("http://127.0.0.1/b.mp3", true);
		AudioCacheMap memory = new AudioCacheMap(10, null);
		memory.setCached("http://127.0.0.1/a.mp3", true);
		memory.setStatus("http://127.0.0.1/b.mp3", CacheItem.CacheStatus.ERROR);
		memory.setStatus("http://127.0.0.1/c.mp3", CacheItem.CacheStatus.QUEUED);

		// a and b each end up cached because one of the two maps held it so, and c, present only
		// in memory, arrives with its QUEUED status.
		loaded.merge(memory);

		assertTrue(loaded.isCached("http://127.0.0.1/a.mp3"));
		assertTrue(loaded.isCached("http://127.0.0.1/b.mp3"));
		assertEquals(CacheItem.CacheStatus.QUEUED, loaded.getStatus("http://127.0.0.1/c.mp3"));
	}
}
