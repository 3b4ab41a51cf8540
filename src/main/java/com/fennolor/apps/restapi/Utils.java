/*
 * Bitmap helpers for rotating an image, decoding a file at reduced resolution and writing a bitmap
 * to a file as PNG.
 */
package com.fennolor.apps.restapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {

    /**
     * Rotates the whole bitmap with a Matrix and filtering on; for 90 or 270 degrees the result's
     * width and height swap.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }


    /**
     * Reads the file twice: first only the bounds, then the pixels with a power-of-two
     * inSampleSize. The scale doubles while both halved sides still reach requiredDimension, e.g.
     * 4000x3000 with 1000: scale 1 gives 2000 and 1500, so scale becomes 2; then 1000 and 750 stop
     * the loop, and decoding yields about 2000x1500. Returns null on an IOException.
     */
    public static Bitmap decodeSampledBitmap(File f, int requiredDimension) {
        Bitmap b = null;
        try {
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inJustDecodeBounds = true;
            InputStream ipstream = new FileInputStream(f);
            BitmapFactory.decodeStream(ipstream, null, bitmapOptions);
            ipstream.close();
            // halve the sample size until the image would fall below the required dimension
            int scale = 1;
            while (bitmapOptions.outWidth / scale / 2 >= requiredDimension
                    && bitmapOptions.outHeight / scale / 2 >= requiredDimension)
                scale *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            ipstream = new FileInputStream(f);
            b = BitmapFactory.decodeStream(ipstream, null, o2);
            ipstream.close();
        } catch (IOException e) {

        }
        return b;
    }

    /**
     * filename is opened directly as a path. PNG is lossless, so the quality value 100 does not
     * change the output. Failures are only printed, so the caller gets no sign that the write
     * failed.
     */
    public static void saveBitmap(Context context, String filename,
                                  Bitmap bitmap) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(filename);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
}
