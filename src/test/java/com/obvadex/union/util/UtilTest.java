/*
 * Tests DebugLog's property switches and FileCache's storage rules, using only their public calls.
 * Each FileCache case uses a fresh temporary folder and sleeps so that every access gets a
 * distinct time, since eviction goes by least recent use. Puts that might hang go through the put
 * helper, which fails the test after 5 s instead.
 */
package com.obvadex.union.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void debugLogFollowsTheFlags() {
        DebugLog.logDebug("off");
        // With neither property set, nothing is logged under "egsdk" and speedhack is off.
        assertTrue(ShadowLog.getLogsForTag("egsdk").isEmpty());
        assertFalse(DebugLog.isSpeedhackEnabled());

        // System properties are JVM-wide, so the finally block clears them for the tests that run
        // after this one.
        System.setProperty("usdk.debug", "true");
        System.setProperty("usdk.speedhack", "true");
        try {
            DebugLog.logDebug("on");
            // The two-argument form logs under the given tag instead of "egsdk".
            DebugLog.logDebug("tag", "tagged");
            assertEquals("on", ShadowLog.getLogsForTag("egsdk").get(0).msg);
            assertEquals("tagged", ShadowLog.getLogsForTag("tag").get(0).msg);
            assertTrue(DebugLog.isSpeedhackEnabled());
        } finally {
            System.clearProperty("usdk.debug");
            System.clearProperty("usdk.speedhack");
        }
    }

    @Test
    public void fileCacheStoresStringsOnePerDirectory() throws Exception {
        FileCache cache = FileCache.getInstance(tmp.getRoot());
        // Asking again for the same folder gives the same instance.
        assertSame(cache, FileCache.getInstance(tmp.getRoot()));
        cache.put("key", "value");
        assertEquals("value", cache.get("key"));
        // Line endings come back exactly as stored, CR LF included.
        cache.put("lines", "a\r\nb\n");
        assertEquals("a\r\nb\n", cache.get("lines"));
        assertTrue(cache.contains("key"));
        assertNull(cache.get("key"));
    }

    @Test
    public void countAndByteLimitsEvictLeastRecentlyUsed() throws Exception {
        FileCache byCount = FileCache.getInstance(tmp.newFolder(), 1000, 2);
        FileCache byBytes = FileCache.getInstance(tmp.newFolder(), 10, 10);
        // Lets the start-up scans of the empty folders finish; each step gets its own access time.
        Thread.sleep(100);
        // Both caches get the same steps. Reading a after b makes b the least recently used, so
        // adding c evicts b and keeps a. With limits 10 and 10, the sizes 5 + 5 + 3 = 13 exceed
        // 10, and dropping b leaves 8. With limits 1000 and 2, the third entry is one too many.
        for (FileCache cache : new FileCache[] {byCount, byBytes}) {
            cache.put("a", "12345");
            Thread.sleep(5);
            cache.put("b", "12345");
            Thread.sleep(5);
            cache.get("a");
            Thread.sleep(5);
            cache.put("c", "123");
            assertEquals("12345", cache.get("a"));
            assertNull(cache.get("b"));
            assertEquals("123", cache.get("c"));
        }
        // A value of 11 characters, more than the whole limit of 10, is still stored and read
        // back.
        put(byBytes, "big", "12345678901");
        assertEquals("12345678901", byBytes.get("big"));
    }

    @Test
    public void totalsFollowRemovedReplacedAndMissingKeys() throws Exception {
        FileCache cache = FileCache.getInstance(tmp.newFolder(), 10, 2);
        Thread.sleep(100);
        // A miss, a repeated put of the same key and a contains call must not skew the cache's
        // running totals.
        cache.get("never");
        Thread.sleep(5);
        cache.put("a", "12345");
        cache.put("a", "12345");
        cache.contains("a");
        put(cache, "b", "12345");
        // c (6) together with a and b (5 each) is over the limit of 10, so older entries go and b
        // is expected to be gone. Then d (4) beside c makes exactly 10, which must fit.
        put(cache, "c", "123456");
        cache.put("d", "1234");
        assertNull(cache.get("b"));
        assertEquals("123456", cache.get("c"));
        assertEquals("1234", cache.get("d"));
    }

    /** Puts on another thread, so that a put that never ends fails the test instead of hanging it. */
    private static void put(FileCache cache, String key, String value) throws InterruptedException {
        Thread put = new Thread(() -> cache.put(key, value));
        put.setDaemon(true);
        put.start();
        put.join(5000);
        assertFalse("put " + key + " never ends", put.isAlive());
    }

    @Test
    public void expiryHeader() throws Exception {
        FileCache cache = FileCache.getInstance(tmp.getRoot());
        // An entry with this header reads as null, and its file, named by the key's hashCode
        // inside the folder, is deleted.
        cache.put("old", "1000000000000-60 stale");
        assertNull(cache.get("old"));
        assertFalse(new File(tmp.getRoot(), String.valueOf("old".hashCode())).exists());

        // A header built from the current clock keeps the entry, and get returns only the text
        // after the header.
        cache.put("new", System.currentTimeMillis() + "-60 fresh");
        assertEquals("fresh", cache.get("new"));
    }
}
