/*
 * Shows a full-screen camera overlay above the activity's WebView, streams the back camera through
 * CameraX into a TextureView preview and an analysis stream, and sends each recognised frame to
 * the page as JSON. open() builds the overlay once and binds the camera, while close(), the Done
 * button and any failure unbind it, and onPause/onResume follow the activity lifecycle. The open
 * and bound flags and the bindAttempt generation counter are shared by the main thread, the
 * delayed timeout checks and the provider listener, so callbacks from a stale bind do nothing.
 * Each analysed frame becomes an upright bitmap that is scored for foil and glare, read by ML Kit
 * text recognition, and matched against set-symbol templates loaded from an asset, and the result
 * is posted through window.__scanLiveFrame. Progress and errors go to the overlay's status line, a
 * toast and an element in the page.
 */
package com.jalvarix.cedhmeta;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceRequest;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Live camera card scanner.
 *
 * The camera streams on-device; ML Kit reads the card text on each analysed
 * frame and the frame's OCR lines are posted to the page through
 * window.__scanLiveFrame. Tapping Done tears the overlay down and returns to
 * the app.
 */
public class LiveScan {

    private final Activity activity;
    private final WebView view;
    /**
     * Main-thread handler for the delayed lock-label hide, the camera start timeout and the frame
     * watchdog.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread runs the analyzer, so analyze calls never overlap; the busy flag in LiveAnalyzer
     * still gates frames while recognition runs asynchronously.
     */
    private final ExecutorService analyzerExecutor = Executors.newSingleThreadExecutor();

    /**
     * The overlay and its child views are created once by buildOverlayIfNeeded and afterwards only
     * shown or hidden; the setters check for null because they may run before it exists.
     */
    private FrameLayout overlay;
    private TextureView previewView;
    private TextView statusView;
    private TextView diagView;
    private Button doneButton;
    private ImageAnalysis analysisUseCase;
    private Preview previewUseCase;
    private TextView lockView;

    /**
     * Created on the first bind and reused by every later bind.
     */
    private TextRecognizer recognizer;
    private ProcessCameraProvider provider;
    /**
     * open is set by open() and cleared by close() or failOpen; bound is set only after
     * bindToLifecycle returns and is cleared by unbindCamera and failOpen.
     */
    private boolean open = false;
    private boolean bound = false;
    /**
     * Bind generation counter, bumped by every bind and every pause.
     */
    private int bindAttempt = 0;
    /**
     * Written on the analyzer thread for each incoming frame and read by the watchdog on the main
     * thread, hence volatile; it stays 0 until the first frame arrives.
     */
    private volatile long lastFrameMs = 0;

    /**
     * One set-symbol template: a code string and a 128-byte mask holding 1024 bits, one for each
     * cell of the 32×32 grid that cropSymbolMask produces.
     */
    private static class SymbolTemplate {
        final String code;
        final byte[] mask;
        SymbolTemplate(String c, byte[] m) { code = c; mask = m; }
    }
    /**
     * Stays null if the asset is absent or malformed or holds no complete record, which turns
     * symbol matching off.
     */
    private List<SymbolTemplate> symbolTemplates = null;

    public LiveScan(Activity activity, WebView view) {
        this.activity = activity;
        this.view = view;
        // Templates load synchronously in the constructor, before any frame can be analysed.
        loadSymbols();
    }

    private void loadSymbols() {
        try {
            // The whole asset is read into memory first so the parser can index into it freely.
            InputStream is = activity.getAssets().open("symbols.bin");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            is.close();
            byte[] data = bos.toByteArray();
            // Needs the four marker bytes plus a two-byte count; anything shorter or different
            // leaves the templates null.
            if (data.length < 6 || data[0] != 'S' || data[1] != 'Y'
                || data[2] != 'M' || data[3] != '1') return;
            // Big-endian unsigned 16-bit count, so the bytes 0x01 0x2C give 300 records.
            int count = ((data[4] & 0xFF) << 8) | (data[5] & 0xFF);
            List<SymbolTemplate> list = new ArrayList<>();
            int p = 6;
            // Each record is a one-byte code length, that many UTF-8 bytes of code, then 128 mask
            // bytes; with a code length of 3 a record takes 1 + 3 + 128 = 132 bytes.
            for (int i = 0; i < count && p < data.length; i++) {
                int clen = data[p++] & 0xFF;
                int maskAt = p + clen;
                // A truncated record ends parsing, and the records read before it are kept.
                if (maskAt + 128 > data.length) break;
                String code = new String(data, p, clen, "UTF-8");
                byte[] mask = new byte[128];
                System.arraycopy(data, maskAt, mask, 0, 128); p = maskAt + 128;
                list.add(new SymbolTemplate(code, mask));
            }
            // Any exception above, including a read error, skips this assignment, so matching
            // stays off.
            if (!list.isEmpty()) symbolTemplates = list;
        } catch (Exception ignored) {}
    }

