/*
 * Turns an image data URL into decoded pixels and runs a ZXing read limited to retail barcodes,
 * reporting every failure as an IOException that carries a Spanish message for the user. The
 * single entry point, read, works in order: it checks the URL's shape and length, decodes the
 * base64 payload, reads only the image bounds to choose a power-of-two sample size, decodes the
 * reduced bitmap, copies its pixels out and recycles it, then decodes those pixels with format
 * hints.
 */
package com.gartafen.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Reads an EAN-13, EAN-8, UPC-A or UPC-E code from the page's image data URL, the formats the
 * camera scanner asks for.
 */
final class BarcodePhotoReader {
    /**
     * Limit on the URL's character count, checked before any base64 decoding so that oversized
     * input is refused without allocating the decoded bytes.
     */
    private static final int MAX_DATA_URL = 16 * 1024 * 1024;
    private static final int MAX_EDGE = 2048;

    private BarcodePhotoReader() {}

    static Result read(String dataUrl) throws IOException {
        if (dataUrl == null || dataUrl.length() > MAX_DATA_URL || !dataUrl.startsWith("data:image/")
            || !dataUrl.contains(";base64,")) {
            throw new IOException("Elige una foto válida de tamaño moderado.");
        }
        byte[] image;
        try {
            // Everything after the first comma is taken as the payload. Android's decoder signals
            // bad base64 with IllegalArgumentException, which is turned into the same message used
            // for undecodable images.
            image = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
        } catch (IllegalArgumentException malformed) {
            throw new IOException("No se pudo leer la foto.");
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, no pixels are allocated; only outWidth and outHeight are
        // filled, and for bytes that are not an image they stay non-positive, which the next check
        // rejects.
        BitmapFactory.decodeByteArray(image, 0, image.length, bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1) throw new IOException("No se pudo leer la foto.");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Halves until the long edge is at most 2048, as the food recognizer does.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_EDGE) {
            // Integer division on the long edge: a 5000x3000 photo gives 5000 > 2048, then 2500 >
            // 2048 at 2, then 1250 at 4, so it is decoded at 1250x750.
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length, options);
        // The bounds pass can succeed while the full decode still fails, so null is checked again
        // here.
        if (bitmap == null) throw new IOException("No se pudo leer la foto.");
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One packed ARGB int per pixel, row by row, which is the layout RGBLuminanceSource reads
        // with a row stride of width.
        int[] pixels = new int[width * height];
        try {
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        } finally {
            // Recycling in finally frees the bitmap's pixel memory even if getPixels throws; after
            // the copy, only the int array is used.
            bitmap.recycle();
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS,
            EnumSet.of(BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E));
        // TRY_HARDER makes ZXing spend more time searching the image, which suits a single still
        // photo rather than a live preview.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            // HybridBinarizer thresholds the luminance locally before the reader scans for bars.
            // Only NotFoundException becomes the "no barcode" message; the returned Result carries
            // the text and the BarcodeFormat.
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(width, height, pixels))), hints);
        } catch (NotFoundException notFound) {
            throw new IOException("No se encontró un código de barras en la foto. Prueba con otra más nítida.");
        }
    }
}
