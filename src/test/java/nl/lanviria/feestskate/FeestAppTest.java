/*
 * Exercises the FeestApp screen, FeestCheckService and FeestWidget on Robolectric, started through
 * FeestLauncher. setUp makes today a non-Friday so the fixed message is used without any feed, and
 * the Friday test serves a feed through FeestSkateTest.serve. Exit paths are caught by a
 * SecurityManager whose checkExit throws Exit, so the exit status can be asserted. tearDown
 * restores the time zone, removes the manager and the feed property, and stops any server.
 */
package nl.lanviria.feestskate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.security.Permission;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class FeestAppTest {
    /**
     * Title and description after shown() collapses whitespace: the description's newlines become
     * single spaces.
     */
    private static final String OTHER_DAY = "vrijdag weten we het zeker | Behalve vrijdag wordt er geen update geplaatst Kijk vrijdag nog eens ;-)";
    /**
     * Taken before setUp changes the default, so tearDown can put the original zone back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private HttpServer server;

    @Before
    public void setUp() {
        FeestSkateTest.today(false);
    }

    @After
    public void tearDown() {
        // Drops the manager trapExit installed, so later tests can exit and use permissions as
        // usual.
        System.setSecurityManager(null);
        TimeZone.setDefault(zone);
        System.clearProperty("feestskate.feed");
        // Stays null in every test that never serves a feed.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Extends SecurityException because checkExit may only throw that kind of exception; status
     * carries the code passed to System.exit.
     */
    private static class Exit extends SecurityException {
        final int status;

        Exit(int status) {
            this.status = status;
        }
    }

    /** System.exit throws Exit instead of ending the test JVM. */
    private static void trapExit() {
        System.setSecurityManager(new SecurityManager() {
            // Left empty so that installing the manager refuses no other permission.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exit(status);
            }
        });
    }

    private static String shown(Activity app) {
        // Runs pending main-looper work first, so UI updates posted by a click are on screen
        // before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Collapsing whitespace runs lets a trailing newline meet the separator: "eens ;-)\n" + "
        // | verkeeroranje" becomes "eens ;-) | verkeeroranje".
        return FeestLauncher.shown(app.getWindow().getDecorView()).replaceAll("\\s+", " ");
    }

    @Test
    public void screenShowsDefaultsThenRefreshRedrawsFromTheService() {
        FeestLauncher.startService();
        Activity app = Robolectric.buildActivity(FeestApp.class).setup().get();
        // Before Refresh the screen holds its defaults, not the service's status.
        assertEquals("not updated yet | not updated yet | verkeeroranje", shown(app));
        app.findViewById(R.id.btnRefresh).performClick();
        assertEquals(OTHER_DAY + " | verkeeroranje", shown(app));
    }

    @Test
    public void onFridayRefreshShowsTheFeedsLightAndDescription() throws Exception {
        FeestSkateTest.today(true);
        server = FeestSkateTest.serve("Ja, de tocht gaat door");
        FeestCheckService service = FeestLauncher.startService();
        Activity app = Robolectric.buildActivity(FeestApp.class).setup().get();
        // The feed is read on another thread, so this waits up to 200 × 50 ms = 10 s for the
        // service to report "groen" before pressing Refresh.
        for (int i = 0; i < 200 && !new FeestSkate(service.getFeestSkateinBytes()).getTrafficlight().equals("groen"); i++) {
            Thread.sleep(50);
        }
        app.findViewById(R.id.btnRefresh).performClick();
        // The feed's description holds HTML, but the screen shows its text without the tags; trim
        // removes whitespace left at either end.
        assertEquals("Het gaat door!!! | Vanavond rijden we! Start om 20:00. | verkeergroen", shown(app).trim());
    }

    @Test
    public void stopKillsTheProcessWithStatusZero() {
        FeestLauncher.startService();
        Activity app = Robolectric.buildActivity(FeestApp.class).setup().get();
        // Installed only after setup, so the activity starts normally and only the click is
        // trapped.
        trapExit();
        Exit exit = assertThrows(Exit.class, () -> app.findViewById(R.id.btnChangeImage).performClick());
        assertEquals(0, exit.status);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void rotationKeepsWhatTheScreenShowed() {
        FeestLauncher.startService();
        ActivityController<FeestApp> controller = Robolectric.buildActivity(FeestApp.class).setup();
        controller.get().findViewById(R.id.btnRefresh).performClick();
        // Today becomes a Friday only after the screen shows the non-Friday text, which the
        // recreated activity is expected to keep.
        FeestSkateTest.today(true);
        assertEquals(OTHER_DAY + " | verkeeroranje", shown(controller.recreate().get()));
    }

    @Test
    public void anUnknownLightEndsTheAppWithStatusOne() {
        FeestLauncher.startService();
        Bundle saved = new Bundle();
        saved.putString("title", "x");
        saved.putString("description", "y");
        // 7 is not a light the app knows, which is expected to end the app with status 1 during
        // setup.
        saved.putInt("stoplicht", 7);
        trapExit();
        Exit exit = assertThrows(Exit.class, () -> Robolectric.buildActivity(FeestApp.class).setup(saved));
        assertEquals(1, exit.status);
    }

    @Test
    public void bindingBroadcastsTheStatusAndHandsACopy() {
        FeestCheckService service = FeestLauncher.startService();
        // The first broadcast recorded after the service has started and been bound.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        FeestSkate copy = new FeestSkate(service.getFeestSkateinBytes());
        assertEquals("vrijdag weten we het zeker", sent.getStringExtra("title"));
        assertEquals(copy.getTitle(), sent.getStringExtra("title"));
        assertEquals(copy.getDescription(), sent.getStringExtra("description"));
        assertEquals("oranje", sent.getStringExtra("trafficlight"));
        // Compared as strings so the assertion shows readable text when the bytes differ.
        assertEquals(new String(service.getFeestSkateinBytes()), new String(sent.getByteArrayExtra("feestskatebytearray")));
        // Even with a null intent, onStartCommand returns START_STICKY.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
    }

    @Test
    public void aPlacedWidgetShowsTitleAndDescription() {
        // The widget has no imageView1, so shown() gives only title and description; its newline
        // stays because only the screen helper collapses whitespace.
        assertEquals("vrijdag weten we het zeker | Behalve vrijdag wordt er geen update geplaatst\nKijk vrijdag nog eens ;-)",
                FeestLauncher.shown(FeestLauncher.placeWidget()).trim());
    }
}