    public boolean isOpen() { return open; }

    /** Show the overlay and start the live camera feed. */
    public void open() {
        // open is set on the calling thread before the UI work is queued, so a second call made
        // before the overlay appears returns here.
        if (open) return;
        open = true;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    setProgress("Opening camera overlay…");
                    buildOverlayIfNeeded();
                    overlay.setVisibility(View.VISIBLE);
                    setStatus("Point the camera at a card…");
                    // Clears any lock label still visible from an earlier session.
                    lockView.setVisibility(View.GONE);
                    bindCamera();
                } catch (Throwable t) {
                    // Whatever fails, record WHERE and keep the app alive
                    // instead of killing it.
                    failOpen("overlay", t);
                }
            }
        });
    }

    /** Surface the reason in a toast and in the in-page status line. */
    private void failOpen(String step, Throwable t) {
        // The message names the step and the exception class and message, for example "Camera
        // failed at bind — IllegalStateException: …".
        final String msg = "Camera failed at " + step + " — "
            + (t == null ? "unknown error"
               : t.getClass().getSimpleName() + ": " + t.getMessage());
        // Unbinding first and then clearing both flags lets a later open() start from scratch;
        // bound is forced false even if unbindAll threw.
        try { unbindCamera(); } catch (Throwable ignored) {}
        bound = false;
        open = false;     // release the throttle so a retry is possible
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                // Hiding, toasting and page reporting each get their own try, so one failure does
                // not stop the others.
                try { if (overlay != null) overlay.setVisibility(View.GONE); }
                catch (Throwable ignored) {}
                try { Toast.makeText(activity, msg,
                    Toast.LENGTH_LONG).show(); } catch (Throwable ignored) {}
                reportPageStatus(msg);
            }
        });
    }

    /** Write a diagnostic status line into the page's status row. */
    private void reportPageStatus(final String s) {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    // JSONObject.quote turns the message into a JavaScript string literal with its
                    // quotes escaped; if the page has no scan-add-status element, nothing changes.
                    view.evaluateJavascript(
                        "var s=document.getElementById('scan-add-status');"
                        + "if(s){s.textContent=" + JSONObject.quote(s) + ";}", null);
                } catch (Throwable ignored) {}
            }
        });
    }

    /** Set the overlay status line AND echo it to the page (breadcrumb). */
    private void setProgress(String s) { setStatus(s); reportPageStatus(s); }

    /**
     * Clears open at once so the analyzer-side and watchdog checks stop, then unbinds and hides on
     * the UI thread; the overlay views are kept for the next open().
     */
    public void close() {
        if (!open) return;
        open = false;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                try { unbindCamera(); } catch (Throwable ignored) {}
                try { if (overlay != null) overlay.setVisibility(View.GONE); } catch (Throwable ignored) {}
            }
        });
    }

    /** Pause/resume the camera with the activity lifecycle while the overlay
     *  is up, so the camera isn't held in the background. */
    public void onPause() { activity.runOnUiThread(new Runnable() { @Override public void run() { bindAttempt++; unbindCamera(); } }); }
    /**
     * A pause bumps bindAttempt and unbinds whether or not the overlay is open; a resume rebinds
     * only while it is open, and bindCamera returns early if the camera is still bound.
     */
    public void onResume() {
        if (!open) return;
        activity.runOnUiThread(new Runnable() { @Override public void run() { bindCamera(); } });
    }

    /**
     * Callable from any thread; the text is applied on the UI thread and dropped if the overlay
     * has not been built yet.
     */
    public void setStatus(final String s) {
        activity.runOnUiThread(new Runnable() { @Override public void run() { if (statusView != null) statusView.setText(s); } });
    }

    /** Diagnostic line shown below the status line. */
    public void setDiag(final String s) {
        activity.runOnUiThread(new Runnable() { @Override public void run() { if (diagView != null) diagView.setText(s); } });
    }

    /** Briefly show the lock label in the middle of the overlay. */
    public void setLock(final String s) {
        // Each call cancels the pending hide and posts a new one, so the label stays up for 1.5 s
        // after the latest call, not after the first.
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (lockView == null) return;
                lockView.setText(s);
                lockView.setVisibility(View.VISIBLE);
                mainHandler.removeCallbacks(hideLockRunnable);
                mainHandler.postDelayed(hideLockRunnable, 1500);
            }
        });
    }
    private final Runnable hideLockRunnable = new Runnable() {
        @Override public void run() { if (lockView != null) lockView.setVisibility(View.GONE); }
    };

    // ------------------------------------------------------------------ build

    private void buildOverlayIfNeeded() {
        // Built once; later opens reuse the same view tree.
        if (overlay != null) return;
        Activity a = activity;
        overlay = new FrameLayout(a);
        overlay.setBackgroundColor(0xFF000000);

        // The preview fills the overlay, and the HUD, lock label and Done button are added after
        // it so they draw on top.
        previewView = new TextureView(a);
        overlay.addView(previewView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout hud = new LinearLayout(a);
        hud.setOrientation(LinearLayout.VERTICAL);
        statusView = new TextView(a);
        statusView.setTextColor(0xFFFFFFFF);
        statusView.setTextSize(16);
        statusView.setPadding(24, 24, 24, 24);
        statusView.setBackgroundColor(0xAA000000);
        statusView.setGravity(Gravity.CENTER_HORIZONTAL);
        hud.addView(statusView, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Diagnostics line under the status line.
        diagView = new TextView(a);
        diagView.setTextColor(0xFFFFFFFF);
        diagView.setTextSize(12);
        diagView.setTypeface(Typeface.MONOSPACE);
        diagView.setPadding(24, 12, 24, 12);
        diagView.setBackgroundColor(0xAA000000);
        diagView.setGravity(Gravity.START);
        hud.addView(diagView, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Status and diagnostics stack vertically in a HUD pinned to the top edge.
        overlay.addView(hud, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        lockView = new TextView(a);
        lockView.setTextColor(0xFFFFFFFF);
        lockView.setTextSize(18);
        lockView.setPadding(32, 24, 32, 24);
        lockView.setBackgroundColor(0xAA1A7A2E);
        lockView.setGravity(Gravity.CENTER_HORIZONTAL);
        lockView.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        overlay.addView(lockView, lp);

        doneButton = new Button(a);
        doneButton.setText("Done");
        // Done calls close(), which unbinds and hides but keeps the views.
        doneButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { close(); } });
        FrameLayout.LayoutParams dp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        dp.bottomMargin = 48;
        overlay.addView(doneButton, dp);

        // Added hidden; open() makes it visible only after every child exists.
        overlay.setVisibility(View.GONE);
        // addContentView lays the overlay over the activity's existing content, the WebView
        // included.
        a.addContentView(overlay, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    // ------------------------------------------------------------------ camera

    private void bindCamera() {
        // A repeat call while bound, for example onResume without a pause before it, does nothing.
        if (bound) return;
        try {
            // Any failure from here through recognizer creation goes through failOpen, which also
            // clears open so the user can retry.
            setProgress("Starting camera…");

            // ML Kit continuous session — created once and reused.
            if (recognizer == null) {
                try {
                    recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
                } catch (Throwable t) {
                    failOpen("mlkit-init", t);
                    return;
                }
            }
        } catch (Throwable t) {
            failOpen("camera-init", t);
            return;
        }

        // Generation number for this bind. The timeout, frame watchdog and provider listener
        // compare it with bindAttempt, which onPause also moves on, so checks left over from an
        // earlier bind or from before a pause do nothing.
        final int attempt = ++bindAttempt;
        ListenableFuture<ProcessCameraProvider> future;
        try {
            // The future completes asynchronously; the rest of binding happens in its listener
            // below.
            future = ProcessCameraProvider.getInstance(activity);
        } catch (Throwable t) {
            failOpen("camera-provider", t);
            return;
        }
        // Fail loudly if the camera never comes up.
        mainHandler.postDelayed(new Runnable() {
            @Override public void run() {
                if (open && !bound && attempt == bindAttempt) {
                    failOpen("camera-start-timeout",
                        new RuntimeException("camera did not start in time"));
                }
            }
        }, 8000);

        // Listener runs on the main executor, so binding happens on the main thread.
        future.addListener(new Runnable() {
            @Override public void run() {
                // A failed provider future is reported even if the overlay closed in the meantime,
                // because this runs before the open check.
                try { provider = future.get(); }
                catch (Throwable t) { failOpen("camera-provider", t); return; }
                // A close, a failed start or a pause since this bind leaves nothing to bind or report.
                if (!open || attempt != bindAttempt) return;
                try {
                    // The progress messages around the bind show in the page's status line how far
                    // startup got before any failure.
                    setProgress("Binding camera…");
                    bindUseCases();
                    setProgress("Camera ready — point at a card");
                    // The watchdog is armed only after a bind that did not throw, and it carries
                    // the same generation.
                    armFrameWatchdog(attempt);
                } catch (Throwable t) { failOpen("bind", t); }
            }
        }, ContextCompat.getMainExecutor(activity));
    }

    /** If frames never arrive (some camera HALs start but produce nothing),
     * this shows a clear status instead of a black preview. */
    private void armFrameWatchdog(final int attempt) {
        // Checked once, 8 s after binding: if this bind is still current and no frame arrived in
        // the last 8 s, or ever, since lastFrameMs starts at 0, it warns in the status line and a
        // toast but leaves the camera bound.
        mainHandler.postDelayed(new Runnable() {
            @Override public void run() {
                if (!open || !bound || attempt != bindAttempt) return;
                if (SystemClock.elapsedRealtime() - lastFrameMs > 8000) {
                    setStatus("Camera started but no frames — close and try again.");
                    Toast.makeText(activity,
                        "Camera started but no frames — close and try again.",
                        Toast.LENGTH_LONG).show();
                }
            }
        }, 8000);
    }

    private void bindUseCases() {
        // Needs the provider from the future and an open overlay; otherwise nothing is bound and
        // bound stays false.
        if (provider == null || !open) return;
        // Clearing earlier use cases first lets a rebind after a pause attach fresh Preview and
        // ImageAnalysis instances.
        provider.unbindAll();

        // Full-screen preview into the TextureView.
        previewUseCase = new Preview.Builder().build();
        previewUseCase.setSurfaceProvider(new TextureSurfaceProvider());

        // 1080p gives the recognizer enough pixels on small card text.
        analysisUseCase = new ImageAnalysis.Builder()
            .setTargetResolution(new Size(1920, 1080))
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build();
        analysisUseCase.setAnalyzer(analyzerExecutor, new LiveAnalyzer());

        // Requires the activity to be a LifecycleOwner; otherwise the cast throws and the listener
        // reports the step "bind".
        provider.bindToLifecycle((LifecycleOwner) activity, CameraSelector.DEFAULT_BACK_CAMERA, previewUseCase, analysisUseCase);
        bound = true;

        // Re-apply the aspect-correct matrix once the TextureView is laid out.
        if (previewView != null) previewView.post(new Runnable() { @Override public void run() { updateTransform(); } });
    }

    private void unbindCamera() {
        // bound is cleared before unbindAll, so even if unbindAll throws, a later bindCamera tries
        // again.
        if (!bound) return;
        bound = false;
        try { if (provider != null) provider.unbindAll(); } catch (Throwable ignored) {}
    }

    /** Map the preview buffer onto the view with the correct rotation + center
     * crop so the card stays upright and undistorted. */
    private void updateTransform() {
        if (previewView == null) return;
        int vw = previewView.getWidth(), vh = previewView.getHeight();
        if (vw == 0 || vh == 0) return;
        // The display rotation decides how far to turn the buffer; any value not listed keeps 0
        // degrees.
        int rot = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int deg = 0;
        switch (rot) {
            case Surface.ROTATION_90:  deg = 90; break;
            case Surface.ROTATION_180: deg = 180; break;
            case Surface.ROTATION_270: deg = 270; break;
        }

        // Uses the size from the last surface request, or 1920×1080 before any request has come
        // in.
        Size bufRes = previewResolution != null ? previewResolution : new Size(1920, 1080);
        // At 90 or 270 degrees the buffer's width and height swap on screen.
        float bw = (deg == 90 || deg == 270) ? bufRes.getHeight() : bufRes.getWidth();
        float bh = (deg == 90 || deg == 270) ? bufRes.getWidth()  : bufRes.getHeight();
        // The larger ratio fills the view and crops the overflow; for a 1920×1080 buffer at 90
        // degrees in a 1080×2280 view, bw=1080, bh=1920 and scale = max(1.0, 1.1875) = 1.1875.
        float scale = Math.max(vw / bw, vh / bh);

        Matrix m = new Matrix();
        float cx = vw / 2f, cy = vh / 2f;
        // Rotation and scale both use the view centre as pivot, so the image stays centred after
        // each step.
        m.postRotate(deg, cx, cy);
        m.postScale(scale, scale, cx, cy);
        previewView.setTransform(m);
    }

    /** Provides the CameraX preview surface from our TextureView. */
    private class TextureSurfaceProvider implements Preview.SurfaceProvider {
        /**
         * The request is handled on the UI thread, where the TextureView and its texture are read.
         */
        @Override public void onSurfaceRequested(final SurfaceRequest request) {
            activity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    if (previewView == null) return;
                    final SurfaceTexture st = previewView.getSurfaceTexture();
                    // If the texture already exists the surface is provided now; otherwise the
                    // listener provides it once the TextureView creates one.
                    if (st != null) {
                        provide(request, st);
                    } else {
                        previewView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                            @Override public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) { provide(request, s); }
                            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) {}
                            // Returning true lets the TextureView release the texture itself when
                            // it is destroyed.
                            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture s) { return true; }
                            @Override public void onSurfaceTextureUpdated(SurfaceTexture s) {}
                        });
                    }
                }
            });
        }
        private void provide(SurfaceRequest request, SurfaceTexture st) {
            try {
                Size res = request.getResolution();
                // Stored so updateTransform can compute the scale from the real buffer size.
                previewResolution = res;
                // The texture buffer is sized to the requested resolution so it matches the frames
                // the camera draws.
                st.setDefaultBufferSize(res.getWidth(), res.getHeight());
                final Surface surface = new Surface(st);
                request.provideSurface(surface, ContextCompat.getMainExecutor(activity),
                    new Consumer<SurfaceRequest.Result>() {
                        // Once CameraX reports that it is done with the surface, whatever the
                        // result, the Surface wrapper is released.
                        @Override public void accept(SurfaceRequest.Result r) { surface.release(); }
                    });
            } catch (Throwable t) {
                // Never let a preview quirk kill the app.
                String m = String.valueOf(t.getMessage());
                // An IllegalStateException whose message contains "already" or "cancel" is taken
                // as a request already served or cancelled and stays silent; any other error shows
                // the preview failure.
                boolean servedOrCancelled = (t instanceof IllegalStateException) && (m.contains("already") || m.contains("cancel"));
                if (!servedOrCancelled) {
                    setStatus("Camera preview failed — close and try again.");
                    Toast.makeText(activity,
                        "Camera preview failed — close and try again.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Written by provide() and read by updateTransform; null until the first surface request.
     */
    private Size previewResolution;

    // ----------------------------------------------------------------- analyze

    private void postLive(final String json) {
        // The JSON goes in as a quoted string literal, so the page receives a string to parse
        // rather than an object; exceptions from evaluateJavascript are ignored.
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                try { view.evaluateJavascript("window.__scanLiveFrame(" + JSONObject.quote(json) + ");", null); }
                catch (Exception ignored) {}
            }
        });
    }

    /** Bitmap set-symbol identifier: crop the symbol-shaped ink blob right of
     * the anchor text line, binarize it, and match it against the on-device
     * templates. Returns {code, score} for the best match scoring at least
     * 512 of 1024 bits, or null. */
    private String[] matchSymbol(Bitmap bmp, Text ocr) {
        // With no templates there is no guess, and the OCR result is not even scanned.
        if (symbolTemplates == null || symbolTemplates.isEmpty()) return null;
        Rect anchor = null;
        // The first line containing an em-dash anchors the set row; later ones are ignored.
        for (Text.TextBlock b : ocr.getTextBlocks())
            for (Text.Line ln : b.getLines()) {
                // Lines without a bounding box are skipped in both searches.
                Rect r = ln.getBoundingBox();
                if (r == null) continue;
                if (anchor == null && ln.getText() != null && ln.getText().indexOf('—') >= 0)
                    anchor = r;
            }
        // Without an em-dash line, the second line that has a bounding box, counting through the
        // blocks in order, becomes the anchor.
        if (anchor == null) {
            int idx = 0;
            search: for (Text.TextBlock b : ocr.getTextBlocks())
                for (Text.Line ln : b.getLines()) {
                    Rect r = ln.getBoundingBox();
                    if (r == null) continue;
                    if (idx == 1) { anchor = r; break search; }
                    idx++;
                }
        }
        // With no em-dash line and fewer than two boxed lines there is no anchor.
        if (anchor == null) return null;
        boolean[] glyph = cropSymbolMask(bmp, anchor);
        if (glyph == null) return null;
        // The strict greater-than below keeps the first of tied templates in list order.
        String best = null; int bestS = -1;
        for (SymbolTemplate t : symbolTemplates) {
            int s = 0;
            // Each of the 128 cells packs eight glyph pixels into one byte, first pixel in the top
            // bit, and compares it with one mask byte.
            for (int cell = 0; cell < 128; cell++) {
                int gb = 0;
                for (int b = 0; b < 8; b++)
                    gb = (gb << 1) | (glyph[cell * 8 + b] ? 1 : 0);
                // XOR marks the differing bits, so 8 minus their count is the number of agreeing
                // pixels; the total runs from 0 to 1024.
                s += 8 - Integer.bitCount((gb & 0xFF) ^ (t.mask[cell] & 0xFF));
            }
            if (s > bestS) { bestS = s; best = t.code; }
        }
        // 512 agreeing bits is half the grid; a best of 800 passes and is returned as the score
        // 800/1024 = 0.78125.
        if (best == null || bestS < 512) return null; // minimum score
        // The score travels as text and is parsed back to a double by the caller.
        return new String[]{ best, Double.toString(bestS / 1024.0) };
    }

    /** Returns a 32x32 bitmap mask (true = dark ink) for the symbol-shaped
     * blob in the template window, or null. */
    private static boolean[] cropSymbolMask(Bitmap bmp, Rect anchor) {
        // The anchor box shares the bitmap's coordinates because the caller ran recognition on
        // this same bitmap.
        int W = bmp.getWidth(), H = bmp.getHeight();
        int hgt = anchor.height();
        // Lines under 8 px tall give too small a window.
        if (hgt < 8) return null;
        // template window: 0.15·h gap, 1.5·h side, anchored at the line's right
        int gap = Math.max(2, (int) (hgt * 0.15));
        int side = (int) (hgt * 1.5);
        int x0 = anchor.right + gap, y0 = anchor.top - (int) (hgt * 0.1);
        // A window that runs past any bitmap edge is rejected, not clipped.
        if (x0 < 0 || y0 < 0 || x0 + side > W || y0 + side > H) return null;
        int n = side * side; int[] px = new int[n];
        bmp.getPixels(px, 0, side, x0, y0, side, side);
        int[] g = new int[n]; int lo = 255, hi = 0;
        for (int i = 0; i < n; i++) {
            // Grey level uses integer weights 30/59/11 for red, green and blue, then divides by
            // 100.
            int v = ((px[i] >> 16) & 0xFF) * 30 + ((px[i] >> 8) & 0xFF) * 59
                  + (px[i] & 0xFF) * 11;
            v /= 100; g[i] = v;
            if (v < lo) lo = v; if (v > hi) hi = v;
        }
        // A window spanning fewer than 30 grey levels has no distinct ink.
        if (hi - lo < 30) return null; // low-contrast window
        // The threshold is the midpoint: with lo 20 and hi 220 it is 120, and pixels darker than
        // that count as ink.
        int thr = lo + (hi - lo) / 2;
        // Bounding box of the ink pixels; mxx stays -1 when there is none, which is caught below.
        int mnx = side, mny = side, mxx = -1, mxy = -1;
        for (int y = 0; y < side; y++)
            for (int x = 0; x < side; x++)
                if (g[y * side + x] < thr) {
                    if (x < mnx) mnx = x; if (x > mxx) mxx = x;
                    if (y < mny) mny = y; if (y > mxy) mxy = y;
                }
        if (mxx < 0) return null;
        // The ink box grows to a square of side b around its centre, so the symbol keeps its
        // aspect ratio when scaled to 32×32.
        int w = mxx - mnx + 1, h = mxy - mny + 1, b = Math.max(w, h);
        int ox = mnx - (b - w) / 2, oy = mny - (b - h) / 2;
        boolean[] mask = new boolean[32 * 32];
        for (int ty = 0; ty < 32; ty++)
            for (int tx = 0; tx < 32; tx++) {
                // Nearest-neighbour sampling: grid column tx reads source column ox + tx·b/32, so
                // with b=64 each cell takes every second pixel; samples outside the window count
                // as background.
                int sx = ox + tx * b / 32, sy = oy + ty * b / 32;
                mask[ty * 32 + tx] = (sx < 0 || sx >= side || sy < 0 || sy >= side)
                    ? false : (g[sy * side + sx] < thr);
            }
        return mask;
    }

    /** Convert a YUV_420_888 frame to a downscaled ARGB bitmap. Chroma is
     * read at half resolution while building the NV21 buffer and decoding
     * uses inSampleSize to keep memory low. */
    private static Bitmap yuvToBitmap(Image img, int targetLong) {
        // Needs three planes and a positive size; anything else returns null.
        Image.Plane[] ps = img.getPlanes();
        if (ps == null || ps.length < 3) return null;
        int fullW = img.getWidth(), fullH = img.getHeight();
        if (fullW <= 0 || fullH <= 0) return null;

        ByteBuffer y = ps[0].getBuffer(), u = ps[1].getBuffer(), v = ps[2].getBuffer();
        int yRow = ps[0].getRowStride(), cRow = ps[1].getRowStride();
        // The second plane's row and pixel strides are used to index both chroma planes.
        int cPix = ps[1].getPixelStride();
        if (cPix <= 0) return null;

        // NV21 = full-res Y + interleaved V,U at half resolution.
        byte[] nv = new byte[fullW * fullH * 3 / 2];
        int p = 0;
        // Rows without padding are copied in one read; padded rows are copied one at a time,
        // skipping the stride padding, and p ends at the chroma start either way.
        if (yRow == fullW) {
            y.get(nv, 0, fullW * fullH); p = fullW * fullH;
        } else {
            byte[] row = new byte[fullW];
            for (int r = 0; r < fullH; r++) {
                ((Buffer) y).position(r * yRow); y.get(row, 0, fullW);
                System.arraycopy(row, 0, nv, r * fullW, fullW); p = (r + 1) * fullW;
            }
        }
        // Chroma goes in V then U for each pixel pair, the order NV21 expects, reading both chroma
        // planes at the same index.
        for (int r = 0; r < fullH / 2; r++)
            for (int c = 0; c < fullW / 2; c++) {
                int idx = r * cRow + c * cPix;
                nv[p++] = v.get(idx); nv[p++] = u.get(idx);
            }

        YuvImage yuv = new YuvImage(
            nv, android.graphics.ImageFormat.NV21, fullW, fullH, null);
        ByteArrayOutputStream jos = new ByteArrayOutputStream();
        // JPEG quality 80 keeps the small text edges the recognizer reads.
        if (!yuv.compressToJpeg(new Rect(0, 0, fullW, fullH), 80, jos)) return null;
        // A failed compression returns null above, which the analyzer turns into an error that
        // closes the frame.
        byte[] jpeg = jos.toByteArray();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // A bounds-only decode reads the JPEG size without allocating pixels.
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        // The sample factor doubles until the long side fits; a 1920×1080 frame with targetLong
        // 1280 gets sample 2 and decodes at 960×540.
        int sample = 1, longSide = Math.max(bounds.outWidth, bounds.outHeight);
        while (longSide / sample > targetLong) sample *= 2;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opts);
    }

    /**
     * bindUseCases creates a new analyzer on each bind, so the throttle time and busy flag start
     * fresh after every rebind.
     */
    private class LiveAnalyzer implements ImageAnalysis.Analyzer {
        private long lastMs = 0;
        private final AtomicBoolean busy = new AtomicBoolean(false);

        /**
         * Every frame updates lastFrameMs before anything else, so the watchdog sees the camera as
         * live even when the frame is then skipped. Frames are skipped while a recognition is in
         * flight or within 150 ms of the last accepted frame, which caps analysis at about six or
         * seven frames a second.
         */
        @Override
        @SuppressLint("UnsafeOptInUsageError")
        public void analyze(final ImageProxy proxy) {
            lastFrameMs = SystemClock.elapsedRealtime();
            long now = SystemClock.elapsedRealtime();
            // Skipped frames are closed at once so the camera can deliver newer ones.
            if (busy.get() || now - lastMs < 150) { proxy.close(); return; }
            final Image mediaImage = proxy.getImage();
            if (mediaImage == null || recognizer == null) { proxy.close(); return; }
            // From here the frame stays open until recognition finishes; the completion listener
            // closes it and clears busy.
            busy.set(true);
            lastMs = now;

            Bitmap bitmap = null;
            try {
                int rotation = proxy.getImageInfo().getRotationDegrees();
                // Upright bitmap we rotate ourselves, at quality 80 / 1280px.
                Bitmap frame = yuvToBitmap(mediaImage, 1280);
                if (frame == null) throw new RuntimeException("bitmap failed");
                // Rotating by the frame's rotation degrees gives an upright bitmap, so recognition
                // is told rotation 0.
                if (rotation != 0) {
                    Matrix m = new Matrix();
                    m.postRotate(rotation);
                    bitmap = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), m, true);
                    // The unrotated frame is freed once the rotated copy exists.
                    frame.recycle();
                } else {
                    bitmap = frame;
                }
                final Bitmap bmp = bitmap;

                // Foil and glare estimates from this frame's bitmap.
                final double[] rainbow = MainActivity.ScanBridge.rainbowScores(bmp);
                final double foilScore = rainbow[0], whiteGlare = rainbow[1];

                // bmp is upright — process in place.
                final int uw = bmp.getWidth(), uh = bmp.getHeight();
                InputImage in = InputImage.fromBitmap(bmp, 0);
                recognizer.process(in)
                    .addOnSuccessListener(new OnSuccessListener<Text>() {
                        @Override public void onSuccess(Text res) {
                            try {
                                JSONObject o = new JSONObject();
                                JSONArray lines = new JSONArray();
                                // Payload: the OCR lines, the upright bitmap's width and height,
                                // the foil and glare scores, and either a symbol code with a 0 to
                                // 1 score or null with -1.
                                for (JSONObject l : MainActivity.ScanBridge.linesToJson(res)) lines.put(l);
                                o.put("lines", lines); o.put("w", uw); o.put("h", uh);
                                o.put("foilScore", foilScore); o.put("whiteGlare", whiteGlare);
                                // Set-symbol guess from the on-device templates.
                                String[] sym = matchSymbol(bmp, res);
                                if (sym != null) {
                                    o.put("symbol", sym[0]);
                                    o.put("symbolScore", Double.parseDouble(sym[1]));
                                } else { o.put("symbol", JSONObject.NULL); o.put("symbolScore", -1); }
                                // Any exception while building the payload drops this frame
                                // silently.
                                postLive(o.toString());
                            } catch (Exception ignored) {}
                        }
                    })
                    .addOnCompleteListener(new OnCompleteListener<Text>() {
                        @Override public void onComplete(Task<Text> t) {
                            // Runs after success and failure alike, so the bitmap, the frame and
                            // the busy flag are released after every recognition.
                            try { bmp.recycle(); } catch (Throwable ignored) {}
                            proxy.close(); busy.set(false);
                        }
                    });
            } catch (Throwable t) {
                // Any failure before the recognition task starts releases the bitmap, the frame
                // and busy here, so later frames are analysed again.
                if (bitmap != null) {
                    try { bitmap.recycle(); } catch (Throwable ignored) {}
                }
                try { proxy.close(); } catch (Throwable ignored) {}
                busy.set(false);
            }
        }
    }

}
