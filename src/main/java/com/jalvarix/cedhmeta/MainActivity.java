package com.jalvarix.cedhmeta;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.StatFs;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.mlkit.vision.text.Text;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements LifecycleOwner directly: getLifecycle returns a registry that each activity callback
 * below moves forward by hand, so its state only tracks those callbacks.
 */
public class MainActivity extends Activity implements androidx.lifecycle.LifecycleOwner {

    private WebView webView;
    /**
     * Matched in onActivityResult to pick out results from the WebView file chooser.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 1001;
    /**
     * The file chooser callback waiting for an answer; at most one is held, and it is cleared once
     * answered.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private LiveScan liveScan;
    private String pendingLiveMode;
    /**
     * Matched in onRequestPermissionsResult; results for any other code are ignored there.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 1003;

    // Lifecycle driven by hand from the activity callbacks below.
    private final androidx.lifecycle.LifecycleRegistry lifecycleRegistry =
            new androidx.lifecycle.LifecycleRegistry(this);

    @Override
    public androidx.lifecycle.Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dispatched after super.onCreate, so the registry reaches CREATED before the WebView and
        // scanner are built.
        lifecycleRegistry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_CREATE);

        webView = new WebView(this);
        setContentView(webView);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);

        // Both bridges are added before the first loadUrl or restoreState, so they are already in
        // place on the first page load.
        webView.addJavascriptInterface(new PackBridge(this), "PackBridge");
        webView.addJavascriptInterface(new ScanBridge(this, webView), "ScanBridge");
        // One scanner serves the whole activity; the lifecycle callbacks and the ScanBridge
        // forwarding methods all reach it through this field.
        liveScan = new LiveScan(this, webView);

        webView.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Give the page the base URL it needs to find the image pack.
                view.evaluateJavascript(
                    "window.PACK_BASE = '" + PackBridge.packBaseUrl(MainActivity.this) + "';", null);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView wv, ValueCallback<Uri[]> cb, FileChooserParams fp) {
                // A chooser that is still waiting gets null first, which the WebView reads as
                // cancelled, before the new callback takes its place.
                if (filePathCallback != null) filePathCallback.onReceiveValue(null);
                filePathCallback = cb;
                // Any openable document of any MIME type; onActivityResult passes back only the
                // single URI from getData.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                try {
                    startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE);
                    return true;
                } catch (Exception e) {
                    filePathCallback = null;
                    return false;
                }
            }
        });

        // A saved bundle restores the WebView's history and page; otherwise the bundled index.html
        // is loaded fresh.
        if (savedInstanceState != null) {
            // Restore the page exactly where the user was.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl("file:///android_asset/index.html");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            // A result with no pending callback, e.g. one already answered, is ignored.
            if (filePathCallback == null) return;
            Uri[] results = null;
            // Cancel, no data or a multi-select with no getData all deliver null, which the
            // WebView treats as a cancelled choice.
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                results = new Uri[]{ data.getData() };
            }
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate.
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleRegistry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleRegistry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_RESUME);
        // The scanner resumes after the registry has reached RESUMED.
        if (liveScan != null) liveScan.onResume();
    }

    @Override
    protected void onPause() {
        // The scanner pauses before ON_PAUSE and super.onPause, the reverse of the order in
        // onResume.
        if (liveScan != null) liveScan.onPause();
        lifecycleRegistry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycleRegistry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes the live scanner first, then page history, then exit.
        if (liveScan != null && liveScan.isOpen()) { liveScan.close(); return; }
        if (webView.canGoBack()) webView.goBack(); else super.onBackPressed();
    }

    /**
     * Called on the UI thread from ScanBridge. With permission it opens the scanner at once;
     * without it, it asks (after a rationale dialog when Android advises one), and
     * onRequestPermissionsResult opens the scanner when the user allows it.
     */
    public void openLiveScan(String mode) {
        pendingLiveMode = mode;
        Toast.makeText(this, "Opening camera…", Toast.LENGTH_SHORT).show();

        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // Already allowed - start the scanner directly, never call requestPermissions().
            if (liveScan == null) {
                Toast.makeText(this, "Scanner unavailable — restart the app.", Toast.LENGTH_LONG).show();
                return;
            }
            // Throwable is caught so any failure while opening the scanner shows a toast and
            // leaves the activity running.
            try {
                liveScan.open();
            } catch (Throwable t) {
                Toast.makeText(this, "Scanner failed to open.", Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Not granted yet - explain first when Android suggests it, otherwise ask directly.
        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            new AlertDialog.Builder(this)
                .setTitle("Camera for card scanning")
                .setMessage("Point the camera at a card and the app reads its name, set, and foil on the spot. Frames are processed on this phone and never saved anywhere.")
                .setPositiveButton("Allow camera", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
                    }
                })
                .setNegativeButton("Not now", null)
                .show();
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * These four forward to the scanner and do nothing when it is null; ScanBridge calls them
     * straight from its bridge methods, not through runOnUiThread.
     */
    public void closeLiveScan() { if (liveScan != null) liveScan.close(); }
    public void liveScanStatus(String s) { if (liveScan != null) liveScan.setStatus(s); }
    public void liveScanLock(String j) { if (liveScan != null) liveScan.setLock(j); }
    public void liveScanDiag(String s) { if (liveScan != null) liveScan.setDiag(s); }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != CAMERA_PERMISSION_REQUEST_CODE) return;

