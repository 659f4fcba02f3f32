/*
 * Keeps downloaded bitmaps twice: in an LruCache in memory, sized in kilobytes, and as compressed
 * files in one directory, one file per URL. ImageCacheParams fixes the directory, memory budget
 * and format before the cache is built, because the constructor reads them only once. Lookups go
 * to memory first through getFromMemory and then, off the UI thread, to disk through getFromDisk,
 * which refills memory on a hit. put writes to both, and close empties only memory.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.prinevia.paysdk.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The two caches of ImageFetcher: bitmaps in memory (an LruCache counted in kilobytes) and, behind
 * it, compressed files under the app's cache directory, one per URL (named by the URL's MD5).
 */
public class ImageCache {

    /**
     * Where and how ImageCache keeps bitmaps: the disk directory, the memory share and the file
     * format.
     */
    public static class ImageCacheParams {
        /** Format the disk copies are written in. */
        public Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        /**
         * Default budget of 5120 KB (5 MB), used unless setMemCacheSizePercent replaces it before
         * the ImageCache is built.
         */
        int memCacheSizeKb = 5 * 1024;
        File diskCacheDir;

        /**
         * @param uniqueName directory under the app's cache directory, e.g. "thumbs"
         */
        public ImageCacheParams(Context context, String uniqueName) {
            diskCacheDir = new File(context.getCacheDir(), uniqueName);
        }

        /**
         * Sizes the memory cache as a share of the VM's maximum memory; 0.25f gives a quarter.
         */
        public void setMemCacheSizePercent(float percent) {
            // Worked example: 0.25f with a 64 MB heap (67108864 bytes) gives 0.25 * 67108864 /
            // 1024 = 16384 KB. A percent of 0 gives 0 here, which the ImageCache constructor
            // raises to 1.
            memCacheSizeKb = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    private final ImageCacheParams params;
    private final LruCache<String, Bitmap> memoryCache;

    ImageCache(ImageCacheParams params) {
        this.params = params;
        // LruCache rejects a maximum of 0 or less, so the budget is kept at 1 KB or more.
        this.memoryCache = new LruCache<String, Bitmap>(Math.max(1, params.memCacheSizeKb)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizes use the same kilobyte unit as the budget: a 100x100 ARGB_8888 bitmap has
                // 400 row bytes, so 400 * 100 / 1024 = 39 KB. A bitmap under 1 KB still counts as
                // 1, so every entry uses some of the budget.
                return Math.max(1, bitmap.getRowBytes() * bitmap.getHeight() / 1024);
            }
        };
    }

    Bitmap getFromMemory(String url) {
        return memoryCache.get(url);
    }

    /**
     * Reads the disk copy (null when there is none) and puts it back in memory. Runs off the UI
     * thread.
     */
    Bitmap getFromDisk(String url) {
        File file = diskFile(url);
        // A file that exists but cannot be decoded also yields null, so the caller goes on to a
        // download.
        Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        if (bitmap != null) {
            memoryCache.put(url, bitmap);
        }
        return bitmap;
    }

    /**
     * Keeps the bitmap in memory and writes it to disk in compressFormat. A failed write only
     * loses the disk copy. Runs off the UI thread.
     */
    void put(String url, Bitmap bitmap) {
        memoryCache.put(url, bitmap);
        File file = diskFile(url);
        // The cache directory may not exist before the first write; mkdirs does nothing when it
        // already does.
        file.getParentFile().mkdirs();
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Quality 100 is the highest setting; it only has an effect for lossy formats such as
            // the default JPEG.
            bitmap.compress(params.compressFormat, 100, out);
        } catch (IOException e) {
            file.delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
        }
    }

    /**
     * Drops the memory copies; the disk copies stay for the next screen.
     */
    void close() {
        memoryCache.evictAll();
    }

    /**
     * The same URL always hashes to the same name, so put and getFromDisk use one file, and the
     * URL itself never appears in the path.
     */
    private File diskFile(String url) {
        return new File(params.diskCacheDir, Utils.md5(url));
    }
}
