/*
 * Turns a picked image into a downscaled JPEG in the app cache and returns a FileProvider URI for
 * it. prepare first prunes day-old copies and rejects sources over 64 MB. It then decodes to at
 * most 1280 px on the long edge, through ImageDecoder on API 28+ or through legacyDecode with
 * manual EXIF rotation below that, and writes a quality-85 JPEG. Cache files share the
 * gartafen-meal- prefix and .jpg suffix, which pruneOldCache and deleteOwnedCacheImage match on so
 * they only touch files made here.
 */
package com.gartafen.app;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class ImagePreparation {
    private static final int MAX_EDGE = 1280;
    /**
     * Pixel cap checked against header dimensions, so an oversized image is refused before its
     * pixels are decoded.
     */
    private static final long MAX_SOURCE_PIXELS = 200_000_000L;
    private static final long MAX_SOURCE_BYTES = 64L * 1024 * 1024;

    static Uri prepare(Context context, Uri source) throws IOException {
        // Runs before anything is opened and gets the source, so that a cached image being
        // prepared again is not deleted.
        pruneOldCache(context, source);
        // The descriptor is opened only to read the declared size and is closed before decoding
        // starts.
        try (AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(source, "r")) {
            if (fd == null) throw new IOException("No se pudo abrir la imagen.");
            if (fd.getLength() > MAX_SOURCE_BYTES) throw new IOException("La foto supera los 64 MB. Elige una imagen más pequeña.");
        }
        Bitmap bitmap;
        if (Build.VERSION.SDK_INT >= 28) {
            ImageDecoder.Source imageSource = ImageDecoder.createSource(context.getContentResolver(), source);
            bitmap = ImageDecoder.decodeBitmap(imageSource, (decoder, info, ignored) -> {
                int width = info.getSize().getWidth();
                int height = info.getSize().getHeight();
                // Long arithmetic keeps width times height from overflowing int; the
                // IllegalArgumentException thrown here leaves prepare unchanged as an unchecked
                // exception.
                if ((long) width * height > MAX_SOURCE_PIXELS) {
                    throw new IllegalArgumentException("La resolución de la foto es demasiado grande.");
                }
                // Scale never exceeds 1, so small images are not enlarged; e.g. 4000x3000 gives
                // 1280/4000 = 0.32 and a 1280x960 target.
                double scale = Math.min(1.0, MAX_EDGE / (double) Math.max(width, height));
                decoder.setTargetSize(
                    Math.max(1, (int) Math.round(width * scale)),
                    Math.max(1, (int) Math.round(height * scale))
                );
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            });
        } else {
            bitmap = legacyDecode(context, source);
        }
        if (bitmap == null) throw new IOException("No se pudo decodificar la imagen.");
        try {
            // createTempFile adds a generated middle part, so each name still has the prefix and
            // suffix the cleanup methods match on.
            File output = File.createTempFile("gartafen-meal-", ".jpg", context.getCacheDir());
            try {
                try (FileOutputStream stream = new FileOutputStream(output)) {
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream)) {
                        throw new IOException("No se pudo preparar la foto.");
                    }
                }
                // The authority is the package name plus ".files", the same value
                // deleteOwnedCacheImage checks before deleting.
                return FileProvider.getUriForFile(context, context.getPackageName() + ".files", output);
            } catch (IOException | RuntimeException error) {
                output.delete();
                throw error;
            }
        } finally {
            // Recycled on success and failure alike, since only the JPEG on disk is handed back.
            bitmap.recycle();
        }
    }

    private static void pruneOldCache(Context context, Uri currentSource) {
        // Cutoff is 24 hours before now; only files modified earlier than that qualify.
        long cutoff = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
        File[] files = context.getCacheDir().listFiles();
        // The image currently being prepared may itself be a cached one
        String current = currentSource.getLastPathSegment();
        // listFiles returns null when the directory cannot be listed, and then nothing is pruned.
        if (files == null) return;
        for (File file : files) {
            if (file.isFile()
                && file.getName().startsWith("gartafen-meal-")
                && file.getName().endsWith(".jpg")
                && !file.getName().equals(current)
                && file.lastModified() < cutoff) {
                file.delete();
            }
        }
    }

    /**
     * Acts only on URIs with the content scheme and this app's ".files" authority whose last
     * segment follows the cache naming pattern; any other URI is ignored without error.
     */
    static void deleteOwnedCacheImage(Context context, Uri image) {
        if (image == null
            || !"content".equals(image.getScheme())
            || !(context.getPackageName() + ".files").equals(image.getAuthority())) return;
        String name = image.getLastPathSegment();
        if (name == null || !name.startsWith("gartafen-meal-") || !name.endsWith(".jpg")) return;
        File file = new File(context.getCacheDir(), name);
        try {
            // Comparing canonical paths confirms the file sits directly in the cache directory, so
            // a segment containing path parts such as ".." is not deleted.
            if (file.getCanonicalFile().getParentFile().equals(context.getCacheDir().getCanonicalFile())) {
                file.delete();
            }
        } catch (IOException ignored) {}
    }

    /**
     * Fallback below API 28 that reads the source three times: header bounds, a subsampled bitmap,
     * then EXIF orientation. Rotation and the final scale are then applied together through one
     * matrix.
     */
    private static Bitmap legacyDecode(Context context, Uri source) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream stream = context.getContentResolver().openInputStream(source)) {
            BitmapFactory.decodeStream(stream, null, bounds);
        }
        if (bounds.outWidth < 1 || bounds.outHeight < 1 ||
            (long) bounds.outWidth * bounds.outHeight > MAX_SOURCE_PIXELS) {
            throw new IOException("La imagen no tiene una resolución compatible.");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size until the long edge is at most 2560; e.g. 6000 px goes 6000,
        // 3000, then stops at inSampleSize 4 with 1500 px.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 2560) {
            options.inSampleSize *= 2;
        }
        Bitmap sourceBitmap;
        try (InputStream stream = context.getContentResolver().openInputStream(source)) {
            sourceBitmap = BitmapFactory.decodeStream(stream, null, options);
        }
        if (sourceBitmap == null) throw new IOException("No se pudo decodificar la imagen.");
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try (InputStream stream = context.getContentResolver().openInputStream(source)) {
            orientation = new ExifInterface(stream).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            );
        } catch (IOException ignored) {}
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90);
            case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180);
            case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270);
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1, 1);
            case ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1, -1);
            // Transpose and transverse are a quarter turn combined with a horizontal mirror.
            case ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90); matrix.postScale(-1, 1); }
            case ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(270); matrix.postScale(-1, 1); }
            default -> {}
        }
        // Computed from the subsampled size; continuing the 1500 px example, 1280/1500 ≈ 0.853.
        // Rotation keeps the long edge, so the result stays within 1280.
        float scale = Math.min(1, MAX_EDGE / (float) Math.max(sourceBitmap.getWidth(), sourceBitmap.getHeight()));
        matrix.postScale(scale, scale);
        Bitmap result = Bitmap.createBitmap(
            sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true
        );
        // createBitmap can return the source itself when the matrix changes nothing, so the source
        // is recycled only when a new bitmap was made.
        if (result != sourceBitmap) sourceBitmap.recycle();
        return result;
    }
}
