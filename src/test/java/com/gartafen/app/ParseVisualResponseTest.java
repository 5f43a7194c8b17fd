/*
 * Feeds hand-written model answers to BundledAiRuntime.parseVisualResponse together with a finish
 * reason. It checks which answers come back as a parsed object and which throw IOException. MEAL
 * is the valid baseline that each refusal case changes in one detail.
 */
package com.gartafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.junit.Test;

public class ParseVisualResponseTest {
    private static final String MEAL =
        "{\"isFood\":true,\"name\":\"Paella\",\"confidence\":\"alta\",\"components\":[\"arroz\",\"gambas\"]}";

    /**
     * Passes the input text as the assertion message, so a failure names the case that was not
     * refused.
     */
    private static void rejects(String text, String finishReason) {
        assertThrows(text, IOException.class, () -> BundledAiRuntime.parseVisualResponse(text, finishReason));
    }

    @Test
    public void acceptsACompleteFoodObjectAndTheEmptyMeal() throws Exception {
        assertEquals("Paella", BundledAiRuntime.parseVisualResponse(MEAL, "stop").getString("name"));
        // A trailing newline is accepted even when the finish reason is length.
        assertEquals("Paella", BundledAiRuntime.parseVisualResponse(MEAL + "\n", "length").getString("name"));
        BundledAiRuntime.parseVisualResponse(
            "{\"isFood\":false,\"name\":\"No identificado\",\"confidence\":\"baja\",\"components\":[]}", "stop");
    }

    @Test
    public void rejectsWhatTheRulesRefuse() {
        rejects(MEAL + " y algo más", "stop");
        rejects(MEAL.replace("alta", "segura"), "stop");
        rejects(MEAL.replace("\"gambas\"", "\"gambas\",\"a\",\"b\",\"c\""), "stop");
        rejects("{\"isFood\":false,\"name\":\"Pizza\",\"confidence\":\"baja\",\"components\":[]}", "stop");
        rejects(MEAL, "abort");
    }
}
