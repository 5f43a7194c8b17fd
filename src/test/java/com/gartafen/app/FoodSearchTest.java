/*
 * Tests the Spanish food table search through the bridge: searchSpanishFoods answers
 * asynchronously with a gartafen-spanish-foods event, reading a cached copy of the table that
 * loadSpanishFoods prepares. The ordering rules are checked against a small replacement table
 * written over that cached file.
 */
package com.gartafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FoodSearchTest {
    private final AppHarness app = new AppHarness();

    private JSONArray search(String query) throws Exception {
        // The id comes from the query's hash, so each query waits for its own answer event.
        String id = "search-" + Integer.toHexString(query.hashCode());
        app.call("searchSpanishFoods", query, id);
        return app.event("gartafen-spanish-foods", id).getJSONArray("foods");
    }

    @Test
    public void exactNameComesBeforeLongerNamesThatStartWithIt() throws Exception {
        JSONArray foods = search("leche entera");
        // The exact name ranks ahead of a longer name that starts with the same words.
        assertEquals("Leche entera", foods.getJSONObject(0).getString("name"));
        assertEquals("Leche entera sin lactosa", foods.getJSONObject(1).getString("name"));
        assertEquals(63, foods.getJSONObject(0).getInt("kcal"));
    }

    @Test
    public void queryWithoutAccentsFindsTheAccentedName() throws Exception {
        JSONArray foods = search("jamon iberico");
        assertEquals(1, foods.length());
        assertEquals("Jamón ibérico", foods.getJSONObject(0).getString("name"));
    }

    @Test
    public void oneCharacterAnswersEmptyWithoutReadingTheTable() throws Exception {
        // Blank space is trimmed, leaving a single letter; the empty answer comes back without the
        // table file ever being written to the cache.
        assertEquals(0, search(" l ").length());
        assertFalse(new File(app.activity.getCacheDir(), "spanish-foods-aesan-2022.json").exists());
    }

    @Test
    public void tableInfoNamesItsSource() throws Exception {
        // loadSpanishFoods answers synchronously with a JSON string describing the table.
        JSONObject table = new JSONObject((String) app.call("loadSpanishFoods"));
        assertEquals("AESAN", table.getString("source"));
        assertEquals(2022, table.getInt("edition"));
    }

    @Test
    public void nameOutranksBrandOutranksLegalNameAndEveryWordMustMatch() throws Exception {
        app.call("loadSpanishFoods");
        // The search reads the cached copy of the table; this one holds the cases the rules decide.
        Files.write(new File(app.activity.getCacheDir(), "spanish-foods-aesan-2022.json").toPath(), (
            "{\"foods\":["
            + "{\"name\":\"Galletas\",\"brand\":\"\",\"legalName\":\"Avena integral\",\"kcal\":400},"
            + "{\"name\":\"Copos\",\"brand\":\"Avena Sol\",\"legalName\":\"\",\"kcal\":370},"
            + "{\"name\":\"Avena\",\"brand\":\"\",\"legalName\":\"\",\"kcal\":\"sin dato\"},"
            + "{\"name\":\"Bebida de avena\",\"brand\":\"\",\"legalName\":\"\",\"kcal\":45}]}")
            .getBytes(StandardCharsets.UTF_8));
        // The entry named exactly "Avena" is missing from the three results, and it is the one
        // whose kcal is text, so an entry without a numeric kcal is dropped even when its name
        // matches best.
        JSONArray foods = search("avena");
        assertEquals(3, foods.length());
        // A match in the name ranks first, then a match in the brand, then a match in the legal
        // name.
        assertEquals("Bebida de avena", foods.getJSONObject(0).getString("name"));
        assertEquals("Copos", foods.getJSONObject(1).getString("name"));
        assertEquals("Galletas", foods.getJSONObject(2).getString("name"));
        // Both words must match somewhere; only "Copos" has both, through its brand "Avena Sol".
        JSONArray both = search("avena sol");
        assertEquals(1, both.length());
        assertEquals("Copos", both.getJSONObject(0).getString("name"));
    }
}
