package com.dornero.android.weixin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Brings an image down to a number of bytes by writing it as JPEG at lower and lower quality.
 */
final class ImageCompressor {

    /**
     * The image as it is when within the target; else the first JPEG within it, or the smallest
     * one tried.
     */
    static byte[] compress(byte[] image, int targetBytes) {
        if (image.length <= targetBytes) {
            return image;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int quality = 90; quality >= 0; quality -= 10) {
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            if (out.size() <= targetBytes) {
                break;
            }
        }
        return out.toByteArray();
    }
}
