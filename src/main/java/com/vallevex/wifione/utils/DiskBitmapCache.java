/*
 * Keeps bitmaps as compressed files in one directory and maps each key to its file path. The map
 * is kept in least-recently-used order. put writes a file only for a key that is not yet mapped,
 * then removes the oldest entries while the count or the tracked byte total is over its limit. get
 * decodes the file and adopts files on disk that the map does not yet know, so files written by an
 * earlier instance are found again. All reads and changes of the map happen while holding the
 * map's own lock.
 */
package com.vallevex.wifione.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DiskBitmapCache {

    private final File cacheDir;

    /**
     * Entry limit checked after each insert; eviction starts once the count goes above 64.
     */
    private final int maxEntries = 64;

    /**
     * Kept equal to entries.size() after every add and removal.
     */
    private int entryCount = 0;

    /**
     * Byte limit; the field default is 5 MiB (5242880) but the constructor sets 20 MiB (20971520).
     */
    private long maxSize = 5242880;

    /**
     * Running total in bytes of the tracked files, measured when added and subtracted on eviction.
     */
    private int currentSize = 0;

    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;

    /**
     * Quality hint passed to Bitmap.compress, on a 0 to 100 scale.
     */
    private int quality = 70;

    /**
     * Buffer size in bytes for the output stream that writeBitmap wraps around the file.
     */
    private final int bufferSize = 4096;

    /**
     * Matches names that start with the "cache_" prefix buildFilePath puts on every cache file.
     */
    private static final FilenameFilter cacheFileFilter = new FilenameFilter() {
        @Override
        public final boolean accept(File dir, String name) {
            return name.startsWith("cache_");
        }
    };

    /**
     * Constructed with accessOrder true, so each get or put moves the key to the end and iteration
     * starts at the least recently used entry; eviction relies on this.
     */
    private final Map<String, String> entries = Collections.synchronizedMap(new LinkedHashMap(32, 0.75F, true));

    private DiskBitmapCache(File cacheDir) {
        this.cacheDir = cacheDir;
        this.maxSize = 20971520;
    }

    /**
     * mkdir creates only the last path level, so the parent must already exist. Returns null when
     * the path is not a directory or not writable, so callers must handle a missing cache.
     */
    public static DiskBitmapCache create(File cacheDir) {
        if (!cacheDir.exists()) cacheDir.mkdir();
        if (!cacheDir.isDirectory()) return null;
        if (!cacheDir.canWrite()) return null;
        return new DiskBitmapCache(cacheDir);
    }

    public final void put(String key, Bitmap data) {
        synchronized (this.entries) {
            // An existing mapping is never overwritten: a second put for the same key keeps the
            // old file.
            if (this.entries.get(key) == null)
                try {
                    String cacheFile = buildFilePath(this.cacheDir, key);
                    // The entry is only recorded when compress reports success; IOExceptions are
                    // caught and leave the map unchanged.
                    if (writeBitmap(data, cacheFile)) {
                        addEntry(key, cacheFile);
                        // evict least recently used entries, at most four per insert
                        for (int i = 0;; i++) {
                            if (i >= 4) break;
                            // Eviction stops as soon as both the count and the byte total are
                            // within limits, or after four removals even if they are still
                            // exceeded.
                            if ((this.entryCount <= this.maxEntries) && (this.currentSize <= this.maxSize)) break;
                            // The first entry in access order is the least recently used one.
                            Map.Entry<String, String> oldestEntry = entries.entrySet()
                                    .iterator().next();
                            File entryFile = new File(oldestEntry.getValue());
                            long entrySize = entryFile.length();
                            entries.remove(oldestEntry.getKey());
                            entryFile.delete();
                            entryCount = this.entries.size();
                            currentSize = (int) (currentSize - entrySize);
                        }
                    }
                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                }
        }
    }

    private void addEntry(String key, String cacheFile) {
        entries.put(key, cacheFile);
        entryCount = entries.size();
        // The size is read from disk after writing, so the total reflects the compressed file
        // size.
        currentSize = (int) (currentSize + new File(cacheFile).length());
    }

    /**
     * Returns null when the key has no file or decoding runs out of memory; decodeFile also yields
     * null for an unreadable file.
     */
    public final Bitmap get(String key) {
        synchronized (entries) {
            try {
                String cacheFile = entries.get(key);
                if (cacheFile != null) {
                    Bitmap bitmap = BitmapFactory.decodeFile(cacheFile);
                    return bitmap;
                } else {
                    // Unmapped key: if its file exists on disk, it is added to the map and counted
                    // before decoding.
                    cacheFile = buildFilePath(this.cacheDir, key);
                    if (new File(cacheFile).exists()) {
                        addEntry(key, cacheFile);
                        return BitmapFactory.decodeFile(cacheFile);
                    }
                }
            } catch (OutOfMemoryError e) {

            }
            return null;
        }
    }

    /**
     * Static helper that resolves a name inside the app's cache directory, independent of any
     * cache instance's directory.
     */
    public static File getCacheFile(Context context, String fileName) {
        String cacheDir = context.getCacheDir().getPath();
        return new File(cacheDir + File.separator + fileName);
    }

    private static String buildFilePath(File cacheDir, String key) {
        String filePath = null;
        try {
            filePath = cacheDir.getAbsolutePath() + File.separator + "cache_"
                    + URLEncoder.encode(key.replace("*", ""), "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return filePath;
    }

    private boolean writeBitmap(Bitmap data, String cacheFile) throws IOException, FileNotFoundException {
        boolean result = false;
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(cacheFile), this.bufferSize);
            // Returns compress's own success flag; the stream is closed in finally whether
            // compress succeeds or throws.
            boolean compressed = data.compress(compressFormat, this.quality, out);
            result = compressed;
        } finally {
            if (out != null) out.close();
        }
        return result;
    }
}
