/*
 * Tests MainActivity under Robolectric against stub files served over local HTTP and a real LK8000
 * folder on the host disk. A class-level file server receives every plain HTTP request through the
 * proxy properties. Each test starts from an empty LK8000 tree, makes the folders it needs and
 * launches the activity, which checks versions at launch. It then ticks boxes, clicks the button
 * and drains the main looper before comparing the files written with the files served and reading
 * the dialog text.
 */
package com.example.ryszardlewandowski.m2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final Path STUBS = Path.of("stubs/files.example/pliki").toAbsolutePath();
    static final Path LK = Path.of("/storage/emulated/0/LK8000");

    /** Serves stubs/files.example with the JDK's file server and points files.example at it. */
    @BeforeClass
    public static void startFileServer() {
        // Port 0 lets the system pick a free port, which is then read back for the proxy setting.
        HttpServer server = SimpleFileServer.createFileServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0),
                STUBS.getParent(), SimpleFileServer.OutputLevel.NONE);
        server.start();
        // Setting the proxy sends every plain HTTP connection the app opens to this loopback
        // server, which serves files from the parent of STUBS by request path.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    }

    /**
     * Running both before and after every test means each test starts with no LK8000 tree and
     * leaves none behind.
     */
    @Before
    @After
    public void removeLK8000() throws IOException {
        if (Files.exists(LK)) {
            try (Stream<Path> paths = Files.walk(LK)) {
                // Reverse order puts each child before its parent, so every directory is already
                // empty when File.delete reaches it.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    /** Makes the given LK8000 folders and launches MainActivity; each download finishes on the main thread. */
    static MainActivity launch(String... folders) throws IOException {
        // Background work now runs at once on the calling thread, so each task finishes without a
        // real worker thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (String folder : folders) {
            // The folders must exist before setupActivity, because the activity looks for the
            // LK8000 install while it is being created.
            Files.createDirectories(LK.resolve(folder));
        }
        return Robolectric.setupActivity(MainActivity.class);
    }

    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Ticks the given boxes, clicks "Pobierz" and waits for the download. */
    static void download(MainActivity activity, int... boxes) {
        for (int box : boxes) {
            ((CheckBox) activity.findViewById(box)).setChecked(true);
        }
        activity.findViewById(R.id.button2).performClick();
        // Draining the main looper runs the posted results and dialogs before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertServed(String served, String written) throws IOException {
        // Comparing byte arrays checks that the written copy matches the stub exactly, not just
        // its length or name.
        assertArrayEquals(Files.readAllBytes(STUBS.resolve(served)), Files.readAllBytes(LK.resolve(written)));
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launchWithoutLK8000BlocksDownload() throws IOException {
        MainActivity activity = launch();

        assertEquals("\u24d2 Jan Kowalski, 0.05", text(activity, R.id.infoText));
        assertTrue(dialogMessage().startsWith("Nie znaleziono instalacji programu LK8000."));
        assertFalse(activity.findViewById(R.id.button2).isEnabled());
    }

    @Test
    public void versionCheckAtLaunchDatesTheCheckBoxes() throws IOException {
        MainActivity activity = launch("_Airspaces");

        TextView infoLK = activity.findViewById(R.id.infoLK);
        assertEquals("Znaleziono instalację LK8000.", infoLK.getText().toString());
        // The value is ARGB, so this expects opaque blue text.
        assertEquals(0xff0000ff, infoLK.getCurrentTextColor());
        assertServed("pliki.ver", "_Airspaces/ver.txt");
        // These dates come from the version file written at launch, so they depend on the stub
        // content.
        assertEquals("Strefy na dzień bieżący (2026-12-15)", text(activity, R.id.checkBoxToday));
        assertEquals("Wszystkie strefy (2026-12-01)", text(activity, R.id.checkBoxPoland));
        assertEquals("Nasze Trawniki (2026-11-20)", text(activity, R.id.checkBoxNaszeTrawnikiVFR));
    }

    @Test
    public void downloadWritesTheTickedFilesAsServed() throws IOException {
        download(launch("_Airspaces", "_Waypoints"), R.id.checkBoxToday, R.id.checkBoxNaszeTrawnikiVFR);

        assertServed("aip/Poland_Airspaces_TODAY.txt", "_Airspaces/Poland_Airspaces_TODAY.txt");
        assertServed("Nasze_Trawniki_PunktyVFR_PL.cup", "_Waypoints/Nasze_Trawniki_PunktyVFR_PL.cup");
        assertFalse(Files.exists(LK.resolve("_Airspaces/Poland_Airspaces.txt")));
        assertTrue(dialogMessage().startsWith("Pobrano nowe wersje plików."));
    }

    @Test
    public void downloadWritesNothingWithNoBoxTicked() throws IOException {
        download(launch("_Airspaces", "_Waypoints"));

        // ver.txt is written at launch, so it is the only file left when nothing is ticked.
        assertArrayEquals(new String[] {"ver.txt"}, LK.resolve("_Airspaces").toFile().list());
        assertArrayEquals(new String[0], LK.resolve("_Waypoints").toFile().list());
    }

    @Test
    public void downloadSkipsAFileThatCannotBeWritten() throws IOException {
        // There is no _Waypoints folder, so the .cup file has nowhere to go while the airspace
        // file is still written.
        download(launch("_Airspaces"), R.id.checkBoxPoland, R.id.checkBoxNaszeTrawnikiVFR);

        assertServed("aip/Poland_Airspaces.txt", "_Airspaces/Poland_Airspaces.txt");
        assertFalse(Files.exists(LK.resolve("_Waypoints")));
    }

    @Test
    public void downloadKeepsTheOldFileWhenTheConnectionDrops() throws IOException {
        MainActivity activity = launch("_Airspaces");
        Path airspaces = LK.resolve("_Airspaces/Poland_Airspaces.txt");
        Files.writeString(airspaces, "old");
        // This server promises 100 bytes, sends none and closes, so the connection ends early.
        HttpServer dropping = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0, "/", exchange -> {
            exchange.sendResponseHeaders(200, 100);
            exchange.getResponseBody().flush();
            exchange.close();
        });
        dropping.start();
        // The swap happens after launch, so the version check used the file server; setProperty
        // returns the old port, which is put back so later tests reach it again.
        String port = System.setProperty("http.proxyPort", "" + dropping.getAddress().getPort());
        download(activity, R.id.checkBoxPoland);
        System.setProperty("http.proxyPort", port);
        dropping.stop(0);

        assertEquals("old", Files.readString(airspaces));
        assertEquals("Nie udało się pobrać:\nWszystkie strefy", dialogMessage());
    }

    @Test
    public void turningTheScreenKeepsTheActivityThatDownloads() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Configuration turned = new Configuration();
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);

        // Getting the same instance back shows that the orientation change did not recreate the
        // activity.
        assertEquals(activity, controller.get());
    }

    @Test
    public void getFileSizeUnits() {
        assertEquals("0", MainActivity.getFileSize(0));
        assertEquals("500 B", MainActivity.getFileSize(500));
        // 1536 is 1.5 × 1024, so the units step by 1024, and zero is shown with no unit.
        assertEquals("1.5 KB", MainActivity.getFileSize(1536));
        assertEquals("3 MB", MainActivity.getFileSize(3 * 1024 * 1024));
    }
}
