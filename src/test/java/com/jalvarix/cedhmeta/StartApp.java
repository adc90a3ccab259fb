/*
 * Runs MainActivity for inspection rather than as a check: nothing is asserted, only printed. It
 * reuses MainActivityTest.page to find the WebView and LiveScanTest.nextFrameScript to wait for
 * the first frame.
 */
package com.jalvarix.cedhmeta;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.webkit.WebView;

import androidx.camera.lifecycle.ProcessCameraProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app with Robolectric as its host: MainActivity is created, started and resumed as a
 * phone does, the page finishes loading, and what the page was given is printed. With the camera
 * pointed at a picture (-Dcedhmeta.camera=FILE), the page's Scan button is pressed, the camera
 * allowed, and the first frame that reaches the page script is printed. README: how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView page = MainActivityTest.page(activity);
        ShadowWebView web = shadowOf(page);
        // The page engine's part: the page has finished loading.
        web.getWebViewClient().onPageFinished(page, web.getLastLoadedUrl());
        System.out.println("Page: " + web.getLastLoadedUrl());
        System.out.println("Bridges: PackBridge=" + web.getJavascriptInterface("PackBridge")
            + ", ScanBridge=" + web.getJavascriptInterface("ScanBridge"));
        System.out.println("Script: " + web.getLastEvaluatedJavascript());

        // Without a picture the stub camera would fail to bind, so the run stops after the page
        // part.
        if (System.getProperty(ProcessCameraProvider.PICTURE_PROPERTY) == null) return;
        // Granted first so that openLiveScan opens the scanner rather than asking.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ((MainActivity.ScanBridge) web.getJavascriptInterface("ScanBridge")).openLiveScan("add");
        System.out.println("Frame: " + LiveScanTest.nextFrameScript(page));
        // Closes the scanner so the camera stops before the run ends.
        activity.closeLiveScan();
    }
}
