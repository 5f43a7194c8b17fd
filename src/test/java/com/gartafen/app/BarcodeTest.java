/*
 * Exercises both barcode paths through the bridge: scanBarcode launches the capture activity and
 * relays its result to the page as a gartafen-barcode-result event, and readBarcodePhoto decodes a
 * data URL with BarcodePhotoReader. Scanner results are faked by handing a result intent to the
 * activity, and the capture screen's buttons are tested on their own activity.
 */
package com.gartafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {
    private final AppHarness app = new AppHarness();

    /**
     * Returns the intent the activity started for a result, so the test can later answer exactly
     * that request.
     */
    private Intent scan(String id) throws Exception {
        app.call("scanBarcode", id);
        return shadowOf(app.activity).getNextStartedActivityForResult().intent;
    }

    private JSONObject scanned(Intent scanner, int resultCode, String code, String id) throws Exception {
        // Extras named the way the scanner reports a code and its format; the format is always
        // EAN_13 here.
        Intent result = new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "EAN_13");
        shadowOf(app.activity).receiveResult(scanner, resultCode, result);
        return app.event("gartafen-barcode-result", id);
    }

    @Test
    public void scannedCodeReachesThePage() throws Exception {
        Intent scanner = scan("scan-1");
        assertEquals(BarcodeCaptureActivity.class.getName(), scanner.getComponent().getClassName());
        // The formats travel as one comma-separated extra, the same four formats
        // BarcodePhotoReader accepts.
        assertEquals("EAN_13,EAN_8,UPC_A,UPC_E", scanner.getStringExtra("SCAN_FORMATS"));
        JSONObject detail = scanned(scanner, Activity.RESULT_OK, "8410000810004", "scan-1");
        assertEquals("8410000810004", detail.getString("code"));
        assertEquals("EAN_13", detail.getString("format"));
        assertFalse(detail.getBoolean("cancelled"));
    }

    @Test
    public void secondScanIsRefusedAndCancelIsReported() throws Exception {
        Intent scanner = scan("scan-2");
        // While scan-2 is still open, scan-3 is answered at once with an error tagged with its own
        // id, and scan-2 stays pending until its cancel arrives.
        app.call("scanBarcode", "scan-3");
        assertEquals("Hay un escaneo en curso.", app.event("gartafen-barcode-result", "scan-3").getString("error"));
        assertTrue(scanned(scanner, Activity.RESULT_CANCELED, null, "scan-2").getBoolean("cancelled"));
    }

    @Test
    public void codeThatIsNotEightToFourteenDigitsIsNotForwarded() throws Exception {
        // Contains letters, so the page still gets an event for scan-4, but without code or
        // format.
        JSONObject detail = scanned(scan("scan-4"), Activity.RESULT_OK, "ABC1234567", "scan-4");
        assertFalse(detail.has("code"));
        assertFalse(detail.has("format"));
    }

    @Test
    public void scannerScreenSwitchesTheTorchAndCancels() {
        Activity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class,
            new Intent(app.activity, BarcodeCaptureActivity.class)).setup().get();
        ViewGroup content = scanner.findViewById(android.R.id.content);
        // The button bar is the last child of the content view, with cancel first and the torch
        // toggle second.
        ViewGroup bar = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        Button cancel = (Button) bar.getChildAt(0);
        Button torch = (Button) bar.getChildAt(1);
        assertEquals("Encender luz", torch.getText().toString());
        // Each click flips the label between on and off, so two clicks bring it back to the start.
        torch.performClick();
        assertEquals("Apagar luz", torch.getText().toString());
        torch.performClick();
        assertEquals("Encender luz", torch.getText().toString());
        cancel.performClick();
        assertTrue(scanner.isFinishing());
        // Cancel finishes the screen with RESULT_CANCELED, which the main activity reports to the
        // page as cancelled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
    }

    @Test
    public void barcodeIsReadFromAPhoto() throws Exception {
        // The bitmap is sized from the returned matrix, because the writer may make it wider than
        // asked to fit every module.
        BitMatrix matrix = new EAN13Writer().encode("5901234123457", BarcodeFormat.EAN_13, 600, 300);
        Bitmap photo = AppHarness.solid(Color.WHITE, matrix.getWidth(), matrix.getHeight());
        for (int y = 0; y < matrix.getHeight(); y++) {
            // Black for each set module on a white background gives a clean synthetic barcode.
            for (int x = 0; x < matrix.getWidth(); x++) if (matrix.get(x, y)) photo.setPixel(x, y, Color.BLACK);
        }
        app.call("readBarcodePhoto", AppHarness.dataUrl(photo), "photo-1");
        JSONObject detail = app.event("gartafen-barcode-result", "photo-1");
        assertEquals("5901234123457", detail.getString("code"));
        assertEquals("EAN_13", detail.getString("format"));
    }

    @Test
    public void photoWithoutACodeSendsTheReadersMessage() throws Exception {
        // A plain white JPEG decodes as an image but holds no bars, so the reader's "not found"
        // message reaches the page.
        app.call("readBarcodePhoto", AppHarness.dataUrl(AppHarness.solid(Color.WHITE, 300, 200)), "photo-2");
        assertTrue(app.event("gartafen-barcode-result", "photo-2").getString("error")
            .startsWith("No se encontró un código de barras"));
        // "texto" is not an image data URL, so it fails the first check in
        // BarcodePhotoReader.read.
        app.call("readBarcodePhoto", "texto", "photo-3");
        assertEquals("Elige una foto válida de tamaño moderado.",
            app.event("gartafen-barcode-result", "photo-3").getString("error"));
    }
}
