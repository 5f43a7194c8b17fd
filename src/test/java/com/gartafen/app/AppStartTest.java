/*
 * Checks that starting the activity loads the bundled page from the asset host and registers the
 * page bridge, and that the app's WebViewClient serves that page byte for byte from the assets as
 * HTML.
 */
package com.gartafen.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Host reserved for asset loading inside WebView; the app's client answers requests to it from
     * src/main/assets.
     */
    private static final String PAGE = "https://appassets.androidplatform.net/assets/www/index.html";
    private final AppHarness app = new AppHarness();

    @Test
    public void startLoadsThePageAndRegistersTheBridge() {
        assertEquals(PAGE, shadowOf(app.web).getLastLoadedUrl());
        assertNotNull(shadowOf(app.web).getJavascriptInterface("GartaFenAndroid"));
    }

    @Test
    public void appsOwnClientServesThePageAsHtml() throws Exception {
        // Calling the interception directly shows that the page comes from the app's own client
        // and not from the network.
        WebResourceResponse page = shadowOf(app.web).getWebViewClient().shouldInterceptRequest(app.web, PAGE);
        assertEquals("text/html", page.getMimeType());
        try (InputStream data = page.getData()) {
            // The path is relative to the working directory, so the test expects to run from the
            // module root.
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/www/index.html")), data.readAllBytes());
        }
    }
}
