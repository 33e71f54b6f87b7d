package com.fenrorex.cemera.core.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;

import java.nio.ByteBuffer;

/**
 * Turns camera frames into Bitmaps. NV21 is converted in Java, as YuvImage needs native code.
 */
public class BitmapUtils {

    /**
     * Converts one NV21 frame of the preview size to an ARGB Bitmap turned clockwise by rotation
     * degrees.
     */
    public static Bitmap getBitmap(ByteBuffer data, Point previewSize, int rotation) {
        int width = previewSize.x;
        int height = previewSize.y;
        byte[] nv21 = data.array();
        int frameSize = width * height;
        int[] pixels = new int[frameSize];

        for (int row = 0; row < height; row++) {
            // Each pair of rows shares one row of interleaved V and U samples after the Y plane.
            int uvRow = frameSize + (row >> 1) * width;
            for (int col = 0; col < width; col++) {
                int y = nv21[row * width + col] & 0xff;
                int uvIndex = uvRow + (col & ~1);
                int v = (nv21[uvIndex] & 0xff) - 128;
                int u = (nv21[uvIndex + 1] & 0xff) - 128;

                // BT.601 full range, in fixed point with 8 fractional bits.
                int r = clamp(y + ((359 * v) >> 8));
                int g = clamp(y - ((88 * u + 183 * v) >> 8));
                int b = clamp(y + ((454 * u) >> 8));
                pixels[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }

        return rotateBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888), rotation);
    }

    /**
     * Returns the bitmap turned clockwise by degrees; a turned copy replaces and recycles it.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        bitmap.recycle();
        return rotated;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
