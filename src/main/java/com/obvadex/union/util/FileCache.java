/*
 * Keeps string values as files in one directory per path and process, with a least-recently-used
 * store that enforces byte and file-count limits. put drops any old file for the key, writes the
 * value and then records the file, evicting the oldest tracked files until both limits hold. get
 * refreshes the file's access time and reads it back whole. Through ExpiryCodec, content that
 * starts with a created-time and lifetime header can expire: expired content is deleted and null
 * returned, and otherwise the header is stripped. The store's totals start at zero and are filled
 * in by a background scan of files already in the directory.
 */
package com.obvadex.union.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class FileCache {
	/**
	 * One FileCache per directory path and process id; later calls for the same directory return
	 * the first instance and ignore their limits.
	 */
	private static Map<String, FileCache> instances = new HashMap<String, FileCache>();
	private SizeLimitedStore store;
	
	public static FileCache getInstance(File dir) {
		// Defaults: 50,000,000 bytes and effectively no file-count limit.
		return getInstance(dir, 50000000L, Integer.MAX_VALUE);
	}
	
	
	public static FileCache getInstance(File dir, long maxBytes, int maxCount) {
		FileCache instance = instances.get(dir.getAbsolutePath() + pidSuffix());
		
		if (instance == null) {
			instance = new FileCache(dir, maxBytes, maxCount);
			instances.put(dir.getAbsolutePath() + pidSuffix(), instance);
		}

		return instance;
	}
	
	private static String pidSuffix() {
		return "_" + android.os.Process.myPid();
	}
	
	private FileCache(File dir, long maxBytes, int maxCount) {
		// A directory that is missing and cannot be created makes construction fail with a
		// RuntimeException.
		if (!dir.exists() && !dir.mkdirs()) {
			throw new RuntimeException("can't make dirs in " + dir.getAbsolutePath());
		}

		store = new SizeLimitedStore(dir, maxBytes, maxCount);
	}
	
	public void put(String key, String value) {
		File file = store.fileFor(key);
		BufferedWriter out = null;
		
		try {
			// The key's old file and its totals go first, so a put replaces the previous value.
			store.remove(key);
			out = new BufferedWriter(new FileWriter(file), 1024);
			out.write(value);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Runs in finally, so the file is counted even when the write failed.
			store.recordFile(file);
		}
	}
	
	
	public String get(String key) {
		String value = null;
		// touchFile also refreshes the last-used time, so a read makes the file the newest for
		// eviction.
		File file = store.touchFile(key);
		
		if (!file.exists()) {
			return null;
		}
		
		BufferedReader in = null;
		
		try {
			in = new BufferedReader(new FileReader(file));
			String cacheContent = "";
			
			char[] chars = new char[1024];
			int count;
			// Reads characters, not lines, so line terminators come back as they were stored.
			while ((count = in.read(chars)) != -1) {
				cacheContent += new String(chars, 0, count);
			}
	
			if (ExpiryCodec.isExpired(cacheContent)) {
				value = null;
				// contains deletes the key's file, so an expired entry is removed and the call
				// returns null.
				contains(key);
			} else {
				value = ExpiryCodec.stripHeader(cacheContent);
			}
		} catch (IOException e) {
			value = null;
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
				
		return value;
	}
	
	
	/**
	 * Deletes the key's file and returns whether a file was deleted; a key with no file gives
	 * false.
	 */
	public boolean contains(String key) {
		return store.remove(key);
	}
	
	
	/**
	 * 大小有限制的存储机制。
	 * 跟据LRU机制清除数据。
	 *
	 */
	public class SizeLimitedStore {
		/**
		 * totalBytes and fileCount are atomic because both the scan thread and callers update
		 * them; fileTimes keys are the tracked files, and its values drive eviction.
		 */
		private final AtomicLong totalBytes;
		private final AtomicInteger fileCount;
		
		// last access time of each cached file
		private final Map<File, Long> fileTimes = Collections.synchronizedMap(new HashMap<File, Long>());
		protected File dir;
		
		private final long maxBytes;
		private final int maxCount;
		
		private SizeLimitedStore(File dir, long maxBytes, int maxCount) {
			this.dir = dir;
			this.maxBytes = maxBytes;
			this.maxCount = maxCount;
			this.totalBytes = new AtomicLong();
			this.fileCount = new AtomicInteger();
			
			// The scan runs on its own thread, so the totals read 0 until it finishes and are then
			// set to what it found.
			scanExisting();
		}
		
		private void scanExisting() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					File[] files = dir.listFiles();
					if (files != null) {
						int totalSize = 0, totalCount = 0;
						for (File file : files) {
							totalSize += sizeOf(file);
							++totalCount;
							
							fileTimes.put(file, file.lastModified());
						}
						
						totalBytes.set(totalSize);
						fileCount.set(totalCount);
					}
				}
				
			}).start();
		}
		
		
		/**
		 * Records a newly written file, evicting the oldest files until
		 * the count and size limits hold.
		 */
		private void recordFile(File file) {
			// While one more file would exceed maxCount, the oldest file is evicted and the count
			// is lowered by one. Example: maxCount 3 with 3 files evicts one, leaving 2, and the
			// new file makes 3.
			for (int i = fileCount.get(); i + 1 > maxCount; i = fileCount.addAndGet(-1)) {
				long removedSize = evictOldest();
				totalBytes.addAndGet(-removedSize);
			}
			fileCount.addAndGet(1);
			
			long fileSize = sizeOf(file);
			long removedSize;
			// Evicts until the new file fits or nothing else is left. Example: maxBytes 100, total
			// 90, new file 30: oldest files go until the total is 70 or less.
			for (long total = totalBytes.get(); total + fileSize > maxBytes && !fileTimes.isEmpty(); total = totalBytes.addAndGet(-removedSize)) {
				removedSize = evictOldest();
				fileCount.addAndGet(-1);
			}
			
			totalBytes.addAndGet(fileSize);
			Long now = System.currentTimeMillis();
			// The new file gets the current time both on disk and in fileTimes, so it is the last
			// to be evicted.
			file.setLastModified(now);
			fileTimes.put(file, now);
		}
		
		
		
		// Getting a file refreshes its last modified time. Only a file that exists is tracked.
		private File touchFile(String key) {
			File file = fileFor(key);
			Long now = System.currentTimeMillis();
			if (file.setLastModified(now)) {
				fileTimes.put(file, now);
			}
			return file;
		}

		private File fileFor(String key) {
			// The file name is the decimal hashCode of the key, so keys with equal hash codes
			// share one file.
			return new File(dir, String.valueOf(key.hashCode()));
		}
		
		/*
		 * Deletes the cached file for the key and takes it out of the totals.
		 */
		private boolean remove(String key) {
			File file = touchFile(key);
			// The size is read before delete because length() of a deleted file is 0; the totals
			// change only when the file existed and was tracked.
			long fileSize = sizeOf(file);
			boolean deleted = file.delete();
			if (deleted && fileTimes.remove(file) != null) {
				totalBytes.addAndGet(-fileSize);
				fileCount.addAndGet(-1);
			}
			return deleted;
		}
		
		/*
		 * Evicts the least-recently-used file.
		 */
		private long evictOldest() {
			if (fileTimes.isEmpty()) {
				return 0;
			}
			
			File oldest = null;
			Long oldestTime = null;
			
			Set<Map.Entry<File, Long>> filetimesEntry = fileTimes.entrySet();
			// Iterating a synchronizedMap's entry set needs a lock on the map itself; the loop
			// keeps the entry with the smallest time.
			synchronized (fileTimes) {
				for (Map.Entry<File, Long> fileTime : filetimesEntry) {
					if (oldest == null) {
						oldest = fileTime.getKey();
						oldestTime = fileTime.getValue();
					} else {
						Long thisTime = fileTime.getValue();
						if (thisTime < oldestTime) {
							oldest = fileTime.getKey();
							oldestTime = thisTime;
						}
					}
				}
			}
			
			// The size is returned even when delete fails, and the caller subtracts it from
			// totalBytes.
			long fileSize = sizeOf(oldest);

			if (oldest.delete()) {
				fileTimes.remove(oldest);
			}
			
			return fileSize;
		}
		
		private long sizeOf(File file) {
			return file.length();
		}
	}

	
	/**
	 * Header layout: 13 digits of created time in milliseconds, a '-' at index 13, the lifetime in
	 * seconds up to the first space, and then the value.
	 */
	private static class ExpiryCodec {
		
		private static boolean isExpired(String value) {
			return isExpired(value.getBytes());
		}

		private static boolean isExpired(byte[] bytes) {
			String[] parts = parseHeader(bytes);
			if (parts != null && parts.length == 2) {
				String createdTimeStr = parts[0];
				// Example: created 0000000001000 with lifetime 60 parses to 1000 ms and 60 s, so
				// the value counts as expired once the clock passes 61000 ms.
				while (createdTimeStr.startsWith("0")) {
					createdTimeStr = createdTimeStr.substring(1, createdTimeStr.length());
				}

				long createdTime = Long.valueOf(createdTimeStr);
				long expires = Long.valueOf(parts[1]);
				long delta = System.currentTimeMillis() - createdTime;
				return delta > (expires * 1000);
			}
			
			return false;
		}

		private static String stripHeader(String value) {
			if (value == null) {
				return null;
			}
			
			byte[] bytes = value.getBytes();
			if (hasHeader(bytes)) {
				// The value starts after the first space, which ends the header.
				int whiteSpaceIndex = value.indexOf(' ');
				return value.substring(whiteSpaceIndex + 1, value.length());
			}
			
			return value;
		}
		
		/*
		 * Detects ExpiryCodec header data in a byte array.
		 */
		
		private static boolean hasHeader(byte[] bytes) {
			// A header needs more than 15 bytes and a first space after index 14, so the lifetime
			// has at least one digit.
			if (bytes == null || bytes.length <= 15) {
				return false;
			}
			
			// '13' is a magic number representing the offset of '-' in the header.
			return bytes[13] == '-' && indexOf(bytes, ' ') > 14;
		}
		
		private static String[] parseHeader(byte[] bytes) {
			if (hasHeader(bytes)) {
				// The first part is bytes 0 to 12, the created time; the second runs from just
				// after the '-' up to the first space.
				return new String[] { new String(copyRange(bytes, 0, 13)),
						new String(copyRange(bytes, 14, indexOf(bytes, ' '))) };
			} else {
				return null;
			}
		}
		
		private static int indexOf(byte[] bytes, char c) {
			for (int i = 0; i < bytes.length; i++) {
				if (bytes[i] == c) {
					return i;
				}
			}
			return -1;
		}
		
		private static byte[] copyRange(byte[] original, int from, int to) {
			// Works like Arrays.copyOfRange: a range past the end is padded with zero bytes, and
			// from greater than to throws.
			int newLength = to - from;
			if (newLength < 0) {
				throw new IllegalArgumentException(from + " > " + to);
			}
			byte[] copy = new byte[newLength];
			System.arraycopy(original, from, copy, 0, Math.min(original.length - from, newLength));
			return copy;
		}
	}

}
