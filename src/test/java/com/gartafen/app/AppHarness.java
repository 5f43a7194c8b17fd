/*
 * Builds MainActivity through Robolectric and drives its JavaScript bridge reflectively, the way
 * the page calls it. The page's replies are read back from the last script the WebView evaluated:
 * event polls the main looper until a script naming the event, and optionally the request id,
 * shows up, then cuts the detail object out of it. The static helpers turn solid-colour bitmaps
 * into JPEG data URLs for the tests to send. Each test creates a fresh harness as a field, so
 * every test gets a new activity.
 */
package com.gartafen.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;

/** Starts MainActivity as the launcher does and talks to its page bridge the way the page does. */
final class AppHarness {
    {
        // Robolectric keeps androidx classes across tests, but each test has new app folders:
        // FileProvider's cached paths would point at an earlier test's cache.
        try {
            // This initializer appears before the field initializers, so Java runs it first and
            // the FileProvider cache is cleared before the activity below is built. Reflection is
            // needed because the cache is a private static field.
            Field paths = FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException error) {
            // A missing field or an access failure fails the test at construction instead of
            // leaving stale paths in place.
            throw new AssertionError(error);
        }
    }

    /**
     * setup() takes the activity through create, start and resume, so the WebView and its bridge
     * exist when construction finishes.
     */
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * Relies on the content root's first child being a ViewGroup whose second child is the
     * WebView; a change to that layout breaks every test that uses web.
     */
    final WebView web = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content))
        .getChildAt(0)).getChildAt(1);

    Object call(String method, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("GartaFenAndroid");
        // Matches by name and argument count only and invokes the first match. An exception thrown
        // by the bridge method arrives wrapped in InvocationTargetException.
        for (Method candidate : bridge.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                candidate.setAccessible(true);
                return candidate.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Runs the main looper until done, while the app's worker threads go on. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // 1500 rounds with a 20 ms sleep between them allow about 30 seconds of waiting before the
        // test fails.
        for (int i = 0; i < 1500; i++) {
            // Running the queued main-looper tasks lets results that worker threads post to the
            // main thread reach the WebView.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Waits for the page event with this name (and request id, where it has one) and returns its detail. */
    JSONObject event(String name, String id) throws Exception {
        until(() -> {
            String script = shadowOf(web).getLastEvaluatedJavascript();
            // A matching id must be preceded by a double quote, which ties the match to the id's
            // JSON string rather than to any occurrence of the text inside the script.
            return script != null && script.contains(name) && (id == null || script.contains("\"" + id));
        });
        String script = shadowOf(web).getLastEvaluatedJavascript();
        // The offset 8 is the length of "{detail:". The detail ends before the last "}));", which
        // closes the event dispatch call.
        String body = script.substring(script.indexOf("{detail:") + 8, script.lastIndexOf("}));"));
        if (body.startsWith("JSON.parse(")) {
            // A detail written as JSON.parse("...") is unwrapped: 11 skips "JSON.parse(", the
            // trailing ")" is dropped, and JSONTokener reads the string literal to get the JSON
            // text.
            body = (String) new JSONTokener(body.substring(11, body.length() - 1)).nextValue();
        }
        return new JSONObject(body);
    }

    static String dataUrl(Bitmap bitmap) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // JPEG at quality 90. NO_WRAP keeps line breaks out of the base64, so the data URL is a
        // single line.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return "data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
    }

    static Bitmap solid(int color, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }
}
