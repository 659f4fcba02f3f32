/*
 * Fills ImageViews with bitmaps fetched by URL, looking in three places in turn: the memory cache
 * on the calling thread, then, inside a LoadTask, the disk cache and finally an HTTP download
 * decoded at a reduced sample size. A downloaded bitmap is stored in both caches. onPostExecute
 * sets the result on the view, cross-fading from transparent unless fade-in is off. The cache is
 * optional: addImageCache creates it, closeCache drops it, and each task keeps the cache it
 * started with. The exitTasksEarly flag is written on one thread and read on the task threads; it
 * stops pending work and suppresses display.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads channel icons from their URLs into ImageViews: memory cache, then disk cache, then a
 * download over HTTP scaled down to about the size given. Disk and network work runs off the UI
 * thread; the bitmap is set on the view on the UI thread.
 */
public class ImageFetcher {
    /**
     * Applied to both connecting and reading, so a stalled download gives up after 30 seconds in
     * either phase with an IOException.
     */
    private static final int TIMEOUT = 30 * 1000;
    /**
     * Length in milliseconds of the cross-fade started in onPostExecute.
     */
    private static final int FADE_IN_TIME = 200;

    private final Context context;
    private final int imageSize;
    private ImageCache imageCache;
    private boolean fadeInBitmap = true;
    /**
     * volatile because the UI thread sets it while doInBackground reads it on a background thread.
     */
    private volatile boolean exitTasksEarly = false;

    /**
     * @param imageSize the width and height, in pixels, downloaded images are scaled down towards
     */
    public ImageFetcher(Context context, int imageSize) {
        // The application context outlives any Activity, so holding it keeps no screen alive; it
        // is only used for resources in onPostExecute.
        this.context = context.getApplicationContext();
        this.imageSize = imageSize;
    }

    public void setImageFadeIn(boolean fadeIn) {
        fadeInBitmap = fadeIn;
    }

    /**
     * Without a cache every image is downloaded each time it is loaded.
     */
    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        // Each call replaces the cache; tasks already running keep the instance they were created
        // with.
        imageCache = new ImageCache(cacheParams);
    }

    /**
     * While true, loads that have not started yet do nothing and finished ones are not shown.
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        this.exitTasksEarly = exitTasksEarly;
    }

    public void closeCache() {
        if (imageCache != null) {
            // Setting the field to null makes later loads run without a cache, so each of them
            // downloads.
            imageCache.close();
            imageCache = null;
        }
    }

    public void loadImage(String url, ImageView imageView) {
        // A null or empty URL leaves the view as it is.
        if (url == null || url.length() == 0) {
            return;
        }
        // A memory hit is set synchronously, with no task and no fade.
        Bitmap bitmap = imageCache != null ? imageCache.getFromMemory(url) : null;
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            // The current cache is passed in, so a later closeCache does not change where this
            // task reads and writes.
            new LoadTask(url, imageView, imageCache).execute();
        }
    }

    private Bitmap download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // The whole body is buffered because BitmapFactory decodes the bytes twice below, once
            // for the size and once for the pixels.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            byte[] data = bytes.toByteArray();
            // Decode the bounds first, then at the largest power-of-two reduction that stays at or
            // above imageSize on both sides.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sampleSize = 1;
            // Worked example: a 1000x800 image with imageSize 200 doubles to 2 (500x400), then to
            // 4 (250x200), then stops because 1000/8 = 125 is under 200, so the bitmap is decoded
            // at 250x200. If the bounds pass fails, outWidth is -1 and the sample size stays 1.
            while (options.outWidth / (sampleSize * 2) >= imageSize && options.outHeight / (sampleSize * 2) >= imageSize) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            // Returns null when the bytes are not a decodable image; doInBackground treats that
            // like a failed download.
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } finally {
            // disconnect runs on success and on exceptions alike, releasing the connection.
            connection.disconnect();
        }
    }

    private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
        private final String url;
        private final ImageView imageView;
        private final ImageCache cache;

        LoadTask(String url, ImageView imageView, ImageCache cache) {
            this.url = url;
            this.imageView = imageView;
            this.cache = cache;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Checked before any disk or network work; a null result makes onPostExecute do
            // nothing.
            if (exitTasksEarly) {
                return null;
            }
            Bitmap bitmap = cache != null ? cache.getFromDisk(url) : null;
            if (bitmap == null) {
                try {
                    bitmap = download(url);
                } catch (IOException e) {
                    // A failed download is only logged; bitmap stays null, so nothing is cached or
                    // shown.
                    e.printStackTrace();
                }
                // Only freshly downloaded bitmaps are written back; a disk hit was already copied
                // to memory by getFromDisk.
                if (bitmap != null && cache != null) {
                    cache.put(url, bitmap);
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Checked again on the UI thread because the flag may have been set while the task was
            // running.
            if (bitmap == null || exitTasksEarly) {
                return;
            }
            if (fadeInBitmap) {
                // Layer 0 is transparent and layer 1 is the bitmap, so startTransition fades the
                // image in over FADE_IN_TIME.
                TransitionDrawable drawable = new TransitionDrawable(new Drawable[] {
                        new ColorDrawable(Color.TRANSPARENT), new BitmapDrawable(context.getResources(), bitmap)});
                imageView.setImageDrawable(drawable);
                drawable.startTransition(FADE_IN_TIME);
            } else {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
