package com.ralnelia.lohsy.ljsomsh;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.annotation.Nullable;

import java.io.InputStream;
import java.net.URL;

/**
 * Fetches and decodes an image off the main thread, and hands it to the listener on the main
 * thread: code 0 with the bitmap, or a non-zero code with null on any failure.
 */
public class ImageLoader {
    public interface ImageLoadListener {
        void onImageLoaded(int code, @Nullable Bitmap bitmap);
    }

    private final Handler handler;
    private ImageLoadListener listener;

    public ImageLoader(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    public void setImageLoadListener(ImageLoadListener listener) {
        this.listener = listener;
    }

    public void load(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    InputStream in = new URL(url).openStream();
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {
                    PTLog.error("image " + url + " failed: " + e);
                }
                final Bitmap result = bitmap;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onImageLoaded(result == null ? 1 : 0, result);
                        }
                    }
                });
            }
        }).start();
    }
}
