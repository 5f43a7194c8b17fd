/*
 * Hosts a single-page web app in a WebView that loads packaged assets from an https origin through
 * WebViewAssetLoader, and exposes a JavaScript bridge for native features. The page calls bridge
 * methods for dictation, barcode scans, photo analysis, food search, export and reminders. Native
 * work runs through startActivityForResult or on the single photoWorker thread. Results go back
 * either as direct return values or as a script that dispatches a window CustomEvent carrying the
 * caller's request id. Pending-request fields link each launched activity to its onActivityResult
 * branch by request code, and onDestroy releases the runtime, the worker and the WebView.
 */
package com.gartafen.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewClientCompat;

import com.journeyapps.barcodescanner.ScanOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * Origin that the asset loader answers for; shouldOverrideUrlLoading keeps https navigations to
   * this host inside the WebView.
   */
  private static final String APP_ASSET_HOST = "appassets.androidplatform.net";
  /**
   * Request codes route results in onActivityResult; PICK_MEAL_PHOTO serves both the JSON document
   * picker and the photo camera/picker, and pendingPhotoSelection tells those two apart.
   */
  private static final int PICK_MEAL_PHOTO = 701;
  private static final int SAVE_EXPORT_FILE = 702;
  private static final int REQUEST_POST_NOTIFICATIONS = 703;
  private static final int SCAN_PRODUCT_BARCODE = 704;
  private static final int REQUEST_MEAL_CAMERA = 705;
  private static final int DICTATE_TEXT = 706;

  private WebView webView;
  /**
   * File-chooser callback the WebView is waiting on; every path that ends a chooser answers it
   * with Uris or null and then clears it, so the page's file input is not left hanging.
   */
  private ValueCallback<Uri[]> pendingFileCallback;
  /**
   * Export text held between shareText opening the save dialog and the SAVE_EXPORT_FILE result
   * writing it out.
   */
  private String pendingExportContent;
  private BundledAiRuntime bundledAiRuntime;
  /**
   * FileProvider Uri of the temp file the camera writes into; null for the gallery and JSON
   * pickers.
   */
  private Uri cameraPhotoUri;
  /**
   * True when the open chooser is for an image, false for a JSON import, which is passed through
   * without preprocessing.
   */
  private boolean pendingPhotoSelection;

  private OfflineFoodRecognizer foodRecognizer;
  /**
   * Single thread, so photo preparation, recognition, barcode photo reading, food search, cache
   * clearing and the recognizer's close run one at a time in submission order.
   */
  private final ExecutorService photoWorker = Executors.newSingleThreadExecutor();
  /**
   * Set by recognizeFood on a bridge thread and cleared on the worker, hence volatile.
   */
  private volatile boolean photoInProgress;
  /**
   * Request id of the open barcode scan; non-null blocks a second scan until the result arrives.
   */
  private String pendingBarcodeRequest;
  /**
   * Request id of the open dictation; non-null makes a second dictateText call answer with an
   * error event.
   */
  private String pendingVoiceRequest;
  /**
   * Volatile so the unsynchronized fast path in ensureSpanishFoodDatabase sees a fully published
   * file reference.
   */
  private volatile File spanishFoodDatabaseFile;
  /**
   * Kept so onDestroy can unregister the same callback instance.
   */
  private OnBackInvokedCallback predictiveBackCallback;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Draw edge-to-edge and keep native insets so the web UI's top bar
    // and bottom tabs never sit under the system bars.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    getWindow().setStatusBarColor(Color.TRANSPARENT);
    getWindow().setNavigationBarColor(Color.TRANSPARENT);
    // From Q on, contrast enforcement is turned off so the transparent bars are not given a scrim.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      getWindow().setStatusBarContrastEnforced(false);
      getWindow().setNavigationBarContrastEnforced(false);
    }
    WindowInsetsControllerCompat insetsController =
      new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
    // Light appearance means dark system icons, readable over the light inset views placed behind
    // the bars.
    insetsController.setAppearanceLightStatusBars(true);
    insetsController.setAppearanceLightNavigationBars(true);

    webView = new WebView(this);
    webView.setBackgroundColor(0xFFFBF7F1);
    // JavaScript and DOM storage are needed by the web app; file: access stays off because the
    // page is served from assets over https instead.
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    webView.getSettings().setAllowFileAccess(false);
    webView.getSettings().setAllowFileAccessFromFileURLs(false);
    webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
    webView.getSettings().setAllowContentAccess(true);
    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      webView.getSettings().setSafeBrowsingEnabled(true);
    }
    // Runtime events reach the page through dispatchLocalAiEvent, which posts to the UI thread, so
    // the runtime may call back from any thread.
    bundledAiRuntime = new BundledAiRuntime(this, (eventName, payload) ->
      this.dispatchLocalAiEvent(eventName, payload));
    // The page looks this bridge up by the name "GartaFenAndroid"; removeJavascriptInterface in
    // onDestroy uses the same name.
    webView.addJavascriptInterface(new ExportBridge(), "GartaFenAndroid");
    // Closed on photoWorker in onDestroy so a recognition already queued finishes before the
    // close.
    foodRecognizer = new OfflineFoodRecognizer(this);

    final WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
      .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
      .build();

    webView.setWebViewClient(new WebViewClientCompat() {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Returns null for URLs outside the handler path, letting the WebView load them normally.
        return assetLoader.shouldInterceptRequest(request.getUrl());
      }

      // Older-API entry point; it routes the same way as the request-based overload.
      @SuppressWarnings("deprecation")
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return assetLoader.shouldInterceptRequest(Uri.parse(url));
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String scheme = uri.getScheme();
        // Keep NutriDía self-contained: only HTTPS, user-initiated links may leave the WebView.
        if ("https".equals(scheme) && APP_ASSET_HOST.equals(uri.getHost())) return false;
        // External https links open in a browser only when they target the main frame and come
        // from a user gesture.
        if (request.isForMainFrame() && request.hasGesture() && "https".equals(scheme) && uri.getHost() != null) {
          try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
          } catch (ActivityNotFoundException ignored) {
            Toast.makeText(MainActivity.this, "No hay un navegador disponible para abrir esta fuente.", Toast.LENGTH_SHORT).show();
          }
        }
        // Returning true cancels the in-WebView load for every non-asset URL, whether or not it
        // was handed to a browser.
        return true;
      }
    });

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // A new chooser before the previous one was answered cancels the earlier callback with
        // null, since each callback must be answered.
        if (pendingFileCallback != null) pendingFileCallback.onReceiveValue(null);
        pendingFileCallback = callback;

        // Accept types are joined, e.g. ".json,application/json" contains "json" and opens the
        // document picker; any other value, including an empty one, takes the photo path.
        String accept = params == null ? "" : TextUtils.join(",", params.getAcceptTypes());
        if (accept.contains("json")) {
          pendingPhotoSelection = false;
          cameraPhotoUri = null;
          Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
          intent.addCategory(Intent.CATEGORY_OPENABLE);
          intent.setType("application/json");
          intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "application/json", "text/plain" });
          // Uses PICK_MEAL_PHOTO too; pendingPhotoSelection false sends the result to the
          // pass-through branch.
          try { startActivityForResult(intent, PICK_MEAL_PHOTO); }
          catch (ActivityNotFoundException ex) {
            pendingFileCallback.onReceiveValue(null); pendingFileCallback = null;
          }
        } else {
          pendingPhotoSelection = true;
          // The capture flag comes from the page's input attribute and decides whether the camera
          // is tried first.
          openMealPhotoPicker(params != null && params.isCaptureEnabled());
        }
        return true;
      }
    });

    // Column of top spacer, WebView with weight 1, and bottom spacer; spacers start at height 0
    // and are sized by the insets listener.
    LinearLayout container = new LinearLayout(this);
    container.setOrientation(LinearLayout.VERTICAL);
    container.setBackgroundColor(0xFFFBF7F1);
    View topInset = new View(this);
    topInset.setBackgroundColor(0xFFFBF7F1);
    View bottomInset = new View(this);
    bottomInset.setBackgroundColor(0xFFFFFDFA);
    container.addView(topInset, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, 0));
    container.addView(webView, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    container.addView(bottomInset, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, 0));
    ViewCompat.setOnApplyWindowInsetsListener(container, (view, insets) -> {
      Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
      LinearLayout.LayoutParams topParams = (LinearLayout.LayoutParams) topInset.getLayoutParams();
      // E.g. a 24 px status bar and a 48 px navigation bar make the spacers 24 and 48 px, and the
      // WebView takes the height left between them.
      topParams.height = bars.top;
      topInset.setLayoutParams(topParams);
      LinearLayout.LayoutParams bottomParams = (LinearLayout.LayoutParams) bottomInset.getLayoutParams();
      bottomParams.height = bars.bottom;
      bottomInset.setLayoutParams(bottomParams);
      // Insets are returned unconsumed so child views still receive them.
      return insets;
    });
    setContentView(container);
    // Forces a first insets pass so the spacers get their heights before any later change.
    ViewCompat.requestApplyInsets(container);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // On Tiramisu and later the system back gesture uses the same handler as onBackPressed.
      predictiveBackCallback = this::handleBackNavigation;
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
        OnBackInvokedDispatcher.PRIORITY_DEFAULT, predictiveBackCallback);
    }

    // Loading through the asset host gives the page an https origin; the interceptor answers these
    // requests from assets.
    webView.loadUrl("https://" + APP_ASSET_HOST + "/assets/www/index.html");
  }

  private void openMealPhotoPicker(boolean allowCamera) {
    // Capture into a FileProvider Uri in the cache and deliver it to the
    // WebView through the pending ValueCallback.
    if (allowCamera && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_MEAL_CAMERA);
      return;
    }
    if (allowCamera) {
      try {
        // The "gartafen-meal-" prefix and ".jpg" suffix are what clearMealPhotoCache matches, so
        // keep the two in sync.
        File imageFile = File.createTempFile("gartafen-meal-", ".jpg", getCacheDir());
        // The authority is the package name plus ".files"; getUriForFile throws
        // IllegalArgumentException when no provider path matches, which is caught below.
        cameraPhotoUri = FileProvider.getUriForFile(
          this,
          getPackageName() + ".files",
          imageFile
        );
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri);
        // Grants let the camera app write the photo into the app-owned Uri.
        captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
          Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(captureIntent, PICK_MEAL_PHOTO);
        return;
      } catch (IOException | ActivityNotFoundException |
               IllegalArgumentException | SecurityException ignored) {
        // Fall back to the user's gallery/document picker instead of stranding
        // the upload control when a camera app or FileProvider is unavailable.
        cameraPhotoUri = null;
      }
    }

    // Reached when the camera was not requested or could not be started, so no stale camera Uri
    // survives into the result.
    cameraPhotoUri = null;
    Intent pickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
    pickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
    pickerIntent.setType("image/*");
    try { startActivityForResult(pickerIntent, PICK_MEAL_PHOTO); }
    catch (ActivityNotFoundException ignored) {
      // No picker app: the chooser is cancelled so the page's file input can be used again.
      if (pendingFileCallback != null) pendingFileCallback.onReceiveValue(null);
      pendingFileCallback = null;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Only the camera request is handled here; other codes, such as the notification request, stop
    // after super.
    if (requestCode != REQUEST_MEAL_CAMERA) return;
    // An empty grantResults, as when the request is interrupted, counts as a denial.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      openMealPhotoPicker(true);
    } else {
      if (pendingFileCallback != null) pendingFileCallback.onReceiveValue(null);
      pendingFileCallback = null;
      Toast.makeText(this, "Sin permiso de cámara. Puedes adjuntar una imagen desde la galería.",
        Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Builds {id, candidates} or {id, error}; the JSONObject's text is a valid JavaScript object
   * literal and is embedded directly. Callable from any thread, it posts to the UI thread and
   * skips delivery once the Activity is finishing or destroyed.
   */
  private void deliverPhotoResult(String requestId, JSONArray candidates, String error) {
    try {
      JSONObject detail = new JSONObject().put("id", requestId);
      if (error == null) detail.put("candidates", candidates);
      else detail.put("error", error);
      String script = "window.dispatchEvent(new CustomEvent('gartafen-food-result',{detail:"
        + detail + "}));";
      runOnUiThread(() -> {
        if (webView != null && !isFinishing() && !isDestroyed()) webView.evaluateJavascript(script, null);
      });
    } catch (JSONException ignored) {}
  }

  /**
   * Same delivery pattern as deliverPhotoResult, with {id, foods} under the food-search event
   * name.
   */
  private void deliverSpanishFoodSearch(String requestId, JSONArray foods) {
    try {
      JSONObject detail = new JSONObject().put("id", requestId).put("foods", foods);
      String script = "window.dispatchEvent(new CustomEvent('gartafen-spanish-foods',{detail:"
        + detail + "}));";
      runOnUiThread(() -> {
        if (webView != null && !isFinishing() && !isDestroyed()) webView.evaluateJavascript(script, null);
      });
    } catch (JSONException ignored) {}
  }

  /**
   * Accepts 1 to 80 ASCII letters, digits and hyphens, e.g. "req-42" passes while "" or "a b"
   * fail; bridge methods drop an invalid id silently without sending any event.
   */
  private boolean isValidNativeRequestId(String requestId) {
    return requestId != null && requestId.matches("[A-Za-z0-9-]{1,80}");
  }

  /**
   * The payload travels as a quoted JavaScript string and is parsed with JSON.parse in the page,
   * so the text is treated as data and not as script; a null payload becomes "{}".
   */
  private void dispatchLocalAiEvent(String eventName, String jsonPayload) {
    String safePayload = jsonPayload == null ? "{}" : jsonPayload;
    String script = "window.dispatchEvent(new CustomEvent("
      + JSONObject.quote(eventName)
      + ",{detail:JSON.parse("
      + JSONObject.quote(safePayload)
      + ")}));";
    runOnUiThread(() -> {
      if (webView != null && !isFinishing() && !isDestroyed()) webView.evaluateJavascript(script, null);
    });
  }

  /**
   * A code is included only when it has 8 to 14 digits, e.g. "12345678" passes and "ABC" is
   * dropped; with no valid code and no error, the detail carries only id and cancelled.
   */
  private void deliverBarcodeResult(String requestId, String code, String format,
      boolean cancelled, String error) {
    try {
      JSONObject detail = new JSONObject().put("id", requestId).put("cancelled", cancelled);
      if (code != null && code.matches("[0-9]{8,14}")) {
        detail.put("code", code).put("format", format);
      } else if (error != null) {
        detail.put("error", error);
      }
      String script = "window.dispatchEvent(new CustomEvent('gartafen-barcode-result',{detail:"
        + detail + "}));";
      runOnUiThread(() -> {
        if (webView != null && !isFinishing() && !isDestroyed()) {
          webView.evaluateJavascript(script, null);
        }
      });
    } catch (JSONException ignored) {}
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Dictation result: the first recognition alternative is used; a cancel or an empty result
    // sends empty text instead of an error.
    if (requestCode == DICTATE_TEXT) {
      String request = pendingVoiceRequest;
      // Cleared before returning so a new dictation can start even when no request was waiting.
      pendingVoiceRequest = null;
      if (request == null) return;
      ArrayList<String> results = resultCode == RESULT_OK && data != null ?
        data.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS) : null;
      String text = results == null || results.isEmpty() ? "" : results.get(0);
      dispatchLocalAiEvent("gartafen-voice-text",
        "{\"id\":" + JSONObject.quote(request) + ",\"text\":" +
        JSONObject.quote(text) + "}");
      return;
    }
    // A non-OK result marks the scan cancelled and passes no code.
    if (requestCode == SCAN_PRODUCT_BARCODE) {
      String request = pendingBarcodeRequest;
      pendingBarcodeRequest = null;
      if (request == null) return;
      boolean cancelled = resultCode != RESULT_OK;
      deliverBarcodeResult(request,
        resultCode == RESULT_OK && data != null ? data.getStringExtra("SCAN_RESULT") : null,
        data == null ? null : data.getStringExtra("SCAN_RESULT_FORMAT"),
        cancelled, null);
      return;
    }
    // The export is written on its own thread; mode "wt" truncates an existing document before
    // writing. The held content is dropped whether or not a destination was chosen.
    if (requestCode == SAVE_EXPORT_FILE) {
      final Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
      final String content = pendingExportContent;
      pendingExportContent = null;
      if (uri == null || content == null) return;
      new Thread(() -> {
        try (OutputStream stream = getContentResolver().openOutputStream(uri, "wt")) {
          if (stream == null) throw new IOException("No se pudo crear el archivo");
          stream.write(content.getBytes(StandardCharsets.UTF_8));
          runOnUiThread(() -> Toast.makeText(this, "Copia de NutriDía guardada.",
            Toast.LENGTH_LONG).show());
        } catch (IOException error) {
          runOnUiThread(() -> Toast.makeText(this, "No se pudo guardar la copia.",
            Toast.LENGTH_LONG).show());
        }
      }).start();
      return;
    }
    if (requestCode != PICK_MEAL_PHOTO) return;
    // A null callback means the chooser was already answered or replaced.
    if (pendingFileCallback == null) return;

    final ValueCallback<Uri[]> callback = pendingFileCallback;
    // The camera Uri is taken and cleared at once so a later chooser starts without it.
    final Uri capturedPhoto = cameraPhotoUri;
    cameraPhotoUri = null;
    final Uri selectedUri = data == null ? null : data.getData();
    // The camera usually returns no data Intent, so a non-null capturedPhoto alone is enough to
    // continue; cancels answer the page with null.
    if (resultCode != RESULT_OK || (capturedPhoto == null && selectedUri == null)) {
      callback.onReceiveValue(null);
      pendingFileCallback = null;
      return;
    }
    if (!pendingPhotoSelection) {
      // A selected JSON file is passed to the WebView as-is.
      callback.onReceiveValue(new Uri[] { selectedUri });
      pendingFileCallback = null;
      return;
    }

    // Photo preprocessing may decode large images and must not run on
    // the WebView/UI thread.
    photoWorker.execute(() -> {
      Uri prepared = null;
      String failureMessage =
        "No se pudo leer esta foto. Prueba otra imagen o adjúntala desde la galería.";
      // Try the camera output first, then the Uri returned in the result Intent.
      for (Uri source : capturedPhoto == null ?
          new Uri[] { selectedUri } :
          new Uri[] { capturedPhoto, selectedUri }) {
        // selectedUri is often null after a camera capture, so null sources are skipped.
        if (source == null) continue;
        try {
          // The first source that prepares without error wins; its Uri is what the page receives.
          prepared = ImagePreparation.prepare(this, source);
          break;
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
          Log.w("GartaFenPhoto", "Picker image preparation failed", e);
          // Only a message containing the "64 MB" text replaces the generic failure text shown in
          // the toast.
          if (e.getMessage() != null && e.getMessage().contains("64 MB")) {
            failureMessage = e.getMessage();
          }
        }
      }
      // The raw camera file is deleted when preparation produced a different Uri; if prepare
      // returned the same Uri it is kept.
      if (prepared != null && capturedPhoto != null && !prepared.equals(capturedPhoto)) {
        ImagePreparation.deleteOwnedCacheImage(this, capturedPhoto);
      }

      final Uri finalPrepared = prepared;
      final String finalFailureMessage = failureMessage;
      runOnUiThread(() -> {
        // A newer chooser or a closing Activity means this result is stale, so the prepared image
        // is deleted instead of delivered.
        if (pendingFileCallback != callback || isFinishing() || isDestroyed()) {
          ImagePreparation.deleteOwnedCacheImage(this, finalPrepared);
          return;
        }
        pendingFileCallback = null;
        // A null answer cancels the page's input and the toast explains why.
        callback.onReceiveValue(finalPrepared == null ? null : new Uri[] { finalPrepared });
        if (finalPrepared == null) {
          Toast.makeText(this, finalFailureMessage, Toast.LENGTH_LONG).show();
        }
      });
    });
  }

  @Override
  public void onBackPressed() {
    handleBackNavigation();
  }

  /**
   * The page is asked first: the script yields "true" only when window.nutriHandleBack exists and
   * returns true, meaning the page handled back itself; otherwise WebView history is popped, or
   * the Activity finishes when there is none.
   */
  private void handleBackNavigation() {
    if (isFinishing() || isDestroyed()) return;
    if (webView == null) { finish(); return; }
    final WebView current = webView;
    current.evaluateJavascript(
      "(typeof window.nutriHandleBack==='function' && window.nutriHandleBack())",
      result -> {
        // A WebView callback can outlive Activity teardown; never re-enter a
        // destroyed view or finish twice from duplicate delivery.
        if (isFinishing() || isDestroyed() || webView != current) return;
        if ("true".equals(result)) return;
        if (current.canGoBack()) current.goBack(); else finish();
      });
  }

  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    // At UI_HIDDEN or more severe levels the runtime is asked to free its model once idle.
    if (level >= TRIM_MEMORY_UI_HIDDEN && bundledAiRuntime != null) {
      bundledAiRuntime.releaseWhenIdle();
    }
  }

  @Override
  protected void onDestroy() {
    // Unregisters the callback registered in onCreate on the same API levels.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        predictiveBackCallback != null) {
      getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(predictiveBackCallback);
      predictiveBackCallback = null;
    }
    if (bundledAiRuntime != null) {
      bundledAiRuntime.close();
      bundledAiRuntime = null;
    }
    // The close is queued behind pending worker tasks, and shutdown lets queued tasks run while
    // refusing new ones.
    photoWorker.execute(() -> {
      if (foodRecognizer != null) foodRecognizer.close();
    });
    photoWorker.shutdown();
    if (webView != null) {
      // The bridge is removed before destroy so the page can no longer reach it during teardown.
      webView.removeJavascriptInterface("GartaFenAndroid");
      webView.destroy();
      webView = null;
    }
    super.onDestroy();
  }

  /**
   * Bridge methods run on a WebView background thread, not the UI thread, so UI and activity work
   * is posted with runOnUiThread and heavy work goes to photoWorker.
   */
  private final class ExportBridge {
    @android.webkit.JavascriptInterface
    public void dictateText(String requestId) {
      if (requestId == null || !requestId.matches("[A-Za-z0-9-]{1,80}")) return;
      runOnUiThread(() -> {
        // Only one dictation may be open; a second call gets an error event under its own id.
        if (pendingVoiceRequest != null) {
          dispatchLocalAiEvent("gartafen-voice-text", "{\"id\":" +
            JSONObject.quote(requestId) + ",\"error\":\"Ya hay un dictado abierto.\"}");
          return;
        }
        Intent intent = new Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL,
          android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, "es-ES");
        intent.putExtra(android.speech.RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        intent.putExtra(android.speech.RecognizerIntent.EXTRA_PROMPT,
          "Di el alimento, su preparación y la cantidad si la sabes");
        // Set before starting the recognizer and cleared again if no speech activity exists.
        pendingVoiceRequest = requestId;
        try { startActivityForResult(intent, DICTATE_TEXT); }
        catch (ActivityNotFoundException ignored) {
          pendingVoiceRequest = null;
          dispatchLocalAiEvent("gartafen-voice-text", "{\"id\":" +
            JSONObject.quote(requestId) + ",\"error\":\"No hay un servicio de dictado instalado. Puedes escribir.\"}");
        }
      });
    }

    @android.webkit.JavascriptInterface
    public void clearMealPhotoCache() {
      // Deletes every cache file matching the camera temp-file name pattern; it runs on the
      // worker, so it queues behind photo preparation.
      photoWorker.execute(() -> {
        File[] files = getCacheDir().listFiles();
        if (files == null) return;
        for (File file : files) {
          if (file.isFile() &&
              file.getName().startsWith("gartafen-meal-") &&
              file.getName().endsWith(".jpg")) {
            file.delete();
          }
        }
      });
    }

    @android.webkit.JavascriptInterface
    public void scanBarcode(String requestId) {
      if (requestId == null || !requestId.matches("[A-Za-z0-9-]{1,80}")) return;
      runOnUiThread(() -> {
        if (pendingBarcodeRequest != null) {
          deliverBarcodeResult(requestId, null, null, false, "Hay un escaneo en curso.");
          return;
        }
        pendingBarcodeRequest = requestId;
        // Limited to retail product formats with a 60,000 ms timeout; the result comes back
        // through the SCAN_RESULT extras read in onActivityResult.
        ScanOptions options = new ScanOptions()
          .setCaptureActivity(BarcodeCaptureActivity.class)
          .setDesiredBarcodeFormats("EAN_13", "EAN_8", "UPC_A", "UPC_E")
          .setPrompt("Centra el código de barras del envase dentro del recuadro")
          .setOrientationLocked(false)
          .setBeepEnabled(false)
          .setBarcodeImageEnabled(false)
          .setTimeout(60_000L);
        try { startActivityForResult(options.createScanIntent(MainActivity.this), SCAN_PRODUCT_BARCODE); }
        catch (Exception ignored) {
          pendingBarcodeRequest = null;
          deliverBarcodeResult(requestId, null, null, false,
            "No se pudo abrir la cámara. Puedes leer el código desde una foto o escribirlo.");
        }
      });
    }

    @android.webkit.JavascriptInterface
    public void readBarcodePhoto(String dataUrl, String requestId) {
      if (requestId == null || !requestId.matches("[A-Za-z0-9-]{1,80}")) return;
      // After onDestroy has shut the worker down, calls are dropped without an event.
      if (photoWorker.isShutdown()) return;
      photoWorker.execute(() -> {
        try {
          // Failures surface as exceptions whose message becomes the event's error text.
          com.google.zxing.Result result = BarcodePhotoReader.read(dataUrl);
          deliverBarcodeResult(requestId, result.getText(),
            result.getBarcodeFormat().name(), false, null);
        } catch (Exception error) {
          deliverBarcodeResult(requestId, null, null, false, error.getMessage());
        }
      });
    }

    @android.webkit.JavascriptInterface
    public String modelStatus() {
      // Fixed status JSON is returned when the runtime has been released in onDestroy.
      return bundledAiRuntime == null ?
        "{\"included\":true,\"installed\":false,\"supported\":false,\"message\":\"La IA incluida no está disponible.\",\"downloading\":false}" :
        bundledAiRuntime.modelStatus();
    }

    @android.webkit.JavascriptInterface
    public void startModelDownload(String requestId) {
      // The assistant model is bundled; nothing is downloaded, only the
      // current runtime state is reported.
      if (!isValidNativeRequestId(requestId)) return;
      if (bundledAiRuntime != null) {
        // Reports the current runtime status as a progress event under the model-progress name.
        dispatchLocalAiEvent("gartafen-model-progress", bundledAiRuntime.modelStatus());
      }
    }

    @android.webkit.JavascriptInterface
    public void cancelModelDownload() {}

    @android.webkit.JavascriptInterface
    public void cancelLocalInference() {
      if (bundledAiRuntime != null) bundledAiRuntime.cancelInference();
    }

    @android.webkit.JavascriptInterface
    public void analyzeMealImage(String dataUrl, String requestId) {
      if (!isValidNativeRequestId(requestId)) return;
      if (bundledAiRuntime == null) {
        dispatchLocalAiEvent("gartafen-local-meal-result", "{\"id\":" +
          JSONObject.quote(requestId) + ",\"error\":\"El modelo local no está disponible.\"}");
        return;
      }
      // A null image becomes an empty string before reaching the runtime.
      bundledAiRuntime.analyzeMealImage(dataUrl == null ? "" : dataUrl, requestId);
    }

    @android.webkit.JavascriptInterface
    public void askLocalAssistant(String question, String contextJson, String requestId) {
      if (!isValidNativeRequestId(requestId)) return;
      if (bundledAiRuntime == null) {
        dispatchLocalAiEvent("gartafen-local-chat-result", "{\"id\":" +
          JSONObject.quote(requestId) + ",\"error\":\"El modelo local no está disponible.\"}");
        return;
      }
      bundledAiRuntime.askLocalAssistant(question == null ? "" : question,
        contextJson == null ? "{}" : contextJson, requestId);
    }

    @android.webkit.JavascriptInterface
    public synchronized void recognizeFood(String dataUrl, String requestId) {
      if (requestId == null || !requestId.matches("[A-Za-z0-9-]{1,80}")) return;
      if (photoInProgress || photoWorker.isShutdown()) {
        deliverPhotoResult(requestId, null, "Hay otro análisis en curso. Espera unos segundos.");
        return;
      }
      photoInProgress = true;
      photoWorker.execute(() -> {
        try {
          deliverPhotoResult(requestId, foodRecognizer.recognize(dataUrl), null);
        } catch (Exception | LinkageError error) {
          Log.e("GartaFenFood", "Offline recognition failed", error);
          deliverPhotoResult(requestId, null,
            "No se pudo reconocer la foto en este móvil. Prueba otra imagen o busca el plato en el catálogo.");
        } finally {
          photoInProgress = false;
        }
      });
    }

    @android.webkit.JavascriptInterface
    public void searchSpanishFoods(String query, String requestId) {
      if (requestId == null || !requestId.matches("[A-Za-z0-9-]{1,80}")) return;
      // E.g. " a " trims to one character and gets an empty result without reading the database;
      // queries over 100 characters get the same.
      if (query == null || query.trim().length() < 2 || query.length() > 100) {
        deliverSpanishFoodSearch(requestId, new JSONArray());
        return;
      }
      final String normalizedQuery = normalizeFoodSearchText(query);
      // The normalized query has single spaces and no leading space, so splitting yields one token
      // per word.
      final String[] queryTokens = normalizedQuery.split("\\s+");
      photoWorker.execute(() -> {
        JSONArray matches = new JSONArray();
        // The database is streamed and only the top-level "foods" array is read; other top-level
        // keys are skipped.
        try (java.io.InputStream input = new FileInputStream(ensureSpanishFoodDatabase());
             JsonReader reader = new JsonReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
          reader.beginObject();
          while (reader.hasNext()) {
            if (!"foods".equals(reader.nextName())) {
              reader.skipValue();
              continue;
            }
            reader.beginArray();
            List<JSONObject> candidates = new ArrayList<>();
            List<Integer> scores = new ArrayList<>();
            while (reader.hasNext()) {
              JSONObject food = readSpanishFood(reader);
              Object rawCalories = food.opt("kcal");
              // Entries whose kcal is missing, non-numeric or not finite are left out of the
              // results.
              if (!(rawCalories instanceof Number) ||
                  !Double.isFinite(((Number) rawCalories).doubleValue())) continue;
              String name = normalizeFoodSearchText(food.optString("name", ""));
              String brand = normalizeFoodSearchText(food.optString("brand", ""));
              String legal = normalizeFoodSearchText(food.optString("legalName", ""));
              int score = scoreSpanishFood(name, brand, legal, normalizedQuery, queryTokens);
              if (score <= 0) continue;
              candidates.add(food);
              scores.add(score);
            }
            reader.endArray();
            List<Integer> order = new ArrayList<>();
            for (int i = 0; i < candidates.size(); i++) order.add(i);
            // Sorts indexes by score, highest first; List.sort is stable, so ties keep their file
            // order.
            order.sort((left, right) -> Integer.compare(scores.get(right), scores.get(left)));
            // At most 12 best matches are returned.
            for (int i = 0; i < Math.min(12, order.size()); i++) matches.put(candidates.get(order.get(i)));
            // Parsing stops after the foods array; the loop below skips any remaining keys so
            // endObject succeeds.
            break;
          }
          while (reader.hasNext()) { reader.nextName(); reader.skipValue(); }
          reader.endObject();
        } catch (Exception error) {
          // Parse errors are only logged; an event is still sent, holding whatever matches had
          // been added before the failure.
          Log.e("GartaFenFood", "Spanish food search failed", error);
        }
        deliverSpanishFoodSearch(requestId, matches);
      });
    }

    /**
     * Base score comes from the best match of the whole query against name, then brand, then legal
     * name; each token then adds 8, 5 or 2 by field, and a token found in no field excludes the
     * food. E.g. "pan integral" against name "pan integral de molde" gives 80 + 8 + 8 = 96.
     */
    private int scoreSpanishFood(String name, String brand, String legal, String query, String[] queryTokens) {
      int score = 0;
      if (name.equals(query)) score = 100;
      else if (name.startsWith(query)) score = 80;
      else if (name.contains(query)) score = 60;
      else if (brand.startsWith(query)) score = 50;
      else if (brand.contains(query)) score = 40;
      else if (legal.startsWith(query)) score = 30;
      else if (legal.contains(query)) score = 20;
      for (String token : queryTokens) {
        if (token.isEmpty()) continue;
        if (name.contains(token)) score += 8;
        else if (brand.contains(token)) score += 5;
        else if (legal.contains(token)) score += 2;
        else return 0;
      }
      return score;
    }

    /**
     * NFD splits accented letters into base letter plus mark, and removing the marks strips
     * accents, so "Jamón  Serrano" becomes "jamon serrano"; Locale.ROOT avoids locale-specific
     * lowercase rules.
     */
    private String normalizeFoodSearchText(String value) {
      return Normalizer.normalize(value == null ? "" : value.trim(), Normalizer.Form.NFD)
        .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    /**
     * Reads one food object into a flat JSONObject; nested objects and arrays hit the default
     * branch and are skipped.
     */
    private JSONObject readSpanishFood(JsonReader reader) throws IOException, JSONException {
      JSONObject food = new JSONObject();
      reader.beginObject();
      while (reader.hasNext()) {
        String key = reader.nextName();
        switch (reader.peek()) {
          case STRING:
            food.put(key, reader.nextString());
            break;
          case NUMBER:
            // Keep numeric values exact as BigDecimal.
            String rawNumber = reader.nextString();
            try {
              food.put(key, new BigDecimal(rawNumber));
            } catch (NumberFormatException ignored) {
              // A malformed value is kept as text.
              food.put(key, rawNumber);
            }
            break;
          case BOOLEAN:
            food.put(key, reader.nextBoolean());
            break;
          case NULL:
            reader.nextNull();
            food.put(key, JSONObject.NULL);
            break;
          default:
            reader.skipValue();
        }
      }
      reader.endObject();
      return food;
    }

    @android.webkit.JavascriptInterface
    public String loadSpanishFoods() {
      try {
        ensureSpanishFoodDatabase();
        return "{\"source\":\"AESAN\",\"edition\":2022,\"count\":27593,"
          + "\"url\":\"https://aesan.gob.es/datos-abiertos/alimentos-y-bebidas\","
          + "\"cache\":true}";
      } catch (Exception error) {
        Log.e("GartaFenFood", "Cannot load AESAN food database", error);
        return "{\"foods\":[]}";
      }
    }

    /**
     * Double-checked copy of the asset into cache; a deleted cache file fails isFile and is copied
     * again. The lock is the bridge object, the same monitor that recognizeFood's synchronized
     * method uses.
     */
    private File ensureSpanishFoodDatabase() throws IOException {
      File cached = spanishFoodDatabaseFile;
      if (cached != null && cached.isFile()) return cached;
      synchronized (this) {
        cached = spanishFoodDatabaseFile;
        if (cached == null || !cached.isFile()) {
          cached = new File(getCacheDir(), "spanish-foods-aesan-2022.json");
          try (java.io.InputStream input = getAssets()
              .open("models/spanish-foods-aesan-2022.json");
               OutputStream output = new java.io.FileOutputStream(cached)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
          }
          spanishFoodDatabaseFile = cached;
        }
        return cached;
      }
    }

    /**
     * Reads the whole reader into a string and throws once more than limit characters would be
     * held.
     */
    private String readLimited(BufferedReader reader, int limit) throws IOException {
      StringBuilder builder = new StringBuilder();
      char[] buffer = new char[8192];
      int read;
      while ((read = reader.read(buffer)) != -1) {
        if (builder.length() + read > limit) throw new IOException("Nutrition database too large");
        builder.append(buffer, 0, read);
      }
      return builder.toString();
    }

    @android.webkit.JavascriptInterface
    public void shareText(final String fileName, final String content, final String mimeType) {
      // Content over 25,000,000 characters is refused with a toast and no dialog opens.
      if (content == null || content.length() > 25_000_000) {
        runOnUiThread(() -> Toast.makeText(MainActivity.this,
          "El archivo es demasiado grande para exportarlo.", Toast.LENGTH_LONG).show());
        return;
      }
      // Characters outside letters, digits, dot, underscore and hyphen become "_", e.g. "mis
      // datos:copia.json" becomes "mis_datos_copia.json"; names longer than 80 characters are cut
      // at 80.
      final String safeName = fileName == null ? "gartafen-datos.json" :
        fileName.replaceAll("[^A-Za-z0-9._-]", "_");
      final String cleanName = safeName.length() > 80 ? safeName.substring(0, 80) : safeName;
      // Stored before the dialog opens; the SAVE_EXPORT_FILE branch of onActivityResult writes it
      // to the chosen document.
      pendingExportContent = content;
      runOnUiThread(() -> {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/json");
        intent.putExtra(Intent.EXTRA_TITLE, cleanName);
        try { startActivityForResult(intent, SAVE_EXPORT_FILE); }
        catch (ActivityNotFoundException ex) {
          pendingExportContent = null;
          Toast.makeText(MainActivity.this,
            "No se encontró una aplicación para guardar el archivo.", Toast.LENGTH_LONG).show();
        }
      });
    }

    @android.webkit.JavascriptInterface
    public String updateReminderSchedule(final String jsonConfig) {
      // Config text is capped at 4096 characters, and it is parsed and reserialized before saving,
      // so only well-formed JSON is stored.
      if (jsonConfig == null || jsonConfig.length() > 4096) return "invalid";
      try {
        JSONObject config = new JSONObject(jsonConfig);
        ReminderScheduler.saveAndSchedule(MainActivity.this, config.toString());
        // Reminders count as active when any of water, meals or daily is true.
        boolean active = config.optBoolean("water", false) ||
          config.optBoolean("meals", false) || config.optBoolean("daily", false);
        if (active && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
              PackageManager.PERMISSION_GRANTED) {
          // Ask only once, then leave the decision to the system UI.
          SharedPreferences preferences =
            getSharedPreferences(ReminderScheduler.PREFS, MODE_PRIVATE);
          // The flag is written before the dialog is shown, so a dismissed dialog does not lead to
          // a second request.
          if (!preferences.getBoolean("notification-permission-asked", false)) {
            preferences.edit().putBoolean("notification-permission-asked", true).apply();
            runOnUiThread(() -> requestPermissions(
              new String[] { Manifest.permission.POST_NOTIFICATIONS },
              REQUEST_POST_NOTIFICATIONS));
          }
        }
        // The answer reflects the config alone, not whether notification permission is granted.
        return active ? "scheduled" : "disabled";
      } catch (JSONException error) {
        return "invalid";
      }
    }

    @android.webkit.JavascriptInterface
    public boolean notificationsEnabled() {
      return NotificationManagerCompat.from(MainActivity.this).areNotificationsEnabled();
    }

    @android.webkit.JavascriptInterface
    public void openNotificationSettings() {
      runOnUiThread(() -> {
        Intent intent;
        // From O on the per-app notification screen is opened; older versions fall back to the app
        // details screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
        } else {
          intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + getPackageName()));
        }
        try { startActivity(intent); }
        catch (ActivityNotFoundException ex) {
          Toast.makeText(MainActivity.this,
            "Abre los ajustes de NutriDía para permitir las notificaciones.", Toast.LENGTH_LONG).show();
        }
      });
    }
  }
}
