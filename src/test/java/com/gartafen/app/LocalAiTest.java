/*
 * Runs the on-device AI bridge calls without the model files or the native library, so every
 * answer comes from the app's fallback or error branches. Status and download progress report the
 * missing files, meal photos are screened before any model would be used, and chat returns the
 * runtime's unsupported-device message. Results arrive as page events that event() waits for.
 */
package com.gartafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The AI model files and libgartafen_ai are not included: the runtime takes its own branch. */
@RunWith(RobolectricTestRunner.class)
public class LocalAiTest {
    private static final String NO_FILES = "La instalación no contiene los archivos de IA. Instala la APK completa.";
    /**
     * Message returned when the runtime cannot run here.
     */
    private static final String UNSUPPORTED = "La IA local necesita un móvil compatible con 4 GB de RAM o más.";
    private final AppHarness app = new AppHarness();

    private JSONObject meal(String dataUrl, String id) throws Exception {
        app.call("analyzeMealImage", dataUrl, id);
        return app.event("gartafen-local-meal-result", id);
    }

    @Test
    public void statusReportsTheMissingFiles() throws Exception {
        JSONObject status = new JSONObject((String) app.call("modelStatus"));
        assertFalse(status.getBoolean("installed"));
        assertEquals(NO_FILES, status.getString("message"));
        // An invalid request id is ignored: no script reaches the page, as the null check after
        // idling shows.
        app.call("startModelDownload", "not valid!");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app.web).getLastEvaluatedJavascript());
        app.call("startModelDownload", "model-1");
        // Progress events carry no request id, so only the event name is matched.
        JSONObject progress = app.event("gartafen-model-progress", null);
        assertFalse(progress.getBoolean("installed"));
        assertEquals(NO_FILES, progress.getString("message"));
    }

    @Test
    public void photoAnalysisAnswersBlankPhotosWithoutTheModel() throws Exception {
        // A blank white photo is answered as "not food" without the model; that answer is itself
        // JSON inside the text field.
        JSONObject blank = new JSONObject(meal(AppHarness.dataUrl(AppHarness.solid(Color.WHITE, 64, 64)), "meal-1")
            .getString("text"));
        assertFalse(blank.getBoolean("isFood"));
        assertEquals("No identificado", blank.getString("name"));
        Bitmap striped = AppHarness.solid(Color.WHITE, 128, 128);
        // Black stripes every 16 columns keep the image from counting as blank, so it goes on to
        // the runtime and gets the unsupported-device error.
        for (int y = 0; y < 128; y++) for (int x = 0; x < 128; x += 16) striped.setPixel(x, y, Color.BLACK);
        assertEquals(UNSUPPORTED, meal(AppHarness.dataUrl(striped), "meal-2").getString("error"));
        // A data URL that is not an image is refused with its own message.
        assertEquals("La imagen no es válida.", meal("data:text/plain,hola", "meal-3").getString("error"));
    }

    @Test
    public void chatAnswersTheRuntimesErrorAndAnEarlierCancelDoesNotStopIt() throws Exception {
        // A cancel sent while nothing is running is not remembered, so the later chat request
        // still runs and returns the runtime's error.
        app.call("cancelLocalInference");
        app.call("askLocalAssistant", "¿Qué ceno hoy?",
            "{\"messages\":[{\"role\":\"user\",\"content\":\"Hola\"}],\"diarySummary\":\"1 alimento, 63 kcal\"}", "chat-1");
        JSONObject answer = app.event("gartafen-local-chat-result", "chat-1");
        assertEquals(UNSUPPORTED, answer.getString("error"));
        // The text field is present as JSON null alongside the error.
        assertEquals(JSONObject.NULL, answer.get("text"));
    }
}
