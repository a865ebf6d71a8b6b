// Stand-in for the droid4you crop-image library's CropImage activity
// (com.droid4you.util.cropimage.CropImage), written for running this app here. It has no UI: it
// crops the centre of the image at once and finishes.
package com.droid4you.util.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the JPEG named by the "image-path" extra, cuts the largest centred rectangle with the
 * "aspectX":"aspectY" ratio (square by default), scales it to "outputX" x "outputY" when those
 * are given, and returns it as the "data" extra with RESULT_OK. RESULT_CANCELED when the image
 * can't be read.
 */
public class CropImage extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        Bitmap cropped = crop(in.getStringExtra("image-path"),
                in.getIntExtra("aspectX", 1), in.getIntExtra("aspectY", 1),
                in.getIntExtra("outputX", 0), in.getIntExtra("outputY", 0));
        if (cropped == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent result = new Intent();
            result.putExtra("data", cropped);
            setResult(RESULT_OK, result);
        }
        // Finishes straight from onCreate, whereas the library's activity shows the picture and
        // waits for the user to choose and save a crop.
        finish();
    }

    private static Bitmap crop(String path, int aspectX, int aspectY, int outX, int outY) {
        if (path == null) {
            return null;
        }
        // decode at a reduced size when the picture is much larger than the output
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int wanted = Math.max(Math.max(outX, outY), 1);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        while (Math.min(bounds.outWidth, bounds.outHeight) / (opts.inSampleSize * 2) >= wanted) {
            opts.inSampleSize *= 2;
        }
        Bitmap source = decode(path, opts);
        if (source == null) {
            return null;
        }
        if (aspectX <= 0 || aspectY <= 0) {
            aspectX = 1;
            aspectY = 1;
        }
        int w = source.getWidth();
        int h = source.getHeight();
        int cropW = w;
        int cropH = (int) ((long) w * aspectY / aspectX);
        if (cropH > h) {
            cropH = h;
            cropW = (int) ((long) h * aspectX / aspectY);
        }
        cropW = Math.max(cropW, 1);
        cropH = Math.max(cropH, 1);
        Bitmap cropped = Bitmap.createBitmap(source, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH);
        if (outX > 0 && outY > 0 && (outX != cropW || outY != cropH)) {
            cropped = Bitmap.createScaledBitmap(cropped, outX, outY, true);
        }
        return cropped;
    }

    /** Decodes the file through a stream of its own (null when it can't be read). */
    private static Bitmap decode(String path, BitmapFactory.Options opts) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            return BitmapFactory.decodeStream(in, null, opts);
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }
}
