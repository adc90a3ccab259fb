/*
 * Tests PackBridge, through which the page downloads the card pack zip, against a local HTTP
 * server (the PackServer stub) that serves a small zip built in start. Downloads run on a worker,
 * so finished polls getStatus until the state leaves "downloading". The zipTotal set in start is
 * far larger than the test zip, so a fetched zip always ends in the size check with INCOMPLETE.
 * That lets each test inspect what was written to pack.zip.tmp without a full install.
 */
package com.jalvarix.cedhmeta;

import static com.jalvarix.cedhmeta.MainActivityTest.page;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalvarix.cedhmeta.stubs.PackServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PackBridgeTest {
    /**
     * Worked: the test zip is under 1 MB, hence "0 MB", and zipTotal is 399441945 / 1048576, about
     * 380.9, shown as 381.
     */
    private static final String INCOMPLETE =
        "Download incomplete (0 MB of 381 MB). Tap Download to resume.";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;
    private MainActivity.PackBridge pack;
    private byte[] zip;
    private File tmpZip;
    private HttpServer server;
    private String base;

    @Before
    public void start() throws Exception {
        // PackBridge keeps its state in static fields for the whole process: each test starts
        // from the state of a first run.
        Object[][] firstRun = {{"state", null}, {"downloaded", 0}, {"bytesSaved", 0L},
            {"message", ""}, {"cancelRequested", false}, {"worker", null}, {"phase", ""},
            {"zipBytes", 0L}, {"zipTotal", 399441945L}, {"packUrlOverride", null}};
        // The names must match PackBridge's private static fields; a renamed field makes
        // getDeclaredField throw here.
        for (Object[] value : firstRun) setPackState((String) value[0], value[1]);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pack = (MainActivity.PackBridge) shadowOf(page(activity)).getJavascriptInterface("PackBridge");
        // Registers plenty of available blocks for the files folder so the free-space check
        // passes; failuresEndTheDownloadWithTheirMessage lowers this.
        ShadowStatFs.registerStats(activity.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
        // The partial download file that each test reads or seeds.
        tmpZip = new File(activity.getFilesDir(), "pack.zip.tmp");

        File file = folder.newFile("pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Two 20000-byte entries of random bytes, seeded by the id so every run builds the
            // same zip. Random data barely compresses, which keeps the zip near 40 KB and well
            // under the 1 MB that INCOMPLETE's "0 MB" relies on.
            byte[] picture = new byte[20000];
            for (String id : new String[]{"1", "2"}) {
                new Random(id.hashCode()).nextBytes(picture);
                out.putNextEntry(new ZipEntry("pack/" + id + ".webp"));
                out.write(picture);
            }
        }
        zip = Files.readAllBytes(file.toPath());
        // Port 0 lets the system pick a free port, which is then read back into base.
        server = PackServer.start(0, file);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private static void setPackState(String name, Object value) throws Exception {
        Field field = MainActivity.PackBridge.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @After
    public void stop() {
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0);
    }

    private JSONObject finished() throws Exception {
        // Polls every 25 ms up to 400 times, about 10 s in all.
        for (int i = 0; i < 400; i++) {
            JSONObject status = new JSONObject(pack.getStatus());
            if (!"downloading".equals(status.getString("state"))) return status;
            Thread.sleep(25);
        }
        fail("the download did not end");
        return null;
    }

    private String download(String path) throws Exception {
        pack.startZipDownload(base + path);
        return finished().getString("message");
    }

    private void partial(byte[] bytes) throws Exception {
        Files.write(tmpZip.toPath(), bytes);
    }

    @Test
    public void theZipIsFetchedAndEndsInTheSizeCheck() throws Exception {
        JSONObject idle = new JSONObject(pack.getStatus());
        // Before any download the status is idle with zero counters, and comparing the
        // re-serialised text also checks the keys' order.
        assertEquals("{\"state\":\"idle\",\"downloaded\":0,\"total\":38651,\"bytes\":0,\"message\":\"\","
            + "\"phase\":\"\",\"zipBytes\":0,\"zipTotal\":399441945}", idle.toString());
        assertFalse(pack.isPackInstalled());
        assertEquals("file://" + activity.getFilesDir() + "/pack/", pack.getPackBase());

        // The test zip falls far short of zipTotal, so even a complete fetch ends in INCOMPLETE.
        assertEquals(INCOMPLETE, download("pack.zip"));
        assertArrayEquals(zip, Files.readAllBytes(tmpZip.toPath()));
        JSONObject status = new JSONObject(pack.getStatus());
        assertEquals("error", status.getString("state"));
        // zipBytes counts the bytes on disk, here the whole test zip.
        assertEquals(zip.length, status.getLong("zipBytes"));
    }

    @Test
    public void aPartialZipIsResumedWithRangeOrFetchedWholeOnce() throws Exception {
        // Zeros stand for the bytes already on disk: a Range reply keeps them.
        partial(new byte[1000]);
        // With 1000 bytes on disk, the request asks for the rest. The result keeps the zeros and
        // holds the zip from byte 1000 on, as the checks below show.
        assertEquals(INCOMPLETE, download("pack.zip"));
        byte[] resumed = Files.readAllBytes(tmpZip.toPath());
        assertEquals(zip.length, resumed.length);
        assertArrayEquals(new byte[1000], Arrays.copyOf(resumed, 1000));
        assertArrayEquals(Arrays.copyOfRange(zip, 1000, zip.length),
            Arrays.copyOfRange(resumed, 1000, zip.length));

        final List<String> ranges = new ArrayList<>();
        // This handler ignores Range and always answers 200 with the whole zip.
        server.createContext("/no-range", exchange -> {
            ranges.add(exchange.getRequestHeaders().getFirst("Range"));
            exchange.sendResponseHeaders(200, zip.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(zip); }
        });
        partial(new byte[1000]);
        assertEquals(INCOMPLETE, download("no-range"));
        // The first request asks from byte 1000. After its 200 reply, a second request goes out
        // with no Range, and the file then holds the zip alone, with the partial discarded.
        assertEquals(Arrays.asList("bytes=1000-", null), ranges);
        assertArrayEquals(zip, Files.readAllBytes(tmpZip.toPath()));
    }

    private void redirect(String from, String to) {
        server.createContext(from, exchange -> {
            // A 302 with no body, pointing at the target path.
            exchange.getResponseHeaders().set("Location", to);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
    }

    @Test
    public void redirectsAreFollowedUpToFiveHops() throws Exception {
        redirect("/moved", "/pack.zip");
        assertEquals(INCOMPLETE, download("moved"));
        assertArrayEquals(zip, Files.readAllBytes(tmpZip.toPath()));

        // A path that redirects to itself never settles, so the hop limit ends the download with
        // this message.
        redirect("/loop", "/loop");
        assertEquals("Too many redirects.", download("loop"));
    }

    @Test
    public void failuresEndTheDownloadWithTheirMessage() throws Exception {
        // A 404 ends the download with the status code in its message.
        assertEquals("Pack download failed (HTTP 404).", download("missing.zip"));

        // A zip of the full size that fails the hash is deleted.
        try (RandomAccessFile full = new RandomAccessFile(tmpZip, "rw")) { full.setLength(399441945L); }
        assertEquals("Pack file failed verification. Tap Download to try again.", download("pack.zip"));
        assertFalse(tmpZip.exists());

        // Only 100 available blocks leaves under 1 MB, so the free-space check fails and reports 0
        // MB free.
        ShadowStatFs.registerStats(activity.getFilesDir(), 1 << 20, 1 << 20, 100);
        assertEquals("Not enough free space: need about 846 MB more, have 0 MB free.",
            download("pack.zip"));
    }

    @Test
    public void cancelStopsTheDownloadAndKeepsThePartial() throws Exception {
        final CountDownLatch cancelled = new CountDownLatch(1);
        // Sends the first 1000 bytes, then holds the reply until the test has cancelled, so the
        // cancel lands mid-download.
        server.createContext("/slow", exchange -> {
            exchange.sendResponseHeaders(200, zip.length);
            OutputStream out = exchange.getResponseBody();
            out.write(zip, 0, 1000);
            out.flush();
            try { cancelled.await(); } catch (InterruptedException ignored) {}
            out.write(zip, 1000, zip.length - 1000);
            out.close();
        });
        pack.startZipDownload(base + "slow");
        while (new JSONObject(pack.getStatus()).getLong("zipBytes") < 1000) Thread.sleep(10);
        pack.cancelDownload();
        // Released only after cancelDownload, so the handler can finish its reply and the rest of
        // the zip arrives after the cancel.
        cancelled.countDown();
        assertEquals("cancelled", finished().getString("state"));
        // Bytes sent after the cancel are not written, so the partial keeps exactly 1000.
        assertEquals(1000, tmpZip.length());
    }

    @Test
    public void thePackIsInstalledOnlyWithItsMarker() throws Exception {
        File marker = new File(activity.getFilesDir(), "pack/.complete");
        // createNewFile succeeding shows the pack folder already exists after setup.
        assertTrue(marker.createNewFile());
        // Clearing the cached state makes getStatus work it out again, this time from the marker.
        setPackState("state", null);
        assertEquals("complete", new JSONObject(pack.getStatus()).getString("state"));
        assertTrue(pack.isPackInstalled());
        assertTrue(marker.delete());
        // isPackInstalled checks the marker on each call, so no state reset is needed here.
        assertFalse(pack.isPackInstalled());
    }

    @Test
    public void shareSendsTheCardThroughAChooser() {
        // The first argument becomes the subject; the second and third are joined by a newline as
        // the text.
        pack.shareCard("Llanowar Elves", "Alpha", "LEA");
        Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Llanowar Elves", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Alpha\nLEA", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
