/*
 * Tests MainActivity's WebView shell under Robolectric: the page load and its two JavaScript
 * bridges, state restore, the file chooser, back handling, and the camera permission flow before
 * the live scanner opens. Its static helpers page, overlay and browse are also used by
 * LiveScanTest, PackBridgeTest and StartApp. They fix the layout those tests rely on: the WebView
 * is the first child of the content view and the scanner overlay is the second.
 */
package com.jalvarix.cedhmeta;

import static android.Manifest.permission.CAMERA;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String PAGE = "file:///android_asset/index.html";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    static WebView page(Activity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static View overlay(Activity a) {
        return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(1);
    }

    /** The page engine's part: the given pages load one after another and finish. */
    static void browse(WebView page, String... urls) {
        // Fires the load callbacks for the current page so the activity's WebViewClient runs its
        // finish step, which evaluates the PACK_BASE script checked below.
        shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        for (String url : urls) {
            page.loadUrl(url);
            // The shadow's loadUrl does not grow the history, so pushing each URL gives goBack
            // something to go back to.
            shadowOf(page).pushEntryToHistory(url);
        }
        // Runs the work the callbacks posted to the main thread.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void startLoadsThePageWithBothBridgesAndKeepsItAcrossARestart() {
        ShadowWebView web = shadowOf(page(activity));
        assertEquals(PAGE, web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("PackBridge") instanceof MainActivity.PackBridge);
        assertTrue(web.getJavascriptInterface("ScanBridge") instanceof MainActivity.ScanBridge);
        browse(page(activity), PAGE, PAGE + "#deck");
        // The script points the page at the pack folder under the app's files directory, the same
        // path PackBridge.getPackBase returns.
        assertEquals("window.PACK_BASE = 'file://" + activity.getFilesDir() + "/pack/';",
            web.getLastEvaluatedJavascript());

        Bundle saved = new Bundle();
        // The bundle receives the WebView's state, and the restarted activity is built from it.
        controller.saveInstanceState(saved);
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        // Restored where the user was, not loaded anew.
        assertEquals(PAGE + "#deck", page(restarted).getUrl());
    }

    @Test
    public void filePickerAnswersEachPageRequestOnce() {
        WebChromeClient chrome = shadowOf(page(activity)).getWebChromeClient();
        List<Uri[]> first = new ArrayList<>(), second = new ArrayList<>(), third = new ArrayList<>();
        // Returning true means the activity took the request and started a GET_CONTENT picker for
        // a result.
        assertTrue(chrome.onShowFileChooser(page(activity), first::add, null));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());

        // A second request answers the pending one with null.
        chrome.onShowFileChooser(page(activity), second::add, null);
        assertEquals(1, first.size());
        assertNull(first.get(0));
        Uri picked = Uri.parse("content://documents/deck.txt");
        // The result answers the request now pending, which is the second one.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, second.get(0));

        chrome.onShowFileChooser(page(activity), third::add, null);
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        // Cancelling gives the callback null, exactly once.
        assertEquals(1, third.size());
        assertNull(third.get(0));
        // The second callback was not called again, so each request is answered exactly once.
        assertEquals(1, second.size());
    }

    @Test
    public void backGoesBackInThePageThenLeaves() {
        // Two history entries, so one goBack is possible.
        browse(page(activity), PAGE, PAGE + "#scan");
        activity.onBackPressed();
        // The first back press goes back in the page instead of leaving.
        assertEquals(1, shadowOf(page(activity)).getGoBackInvocations());
        assertTrue(!activity.isFinishing());
        // With nothing left behind in history, this back press finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cameraPermissionIsAskedForAndItsAnswerFollowed() {
        // Without a granted CAMERA permission, opening the scanner only asks for it.
        activity.openLiveScan("add");
        assertArrayEquals(new String[]{CAMERA},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Robolectric doesn't answer the request itself, so the result is fed in by hand.
        activity.onRequestPermissionsResult(1003, new String[]{CAMERA}, new int[]{PERMISSION_DENIED});
        // A denial with no rationale to show gives the "Camera permission is off" dialog.
        assertEquals("Camera permission is off",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // With a rationale due, a denial gives a toast instead, and the next open shows the
        // rationale dialog rather than asking at once.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        activity.onRequestPermissionsResult(1003, new String[]{CAMERA}, new int[]{PERMISSION_DENIED});
        assertEquals("Camera permission is needed to scan cards.", ShadowToast.getTextOfLatestToast());
        activity.openLiveScan("add");
        assertEquals("Camera for card scanning",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // A grant opens the scanner overlay directly.
        activity.onRequestPermissionsResult(1003, new String[]{CAMERA}, new int[]{PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, overlay(activity).getVisibility());
    }

    @Test
    public void grantedCameraOpensTheScannerAtOnce() {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        activity.openLiveScan("add");
        // With the permission already granted, no request is made and the overlay shows at once.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(View.VISIBLE, overlay(activity).getVisibility());
    }
}
