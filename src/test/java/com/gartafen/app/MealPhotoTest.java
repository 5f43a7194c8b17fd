/*
 * Exercises how the WebView's file chooser is served: picked photos and camera captures are
 * re-encoded into prepared JPEGs under the app's FileProvider, other files are handed back
 * unchanged, and denial or cancel answers null. It also covers the offline food recognizer's
 * outcome, which depends on the host machine, its refusals before inference, and clearing the
 * cached meal photos. Callbacks are captured in Answer and waited for with AppHarness.until.
 */
package com.gartafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MealPhotoTest {
    private final AppHarness app = new AppHarness();

    /**
     * Records the chooser's answer; the fields are volatile because a worker thread may deliver
     * the answer while the test thread polls received.
     */
    private static final class Answer implements ValueCallback<Uri[]> {
        volatile boolean received;
        volatile Uri[] value;

        @Override
        public void onReceiveValue(Uri[] uris) {
            value = uris;
            received = true;
        }
    }

    /**
     * Passes a single accept type and the capture flag; createIntent returns null, so any intent
     * must be built by the app itself.
     */
    private Answer choose(String accept, boolean capture) {
        Answer answer = new Answer();
        shadowOf(app.web).getWebChromeClient().onShowFileChooser(app.web, answer,
            new WebChromeClient.FileChooserParams() {
                @Override public int getMode() { return MODE_OPEN; }
                @Override public String[] getAcceptTypes() { return new String[] { accept }; }
                @Override public boolean isCaptureEnabled() { return capture; }
                @Override public CharSequence getTitle() { return null; }
                @Override public String getFilenameHint() { return null; }
                @Override public Intent createIntent() { return null; }
            });
        return answer;
    }

    private void writeJpeg(Uri target, int width, int height) throws Exception {
        // Writes through the content resolver, so the same helper fills both FileProvider URIs and
        // the camera's output URI.
        try (OutputStream out = app.activity.getContentResolver().openOutputStream(target)) {
            AppHarness.solid(Color.RED, width, height).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private BitmapFactory.Options bounds(Uri prepared) throws Exception {
        // A prepared photo must come from the app's own FileProvider authority.
        assertEquals("com.gartafen.app.files", prepared.getAuthority());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // A bounds-only decode reads the MIME type and size without loading any pixels.
        bounds.inJustDecodeBounds = true;
        try (InputStream in = app.activity.getContentResolver().openInputStream(prepared)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        return bounds;
    }

    @Test
    public void pickedPhotoReachesThePageAsPreparedJpeg() throws Exception {
        File picked = new File(app.activity.getCacheDir(), "picked.jpg");
        Uri source = FileProvider.getUriForFile(app.activity, "com.gartafen.app.files", picked);
        // The source is 2000x1500 and in the cache, reachable through the FileProvider like a
        // picked gallery item.
        writeJpeg(source, 2000, 1500);
        Answer answer = choose("image/*", false);
        Intent picker = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(source));
        AppHarness.until(() -> answer.received);
        BitmapFactory.Options bounds = bounds(answer.value[0]);
        assertEquals("image/jpeg", bounds.outMimeType);
        // Scaled so the long edge is 1280: the factor 1280/2000 = 0.64 turns 1500 into 960.
        assertEquals(1280, bounds.outWidth);
        assertEquals(960, bounds.outHeight);
    }

    @Test
    public void cameraPhotoAsksPermissionThenPreparesTheCapture() throws Exception {
        Answer answer = choose("image/*", true);
        // With capture requested, camera permission is asked for before any intent is started.
        assertEquals(Manifest.permission.CAMERA,
            shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // 705 is the request code the activity uses for this camera request; the grant is what
        // makes it start the capture.
        app.activity.onRequestPermissionsResult(705, new String[] { Manifest.permission.CAMERA },
            new int[] { PackageManager.PERMISSION_GRANTED });
        Intent capture = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera writes to this URI, so the test writes the JPEG there itself.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(output, 800, 600);
        // Capture results carry no data; the app reads the photo from the output URI it supplied.
        shadowOf(app.activity).receiveResult(capture, Activity.RESULT_OK, null);
        AppHarness.until(() -> answer.received);
        // A new prepared file is returned, and its 800-pixel width is kept because it is already
        // under the 1280 limit.
        assertNotEquals(output, answer.value[0]);
        assertEquals(800, bounds(answer.value[0]).outWidth);
        assertFalse("the raw capture is deleted",
            new File(app.activity.getCacheDir(), output.getLastPathSegment()).exists());
    }

    @Test
    public void deniedCameraAnswersNullAndSaysSo() {
        Answer answer = choose("image/*", true);
        app.activity.onRequestPermissionsResult(705, new String[] { Manifest.permission.CAMERA },
            new int[] { PackageManager.PERMISSION_DENIED });
        // Denial answers the callback at once with null and shows a toast.
        assertTrue(answer.received);
        assertNull(answer.value);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sin permiso de cámara"));
    }

    @Test
    public void cancelledPickerAnswersNull() {
        Answer answer = choose("image/*", false);
        Intent picker = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertTrue(answer.received);
        assertNull(answer.value);
    }

    @Test
    public void savedCopyIsHandedBackAsItIs() {
        // A JSON accept type opens the document picker instead of the image picker.
        Answer answer = choose(".json,application/json", false);
        Intent picker = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri copy = Uri.parse("content://com.example.documents/document/copia.json");
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(copy));
        // The chosen document's URI comes back unchanged, with no photo preparation.
        assertEquals(copy, answer.value[0]);
    }

    @Test
    public void redPhotoIsRecognisedAsTomatoFirst() throws Exception {
        app.call("recognizeFood", AppHarness.dataUrl(AppHarness.solid(Color.RED, 64, 64)), "food-1");
        JSONObject detail = app.event("gartafen-food-result", "food-1");
        // The expected answer depends on the host architecture, because TensorFlow Lite's native
        // library loads only on Linux x86_64.
        if ("amd64".equals(System.getProperty("os.arch"))) {
            assertEquals("tomato", detail.getJSONArray("candidates").getJSONObject(0).getString("name"));
        } else {
            // TensorFlow Lite's desktop library exists only for Linux x86_64: the app's own error branch.
            assertTrue(detail.getString("error").startsWith("No se pudo reconocer la foto"));
        }
    }

    // Closing unloads the model; the next photo loads it again and gets the same answer.
    @Test
    public void recogniserAnswersTheSameAfterClose() {
        // Built directly, outside the bridge, so close() can be called between two recognitions.
        OfflineFoodRecognizer recognizer = new OfflineFoodRecognizer(app.activity);
        String photo = AppHarness.dataUrl(AppHarness.solid(Color.RED, 64, 64));
        String first = outcome(recognizer, photo);
        recognizer.close();
        assertEquals(first, outcome(recognizer, photo));
    }

    private static String outcome(OfflineFoodRecognizer recognizer, String photo) {
        try {
            return recognizer.recognize(photo).toString();
        } catch (Exception | LinkageError error) {
            // Off Linux x86_64 both calls fail to load TensorFlow Lite.
            return "error";
        }
    }

    private void refused(String dataUrl) throws Exception {
        // Both refusal tests share one request id; each test has its own harness, so the ids
        // cannot clash.
        app.call("recognizeFood", dataUrl, "refused-1");
        assertTrue(app.event("gartafen-food-result", "refused-1").getString("error")
            .startsWith("No se pudo reconocer la foto"));
    }

    // The recogniser refuses, before any inference, what is not a JPEG and what is over its size limit.
    @Test
    public void recogniserRefusesWhatIsNotAJpeg() throws Exception {
        // A PNG data URL, refused because it is not a JPEG.
        refused("data:image/png;base64,iVBORw0KGgo=");
    }

    @Test
    public void recogniserRefusesADataUrlOverItsLimit() throws Exception {
        // A real photo, padded with spaces that Base64 would skip, so only the length refuses it.
        refused(AppHarness.dataUrl(AppHarness.solid(Color.RED, 64, 64)) + " ".repeat(6_000_000));
    }

    @Test
    public void clearingTheCacheRemovesOnlyMealPhotos() throws Exception {
        File cache = app.activity.getCacheDir();
        File meal = new File(cache, "gartafen-meal-1.jpg");
        File other = new File(cache, "other.jpg");
        File png = new File(cache, "gartafen-meal-2.png");
        // createNewFile must return true, which proves none of the three files existed beforehand.
        for (File file : new File[] { meal, other, png }) assertTrue(file.createNewFile());
        app.call("clearMealPhotoCache");
        // Clearing runs asynchronously; only the file with the gartafen-meal- prefix and a .jpg
        // ending goes, while other.jpg and the .png with the same prefix stay.
        AppHarness.until(() -> !meal.exists());
        assertTrue(other.exists());
        assertTrue(png.exists());
    }
}
