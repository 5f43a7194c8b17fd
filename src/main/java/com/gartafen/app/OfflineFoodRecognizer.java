/*
 * Classifies a JPEG data URL with a bundled quantized TensorFlow Lite food model and returns the
 * 20 best labels with dequantized scores as a JSON array. recognize validates and subsamples the
 * image, then loads the model and label list if none is held. It center-crops and resizes the
 * image to the input tensor, packs RGB bytes, runs the interpreter and ranks the outputs. close
 * releases the interpreter, and a later recognize loads it again.
 */
package com.gartafen.app;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.tensorflow.lite.DataType;
import org.tensorflow.lite.Interpreter;

final class OfflineFoodRecognizer implements AutoCloseable {
    /**
     * Line i of labels-en.txt names output index i, so its length must equal the output tensor
     * length.
     */
    private final List<String> labels = new ArrayList<>();
    private final Context context;
    private Interpreter classifier;

    OfflineFoodRecognizer(Context context) {
        // Keeps the application context so the recognizer holds no reference to an activity.
        this.context = context.getApplicationContext();
    }

    JSONArray recognize(String dataUrl) throws Exception {
        // The 6,000,000-character cap bounds the base64 text, about 4.5 MB of JPEG, before
        // anything is decoded.
        if (dataUrl == null || dataUrl.length() > 6_000_000 ||
            !dataUrl.startsWith("data:image/jpeg;base64,")) {
            throw new IllegalArgumentException("Elige una foto JPEG válida de tamaño moderado.");
        }
        byte[] jpeg = Base64.decode(dataUrl.substring("data:image/jpeg;base64,".length()), Base64.DEFAULT);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Header-only decode; unreadable data leaves the dimensions below 1, which the next check
        // rejects.
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1 ||
            bounds.outWidth > 20_000 || bounds.outHeight > 20_000) {
            throw new IllegalArgumentException("No se pudo leer la foto.");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = 1;
        // E.g. a 5000 px long edge: 5000 and 2500 both exceed 2048, so inSampleSize becomes 4 and
        // the decode is 1250 px.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 2048) {
            options.inSampleSize *= 2;
        }
        Bitmap original = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        if (original == null) throw new IllegalArgumentException("No se pudo abrir la foto.");
        try {
            // Model and labels are loaded lazily on first use
            if (classifier == null) {
                try (AssetFileDescriptor descriptor = context.getAssets().openFd("models/food.tflite");
                     FileInputStream stream = new FileInputStream(descriptor.getFileDescriptor())) {
                    // Maps the model straight from the asset's region given by the descriptor
                    // offset and length; openFd needs the asset stored uncompressed.
                    MappedByteBuffer model = stream.getChannel().map(
                        FileChannel.MapMode.READ_ONLY,
                        descriptor.getStartOffset(),
                        descriptor.getDeclaredLength()
                    );
                    classifier = new Interpreter(model, new Interpreter.Options().setNumThreads(2));
                }
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getAssets().open("models/labels-en.txt"), StandardCharsets.UTF_8
                ))) {
                    // A reload after close starts from an empty list, not the previous labels.
                    labels.clear();
                    for (String line; (line = reader.readLine()) != null;) labels.add(line);
                }
                // The model must take and produce UINT8 tensors and have exactly one output per
                // label.
                if (classifier.getInputTensor(0).dataType() != DataType.UINT8 ||
                    classifier.getOutputTensor(0).dataType() != DataType.UINT8 ||
                    classifier.getOutputTensor(0).numElements() != labels.size()) {
                    throw new IllegalStateException("Modelo incompatible");
                }
            }
            // Shape is read as batch, height, width, channels: index 1 is used as height and index
            // 2 as width.
            int[] shape = classifier.getInputTensor(0).shape();
            // Cropping to the tensor's aspect ratio first lets the resize scale without
            // distortion.
            Bitmap crop = centerCrop(original, shape[2], shape[1]);
            Bitmap resized = Bitmap.createScaledBitmap(crop, shape[2], shape[1], true);
            int[] pixels = new int[shape[1] * shape[2]];
            resized.getPixels(pixels, 0, shape[2], 0, 0, shape[2], shape[1]);
            // Quantized RGB input: one unsigned byte per channel
            ByteBuffer input = ByteBuffer.allocateDirect(pixels.length * 3)
                .order(ByteOrder.nativeOrder());
            // Each ARGB int becomes three bytes in R, G, B order; alpha is dropped.
            for (int pixel : pixels) {
                input.put((byte) ((pixel >> 16) & 0xff));
                input.put((byte) ((pixel >> 8) & 0xff));
                input.put((byte) (pixel & 0xff));
            }
            // Resets the position to 0 so the interpreter reads from the first byte.
            input.rewind();
            ByteBuffer output = ByteBuffer.allocateDirect(classifier.getOutputTensor(0).numBytes())
                .order(ByteOrder.nativeOrder());
            classifier.run(input, output);
            // Scaling and cropping can return their input unchanged, so the identity checks keep
            // original from being recycled here before the finally.
            if (resized != crop) resized.recycle();
            if (crop != original) crop.recycle();
            float scale = classifier.getOutputTensor(0).quantizationParams().getScale();
            int zeroPoint = classifier.getOutputTensor(0).quantizationParams().getZeroPoint();
            List<Integer> indices = new ArrayList<>();
            for (int i = 0; i < labels.size(); i++) indices.add(i);
            // Ranks by raw quantized byte; with a positive scale dequantization keeps order, so
            // this matches ranking by score.
            indices.sort(Comparator.comparingInt((Integer i) -> output.get(i) & 0xff).reversed());
            JSONArray results = new JSONArray();
            for (int i = 0; i < Math.min(20, indices.size()); i++) {
                int index = indices.get(i);
                results.put(new JSONObject().put("index", index).put("name", labels.get(index))
                                     .put("score", ((output.get(index) & 0xff) - zeroPoint) * scale));
            }
            return results;
        } finally {
            original.recycle();
        }
    }

    /**
     * Keeps the largest centered region with the target's width-to-height ratio; e.g. 2000x1500
     * for a square target has ratio 1.33 > 1, so cropWidth is 1500, left 250, top 0.
     */
    private Bitmap centerCrop(Bitmap source, int width, int height) {
        double targetRatio = width / (double) height;
        double sourceRatio = source.getWidth() / (double) source.getHeight();
        int cropWidth = source.getWidth();
        int cropHeight = source.getHeight();
        if (sourceRatio > targetRatio) cropWidth = (int) Math.round(source.getHeight() * targetRatio);
        else cropHeight = (int) Math.round(source.getWidth() / targetRatio);
        int left = (source.getWidth() - cropWidth) / 2;
        int top = (source.getHeight() - cropHeight) / 2;
        return Bitmap.createBitmap(source, left, top, cropWidth, cropHeight);
    }

    @Override
    public void close() {
        // Nulling the field makes the next recognize reload the model and labels.
        if (classifier != null) {
            classifier.close();
            classifier = null;
        }
    }
}
