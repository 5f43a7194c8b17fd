/*
 * Boots the app under Robolectric through AppHarness and prints what shows that it started: the
 * URL the WebView loaded and whether the WebViewClient's request interception serves a page for
 * it. For a served page it prints the status, type, length and title, and it ends with the answer
 * to modelStatus.
 */
package com.gartafen.app;

import android.webkit.WebResourceResponse;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app in its host here, Robolectric: mvn -q test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHarness app = new AppHarness();
        String url = shadowOf(app.web).getLastLoadedUrl();
        System.out.println("URL: " + url);
        // Asks the client for the last loaded URL; a null response or a null stream means no asset
        // loader answered.
        WebResourceResponse page = shadowOf(app.web).getWebViewClient().shouldInterceptRequest(app.web, url);
        if (page == null || page.getData() == null) {
            System.out.println("Asset loader: no page");
        } else {
            try (InputStream data = page.getData()) {
                String html = new String(data.readAllBytes(), StandardCharsets.UTF_8);
                // Status 0 is the WebView's default for an asset answer: 200 OK.
                System.out.println("Asset loader: status " + page.getStatusCode() + ", " + page.getMimeType()
                    + ", " + html.length() + " characters");
                int title = html.indexOf("<title>");
                // Adding seven skips the opening tag itself.
                if (title >= 0) System.out.println("Title: " + html.substring(title + 7, html.indexOf("</title>")));
            }
        }
        System.out.println("modelStatus(): " + app.call("modelStatus"));
    }
}