        // An empty grantResults, which a cancelled request can produce, counts as a refusal.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            if (liveScan == null) {
                Toast.makeText(this, "Scanner unavailable — restart the app.", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                Toast.makeText(this, "Permission granted, starting camera…", Toast.LENGTH_SHORT).show();
                liveScan.open();
            } catch (Throwable t) {
                Toast.makeText(this, "Scanner failed to open.", Toast.LENGTH_LONG).show();
            }
        } else {
            // No rationale after a refusal means the prompt won't show again: point to Settings.
            if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                new AlertDialog.Builder(this)
                    .setTitle("Camera permission is off")
                    .setMessage("Scanning needs the camera. You can turn it on in the app settings.")
                    .setPositiveButton("Open settings", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // A package: URI opens this app's own details page in system settings.
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
            } else {
                // The rationale is still offered, so the system prompt can show again next time; a
                // toast is enough here.
                Toast.makeText(this, "Camera permission is needed to scan cards.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Exposes live-scan control to the page via window.ScanBridge.
    public class ScanBridge {
        /**
         * Each bridge method casts this to MainActivity, so the bridge must be built with a
         * MainActivity.
         */
        private final Activity activity;
        private final WebView view;
        public ScanBridge(Activity a, WebView v) { activity = a; view = v; }

        @android.webkit.JavascriptInterface
        public void openLiveScan(final String mode) {
            // JavascriptInterface methods run on a WebView background thread, so opening is posted
            // to the UI thread, where the toasts, dialogs and permission request must run.
            activity.runOnUiThread(new Runnable() { public void run() {
                ((MainActivity) activity).openLiveScan(mode);
            }});
        }
        @android.webkit.JavascriptInterface
        public void closeLiveScan() { ((MainActivity) activity).closeLiveScan(); }

        @android.webkit.JavascriptInterface
        public void liveStatus(final String text) {
            ((MainActivity) activity).liveScanStatus(text);
        }

        @android.webkit.JavascriptInterface
        public void liveLock(final String json) {
            ((MainActivity) activity).liveScanLock(json);
        }

        @android.webkit.JavascriptInterface
        public void liveDiag(final String json) {
            ((MainActivity) activity).liveScanDiag(json);
        }

        // Flattens every line of an ML Kit Text result, across all blocks, into
        // {text, box:[l,t,r,b]} objects (box is null when ML Kit gives none).
        static List<JSONObject> linesToJson(Text text) throws Exception {
            // Lines come out in ML Kit's block order and then line order; a Text with no blocks
            // gives an empty list.
            List<JSONObject> out = new ArrayList<>();
            for (Text.TextBlock block : text.getTextBlocks()) {
                for (Text.Line line : block.getLines()) {
                    JSONObject jo = new JSONObject();
                    jo.put("text", line.getText());
                    Rect b = line.getBoundingBox();
                    if (b != null) {
                        JSONArray ba = new JSONArray();
                        // Coordinates are the pixel edges ML Kit reports for the line, in left,
                        // top, right, bottom order.
                        ba.put(b.left); ba.put(b.top); ba.put(b.right); ba.put(b.bottom);
                        jo.put("box", ba);
                    } else {
                        jo.put("box", JSONObject.NULL);
                    }
                    out.add(jo);
                }
            }
            return out;
        }

        // Foil signal over the central band of the frame (x 20-80%, y 15-70%), sampled
        // every 4px. Returns {share of horizontally adjacent saturated pixel pairs whose
        // hue jumps by more than 60 degrees, share of near-white pixels}. Both are ratios,
        // so neither depends on the frame's resolution.
        static double[] rainbowScores(Bitmap b) {
            int w = b.getWidth(), h = b.getHeight();
            // For a 1000x800 frame the band is x 200..800 and y 120..560; at step 4 that gives 150
            // columns by 110 rows, so 16500 band pixels and 149 x 110 = 16390 pairs.
            int left = (int)(w * 0.20), right = (int)(w * 0.80);
            int top = (int)(h * 0.15), bottom = (int)(h * 0.70);
            long pairs = 0, jumps = 0;
            long bandPixels = 0, brightPixels = 0;
            // HSV buffers reused across every pixel instead of allocated per pixel.
            float[] hsvA = new float[3], hsvB = new float[3];
            int step = 4;
            for (int y = top; y < bottom; y += step) {
                for (int x = left; x < right; x += step) {
                    int pA = b.getPixel(x, y);
                    Color.RGBToHSV(Color.red(pA), Color.green(pA), Color.blue(pA), hsvA);
                    bandPixels++;
                    // Near-white: bright and desaturated.
                    if (hsvA[1] < 0.15f && hsvA[2] > 0.85f) brightPixels++;
                    // The last sampled column of each row has no right neighbour inside the band,
                    // so it adds a pixel but no pair.
                    if (x + step < right) {
                        int pB = b.getPixel(x + step, y);
                        Color.RGBToHSV(Color.red(pB), Color.green(pB), Color.blue(pB), hsvB);
                        pairs++;
                        // Hue is only meaningful when both pixels are saturated and not dark;
                        // dark or grey pixels give near-random hue values.
                        if (hsvA[1] > 0.35f && hsvB[1] > 0.35f && hsvA[2] > 0.25f && hsvB[2] > 0.25f) {
                            float dh = Math.abs(hsvA[0] - hsvB[0]);
                            // Hue wraps at 360, so the shorter way round the circle is used: 350
                            // and 10 give a raw 340, taken as 20, which is no jump.
                            if (dh > 180f) dh = 360f - dh;
                            if (dh > 60f) jumps++;
                        }
                    }
                }
            }
            // The zero checks cover very small bitmaps, e.g. width 1 gives left = right = 0 and no
            // samples.
            return new double[]{
                pairs > 0 ? (double)jumps / pairs : 0,
                bandPixels > 0 ? (double)brightPixels / bandPixels : 0
            };
        }
    }

    /**
     * All download state is static, so every PackBridge instance (one per onCreate) and the single
     * worker thread share one download and one set of counters.
     */
    public static class PackBridge {
        private static final String PACK_URL =
            "https://downloads.example/image-pack.zip";
        private static final String EXPECTED_SHA256 =
            "35364c46fb0b6591feb543a405f33b08b92f12c54966d45411e0ca44f2dc077f";
        /**
         * The exact byte length the temporary zip must reach; it drives the space check, whether
         * to download, the completeness check and the fallback for an unknown Content-Length.
         */
        private static final long EXPECTED_ZIP_SIZE = 399441945L;
        /**
         * Unpacking counts as successful only when exactly this many distinct picture ids are on
         * record.
         */
        private static final int TOTAL_IMAGES = 38651;
        // Sent with every pack request.
        private static final String USER_AGENT = "MTGLibrary/1.6";
        /**
         * Fixed 50 MiB of headroom added to every free-space check.
         */
        private static final long FLOOR_BYTES = 50L * 1024 * 1024;
        // Free-space allowance per picture still to unpack.
        private static final long BYTES_PER_REMAINING = 11L * 1024;

        /**
         * Null until ensureInit runs, then "idle", "downloading", "complete", "error" or
         * "cancelled"; volatile because the worker thread writes it and bridge calls read it.
         */
        private static volatile String state = null;
        private static volatile int downloaded = 0;
        private static volatile long bytesSaved = 0;
        private static volatile String message = "";
        /**
         * Polled by the worker between copy buffers and zip entries; startDownload resets it
         * before each run.
         */
        private static volatile boolean cancelRequested = false;
        private static volatile Thread worker = null;
        // Live byte progress across both pack stages, for the download card.
        private static volatile String phase = "";          // "download" | "unzip" | ""
        private static volatile long zipBytes = 0;
        private static volatile long zipTotal = EXPECTED_ZIP_SIZE;
        /**
         * Once set, it stays for the life of the process and is read at the start of each download
         * attempt.
         */
        private static volatile String packUrlOverride = null;

        private final Context appContext;

        public PackBridge(Context ctx) {
            // Only the application context is kept, since the bridge and its static state outlive
            // the activity.
            appContext = ctx.getApplicationContext();
            ensureInit();
        }

        // Where the pack's pictures live on THIS phone (for window.PACK_BASE).
        static String packBaseUrl(Context ctx) {
            // Pictures are stored flat in this directory as id + ".webp", and the trailing slash
            // marks it as a directory.
            return "file://" + ctx.getFilesDir().getAbsolutePath() + "/pack/";
        }

        private File packDir() {
            File d = new File(appContext.getFilesDir(), "pack");
            // The directory is created on first use; mkdirs' result is not checked, and later
            // writes fail if it could not be made.
            if (!d.exists()) d.mkdirs();
            return d;
        }

        // Resume/verification truth is the per-file progress index, not the
        // bulk zip: ids listed in progress.txt whose .webp file exists.
        private Set<String> readProgress(File dir) {
            Set<String> done = new HashSet<String>();
            File idx = new File(dir, "progress.txt");
            if (!idx.exists()) return done;
            try {
                // One id per line: lines are trimmed, blank ones skipped, repeats merged by the
                // set, and on a read error the ids read so far are kept.
                BufferedReader br = new BufferedReader(new FileReader(idx));
                String line;
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    if (!line.isEmpty() && new File(dir, line + ".webp").exists()) {
                        done.add(line);
                    }
                }
                br.close();
            } catch (Exception ignored) {}
            return done;
        }

        /**
         * Runs its body once per process, rebuilding counters from disk. A partial pack comes back
         * as "idle" with its counts and partial zip bytes in place; only the .complete marker
         * makes it "complete".
         */
        private synchronized void ensureInit() {
            if (state != null) return;
            File dir = packDir();
            File complete = new File(dir, ".complete");
            Set<String> ids = readProgress(dir);
            long size = 0;
            for (String id : ids) size += new File(dir, id + ".webp").length();
            downloaded = ids.size();
            bytesSaved = size;
            // Surface any partial bulk download's byte progress.
            File zip = new File(appContext.getFilesDir(), "pack.zip.tmp");
            if (zip.exists()) {
                zipBytes = zip.length();
                zipTotal = EXPECTED_ZIP_SIZE;
            }
            if (complete.exists()) state = "complete";
            else state = "idle";
        }

        @android.webkit.JavascriptInterface
        public String getPackBase() { return packBaseUrl(appContext); }

        @android.webkit.JavascriptInterface
        public void shareCard(String name, String setName, String set) {
            try {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_SUBJECT, name);
                i.putExtra(Intent.EXTRA_TEXT, setName + "\n" + set);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Started from the application context, so the chooser itself needs NEW_TASK.
                appContext.startActivity(Intent.createChooser(i, "Share card")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception ignored) {}
        }

        @android.webkit.JavascriptInterface
        public boolean isPackInstalled() {
            ensureInit();
            // Needs both the in-memory state and the marker on disk, so deleting the marker makes
            // this false even while state still reads complete.
            return "complete".equals(state) && new File(packDir(), ".complete").exists();
        }

        @android.webkit.JavascriptInterface
        public String getStatus() {
            // The JSON keys are state, downloaded, total, bytes, message, phase, zipBytes and
            // zipTotal, and the fallback string keeps the same keys.
            ensureInit();
            try {
                JSONObject o = new JSONObject();
                o.put("state", state);
                o.put("downloaded", downloaded);
                o.put("total", TOTAL_IMAGES);
                // While downloading, report zip bytes; otherwise on-disk pack bytes.
                o.put("bytes", "download".equals(phase) ? zipBytes : bytesSaved);
                o.put("message", message);
                o.put("phase", phase);
                o.put("zipBytes", zipBytes);
                o.put("zipTotal", zipTotal);
                return o.toString();
            } catch (Exception e) {
                // Hand-written fallback for when the JSON object cannot be built.
                return "{\"state\":\"error\",\"downloaded\":0,\"total\":" + TOTAL_IMAGES + ","
                     + "\"bytes\":0,\"message\":\"status error\",\"phase\":\"\","
                     + "\"zipBytes\":0,\"zipTotal\":" + EXPECTED_ZIP_SIZE + "}";
            }
        }

        @android.webkit.JavascriptInterface
        public void startDownload() {
            ensureInit();
            synchronized (PackBridge.class) {
                // The check and the thread start share the class lock, so two quick calls cannot
                // start two workers; idle, error and cancelled all allow a new run.
                if ("downloading".equals(state)) return;
                if ("complete".equals(state)) return;
                cancelRequested = false;
                state = "downloading";
                message = "";
                worker = new Thread(new ZipTask());
                worker.start();
            }
        }

        @android.webkit.JavascriptInterface
        public void cancelDownload() { cancelRequested = true; }

        // Optionally overrides the pack URL, then starts the normal download.
        @android.webkit.JavascriptInterface
        public void startZipDownload(String url) {
            // A null or blank URL keeps any earlier override, or else the built-in URL.
            if (url != null && !url.trim().isEmpty()) packUrlOverride = url.trim();
            startDownload();
        }

        private class ZipTask implements Runnable {
            public void run() {
                try {
                    File dir = packDir();
                    File tmpZip = new File(appContext.getFilesDir(), "pack.zip.tmp");

                    // Progress is rebuilt from disk on each run, so a retry counts pictures
                    // unpacked by earlier runs.
                    Set<String> done = readProgress(dir);
                    downloaded = done.size();
                    long size = 0;
                    for (String id : done) size += new File(dir, id + ".webp").length();
                    bytesSaved = size;
                    if (tmpZip.exists()) {
                        zipBytes = tmpZip.length();
                        zipTotal = EXPECTED_ZIP_SIZE;
                    }

                    // Space gate: the rest of the zip, the pictures still to
                    // unpack and a fixed floor must all fit at once.
                    int remaining = TOTAL_IMAGES - done.size();
                    // For a fresh start with no zip and no pictures: 52428800 + 399441945 + 11264
                    // x 38651 = 887235609 bytes, shown as 846 MB. Once the zip is complete, its
                    // term drops out.
                    long needed = FLOOR_BYTES
                        + (tmpZip.exists() && tmpZip.length() >= EXPECTED_ZIP_SIZE
                           ? 0 : EXPECTED_ZIP_SIZE - (tmpZip.exists() ? tmpZip.length() : 0))
                        + BYTES_PER_REMAINING * remaining;
                    // The temporary zip and the pack directory both sit in the files directory, so
                    // one StatFs covers both.
                    StatFs sf = new StatFs(dir.getAbsolutePath());
                    long avail = sf.getAvailableBytes();
                    if (avail < needed) {
                        state = "error";
                        message = "Not enough free space: need about "
                            + (needed / (1024 * 1024)) + " MB more, have "
                            + (avail / (1024 * 1024)) + " MB free.";
                        return;
                    }

                    // Stage 1 — resumable zip download (HTTP Range).
                    phase = "download";
                    // A zip already at the exact length skips the network and goes straight to
                    // verification and unpacking.
                    if (!tmpZip.exists() || tmpZip.length() != EXPECTED_ZIP_SIZE) {
                        downloadZip(tmpZip);
                        // A cancelled download keeps its partial zip, so the next start sends a
                        // Range request from where it stopped.
                        if (cancelRequested) { state = "cancelled"; phase = ""; return; }
                    }
                    zipBytes = tmpZip.length();
                    zipTotal = EXPECTED_ZIP_SIZE;

                    // A short file, e.g. from a dropped connection, is kept for resuming; only the
                    // hash check below deletes it.
                    if (tmpZip.length() != EXPECTED_ZIP_SIZE) {
                        state = "error";
                        message = "Download incomplete ("
                            + (tmpZip.length() / (1024 * 1024)) + " MB of 381 MB). Tap Download to resume.";
                        phase = "";
                        return;
                    }
                    // A zip of the right length but the wrong hash is deleted, so the next run
                    // downloads from byte zero.
                    if (!shaMatches(tmpZip)) {
                        tmpZip.delete();
                        zipBytes = 0;
                        state = "error";
                        message = "Pack file failed verification. Tap Download to try again.";
                        phase = "";
                        return;
                    }

                    // Stage 2 — unzip pictures, recording each id in the
                    // progress index (fsync-free append: a torn tail line just
                    // re-extracts one file on resume, and readProgress only
                    // trusts ids whose .webp exists).
                    phase = "unzip";
                    // Opened in append mode so ids from earlier runs stay on record.
                    FileOutputStream prog = new FileOutputStream(new File(dir, "progress.txt"), true);
                    ZipInputStream zin = new ZipInputStream(new FileInputStream(tmpZip));
                    ZipEntry ze;
                    while ((ze = zin.getNextEntry()) != null) {
                        if (cancelRequested) break;
                        String name = ze.getName();
                        int slash = name.lastIndexOf('/');
                        // Only the last path segment counts, so every picture lands directly in
                        // the pack directory; directory entries end in "/", give an empty name and
                        // are skipped.
                        if (slash >= 0) name = name.substring(slash + 1);
                        if (!name.endsWith(".webp")) { zin.closeEntry(); continue; }
                        String id = name.substring(0, name.length() - ".webp".length());
                        File out = new File(dir, name);
                        // Pictures already on record with their file present are skipped, which is
                        // how an interrupted unpack resumes.
                        if (done.contains(id) && out.exists()) { zin.closeEntry(); continue; }
                        // Overwrites any half-written file from an interrupted run, since its id
                        // was never logged.
                        FileOutputStream fos = new FileOutputStream(out);
                        byte[] buf = new byte[32768];
                        int n;
                        while ((n = zin.read(buf)) != -1) fos.write(buf, 0, n);
                        fos.close(); zin.closeEntry();
                        done.add(id);
                        downloaded = done.size();
                        bytesSaved += out.length();
                        // The id is logged only after its file is fully written and closed.
                        prog.write((id + "\n").getBytes("UTF-8"));
                        prog.flush();
                    }
                    zin.close(); prog.close();

                    if (cancelRequested) { state = "cancelled"; phase = ""; return; }
                    // Counts distinct ids across all runs, so missing pictures or repeated names
                    // in the zip end in an error rather than "complete".
                    if (downloaded != TOTAL_IMAGES) {
                        state = "error";
                        message = "Unpack finished with " + downloaded + " of "
                            + TOTAL_IMAGES + " pictures. Tap Download to retry.";
                        phase = "";
                        return;
                    }
                    // The marker is created only after every check passes; ensureInit and
                    // isPackInstalled both treat it as installed.
                    new FileOutputStream(new File(dir, ".complete")).close();
                    tmpZip.delete();
                    state = "complete";
                    message = "";
                    phase = "";
                } catch (Exception e) {
                    state = "error";
                    String m = e.getMessage();
                    message = (m == null || m.isEmpty()) ? "Download failed." : m;
                    phase = "";
                }
            }

            // Resumable zip download: Range from the current zip length,
            // redirects followed by hand, User-Agent on every request.
            private void downloadZip(File tmpZip) throws Exception {
                // A file longer than the expected size cannot be a prefix of the pack, so it is
                // discarded.
                long existing = tmpZip.exists() ? tmpZip.length() : 0;
                if (existing > EXPECTED_ZIP_SIZE) { tmpZip.delete(); existing = 0; }
                // A second attempt happens only after the server ignored a Range request; each
                // attempt starts from the source URL with the hop count reset.
                for (int attempt = 0; attempt < 2; attempt++) {
                    String src = packUrlOverride != null ? packUrlOverride : PACK_URL;
                    int hops = 0;
                    while (true) {
                        HttpURLConnection conn =
                            (HttpURLConnection) new URL(src).openConnection();
                        // Redirects are followed by hand: each hop opens a fresh connection with
                        // the same User-Agent and Range headers, and hops between http and https
                        // are followed, which HttpURLConnection's automatic following does not do.
                        conn.setInstanceFollowRedirects(false);
                        conn.setRequestProperty("User-Agent", USER_AGENT);
                        conn.setConnectTimeout(15000);
                        conn.setReadTimeout(30000);
                        if (existing > 0) conn.setRequestProperty("Range", "bytes=" + existing + "-");
                        int code = conn.getResponseCode();
                        if (code == HttpURLConnection.HTTP_MOVED_PERM
                            || code == HttpURLConnection.HTTP_MOVED_TEMP
                            || code == HttpURLConnection.HTTP_SEE_OTHER
                            || code == 307 || code == 308) {
                            String loc = conn.getHeaderField("Location");
                            conn.disconnect();
                            if (loc == null || ++hops > 5) throw new IOException("Too many redirects.");
                            // A relative Location is resolved against the current URL; five
                            // redirects are followed, and the sixth throws.
                            src = new URL(new URL(src), loc).toString();
                            continue;
                        }
                        if (existing > 0 && code == HttpURLConnection.HTTP_OK) {
                            // The server ignored our Range header. Drop the
                            // partial zip and retry once rather than appending
                            // a full file onto a partial.
                            conn.disconnect();
                            tmpZip.delete();
                            existing = 0;
                            break;
                        }
                        // Anything else, e.g. 404 or 416, fails the run with the HTTP code in the
                        // message.
                        if (code != HttpURLConnection.HTTP_OK
                            && code != HttpURLConnection.HTTP_PARTIAL) {
                            conn.disconnect();
                            throw new IOException("Pack download failed (HTTP " + code + ").");
                        }
                        // Bytes are appended only when a Range was sent and honoured with 206; any
                        // other success rewrites the file from the start.
                        boolean append = (code == HttpURLConnection.HTTP_PARTIAL) && existing > 0;
                        long remaining = conn.getContentLengthLong();
                        // E.g. 100 MB on disk plus a 206 body of 200 MB gives zipTotal 300 MB; a
                        // fresh 200 with no Content-Length (-1) falls back to the expected size.
                        zipTotal = append ? existing + remaining
                            : (remaining > 0 ? remaining : EXPECTED_ZIP_SIZE);
                        zipBytes = append ? existing : 0;
                        // The streams and the connection are closed however the copy ends.
                        try (InputStream in = conn.getInputStream();
                             FileOutputStream fos = new FileOutputStream(tmpZip, append)) {
                            byte[] buf = new byte[32768];
                            int n;
                            while ((n = in.read(buf)) != -1) {
                                // A cancel stops mid-copy and keeps the bytes written so far;
                                // run() then sees the flag and reports "cancelled".
                                if (cancelRequested) return;
                                fos.write(buf, 0, n);
                                zipBytes += n;
                            }
                        } finally {
                            conn.disconnect();
                        }
                        // One full response body has been copied; the caller checks the file
                        // length to judge whether it is complete.
                        return;
                    }
                }
                throw new IOException("Pack download failed.");
            }

            /**
             * Streams the whole file through SHA-256 in 64 KiB chunks and compares lowercase hex
             * with the expected digest; the comparison is case-sensitive.
             */
            private boolean shaMatches(File f) throws Exception {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                FileInputStream fis = new FileInputStream(f);
                byte[] buf = new byte[65536];
                int n;
                while ((n = fis.read(buf)) != -1) md.update(buf, 0, n);
                fis.close();
                byte[] digest = md.digest();
                StringBuilder sb = new StringBuilder();
                // A negative byte still gives two hex digits, e.g. -1 gives "ff", so the string is
                // always 64 characters long.
                for (byte b : digest) sb.append(String.format("%02x", b));
                return sb.toString().equals(EXPECTED_SHA256);
            }

        }
    }
}
