package com.gartafen.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;

/** Starts MainActivity as the launcher does and talks to its page bridge the way the page does. */
final class AppHarness {
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final WebView web = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content))
        .getChildAt(0)).getChildAt(1);

    Object call(String method, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("GartaFenAndroid");
        for (Method candidate : bridge.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                candidate.setAccessible(true);
                return candidate.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Waits for the page event with this name and request id and returns its detail. */
    JSONObject event(String name, String id) throws Exception {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(web).getLastEvaluatedJavascript();
            if (script != null && script.contains(name) && script.contains("\"" + id + "\"")) {
                String body = script.substring(script.indexOf("{detail:") + 8, script.lastIndexOf("}));"));
                if (body.startsWith("JSON.parse(")) {
                    body = (String) new JSONTokener(body.substring(11, body.length() - 1)).nextValue();
                }
                return new JSONObject(body);
            }
            Thread.sleep(20);
        }
        fail("no " + name + " event for " + id);
        return null;
    }

    static String dataUrl(Bitmap bitmap) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return "data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
    }

    static Bitmap solid(int color, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }
}
