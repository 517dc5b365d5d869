/*
 * Tests LiquidEarthUtils under Robolectric. The first test plants a stacktrace file, registers
 * ExceptionHandler, and checks that the file is posted to the crash_reporting endpoint of the
 * server_url preference and then deleted. It then checks that the installed
 * DefaultExceptionHandler writes a new file and passes the crash to the handler it replaced. The
 * second test checks the log lines and isOnline results produced from the shadowed connectivity
 * and location services.
 */
package edu.melriria.liquidearth_common.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import riverserver.RiverServer;

@RunWith(RobolectricTestRunner.class)
public class LiquidEarthUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void registerPostsEarlierTracesAndInstallsAHandlerThatWritesNewOnes() throws Exception {
        RiverServer server = RiverServer.start();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("server_url", server.url()).commit();
        // The file name is version-number.stacktrace; its lines are the Android version, the phone
        // model, then the trace.
        try (FileWriter earlier = new FileWriter(new File(context.getFilesDir(), "0.9-4711.stacktrace"))) {
            earlier.write("14\nPixel 8\njava.lang.IllegalStateException: boom\n\tat a.B.c(B.java:1)\n");
        }
        UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // Records what the new handler passes on, so the chain to the previous handler can be
        // checked.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        try {
            assertTrue(LiquidEarthUtils.ExceptionHandler.register(context));
            // Polls up to 500 times, 20 ms apart, until the new default handler is in place, since
            // it may be installed after register returns.
            for (int i = 0; i < 500 && !(Thread.getDefaultUncaughtExceptionHandler() instanceof LiquidEarthUtils.DefaultExceptionHandler); i++) {
                Thread.sleep(20);
            }

            assertEquals(1, server.crashReports().size());
            Map<String, String> report = server.crashReports().get(0);
            assertEquals("edu.melriria.liquidearth_river", report.get("package_name"));
            assertEquals("1.0", report.get("package_version"));
            assertEquals("Pixel 8", report.get("phone_model"));
            assertEquals("14", report.get("android_version"));
            assertTrue(report.get("stacktrace").startsWith("java.lang.IllegalStateException: boom"));
            // The posted file is deleted.
            assertEquals(0, context.getFilesDir().list().length);

            RuntimeException crash = new RuntimeException("crash");
            // Calls the handler directly so the test thread itself does not die.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            File[] written = context.getFilesDir().listFiles();
            assertEquals(1, written.length);
            // Named from package version 1.0 and a run of digits.
            assertTrue(written[0].getName().matches("1\\.0-\\d+\\.stacktrace"));
            List<String> lines = Files.readAllLines(written[0].toPath());
            assertEquals(Build.VERSION.RELEASE, lines.get(0));
            assertEquals(Build.MODEL, lines.get(1));
            assertEquals("java.lang.RuntimeException: crash", lines.get(2));
            // The previous default handler received exactly this crash.
            assertEquals(List.of(crash), handedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
            server.stop();
        }
    }

    @Test
    public void connectivityAndLocationLogsReadTheHostServices() {
        LiquidEarthUtils.networkInfo(context);
        // Robolectric's default active network reports CONNECTED.
        assertEquals("CONNECTED", ShadowLog.getLogsForTag("Connected state").get(0).msg);
        LiquidEarthUtils.wifiInfo(context);
        assertEquals(1, ShadowLog.getLogsForTag("wifiInfo").size());
        LiquidEarthUtils.coarseLocationInfo(context);
        // Before any simulated fix there is no last known location.
        assertEquals("no last known location", ShadowLog.getLogsForTag("log").get(0).msg);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(24.5);
        location.setLongitude(89.25);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        LiquidEarthUtils.coarseLocationInfo(context);
        assertTrue(ShadowLog.getLogsForTag("log").get(1).msg.contains("24.5"));

        assertTrue(LiquidEarthUtils.isOnline(context));
        // With no active network, isOnline is false and networkInfo logs that.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(LiquidEarthUtils.isOnline(context));
        LiquidEarthUtils.networkInfo(context);
        assertEquals("no active network", ShadowLog.getLogsForTag("Connected state").get(1).msg);
    }
}
