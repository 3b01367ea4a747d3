/*
 * Keeps one Volley request queue for the whole app and an image loader that serves bitmaps from a
 * small in-memory cache before going to the network. Callers share the one instance from
 * getInstance.
 */
package com.almezo.presidence;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One Volley RequestQueue for the app, with an ImageLoader that keeps bitmaps in memory.
 */
public class ImageAdapter {

    private static ImageAdapter instance;
    private final ImageLoader imageLoader;

    private ImageAdapter(Context context) {
        // The queue is built on the application context, so it never holds on to whichever screen
        // called getInstance first.
        RequestQueue requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // LruCache with no sizeOf override counts entries, so it holds at most 20 bitmaps and
            // drops the least recently used one first.
            private final LruCache<String, Bitmap> cache = new LruCache<>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * Synchronized, so two threads calling at once cannot each build a queue. Only the first
     * call's context is ever used.
     */
    public static synchronized ImageAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new ImageAdapter(context);
        }
        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
