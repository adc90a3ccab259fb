/*
 * Drives MainActivity's live scanner end to end under Robolectric. Each test writes a PNG that the
 * stub camera films, opens the scanner through the ScanBridge the page sees, and reads back the
 * frame scripts that LiveScan evaluates on the WebView. The helpers mix real time with
 * Robolectric's main-looper clock. This is needed because the camera and recognizer run on their
 * own threads, while page calls and overlay updates are posted to the main thread. Frames are told
 * apart from other scripts by the FRAME prefix, and MARK resets the WebView's last evaluated
 * script so that silence can be detected.
 */
package com.jalvarix.cedhmeta;

import static android.Manifest.permission.CAMERA;
import static android.os.Looper.getMainLooper;
import static com.jalvarix.cedhmeta.MainActivityTest.overlay;
import static com.jalvarix.cedhmeta.MainActivityTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.camera.lifecycle.ProcessCameraProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class LiveScanTest {
    /**
     * Frame scripts are matched with startsWith and stripped by nextFrame, so this text must match
     * what LiveScan evaluates, character for character.
     */
    private static final String FRAME = "window.__scanLiveFrame(";
    /**
     * This is a plain JavaScript comment, so evaluating it does nothing but replace the shadow
     * WebView's last evaluated script. Any later script that differs from it was posted after the
     * mark.
     */
    private static final String MARK = "// no frame since";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView page;
    private MainActivity.ScanBridge scan;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        page = page(activity);
        scan = (MainActivity.ScanBridge) shadowOf(page).getJavascriptInterface("ScanBridge");
        // Granting the permission up front makes openLiveScan open the scanner at once instead of
        // asking, as MainActivityTest shows.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
    }

    @After
    public void stop() {
        // Closing here and then idling stops the camera even when a test failed with the scanner
        // open.
        scan.closeLiveScan();
        shadowOf(getMainLooper()).idle();
        // Cleared so the next test starts with no picture;
        // aMissingCameraIsReportedAndALaterOpenTriesAgain depends on that to make the camera bind
        // fail.
        System.clearProperty(ProcessCameraProvider.PICTURE_PROPERTY);
    }

    // ------------------------------------------------------------- pictures

    private static BufferedImage picture(Color paper) {
        // 640 by 480 is also the w and h that the frames must report.
        BufferedImage picture = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(paper);
        g.fillRect(0, 0, 640, 480);
        return picture;
    }

    /** Saturated red, green and blue stripes over the left of the central band, white on its right. */
    private static BufferedImage stripes() {
        BufferedImage picture = picture(Color.DARK_GRAY);
        Graphics2D g = picture.createGraphics();
        Color[] hues = {Color.RED, Color.GREEN, Color.BLUE};
        // Twelve 16-pixel stripes cover x 128 to 320, since (320 - 128) / 16 = 12, cycling red,
        // green, blue.
        for (int x = 128, i = 0; x < 320; x += 16, i++) {
            g.setColor(hues[i % 3]);
            g.fillRect(x, 72, 16, 264);
        }
        g.setColor(Color.WHITE);
        // White fills x 320 to 512, which is 192 of the band's 384 columns from x 128; that is why
        // the expected whiteGlare is 0.5.
        g.fillRect(320, 72, 192, 264);
        return picture;
    }

    /** A card: its name, a type line with an em dash and, right of that line, a grey circle. */
    private static BufferedImage card(boolean symbol) {
        BufferedImage picture = picture(new Color(240, 236, 225));
        Graphics2D g = picture.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(20, 20, 20));
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 40));
        g.drawString("Llanowar Elves", 40, 100);
        g.drawString("Creature \u2014 Elf Druid", 40, 220);
        // Cap height 30 px: cropSymbolMask looks 0.15 of it right of the line, 1.5 of it wide.
        int right = 40 + g.getFontMetrics().stringWidth("Creature \u2014 Elf Druid");
        g.setColor(new Color(150, 150, 150));
        // Worked: the baseline is at 220, so the caps span y 190 to 220 and the 27-pixel circle
        // from y 191 sits inside them. Its x span, right+12 to right+39, lies inside the window
        // right+4.5 to right+49.5.
        if (symbol) g.fillOval(right + 12, 191, 27, 27);
        return picture;
    }

    private void film(BufferedImage picture) throws Exception {
        // The file is created inside the rule's folder, which is deleted after each test.
        File file = folder.newFile();
        ImageIO.write(picture, "png", file);
        // The stub camera films the file named by this property.
        System.setProperty(ProcessCameraProvider.PICTURE_PROPERTY, file.getPath());
    }

    // ------------------------------------------------------------- the page's side

    /** Runs the main thread, with the clock, while the camera and the recognizer work. */
    static void run(long ms) throws InterruptedException {
        // Each 50 ms step advances the main looper's clock and also sleeps 50 ms of real time, so
        // posted main-thread work and the background threads both move on. For example, run(1000)
        // is 20 steps, and any ms from 1 to 50 still runs one step.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** The script with which LiveScan posts its next frame to the page. */
    static String nextFrameScript(WebView page) throws InterruptedException {
        // Marking first keeps a frame posted before this call from being returned again.
        page.evaluateJavascript(MARK, null);
        // 300 rounds of 50 ms give a frame about 15 s to arrive. Only the last evaluated script is
        // visible, so each poll sees whatever ran most recently.
        for (int i = 0; i < 300; i++) {
            run(50);
            String script = shadowOf(page).getLastEvaluatedJavascript();
            if (script.startsWith(FRAME)) return script;
        }
        // fail throws, so the return below is never reached.
        fail("no frame reached the page");
        return null;
    }

    /** The next frame that LiveScan posts to the page, as its JSON. */
    private JSONObject nextFrame() throws Exception {
        String script = nextFrameScript(page);
        // The script is FRAME, then a JavaScript string literal, then ");", so cutting the prefix
        // and the last two characters leaves the literal. For example,
        // window.__scanLiveFrame("{\"w\":640}"); leaves "{\"w\":640}".
        String quoted = script.substring(FRAME.length(), script.length() - 2);
        // Wrapping the literal in brackets lets JSONArray unescape it as a JSON string, which is
        // then parsed as the frame object. This relies on LiveScan quoting the literal in a
        // JSON-compatible way.
        return new JSONObject(new JSONArray("[" + quoted + "]").getString(0));
    }

    /** A frame already being read when the camera stopped may still arrive, but none after it. */
    private void assertFramesStopped() throws Exception {
        // Each round marks the page, waits one second and passes if nothing replaced the mark. A
        // frame in flight can spoil the first round, so the check fails only after three seconds
        // in a row that each carried a frame.
        for (int i = 0; i < 3; i++) {
            page.evaluateJavascript(MARK, null);
            run(1000);
            if (MARK.equals(shadowOf(page).getLastEvaluatedJavascript())) return;
        }
        fail("frames still reach the page");
    }

    private TextView hud(int line) {
        return (TextView) ((ViewGroup) ((ViewGroup) overlay(activity)).getChildAt(1)).getChildAt(line);
    }

    // ------------------------------------------------------------- tests

    @Test
    public void framesReachThePageUprightWithTheirFoilAndGlare() throws Exception {
        film(stripes());
        scan.openLiveScan("add");
        JSONObject frame = nextFrame();
        // The width and height arrive as filmed, so no rotation was applied; the stub reports
        // rotation 0.
        assertEquals(640, frame.getInt("w"));
        assertEquals(480, frame.getInt("h"));
        // A stripe is 4 samples wide, so a quarter of the striped half's pairs jump in hue.
        assertEquals(0.12, frame.getDouble("foilScore"), 0.02);
        assertEquals(0.5, frame.getDouble("whiteGlare"), 0.02);

        // Stopping and waiting out the last frame before filming grey ensures the next frame can
        // only come from the grey picture.
        scan.closeLiveScan();
        assertFramesStopped();
        film(picture(Color.GRAY));
        scan.openLiveScan("add");
        frame = nextFrame();
        // A flat grey picture has no hue jumps and no white, so both scores are exactly zero.
        assertEquals(0, frame.getDouble("foilScore"), 0);
        assertEquals(0, frame.getDouble("whiteGlare"), 0);
    }

    @Test
    public void aCardFrameCarriesItsLinesAndItsSetSymbol() throws Exception {
        film(card(true));
        scan.openLiveScan("add");
        JSONObject frame = nextFrame();
        JSONArray lines = frame.getJSONArray("lines");
        // Only the two drawn strings are read as lines; the grey circle yields no text line.
        assertEquals(2, lines.length());
        assertEquals("Llanowar Elves", lines.getJSONObject(0).getString("text"));
        assertEquals("Creature \u2014 Elf Druid", lines.getJSONObject(1).getString("text"));
        JSONArray box = lines.getJSONObject(1).getJSONArray("box");
        // Entries 0, 1 and 3 must fit the type line drawn at x 40 with its baseline at 220: below
        // x 50, and between y 180 and 230.
        assertTrue(box.getInt(0) < 50 && box.getInt(1) > 180 && box.getInt(3) < 230);
        // The circle matches the template CIR with a score above 0.9.
        assertEquals("CIR", frame.getString("symbol"));
        assertTrue(frame.getDouble("symbolScore") > 0.9);
    }

    @Test
    public void aCardWithoutSymbolGivesNone() throws Exception {
        film(card(false));
        scan.openLiveScan("add");
        JSONObject frame = nextFrame();
        assertEquals(2, frame.getJSONArray("lines").length());
        assertTrue(frame.isNull("symbol"));
        // Without a circle, the symbol is JSON null and its score is the fixed -1 rather than a
        // low match.
        assertEquals(-1, frame.getDouble("symbolScore"), 0);
    }

    @Test
    public void thePageSetsStatusLockAndDiagnostics() throws Exception {
        film(picture(Color.GRAY));
        scan.openLiveScan("add");
        // Lets the scanner's opening work run so the overlay is showing before the bridge calls.
        run(100);
        scan.liveStatus("Llanowar Elves | set CIR");
        scan.liveDiag("{\"lines\":2}");
        scan.liveLock("{\"name\":\"Llanowar Elves\",\"symbol\":\"CIR\"}");
        assertEquals("Llanowar Elves | set CIR", hud(0).getText().toString());
        assertEquals("{\"lines\":2}", hud(1).getText().toString());
        TextView lock = (TextView) ((ViewGroup) overlay(activity)).getChildAt(2);
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertEquals("{\"name\":\"Llanowar Elves\",\"symbol\":\"CIR\"}", lock.getText().toString());
        // Only the main clock moves here, by 1.5 s, and that is enough to hide the lock again.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.GONE, lock.getVisibility());
    }

    @Test
    public void doneTheBridgeAndBackCloseTheScanner() throws Exception {
        film(picture(Color.GRAY));
        scan.openLiveScan("add");
        nextFrame();
        ((ViewGroup) overlay(activity)).getChildAt(3).performClick();
        assertEquals(View.GONE, overlay(activity).getVisibility());
        assertFramesStopped();

        scan.openLiveScan("add");
        nextFrame();
        scan.closeLiveScan();
        assertFramesStopped();

        scan.openLiveScan("add");
        nextFrame();
        // Back with the scanner open closes only the scanner and leaves the activity running,
        // unlike a back press with no page history in MainActivityTest.
        activity.onBackPressed();
        assertEquals(View.GONE, overlay(activity).getVisibility());
        assertFalse(activity.isFinishing());
        assertFramesStopped();
    }

    @Test
    public void pauseStopsTheFramesAndResumeBringsThemBack() throws Exception {
        film(picture(Color.GRAY));
        scan.openLiveScan("add");
        nextFrame();
        // Pausing the activity must stop frames, and resuming brings them back without a new
        // openLiveScan call.
        controller.pause();
        assertFramesStopped();
        controller.resume();
        nextFrame();
    }

    @Test
    public void aMissingCameraIsReportedAndALaterOpenTriesAgain() throws Exception {
        // No film was set and stop cleared the property, so the stub camera has no picture and
        // binding fails.
        scan.openLiveScan("add");
        run(100);
        String report = shadowOf(page).getLastEvaluatedJavascript();
        // The failure reaches the page as a script that writes into its status element, and the
        // overlay stays hidden.
        assertTrue(report.startsWith("var s=document.getElementById('scan-add-status');"));
        assertTrue(report.contains("Camera failed at bind \u2014 IllegalArgumentException: "));
        assertEquals(View.GONE, overlay(activity).getVisibility());

        // Filming a picture and opening again succeeds, so a failed bind leaves nothing that
        // blocks a retry.
        film(picture(Color.GRAY));
        scan.openLiveScan("add");
        nextFrame();
        assertEquals(View.VISIBLE, overlay(activity).getVisibility());
    }

    /** The templates that LiveScan loads from the given symbols.bin, or null for none. */
    private List<?> templates(byte[] symbols) throws Exception {
        // The mocked host serves only symbols.bin, from the given bytes, and the real page is
        // passed as LiveScan's WebView.
        Activity host = mock(Activity.class);
        AssetManager assets = mock(AssetManager.class);
        when(host.getAssets()).thenReturn(assets);
        when(assets.open("symbols.bin")).thenReturn(new ByteArrayInputStream(symbols));
        // The private field symbolTemplates is read by name, so renaming it in LiveScan breaks
        // this helper.
        Field loaded = LiveScan.class.getDeclaredField("symbolTemplates");
        loaded.setAccessible(true);
        return (List<?>) loaded.get(new LiveScan(host, page));
    }

    @Test
    public void theSymbolLoaderKeepsWhatItCanRead() throws Exception {
        byte[] symbols = activity.getAssets().open("symbols.bin").readAllBytes();
        // The shipped asset holds three templates.
        assertEquals(3, templates(symbols).size());
        byte[] wrongMagic = symbols.clone();
        // Changing byte 3 to '2' makes the loader reject the whole file and keep null rather than
        // an empty list.
        wrongMagic[3] = '2';
        assertNull(templates(wrongMagic));
        // A truncated last entry is dropped; the entries before it stay.
        assertEquals(2, templates(Arrays.copyOf(symbols, symbols.length - 1)).size());
    }
}
