/*
 * Covers the bridge features that start other activities or answer the system: exporting text to a
 * chosen document, speech dictation, the back button, and opening links from other hosts in a
 * browser. Results are simulated by handing replies to the activity's pending requests, and worker
 * output is waited for through toasts, page events or looper idling.
 */
package com.gartafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExportVoiceNavigationTest {
    private final AppHarness app = new AppHarness();

    private Intent export(String content) throws Exception {
        // The name holds a space, a slash and an accented letter, to test how the suggested file
        // name is cleaned up.
        app.call("shareText", "mi copia/día.json", content, "application/json");
        // The save picker is started from a posted task, so the looper must run before the started
        // activity can be read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app.activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void exportWritesTheChosenDocumentInUtf8() throws Exception {
        String content = "{\"diario\":[\"Jamón ibérico\",\"Plátano\"]}";
        Intent save = export(content);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        // Space, slash and "í" each become an underscore while ASCII letters and the dot stay: "mi
        // copia/día.json" becomes "mi_copia_d_a.json".
        assertEquals("mi_copia_d_a.json", save.getStringExtra(Intent.EXTRA_TITLE));
        File chosen = new File(app.activity.getCacheDir(), "copia.json");
        // A file URI in the cache stands in for the document the user picked.
        shadowOf(app.activity).receiveResult(save, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        // The write finishes off the main thread, and the success toast shows it is done before
        // the bytes are checked.
        AppHarness.until(() -> "Copia de NutriDía guardada.".equals(ShadowToast.getTextOfLatestToast()));
        // Decoding as UTF-8 gives back the accented text unchanged.
        assertEquals(content, new String(Files.readAllBytes(chosen.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void cancelledOrOversizedExportWritesNothing() throws Exception {
        Intent save = export("{}");
        File chosen = new File(app.activity.getCacheDir(), "copia.json");
        // A cancelled result that still carries a URI must not cause a write.
        shadowOf(app.activity).receiveResult(save, Activity.RESULT_CANCELED, new Intent().setData(Uri.fromFile(chosen)));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(chosen.exists());
        // 25,000,001 characters, which the app refuses before it opens any picker.
        char[] large = new char[25_000_001];
        Arrays.fill(large, 'a');
        app.call("shareText", "copia.json", new String(large), "application/json");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("El archivo es demasiado grande para exportarlo.", ShadowToast.getTextOfLatestToast());
        // No save picker was started for the oversized export.
        assertNull(shadowOf(app.activity).getNextStartedActivityForResult());
    }

    @Test
    public void dictationSendsTheFirstResultAndRefusesASecondOne() throws Exception {
        app.call("dictateText", "voice-1");
        Intent speech = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        // Recognition is requested in Spanish as spoken in Spain.
        assertEquals("es-ES", speech.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        app.call("dictateText", "voice-2");
        // While voice-1 is open, voice-2 gets its own error event; voice-1 is still answered
        // afterwards.
        assertEquals("Ya hay un dictado abierto.", app.event("gartafen-voice-text", "voice-2").getString("error"));
        // Two candidates are returned, and only the first one reaches the page as text.
        shadowOf(app.activity).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
            RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("dos huevos fritos", "dos huevos"))));
        assertEquals("dos huevos fritos", app.event("gartafen-voice-text", "voice-1").getString("text"));
    }

    @Test
    public void dictationWithoutARecognizerSendsTheError() throws Exception {
        // With checkActivities on, Robolectric throws ActivityNotFoundException for intents
        // nothing resolves, as on a device without a recognizer; the app reports that to the page
        // as an error.
        shadowOf(app.activity.getApplication()).checkActivities(true);
        app.call("dictateText", "voice-3");
        assertTrue(app.event("gartafen-voice-text", "voice-3").getString("error")
            .startsWith("No hay un servicio de dictado"));
    }

    @Test
    public void backAsksThePageThenHistoryThenFinishes() {
        // Back first runs window.nutriHandleBack() on the page; an answer of "true" means the page
        // handled it and the activity stays open.
        app.activity.onBackPressed();
        assertTrue(shadowOf(app.web).getLastEvaluatedJavascript().contains("window.nutriHandleBack()"));
        shadowOf(app.web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(app.activity.isFinishing());
        // Two history entries make canGoBack true, so the page's "false" leads to exactly one
        // goBack.
        shadowOf(app.web).pushEntryToHistory("https://appassets.androidplatform.net/assets/www/index.html");
        shadowOf(app.web).pushEntryToHistory("https://appassets.androidplatform.net/assets/www/index.html#diario");
        app.activity.onBackPressed();
        shadowOf(app.web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowOf(app.web).getGoBackInvocations());
        assertFalse(app.activity.isFinishing());
        // After that goBack no earlier entry remains, so a further "false" from the page finishes
        // the activity.
        app.activity.onBackPressed();
        shadowOf(app.web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(app.activity.isFinishing());
    }

    private boolean override(String url, boolean gesture) {
        WebViewClient client = shadowOf(app.web).getWebViewClient();
        // Minimal main-frame GET request; only the URL and the gesture flag differ between calls.
        return client.shouldOverrideUrlLoading(app.web, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    @Test
    public void linksToOtherHostsOpenOutsideTheApp() {
        // Returning false keeps the app's own asset page inside the WebView.
        assertFalse(override("https://appassets.androidplatform.net/assets/www/index.html", true));
        // An https link to another host with a user gesture is consumed and opened with
        // ACTION_VIEW.
        assertTrue(override("https://www.aesan.gob.es/", true));
        Intent browser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.aesan.gob.es/", browser.getDataString());
        // A plain http link, or an https link without a gesture, is still consumed but nothing is
        // launched, as the null check below confirms.
        assertTrue(override("http://example.com/", true));
        assertTrue(override("https://example.com/", false));
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }
}
