/*
 * Shows the inherited barcode scanner screen with a bar of two buttons pinned to its bottom. One
 * button cancels with RESULT_CANCELED. The other toggles the camera torch on the scanner view,
 * which is captured while the base class builds its content.
 */
package com.gartafen.app;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class BarcodeCaptureActivity extends CaptureActivity {
    /**
     * Set in initializeContent, which runs during super.onCreate, so it is non-null by the time
     * either button can be tapped.
     */
    private DecoratedBarcodeView barcodeView;
    /**
     * Tracks the torch state locally, starting off; the flash button's label is derived from it
     * after each toggle.
     */
    private boolean torch;

    @Override
    protected DecoratedBarcodeView initializeContent() {
        barcodeView = super.initializeContent();
        return barcodeView;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(0xff6648dc);

        LinearLayout content = new LinearLayout(this);
        // Padding and the bottom margin below are raw pixels, not density-scaled values.
        content.setPadding(18, 24, 18, 16);
        content.setBackgroundColor(0xcc332044);

        Button cancel = new Button(this);
        cancel.setText("Cancelar");
        cancel.setOnClickListener(ignored -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        Button flash = new Button(this);
        flash.setText("Encender luz");
        flash.setOnClickListener(ignored -> {
            torch = !torch;
            if (torch) barcodeView.setTorchOn();
            else barcodeView.setTorchOff();
            flash.setText(torch ? "Apagar luz" : "Encender luz");
        });

        // Zero width with weight 1 splits the bar into two equal halves.
        content.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        content.addView(flash, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Controls bar pinned over the bottom of the scanner view
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
        );
        params.bottomMargin = 36;
        // addContentView layers the bar on top of the layout the base class already set, instead
        // of replacing it.
        addContentView(content, params);
    }
}
