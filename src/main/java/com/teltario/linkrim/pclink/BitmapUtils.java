/*
 * Static helpers that convert ints and longs to and from big-endian byte arrays, compress a bitmap
 * into PNG bytes, and turn a possibly null CharSequence into a String or a one-element String
 * array. The number conversions are exact inverses, so bytesToInt(intToBytes(x)) and
 * bytesToLong(longToBytes(x)) both give x back.
 */
package com.teltario.linkrim.pclink;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

    public static byte[] longToBytes(long x) {
        // Most significant byte first: for x = 0x0102030405060708 the array is 01 02 03 04 05 06
        // 07 08.
        byte[] b = new byte[8];
        b[0] = (byte) ((x >> 56) & 0xff);
        b[1] = (byte) ((x >> 48) & 0xff);
        b[2] = (byte) ((x >> 40) & 0xff);
        b[3] = (byte) ((x >> 32) & 0xff);
        b[4] = (byte) ((x >> 24) & 0xff);
        b[5] = (byte) ((x >> 16) & 0xff);
        b[6] = (byte) ((x >> 8) & 0xff);
        b[7] = (byte) ((x) & 0xff);
        return b;
    }

    public static byte[] intToBytes(int x) {
        byte[] bytes = new byte[4];
        // Big-endian like longToBytes, so 258 (0x00000102) becomes 00 00 01 02.
        bytes[0] = (byte) ((x >> 24) & 0xff);
        bytes[1] = (byte) ((x >> 16) & 0xff);
        bytes[2] = (byte) ((x >> 8) & 0xff);
        bytes[3] = (byte) ((x >> 0) & 0xff);

        return bytes;
    }

    // Compresses the bitmap to PNG and recycles it
    public static byte[] bitmapToPngBytes(Bitmap bitmap) {
        // Stays null when the bitmap is null or compression throws, so callers must handle a null
        // result.
        byte[] imagem = null;

        if (bitmap != null) {
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                imagem = stream.toByteArray();
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs even when compression failed, so the caller must not draw or reuse the bitmap
            // after this call.
            bitmap.recycle();
        }

        return imagem;
    }

    public static int bytesToInt(byte[] bytes) {
        // Masking with 0xFF drops each byte's sign extension; without it a byte 0xFF would become
        // -1 and overwrite the higher bytes. Only the first four bytes are read, and a shorter
        // array throws.
        return ((bytes[0] & 0xFF) << 24) |
                ((bytes[1] & 0xFF) << 16) |
                ((bytes[2] & 0xFF) << 8)  |
                ((bytes[3] & 0xFF) << 0);
    }

    public static long bytesToLong(byte[] bytes) {
        // Each byte is cast to long before shifting, because an int shift by 56 would wrap to a
        // shift by 24.
        return (((long)bytes[0] & 0xFF) << 56) |
                (((long)bytes[1] & 0xFF) << 48) |
                (((long)bytes[2] & 0xFF) << 40) |
                (((long)bytes[3] & 0xFF) << 32) |
                (((long)bytes[4] & 0xFF) << 24) |
                (((long)bytes[5] & 0xFF) << 16) |
                (((long)bytes[6] & 0xFF) << 8) |
                (((long)bytes[7] & 0xFF) << 0);
    }

    public static String toStringOrNull(CharSequence sequence) {
        return sequence == null ? null : sequence.toString();
    }

    public static String[] toStringArray(CharSequence sequence) {
        // Returns null rather than an empty array for null input.
        return sequence == null ? null : new String[]{sequence.toString()};
    }
}
