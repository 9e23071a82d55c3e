/*
 * Camera barcode reader that returns the first decoded code to its caller. The ZXingScannerView
 * fills the screen, and its camera runs only between onResume and onPause. handleResult puts the
 * text into the "barcodeText" extra with RESULT_OK and finishes.
 */
package ru.galteno.w2w.c_scanner;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Сканер штрихкодов камерой. Прочитанный код возвращается в extra "barcodeText" с RESULT_OK.
 */
public class SimpleBarcodeScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView mScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScannerView = new ZXingScannerView(this);
        setContentView(mScannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handler is set before startCamera, so a code decoded as soon as the preview starts
        // has a receiver.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing the camera on pause lets other screens open it; onResume starts it again.
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        Intent data = new Intent();
        data.putExtra("barcodeText", rawResult.getText());
        setResult(RESULT_OK, data);
        finish();
    }
}
