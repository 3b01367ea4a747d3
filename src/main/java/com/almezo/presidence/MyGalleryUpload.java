/*
 * Lets the user pick up to five images through the system content chooser and records each one in
 * the application object's next photo slot. Each image is compressed to JPEG at quality 40 and
 * Base64-encoded before it is stored. A copy scaled to one fifth of each side is shown in the
 * matching image view. A running counter picks the slot, so a pick after the fifth is decoded and
 * encoded but stored nowhere.
 */
package com.almezo.presidence;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;

import java.io.ByteArrayOutputStream;

public class MyGalleryUpload extends AppCompatActivity {

    private ImageView imageView1;
    private ImageView imageView2;
    private ImageView imageView3;
    private ImageView imageView4;
    private ImageView imageView5;

    private ImageView fb_browse_button;

    /**
     * Content URI of the most recent pick, taken from the chooser result.
     */
    private Uri filePath;

    ImageLoader imageLoader;

    /**
     * Request code passed to the chooser and checked in onActivityResult, so only this screen's
     * pick is handled there.
     */
    private int PICK_IMAGE_REQUEST = 1;
    /**
     * Holds the scaled-down copy of the latest pick after each successful result.
     */
    private Bitmap bitmap;
    /**
     * Number of picks that completed. Values 1 to 5 select the photo slot and image view; any
     * later pick matches no branch.
     */
    private int count = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_gallery_upload);

        imageView1 =  (ImageView)findViewById(R.id.imageView1);
        imageView2 =  (ImageView)findViewById(R.id.imageView2);
        imageView3 =  (ImageView)findViewById(R.id.imageView3);
        imageView4 =  (ImageView)findViewById(R.id.imageView4);
        imageView5 =  (ImageView)findViewById(R.id.imageView5);

        ImageView img_back = (ImageView) findViewById(R.id.img_back);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        fb_browse_button = (ImageView) findViewById(R.id.fb_browse_button);
        fb_browse_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showFileChooser();
            }
        });

    }

    /**
     * Asks for any image MIME type with ACTION_GET_CONTENT, wrapped in a chooser so the user picks
     * the source app; the result comes back to onActivityResult tagged with PICK_IMAGE_REQUEST.
     */
    private void showFileChooser() {
        Log.v("tmclog","start file choosen");
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v("tmclog","file choosen");

        // A cancelled chooser returns a result other than RESULT_OK and is ignored, with count
        // unchanged.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK) {
            try {

                // The cast requires the application class to be MyGlobal; otherwise
                // ClassCastException is thrown and caught below.
                final MyGlobal globalVariable = (MyGlobal) getApplicationContext();

                // A null result intent or URI makes the following lines throw
                // NullPointerException, which the catch logs.
                filePath = data.getData();

                // The adjusted path is only logged; loading uses the URI itself.
                String path = filePath.getPath().replace("/raw//","/");

                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath);
                Log.v("tmclog","Path : "+path);
                Log.v("tmclog","Path 2 : "+ filePath.toString());

                // The stored string comes from the full-size bitmap, not from the scaled copy
                // shown on screen.
                String byte_image = getStringImage(bitmap);
                Log.v("tmclog", "Byte JPEG : "+ byte_image.length());
                // Integer division by 5: a 4000 by 3000 image is shown as 800 by 600. A side under
                // 5 pixels becomes 0, createScaledBitmap throws IllegalArgumentException, and the
                // catch drops the pick.
                int newWidth = bitmap.getWidth()/5;
                int newHeight = bitmap.getHeight()/5;
                Bitmap shrinkImage = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

                Log.v("tmclog","Byte Bitmap : "+bitmap.getByteCount());
                Log.v("tmclog","Byte Scaled down Bitmap : "+shrinkImage.getByteCount());

                bitmap = null;
                bitmap = shrinkImage;
                // Incremented only once nothing above has thrown, so a pick that fails leaves its
                // slot for the next one.
                count = count + 1;
                if(count==1) {
                    globalVariable.setUpload_photo1(byte_image);
                    imageView1.setImageBitmap(bitmap);
                }
                else if(count==2){
                    globalVariable.setUpload_photo2(byte_image);
                    imageView2.setImageBitmap(bitmap);
                }
                else if(count==3){
                    globalVariable.setUpload_photo3(byte_image);
                    imageView3.setImageBitmap(bitmap);
                }
                else if(count==4){
                    globalVariable.setUpload_photo4(byte_image);
                    imageView4.setImageBitmap(bitmap);
                }
                else if(count==5){
                    globalVariable.setUpload_photo5(byte_image);
                    imageView5.setImageBitmap(bitmap);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Compresses at JPEG quality 40 and Base64-encodes with DEFAULT flags, which break the output
     * into lines of 76 characters.
     */
    public String getStringImage(Bitmap bmp){
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 40, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream .toByteArray();
        String encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
        return encodedImage;
    }

    /**
     * Same quality-40 JPEG compression as getStringImage, but returns the raw bytes without
     * Base64.
     */
    public byte[] getByteImage(Bitmap bmp){
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 40, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream .toByteArray();
        return byteArray;
    }

    /**
     * Reads only the image dimensions first, via inJustDecodeBounds, then decodes the whole file
     * in ARGB_8888. The result is null if the file can't be decoded.
     */
    private Bitmap getThumbnailBitmap(final String path, final int targetSize) {
        final BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The longer side of the image; a 3000 by 4000 image gives 4000.
        int originalSize = (options.outHeight > options.outWidth) ? options.outHeight
                : options.outWidth;

        BitmapFactory.Options opts = new BitmapFactory.Options();

        // A targetSize of zero throws ArithmeticException here.
        opts.inSampleSize = originalSize / targetSize;

        Log.v("tmclog","Original "+String.valueOf(originalSize));

        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inPreferredConfig=Bitmap.Config.ARGB_8888;

        Bitmap bitmap = BitmapFactory.decodeFile(path, decodeOptions);
        Log.v("tmclog","Done loaded "+String.valueOf(originalSize));

        return bitmap;
    }
}
