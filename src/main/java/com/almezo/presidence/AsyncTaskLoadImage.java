/*
 * Downloads an image from a URL on a background thread, then on the UI thread shows it in the
 * given ImageView, cropped to a small circle. When download or decoding fails, a drawable named
 * menu_profile_picture, looked up by name, is shown instead.
 */
package com.almezo.presidence;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class AsyncTaskLoadImage  extends AsyncTask<String, String, Bitmap> {
    private final static String TAG = "AsyncTaskLoadImage";
    private ImageView imageView;
    private Context mContext;

    /**
     * Draws the whole source into a fixed 50x50 bitmap clipped to a circle of radius 25 centred at
     * (24.5, 24.5); aspect ratio is not kept, so a 200x100 image is squeezed to 50x50.
     */
    public Bitmap getRoundedShape(Bitmap scaleBitmapImage) {
        int targetWidth = 50;
        int targetHeight = 50;
        Bitmap targetBitmap = Bitmap.createBitmap(targetWidth,
                targetHeight,Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(targetBitmap);
        Path path = new Path();
        path.addCircle(((float) targetWidth - 1) / 2,
                ((float) targetHeight - 1) / 2,
                (Math.min(((float) targetWidth),
                        ((float) targetHeight)) / 2),
                Path.Direction.CCW);

        canvas.clipPath(path);
        Bitmap sourceBitmap = scaleBitmapImage;
        canvas.drawBitmap(sourceBitmap,
                new Rect(0, 0, sourceBitmap.getWidth(),
                        sourceBitmap.getHeight()),
                new Rect(0, 0, targetWidth,
                        targetHeight), null);
        return targetBitmap;
    }



    public AsyncTaskLoadImage(ImageView imageView, Context mContext) {
        this.imageView = imageView;
        this.mContext = mContext;
    }

    @Override
    protected Bitmap doInBackground(String... args) {
        Bitmap bitmap = null;
        try {
            // args[0] is the image URL; only IOException is caught, and data that BitmapFactory
            // cannot decode also yields null.
            InputStream in = (InputStream)new URL(args[0]).getContent();
            bitmap = BitmapFactory.decodeStream(in);
            in.close();

        } catch (IOException e) {
        }

        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmapImage) {
        if(bitmapImage != null) {
            imageView.setImageBitmap(getRoundedShape(bitmapImage));
        } else {
            // The fallback resource id is resolved by name within the app's package at run time.
            int resID= mContext.getResources().getIdentifier("@drawable/menu_profile_picture", null, mContext.getPackageName());
            Drawable pic = mContext.getResources().getDrawable(resID);
            imageView.setImageDrawable(pic);
        }

    }
}
