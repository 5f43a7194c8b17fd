package com.gartafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startLoadsThePageAndRegistersTheBridge() {
        AppHarness app = new AppHarness();
        assertEquals("https://appassets.androidplatform.net/assets/www/index.html",
            shadowOf(app.web).getLastLoadedUrl());
        assertNotNull(shadowOf(app.web).getJavascriptInterface("GartaFenAndroid"));
    }
}
