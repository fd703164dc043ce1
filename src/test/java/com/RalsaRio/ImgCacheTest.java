/*
 * Tests the FFMImgCache singleton's fetch queue and its entry store, which is bounded by bytes and
 * by count. The instance is shared, so each test starts from a cleared cache, and tearDown clears
 * it again and restores the size to 5000000.
 */
package com.RalsaRio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImgCacheTest {
	private FFMImgCache cache;

	@Before
	public void setUp() {
		cache = FFMImgCache.getInstance();
		cache.clearImageCache();
	}

	@After
	public void tearDown() {
		cache.clearImageCache();
		cache.setImageCacheSize(5000000);
	}

	@Test
	public void fetchingQueueRunsFifteenAtOnceAndHandsOnThePendingOnes() {
		// handleMessage adds each message's arg1 to notified, so the running total shows what the
		// cache has sent to waiting requests once the main looper runs.
		final int[] notified = { 0 };
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				notified[0] += msg.arg1;
			}
		};
		// Fifteen distinct keys may be fetched at once; a sixteenth key, and a repeat of k0 while
		// it is in flight, are queued as pending.
		for (int i = 0; i < 15; i++)
			assertEquals(FFMImgCache.IMAGECACHE_NEWENTRY, (int) cache.updateFetchingQueue("k" + i, "u" + i, Message.obtain(handler), FFMImgCache.ADD_TO_QUEUE)._type);
		assertEquals(FFMImgCache.IMAGECACHE_PENDING, (int) cache.updateFetchingQueue("k15", "u15", Message.obtain(handler), FFMImgCache.ADD_TO_QUEUE)._type);
		assertEquals(FFMImgCache.IMAGECACHE_PENDING, (int) cache.updateFetchingQueue("k0", "u0", Message.obtain(handler), FFMImgCache.ADD_TO_QUEUE)._type);

		// Removing k3 frees a slot, and the waiting u15 request comes back as a new entry to
		// fetch.
		FFMImgCache.DownloadObject next = cache.updateFetchingQueue("k3", null, null, FFMImgCache.DEL_FROM_QUEUE);
		assertEquals(FFMImgCache.IMAGECACHE_NEWENTRY, (int) next._type);
		assertEquals("u15", next._url);
		ShadowLooper.idleMainLooper();
		assertEquals(1, notified[0]);
		// k0 is still being fetched: its pending request waits with it, nothing is fetched twice
		assertEquals(FFMImgCache.IMAGECACHE_UPDENTRY, (int) cache.updateFetchingQueue("k4", null, null, FFMImgCache.DEL_FROM_QUEUE)._type);
		// Finishing k0 releases the request that waited on it, and the total rises from 1 to 4.
		cache.updateFetchingQueue("k0", null, null, FFMImgCache.DEL_FROM_QUEUE);
		ShadowLooper.idleMainLooper();
		assertEquals(4, notified[0]);
		// An operation other than add or delete does nothing and returns IMAGECACHE_NOOPT.
		assertEquals(FFMImgCache.IMAGECACHE_NOOPT, (int) cache.updateFetchingQueue("k99", null, null, FFMImgCache.DEL_FROM_QUEUE + 5)._type);
	}

	@Test
	public void entriesAreEvictedOldestFirstByBytesAndByCount() {
		cache.setImageCacheSize(1000000); // 100 entries, 1,000,000 bytes
		// Adding a key that already exists keeps the first data, so big stays at 600000 bytes.
		// Adding 500000 more would pass 1,000,000 bytes, so the oldest entry, big, is evicted.
		cache.addEntry("big", new byte[600000]);
		cache.addEntry("big", new byte[10]);
		assertEquals(600000, cache.getData("big").length);
		cache.addEntry("bigger", new byte[500000]);
		assertFalse(cache.containsKey("big"));
		// Together, bigger and e0 to e99 would make 101 entries, so bigger, the oldest, is
		// dropped; e100 later pushes out e0 the same way.
		for (int i = 0; i < 100; i++)
			cache.addEntry("e" + i, new byte[100]);
		assertFalse(cache.containsKey("bigger"));
		assertTrue(cache.containsKey("e0"));
		cache.addEntry("e100", new byte[100]);
		assertFalse(cache.containsKey("e0"));
		cache.delEntry("e50");
		assertFalse(cache.containsKey("e50"));
		// Empty data is not stored.
		cache.addEntry("empty", new byte[0]);
		assertFalse(cache.containsKey("empty"));
	}
}
